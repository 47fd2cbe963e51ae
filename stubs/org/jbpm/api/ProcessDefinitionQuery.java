// Stand-in for the jBPM 4 API (org.jbpm.api.ProcessDefinitionQuery): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api;

import java.util.List;

public interface ProcessDefinitionQuery {
	ProcessDefinitionQuery processDefinitionKey(String key);

	/** Only "versionProperty.longValue" (newest version first) is supported. */
	ProcessDefinitionQuery orderDesc(String property);

	List<ProcessDefinition> list();
}
