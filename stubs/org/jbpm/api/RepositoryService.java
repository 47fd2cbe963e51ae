// Stand-in for the jBPM 4 API (org.jbpm.api.RepositoryService): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api;

public interface RepositoryService {
	NewDeployment createDeployment();

	ProcessDefinitionQuery createProcessDefinitionQuery();

	/** Deletes the deployment, its process definition and the instances of it. */
	void deleteDeploymentCascade(String deploymentId);
}
