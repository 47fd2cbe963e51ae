// Stand-in for the jBPM 4 API (org.jbpm.api.Execution): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api;

/** A path of execution in a process instance. Ids: instance "<key>.<n>", concurrent child "<parent id>.<n>". */
public interface Execution {
	String getId();
}
