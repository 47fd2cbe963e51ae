// Part of the jBPM 4 stand-in (not a jBPM type): the engine behind Configuration.getProcessEngine(); see
// stubs/org/jbpm/README.md
package org.jbpm.pvm.internal.engine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.jbpm.api.ExecutionService;
import org.jbpm.api.JbpmException;
import org.jbpm.api.NewDeployment;
import org.jbpm.api.ProcessDefinition;
import org.jbpm.api.ProcessDefinitionQuery;
import org.jbpm.api.ProcessEngine;
import org.jbpm.api.ProcessInstance;
import org.jbpm.api.ProcessInstanceQuery;
import org.jbpm.api.RepositoryService;
import org.jbpm.api.TaskService;
import org.jbpm.api.cmd.Command;
import org.jbpm.api.cmd.Environment;
import org.jbpm.api.task.Task;
import org.jbpm.pvm.internal.hibernate.DbSessionImpl;
import org.jbpm.pvm.internal.model.ExecutionImpl;
import org.jbpm.pvm.internal.model.ProcessDefinitionImpl;

/**
 * The process engine and its three services. Every service call is a command run by execute(): the outermost
 * call on a thread takes a connection from the project's DataSource (JNDI java:comp/env, then jdbc/ss, as
 * ss.db.Db does), autocommit off, READ COMMITTED; runs the command; writes the changed instances; commits, or
 * rolls back on any failure; and gives the connection back. A call made while a command runs on the same
 * thread (a listener calling Bpm.fetchBpmDba, i.e. execute(new MakeDbaCmd())) joins that command: same
 * session, same connection, same transaction.
 */
public class ProcessEngineImpl implements ProcessEngine, ExecutionService, RepositoryService, TaskService {
	private static final String JNDI_ENV = "java:comp/env";
	private static final String JNDI_DATASOURCE = "jdbc/ss";
	private static final ThreadLocal<EnvironmentImpl> CURRENT = new ThreadLocal<>();

	private volatile DataSource dataSource;

	@Override
	public ExecutionService getExecutionService() {
		return this;
	}

	@Override
	public RepositoryService getRepositoryService() {
		return this;
	}

	@Override
	public TaskService getTaskService() {
		return this;
	}

	@Override
	public <T> T execute(Command<T> command) {
		EnvironmentImpl joined = CURRENT.get();
		if (joined != null) return run(command, joined);
		Connection c;
		try {
			c = dataSource().getConnection();
		} catch (SQLException e) {
			throw wrap("cannot get a connection from " + JNDI_ENV + "/" + JNDI_DATASOURCE, e);
		}
		boolean autoCommit = true;
		int isolation = Connection.TRANSACTION_REPEATABLE_READ;
		try {
			autoCommit = c.getAutoCommit();
			isolation = c.getTransactionIsolation();
			c.setAutoCommit(false);
			c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			EnvironmentImpl env = new EnvironmentImpl(new DbSessionImpl(c));
			CURRENT.set(env);
			T result = run(command, env);
			env.session.flush();
			c.commit();
			return result;
		} catch (RuntimeException | Error e) {
			rollback(c, e);
			throw e;
		} catch (SQLException e) {
			rollback(c, e);
			throw wrap("engine transaction failed", e);
		} finally {
			CURRENT.remove();
			try {
				c.setTransactionIsolation(isolation);
				c.setAutoCommit(autoCommit);
			} catch (SQLException e) {
				// the connection is closed below anyway
			}
			try {
				c.close();
			} catch (SQLException e) {
				// nothing left to undo: the transaction is already committed or rolled back
			}
		}
	}

	private static <T> T run(Command<T> command, Environment env) {
		try {
			return command.execute(env);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw wrap(e.getMessage() != null ? e.getMessage() : e.toString(), e);
		}
	}

	private static void rollback(Connection c, Throwable cause) {
		try {
			c.rollback();
		} catch (SQLException e) {
			cause.addSuppressed(e);
		}
	}

	private DataSource dataSource() {
		DataSource ds = dataSource;
		if (ds == null) {
			try {
				Context env = (Context) new InitialContext().lookup(JNDI_ENV);
				ds = (DataSource) env.lookup(JNDI_DATASOURCE);
			} catch (NamingException | ClassCastException e) {
				throw wrap("cannot look up the DataSource " + JNDI_ENV + "/" + JNDI_DATASOURCE, e);
			}
			dataSource = ds;
		}
		return ds;
	}

	private static JbpmException wrap(String msg, Throwable cause) {
		JbpmException e = new JbpmException(msg);
		e.initCause(cause);
		return e;
	}

	private static DbSessionImpl session(Environment env) {
		return env.get(DbSessionImpl.class);
	}

	private static ExecutionImpl execution(Environment env, String executionId) {
		ExecutionImpl e = session(env).findExecution(executionId);
		if (e == null) throw new JbpmException("no execution with id '" + executionId + "'");
		return e;
	}

	// ---------------------------------------------------------------- ExecutionService

	@Override
	public ProcessInstance startProcessInstanceByKey(String processDefinitionKey, Map<String, ?> variables) {
		return execute(env -> {
			DbSessionImpl s = session(env);
			ProcessDefinitionImpl pd = s.findDefinitions(processDefinitionKey, true).stream().findFirst()
					.orElseThrow(() -> new JbpmException("no process definition with key '" + processDefinitionKey + "'"));
			ExecutionImpl pi = s.createProcessInstance(pd);
			if (variables != null) variables.forEach(pi::createVariable);
			pi.start();
			return pi;
		});
	}

	@Override
	public void endProcessInstance(String processInstanceId, String state) {
		// The state argument is never used here, whereas jBPM 4 ends the process instance with
		// that given end state.
		execute(env -> {
			execution(env, processInstanceId).end();
			return null;
		});
	}

	@Override
	public Object getVariable(String executionId, String name) {
		return execute(env -> execution(env, executionId).getVariable(name));
	}

	@Override
	public void setVariable(String executionId, String name, Object value) {
		execute(env -> {
			execution(env, executionId).setVariable(name, value);
			return null;
		});
	}

	@Override
	public ProcessInstanceQuery createProcessInstanceQuery() {
		return new ProcessInstanceQuery() {
			private String procdefId;

			@Override
			public ProcessInstanceQuery processDefinitionId(String processDefinitionId) {
				this.procdefId = processDefinitionId;
				return this;
			}

			@Override
			public List<ProcessInstance> list() {
				List<ProcessInstance> list = new ArrayList<>();
				// Each listed instance is a lambda that carries only its id, whereas jBPM 4's
				// query gives full process instance objects.
				for (String id : execute(env -> session(env).findProcessInstanceIds(procdefId))) list.add(() -> id);
				return list;
			}
		};
	}

	// ---------------------------------------------------------------- RepositoryService

	@Override
	public NewDeployment createDeployment() {
		return new NewDeployment() {
			private String name, jpdl;

			@Override
			public NewDeployment addResourceFromFile(File file) {
				// Only one jPDL file per deployment is accepted and a second one throws, whereas a
				// jBPM 4 deployment can hold several resources.
				if (jpdl != null) throw new JbpmException("one jPDL resource per deployment");
				try {
					jpdl = Files.readString(file.toPath(), StandardCharsets.UTF_8);
				} catch (IOException e) {
					throw wrap("cannot read " + file + ": " + e, e);
				}
				name = file.getName();
				return this;
			}

			@Override
			public String deploy() {
				if (jpdl == null) throw new JbpmException("nothing to deploy");
				return execute(env -> session(env).deploy(name, jpdl));
			}
		};
	}

	@Override
	public ProcessDefinitionQuery createProcessDefinitionQuery() {
		return new ProcessDefinitionQuery() {
			private String key;
			private boolean newestFirst;

			@Override
			public ProcessDefinitionQuery processDefinitionKey(String k) {
				this.key = k;
				return this;
			}

			@Override
			public ProcessDefinitionQuery orderDesc(String property) {
				// Any other property throws here, whereas jBPM 4 also orders by its other query
				// properties, such as the name or key of the definition.
				if (!"versionProperty.longValue".equals(property)) throw new JbpmException("ordering by " + property + " is not supported");
				newestFirst = true;
				return this;
			}

			@Override
			public List<ProcessDefinition> list() {
				return new ArrayList<>(execute(env -> session(env).findDefinitions(key, newestFirst)));
			}
		};
	}

	@Override
	public void deleteDeploymentCascade(String deploymentId) {
		long dbid;
		try {
			dbid = Long.parseLong(deploymentId);
		} catch (NumberFormatException e) {
			throw new JbpmException("no deployment with id " + deploymentId);
		}
		execute(env -> {
			session(env).deleteDeployment(dbid);
			return null;
		});
	}

	// ---------------------------------------------------------------- TaskService

	@Override
	public Task getTask(String taskId) {
		if (taskId == null || !taskId.matches("[0-9]+")) return null;
		return execute(env -> session(env).findTask(Long.parseLong(taskId)));
	}

	/** What a command sees: get(DbSession.class) or get(DbSessionImpl.class) is the session. */
	private static final class EnvironmentImpl implements Environment {
		final DbSessionImpl session;

		EnvironmentImpl(DbSessionImpl session) {
			this.session = session;
		}

		@Override
		public <T> T get(Class<T> type) {
			return type.isInstance(session) ? type.cast(session) : null;
		}
	}
}
