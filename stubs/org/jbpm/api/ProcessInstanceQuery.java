// Stand-in for the jBPM 4 API (org.jbpm.api.ProcessInstanceQuery): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api;

import java.util.List;

public interface ProcessInstanceQuery {
	ProcessInstanceQuery processDefinitionId(String processDefinitionId);

	/** The running instances (of the definition, if one was given). */
	List<ProcessInstance> list();
}
