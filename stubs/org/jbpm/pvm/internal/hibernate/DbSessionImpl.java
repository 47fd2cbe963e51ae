// Stand-in for the jBPM 4 internals (org.jbpm.pvm.internal.hibernate.DbSessionImpl): only the members ss calls,
// plus the engine's JDBC store; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.pvm.internal.hibernate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Session;
import org.jbpm.api.JbpmException;
import org.jbpm.pvm.internal.model.ExecutionImpl;
import org.jbpm.pvm.internal.model.JpdlParser;
import org.jbpm.pvm.internal.model.ProcessDefinitionImpl;
import org.jbpm.pvm.internal.session.DbSession;
import org.jbpm.pvm.internal.task.TaskImpl;

/**
 * The engine's session for one transaction: its JDBC connection, the process instances loaded so far (each
 * loaded once, its root row locked FOR UPDATE), and all SQL on the engine tables BPM_DEPLOYMENT, BPM_EXECUTION,
 * BPM_VARIABLE and BPM_TASK (src/main/sql/schema.sql). New executions and tasks get their row (and id) at once;
 * everything else of a changed instance is written by flush() just before the commit.
 */
public class DbSessionImpl implements DbSession {
	/** parsed definitions by deployment id (a deployment never changes) */
	private static final Map<Long, ProcessDefinitionImpl> DEFINITIONS = new ConcurrentHashMap<>();

	private final Connection connection;
	private final Map<Long, ExecutionImpl> instances = new LinkedHashMap<>();

	public DbSessionImpl(Connection connection) {
		this.connection = connection;
	}

	/** The session whose connection() is this transaction's connection: the project's SQL on it commits with the engine state. */
	public Session getSession() {
		// This Session answers only connection(), on the connection the engine commits;
		// Hibernate's Session also loads, saves and queries mapped entities, which this one cannot
		// do.
		return () -> connection;
	}

	@Override
	public ExecutionImpl findExecutionById(String executionId) {
		return findExecution(executionId);
	}

	@Override
	public <T> T get(Class<T> entityClass, Object id) {
		// Only TaskImpl can be loaded here and any other class throws, whereas the jBPM 4 session
		// gets any mapped entity by class and id; a non-numeric id here fails in Long.parseLong
		// with a NumberFormatException.
		if (entityClass != TaskImpl.class) throw new JbpmException("only TaskImpl can be loaded, not " + entityClass.getName());
		long dbid = id instanceof Number n ? n.longValue() : Long.parseLong(String.valueOf(id));
		return entityClass.cast(findTask(dbid));
	}

	// ---------------------------------------------------------------- executions and tasks

	/** The live execution with this id, or null. */
	public ExecutionImpl findExecution(String id) {
		if (id == null) return null;
		for (ExecutionImpl pi : instances.values()) {
			ExecutionImpl e = find(pi, id);
			if (e != null) return e.isEnded() ? null : e;
		}
		Object inst = queryOne("SELECT INSTANCE_DBID FROM BPM_EXECUTION WHERE ID=?", id);
		ExecutionImpl pi = inst == null ? null : loadInstance(((Number) inst).longValue());
		ExecutionImpl e = pi == null ? null : find(pi, id);
		return e == null || e.isEnded() ? null : e;
	}

	/** The open task with this id, or null. */
	public TaskImpl findTask(long dbid) {
		for (ExecutionImpl pi : instances.values()) {
			for (TaskImpl t : pi.tasks()) {
				if (t.getDbid() == dbid) return t;
			}
		}
		Object inst = queryOne("SELECT INSTANCE_DBID FROM BPM_TASK WHERE DBID=?", dbid);
		ExecutionImpl pi = inst == null ? null : loadInstance(((Number) inst).longValue());
		if (pi != null) {
			for (TaskImpl t : pi.tasks()) {
				if (t.getDbid() == dbid) return t;
			}
		}
		return null;
	}

	/** A new process instance (state active-root), id "<key>.<n>". */
	public ExecutionImpl createProcessInstance(ProcessDefinitionImpl pd) {
		long dbid = insertExecution(pd.getId(), null, null, pd.getKey());
		ExecutionImpl pi = ExecutionImpl.restore(this, dbid, pd.getKey() + "." + dbid, null, null, pd, null, ExecutionImpl.ACTIVE_ROOT);
		pi.markDirty();
		instances.put(dbid, pi);
		return pi;
	}

	/** Inserts an execution row and gives it the id "<idPrefix>.<its dbid>"; returns the dbid. */
	public long insertExecution(String procdefId, Long instanceDbid, Long parentDbid, String idPrefix) {
		long dbid = insert("INSERT INTO BPM_EXECUTION (PROCDEF_ID, INSTANCE_DBID, PARENT_DBID, STATE) VALUES (?, ?, ?, ?)", procdefId, instanceDbid,
				parentDbid, "new");
		execute("UPDATE BPM_EXECUTION SET ID=?, INSTANCE_DBID=? WHERE DBID=?", idPrefix + "." + dbid, instanceDbid == null ? dbid : instanceDbid, dbid);
		return dbid;
	}

	/** Inserts a task row; returns its dbid, the task id. */
	public long insertTask(ExecutionImpl execution, String name, Timestamp created) {
		return insert("INSERT INTO BPM_TASK (INSTANCE_DBID, EXECUTION_DBID, EXECUTION_ID, NAME, CREATE_TIME) VALUES (?, ?, ?, ?, ?)",
				execution.getProcessInstance().getDbid(), execution.getDbid(), execution.getId(), name, created);
	}

	/** Ids of the running process instances, of one definition or of all. */
	public List<String> findProcessInstanceIds(String procdefId) {
		List<String> ids = new ArrayList<>();
		String sql = "SELECT ID FROM BPM_EXECUTION WHERE PARENT_DBID IS NULL" + (procdefId != null ? " AND PROCDEF_ID=?" : "") + " ORDER BY DBID";
		try (PreparedStatement ps = prepare(sql, procdefId != null ? new Object[] { procdefId } : new Object[0]); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) ids.add(rs.getString(1));
		} catch (SQLException e) {
			throw sqlFailed(e);
		}
		return ids;
	}

	/** Writes every changed instance: its executions, variables and tasks (all rows of an ended one are deleted). */
	public void flush() {
		for (ExecutionImpl pi : instances.values()) {
			if (pi.isDirty()) save(pi);
		}
	}

	private ExecutionImpl loadInstance(long dbid) {
		ExecutionImpl pi = instances.get(dbid);
		if (pi != null) return pi;
		String id, procdefId, name, activity, state;
		try (PreparedStatement ps = prepare("SELECT ID, PROCDEF_ID, NAME, ACTIVITY, STATE FROM BPM_EXECUTION WHERE DBID=? AND PARENT_DBID IS NULL FOR UPDATE", dbid);
				ResultSet rs = ps.executeQuery()) {
			if (!rs.next()) return null;
			id = rs.getString(1);
			procdefId = rs.getString(2);
			name = rs.getString(3);
			activity = rs.getString(4);
			state = rs.getString(5);
		} catch (SQLException e) {
			throw sqlFailed(e);
		}
		pi = ExecutionImpl.restore(this, dbid, id, name, null, definitionById(procdefId), activity, state);
		Map<Long, ExecutionImpl> byDbid = new HashMap<>();
		byDbid.put(dbid, pi);
		try {
			try (PreparedStatement ps = prepare("SELECT DBID, ID, NAME, PARENT_DBID, ACTIVITY, STATE FROM BPM_EXECUTION WHERE INSTANCE_DBID=? AND DBID<>? ORDER BY DBID",
					dbid, dbid); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ExecutionImpl parent = byDbid.get(rs.getLong(4));
					if (parent == null) throw new JbpmException("execution " + rs.getString(2) + " has no parent in instance " + id);
					byDbid.put(rs.getLong(1), ExecutionImpl.restore(this, rs.getLong(1), rs.getString(2), rs.getString(3), parent, pi.getProcessDefinition(),
							rs.getString(5), rs.getString(6)));
				}
			}
			try (PreparedStatement ps = prepare("SELECT EXECUTION_DBID, NAME, TYPE_, TEXT_VALUE, BYTES_VALUE FROM BPM_VARIABLE WHERE INSTANCE_DBID=?", dbid);
					ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ExecutionImpl e = byDbid.get(rs.getLong(1));
					if (e == null) throw new JbpmException("variable " + rs.getString(2) + " of an unknown execution in instance " + id);
					e.localVariables().put(rs.getString(2), readValue(rs.getString(2), rs.getString(3), rs.getString(4), rs.getBytes(5)));
				}
			}
			try (PreparedStatement ps = prepare("SELECT DBID, EXECUTION_DBID, NAME, CREATE_TIME, ASSIGNEE, DESCRIPTION FROM BPM_TASK WHERE INSTANCE_DBID=? ORDER BY DBID",
					dbid); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ExecutionImpl e = byDbid.get(rs.getLong(2));
					if (e == null) throw new JbpmException("task " + rs.getLong(1) + " of an unknown execution in instance " + id);
					pi.tasks().add(new TaskImpl(rs.getLong(1), rs.getString(3), e, rs.getTimestamp(4), rs.getString(5), rs.getString(6)));
				}
			}
		} catch (SQLException e) {
			throw sqlFailed(e);
		}
		instances.put(dbid, pi);
		return pi;
	}

	private void save(ExecutionImpl pi) {
		long dbid = pi.getDbid();
		execute("DELETE FROM BPM_VARIABLE WHERE INSTANCE_DBID=?", dbid);
		execute("DELETE FROM BPM_TASK WHERE INSTANCE_DBID=?", dbid);
		if (pi.isEnded()) {
			execute("DELETE FROM BPM_EXECUTION WHERE INSTANCE_DBID=?", dbid);
			return;
		}
		execute("DELETE FROM BPM_EXECUTION WHERE INSTANCE_DBID=? AND DBID<>?", dbid, dbid);
		execute("UPDATE BPM_EXECUTION SET NAME=?, ACTIVITY=?, STATE=? WHERE DBID=?", pi.getName(), activityName(pi), pi.getState(), dbid);
		List<ExecutionImpl> all = new ArrayList<>();
		collect(pi, all);
		try (PreparedStatement exs = connection.prepareStatement(
				"INSERT INTO BPM_EXECUTION (DBID, ID, INSTANCE_DBID, PARENT_DBID, PROCDEF_ID, NAME, ACTIVITY, STATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
				PreparedStatement vars = connection.prepareStatement(
						"INSERT INTO BPM_VARIABLE (EXECUTION_DBID, NAME, INSTANCE_DBID, TYPE_, TEXT_VALUE, BYTES_VALUE) VALUES (?, ?, ?, ?, ?, ?)");
				PreparedStatement tasks = connection.prepareStatement(
						"INSERT INTO BPM_TASK (DBID, INSTANCE_DBID, EXECUTION_DBID, EXECUTION_ID, NAME, CREATE_TIME, ASSIGNEE, DESCRIPTION) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
			for (ExecutionImpl e : all) {
				if (e != pi) {
					bind(exs, e.getDbid(), e.getId(), dbid, e.getParent().getDbid(), pi.getProcessDefinition().getId(), e.getName(), activityName(e), e.getState());
					exs.addBatch();
				}
				for (Map.Entry<String, Object> v : e.localVariables().entrySet()) {
					bind(vars, e.getDbid(), v.getKey(), dbid);
					writeValue(vars, 4, v.getKey(), v.getValue());
					vars.addBatch();
				}
			}
			for (TaskImpl t : pi.tasks()) {
				bind(tasks, t.getDbid(), dbid, t.getExecution().getDbid(), t.getExecutionId(), t.getName(), t.getCreateTime(), t.getAssignee(), t.getDescription());
				tasks.addBatch();
			}
			exs.executeBatch();
			vars.executeBatch();
			tasks.executeBatch();
		} catch (SQLException e) {
			throw sqlFailed(e);
		}
	}

	private static void collect(ExecutionImpl e, List<ExecutionImpl> into) {
		into.add(e);
		for (ExecutionImpl c : e.getExecutions()) collect(c, into);
	}

	private static ExecutionImpl find(ExecutionImpl e, String id) {
		if (e.getId().equals(id)) return e;
		for (ExecutionImpl c : e.getExecutions()) {
			ExecutionImpl found = find(c, id);
			if (found != null) return found;
		}
		return null;
	}

	private static String activityName(ExecutionImpl e) {
		return e.getActivity() == null ? null : e.getActivity().getName();
	}

	// ---------------------------------------------------------------- variables: string, long and integer as text, anything else serialized

	private static void writeValue(PreparedStatement ps, int index, String name, Object value) throws SQLException {
		// Only strings, longs and integers are kept as text, and every other value, dates and
		// doubles included, is Java-serialized, whereas jBPM 4 stores several more basic types in
		// columns of their own.
		String type, text = null;
		byte[] bytes = null;
		if (value == null) {
			type = "null";
		} else if (value instanceof String s) {
			type = "string";
			text = s;
		} else if (value instanceof Long || value instanceof Integer) {
			type = value instanceof Long ? "long" : "integer";
			text = value.toString();
		} else if (value instanceof Serializable) {
			type = "serializable";
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
				out.writeObject(value);
			} catch (IOException e) {
				JbpmException je = new JbpmException("variable '" + name + "' (" + value.getClass().getName() + ") cannot be serialized: " + e);
				je.initCause(e);
				throw je;
			}
			bytes = bos.toByteArray();
		} else {
			throw new JbpmException("variable '" + name + "' is a " + value.getClass().getName() + ", which is not Serializable");
		}
		ps.setString(index, type);
		ps.setString(index + 1, text);
		ps.setBytes(index + 2, bytes);
	}

	private static Object readValue(String name, String type, String text, byte[] bytes) {
		switch (type) {
			case "null":
				return null;
			case "string":
				return text == null ? "" : text;
			case "long":
				return Long.valueOf(text);
			case "integer":
				return Integer.valueOf(text);
			case "serializable":
				try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
					return in.readObject();
				} catch (IOException | ClassNotFoundException e) {
					JbpmException je = new JbpmException("variable '" + name + "' cannot be read back: " + e);
					je.initCause(e);
					throw je;
				}
			default:
				throw new JbpmException("variable '" + name + "' has unknown type " + type);
		}
	}

	// ---------------------------------------------------------------- deployments and definitions

	/** Stores the jPDL as the next version of its key; returns the deployment id. */
	public String deploy(String resourceName, String jpdl) {
		ProcessDefinitionImpl parsed = JpdlParser.parse(jpdl, null, 0);
		String key = parsed.getKey();
		Object max = queryOne("SELECT MAX(VERSION) FROM BPM_DEPLOYMENT WHERE PROCDEF_KEY=?", key);
		int version = max == null ? 1 : ((Number) max).intValue() + 1;
		long dbid = insert("INSERT INTO BPM_DEPLOYMENT (PROCDEF_ID, PROCDEF_KEY, VERSION, NAME, RESOURCE_NAME, JPDL, DEPLOY_TIME) VALUES (?, ?, ?, ?, ?, ?, ?)",
				key + "-" + version, key, version, parsed.getName(), resourceName, jpdl, new Timestamp(System.currentTimeMillis()));
		return Long.toString(dbid);
	}

	/** Deletes the deployment, its definition and all instances of it. */
	public void deleteDeployment(long deploymentDbid) {
		Object pd = queryOne("SELECT PROCDEF_ID FROM BPM_DEPLOYMENT WHERE DBID=?", deploymentDbid);
		if (pd == null) throw new JbpmException("no deployment with id " + deploymentDbid);
		String procdefId = pd.toString();
		String instancesOf = "(SELECT DBID FROM BPM_EXECUTION WHERE PROCDEF_ID=? AND PARENT_DBID IS NULL)";
		execute("DELETE FROM BPM_VARIABLE WHERE INSTANCE_DBID IN " + instancesOf, procdefId);
		execute("DELETE FROM BPM_TASK WHERE INSTANCE_DBID IN " + instancesOf, procdefId);
		execute("DELETE FROM BPM_EXECUTION WHERE PROCDEF_ID=?", procdefId);
		execute("DELETE FROM BPM_DEPLOYMENT WHERE DBID=?", deploymentDbid);
		instances.values().removeIf(pi -> pi.getProcessDefinition().getId().equals(procdefId));
		DEFINITIONS.remove(deploymentDbid);
	}

	/** The definitions of a key (or of all keys), by key and version, the newest first if asked. */
	public List<ProcessDefinitionImpl> findDefinitions(String key, boolean newestFirst) {
		String sql = "SELECT DBID, VERSION, JPDL FROM BPM_DEPLOYMENT" + (key != null ? " WHERE PROCDEF_KEY=?" : "") + " ORDER BY PROCDEF_KEY, VERSION"
				+ (newestFirst ? " DESC" : "");
		List<ProcessDefinitionImpl> list = new ArrayList<>();
		try (PreparedStatement ps = prepare(sql, key != null ? new Object[] { key } : new Object[0]); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) list.add(definition(rs.getLong(1), rs.getInt(2), rs.getString(3)));
		} catch (SQLException e) {
			throw sqlFailed(e);
		}
		return list;
	}

	private ProcessDefinitionImpl definitionById(String procdefId) {
		try (PreparedStatement ps = prepare("SELECT DBID, VERSION, JPDL FROM BPM_DEPLOYMENT WHERE PROCDEF_ID=?", procdefId); ResultSet rs = ps.executeQuery()) {
			if (!rs.next()) throw new JbpmException("process definition " + procdefId + " is not deployed");
			return definition(rs.getLong(1), rs.getInt(2), rs.getString(3));
		} catch (SQLException e) {
			throw sqlFailed(e);
		}
	}

	private static ProcessDefinitionImpl definition(long dbid, int version, String jpdl) {
		return DEFINITIONS.computeIfAbsent(dbid, k -> JpdlParser.parse(jpdl, Long.toString(k), version));
	}

	// ---------------------------------------------------------------- JDBC helpers

	private PreparedStatement prepare(String sql, Object... args) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		bind(ps, args);
		return ps;
	}

	private static void bind(PreparedStatement ps, Object... args) throws SQLException {
		for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
	}

	private Object queryOne(String sql, Object... args) {
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		} catch (SQLException e) {
			throw sqlFailed(e);
		}
	}

	private void execute(String sql, Object... args) {
		try (PreparedStatement ps = prepare(sql, args)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			throw sqlFailed(e);
		}
	}

	private long insert(String sql, Object... args) {
		try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			bind(ps, args);
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				if (!keys.next()) throw new JbpmException("no generated id for: " + sql);
				return keys.getLong(1);
			}
		} catch (SQLException e) {
			throw sqlFailed(e);
		}
	}

	private static JbpmException sqlFailed(SQLException e) {
		JbpmException je = new JbpmException("engine database error: " + e.getMessage());
		je.initCause(e);
		return je;
	}
}
