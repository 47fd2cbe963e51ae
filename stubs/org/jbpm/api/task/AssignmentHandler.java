// Stand-in for the jBPM 4 API (org.jbpm.api.task.AssignmentHandler): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api.task;

import org.jbpm.api.model.OpenExecution;

/** Class named by <assignment-handler class="..."/> in a <task>; called once the task (and its id) exists. */
public interface AssignmentHandler {
	void assign(Assignable assignable, OpenExecution execution) throws Exception;
}
