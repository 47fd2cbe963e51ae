// Stand-in for the jBPM 4 API (org.jbpm.api.TaskService): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api;

import org.jbpm.api.task.Task;

public interface TaskService {
	/** The open task with this (numeric) id, or null if there is none. */
	Task getTask(String taskId);
}
