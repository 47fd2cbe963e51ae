// Stand-in for the jBPM 4 API (org.jbpm.api.jpdl.DecisionHandler): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api.jpdl;

import org.jbpm.api.model.OpenExecution;

/** Class named by <handler class="..."/> in a <decision>; a new instance per decision, fields injected. */
public interface DecisionHandler {
	/** The name of the transition to take; null takes the unnamed transition, else the first one. */
	String decide(OpenExecution execution);
}
