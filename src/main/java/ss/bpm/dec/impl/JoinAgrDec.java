/*
 * Join decision point for agreement with no logic of its own: it returns null after the shared
 * setup in Dec.decide.
 */
package ss.bpm.dec.impl;

import java.util.Map;

import org.jbpm.api.model.OpenExecution;

import ss.bpm.BpmDecRunB;
import ss.bpm.dec.Dec;

public class JoinAgrDec extends Dec {
	private static final long serialVersionUID = 1L;

	@Override
	public String doDecide(OpenExecution execution, Map<String, String> paramMap, BpmDecRunB descript) throws Exception {
		return null;
	}

}
