// Stand-in for the jBPM 4 API (org.jbpm.api.NewDeployment): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api;

import java.io.File;

public interface NewDeployment {
	/** Reads the jPDL file now (the caller may delete it once deployed). */
	NewDeployment addResourceFromFile(File file);

	/** Parses the jPDL, stores it as the next version of its key and returns the deployment id. */
	String deploy();
}
