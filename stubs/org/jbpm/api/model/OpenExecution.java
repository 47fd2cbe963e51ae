// Stand-in for the jBPM 4 API (org.jbpm.api.model.OpenExecution): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api.model;

import java.util.Map;

import org.jbpm.api.Execution;
import org.jbpm.api.ProcessInstance;

/** The execution handed to handlers and listeners. */
public interface OpenExecution extends Execution {
	Activity getActivity();

	/** The concurrent root of a concurrent child, else null. */
	OpenExecution getParent();

	ProcessInstance getProcessInstance();

	/** This execution's variable, else the nearest parent's; values keep their Java types. */
	Object getVariable(String name);

	boolean hasVariable(String name);

	/** All visible variables (a copy): the parents', overridden by this execution's own. */
	Map<String, ?> getVariables();

	/** Updates the variable where it exists, otherwise creates it on the process instance. */
	void setVariable(String name, Object value);

	/** Removes the variable here, else in the nearest parent that has it; false if none had it. */
	boolean removeVariable(String name);
}
