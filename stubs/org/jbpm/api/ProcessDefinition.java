// Stand-in for the jBPM 4 API (org.jbpm.api.ProcessDefinition): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api;

public interface ProcessDefinition {
	/** "<key>-<version>" */
	String getId();

	String getName();

	int getVersion();

	String getDeploymentId();
}
