// Stand-in for the jBPM 4 internals (org.jbpm.pvm.internal.session.DbSession): only the members ss calls;
// a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.pvm.internal.session;

import org.jbpm.api.Execution;

/** The engine's persistence session, reached by commands through Environment.get(DbSession.class). */
public interface DbSession {
	/** The live execution (an ExecutionImpl) with this id, or null. */
	Execution findExecutionById(String executionId);

	/** Only TaskImpl.class is supported: the open task with this numeric id, or null. */
	<T> T get(Class<T> entityClass, Object id);
}
