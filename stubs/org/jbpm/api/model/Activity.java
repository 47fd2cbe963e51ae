// Stand-in for the jBPM 4 API (org.jbpm.api.model.Activity): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api.model;

public interface Activity {
	String getName();
}
