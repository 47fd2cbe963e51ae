// Stand-in for the jBPM 4 API (org.jbpm.api.cmd.Environment): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api.cmd;

/** What a running command can reach: get(DbSession.class) gives the engine's session (a DbSessionImpl). */
public interface Environment {
	/** The object of that type, or null. */
	<T> T get(Class<T> type);
}
