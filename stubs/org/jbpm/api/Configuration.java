// Stand-in for the jBPM 4 API (org.jbpm.api.Configuration): only the members ss calls; a small working engine, see stubs/org/jbpm/README.md
package org.jbpm.api;

import org.jbpm.pvm.internal.engine.ProcessEngineImpl;

/** Entry point: one engine per class loader, built on first use. */
public class Configuration {
	private static final ProcessEngine ENGINE = new ProcessEngineImpl();

	/**
	 * Private, unlike jBPM's public constructor.
	 */
	private Configuration() {
	}

	public static ProcessEngine getProcessEngine() {
		return ENGINE;
	}
}
