/*
 * Tracks open Db handles for a servlet application and closes them when a request or the
 * application ends. requestInitialized gives each request thread a fresh list, which addThreadDba
 * fills and requestDestroyed closes. addGlobalDba registers handles in a shared map keyed by
 * dbaId, which contextDestroyed closes before shutting down the data sources. The static instance
 * and its destoryed flag tell the add methods whether the context is live; once it is not, handles
 * are closed at once instead of stored.
 */
package ss.db;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.ServletRequestEvent;
import jakarta.servlet.ServletRequestListener;
import jakarta.servlet.annotation.WebListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.cmn.lambda.LambdaFunction;
import ss.log.SsLog;

@WebListener
public class DbListener implements ServletRequestListener,
		ServletContextListener {

	private static DbListener instance;

	private static final Map<Long, Db> GLOBAL_DBA_POOL = new ConcurrentHashMap<Long, Db>();

	/**
	 * Null on a thread outside a request, so addThreadDba then drops the handle without storing or
	 * closing it.
	 */
	private static final ThreadLocal<List<Db>> THREAD_DBA_POOL = new ThreadLocal<List<Db>>();

	private boolean destoryed = false;

	private final static Logger log4j = LogManager.getLogger(DbListener.class);

	public static void addThreadDba(Db gdba) {
		if (contextIsDestoryed()) {
			SsLog.print("context is destoryed, gdba forced shutdown;");
			gdba.close();
		} else {
			if (THREAD_DBA_POOL.get() != null)
				THREAD_DBA_POOL.get().add(gdba);
		}
	}

	public static void addGlobalDba(Db gdba) {
		if (contextIsDestoryed()) {
			System.out.println("context is destoryed, gdba forced shutdown;");
			gdba.close();
		} else {
			GLOBAL_DBA_POOL.put(gdba.dbaId, gdba);
		}
	}

	/**
	 * The two-argument remove deletes the entry only if it still maps to this same object, so a
	 * different Db with the same dbaId stays registered.
	 */
	public static boolean removeGlobalDba(Db gdba) {
		return GLOBAL_DBA_POOL.remove(gdba.dbaId, gdba);
	}

	private static boolean contextIsDestoryed() {
		return instance == null || instance.destoryed ? true : false;
	}

	/**
	 * Removes the handle from the global pool first, so closing a thread handle also deregisters
	 * it; rollback failures are only logged, so close still runs after them.
	 */
	public static Consumer<Db> close() {
		return gdba -> {
			GLOBAL_DBA_POOL.remove(gdba.dbaId);

			if (isClosed().test(gdba)) {
				return;
			}

			rollback(gdba);
			gdba.close();
		};
	}

	public static void closeCurrentThreadDba() {
		closeDbaList(THREAD_DBA_POOL.get());

		THREAD_DBA_POOL.remove();
	}

	private static long closeDbaList(Collection<Db> gdbas) {
		if (gdbas == null || gdbas.isEmpty())

			return 0;

		// closing removes entries from the global pool, so count first
		long size = gdbas.size();

		// Iterating the values of a ConcurrentHashMap while close() removes from it is allowed,
		// because its views never throw ConcurrentModificationException.
		gdbas.forEach(close());

		return size;
	}

	/**
	 * A null handle, or one whose isClose throws, counts as closed, so close() skips rollback and
	 * close for it.
	 */
	private static Predicate<Db> isClosed() {
		return gdba -> {
			boolean closed = gdba == null;

			if (!closed) {
				try {
					closed = gdba.isClose();
				} catch (Exception e) {
					closed = true;
				}
			}

			return closed;
		};
	}

	private static void rollback(Db gdba) {
		try {
			gdba.rollback();
		} catch (Exception e) {
			log4j.error("DbListener.rollback( 异常", e);
		}
	}

	private void closeDataSource() {
		try {
			System.out.println("尝试关闭DataSource");
			// the data source registry is a private static field of Db
			Field field = Db.class.getDeclaredField("DATA_SOURCE");

			field.setAccessible(true);

			@SuppressWarnings("unchecked")
			Map<String, DataSource> datasources = (Map<String, DataSource>) field
					.get(null);
			// Runs as a parallel stream, so data sources close in no fixed order. Only entries
			// with a non-null value reach forEach, and only a DBCP BasicDataSource is actually
			// closed; any other class just prints closed.
			datasources
					.entrySet()
					.parallelStream()
					.filter(LambdaFunction
							.notNull(Map.Entry<String, DataSource>::getValue))
					.peek(LambdaFunction.println("关闭数据源",
							Map.Entry::getKey)).map(Map.Entry::getValue)
					.forEach(ds -> {
						Class<? extends DataSource> dsClass = ds.getClass();

						try {
							if (DbC.DBCP_clazzName.equals(dsClass.getName())) {
								dsClass.getDeclaredMethod("close").invoke(ds);
							}
							System.out.println("closed");
						} catch (Exception e) {
							log4j.error("DbListener.closeDataSource() 异常", e);
						}
					});
		} catch (Exception e) {
			log4j.error("DbListener.closeDataSource() 异常", e);
		}
	}

	public void contextDestroyed(ServletContextEvent sce) {
		if (instance == this) {
			instance = null;
		}

		// Set before the pools are closed, so add calls arriving meanwhile close their handle
		// instead of storing it.
		destoryed = true;

		long size = closeDbaList(GLOBAL_DBA_POOL.values());

		System.out.println("服务器关闭，关闭所有缓存的gdba 共：" + size);

		closeDataSource();
	}

	public void contextInitialized(ServletContextEvent sce) {
		if (instance != null) {
			System.out.println("实例已存在??????");
		}
		// Drops entries left from an earlier context without closing them.
		GLOBAL_DBA_POOL.clear();

		instance = this;
		destoryed = false;
	}

	@Override
	public void requestDestroyed(ServletRequestEvent sre) {
		closeCurrentThreadDba();
	}

	@Override
	public void requestInitialized(ServletRequestEvent sre) {
		THREAD_DBA_POOL.set(new ArrayList<Db>());
	}

}
