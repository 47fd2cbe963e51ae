// Stand-in for the jBPM 4 API (org.jbpm.api.ProcessInstance): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api;

/** The root execution of a running process. */
public interface ProcessInstance extends Execution {
}
