// Stand-in for the jBPM 4 API (org.jbpm.api.task.Task): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api.task;

public interface Task {
	String getExecutionId();
}
