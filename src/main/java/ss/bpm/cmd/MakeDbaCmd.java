/*
 * Runs as a jBPM command to obtain the Hibernate session's JDBC connection and wrap it in a Db
 * through BpmDb.makeConn, so application SQL uses the same connection as the engine.
 */
package ss.bpm.cmd;

import java.sql.Connection;

import org.hibernate.Session;
import org.jbpm.api.cmd.Command;
import org.jbpm.api.cmd.Environment;
import org.jbpm.pvm.internal.hibernate.DbSessionImpl;
import org.jbpm.pvm.internal.session.DbSession;

import ss.bpm.BpmDb;
import ss.db.Db;
import ss.log.SsLog;

public class MakeDbaCmd implements Command<Db> {
	private static final long serialVersionUID = 1L;

	@Override
	public Db execute(Environment environment) throws Exception {
		DbSessionImpl dbSession = (DbSessionImpl) environment.get(DbSession.class);// 可能是pvm里的调用
		Session session = dbSession.getSession();
		SsLog.print("BuildJbpmGdbaCMD");
		Connection connection = session.connection();// 不能关闭，可以用到最底层
		return BpmDb.makeConn(connection);
	}
}
