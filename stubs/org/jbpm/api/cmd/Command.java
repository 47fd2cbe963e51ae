// Stand-in for the jBPM 4 API (org.jbpm.api.cmd.Command): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api.cmd;

/** Work run by ProcessEngine.execute inside the engine's transaction. */
public interface Command<T> {
	T execute(Environment environment) throws Exception;
}
