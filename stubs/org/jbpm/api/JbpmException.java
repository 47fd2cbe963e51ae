// Stand-in for the jBPM 4 API (org.jbpm.api.JbpmException): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api;

/** Any engine failure: unknown key or id, invalid jPDL, a transition that does not exist, a failing handler. */
public class JbpmException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * No cause constructors here, unlike jBPM.
	 */
	public JbpmException(String msg) {
		super(msg);
	}
}
