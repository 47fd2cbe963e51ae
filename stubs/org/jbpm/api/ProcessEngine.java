// Stand-in for the jBPM 4 API (org.jbpm.api.ProcessEngine): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api;

import org.jbpm.api.cmd.Command;

public interface ProcessEngine {
	ExecutionService getExecutionService();

	RepositoryService getRepositoryService();

	TaskService getTaskService();

	/**
	 * Runs the command in one transaction on the engine's own connection, committed together with the
	 * engine state; a call made while a command runs on this thread joins that command's transaction.
	 */
	<T> T execute(Command<T> command);
}
