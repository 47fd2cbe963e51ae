// Stand-in for the jBPM 4 API (org.jbpm.api.ExecutionService): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api;

import java.util.Map;

public interface ExecutionService {
	/** Starts the newest version of key; runs until every path waits in a task or the process ends. */
	ProcessInstance startProcessInstanceByKey(String processDefinitionKey, Map<String, ?> variables);

	/** Ends the instance with all its executions and open tasks, without running listeners. */
	void endProcessInstance(String processInstanceId, String state);

	/** Looks the variable up in the execution, then in its parents. */
	Object getVariable(String executionId, String name);

	/** Updates the variable where it exists (the execution or a parent), otherwise creates it on the process instance. */
	void setVariable(String executionId, String name, Object value);

	ProcessInstanceQuery createProcessInstanceQuery();
}
