/*
 * First-task decision point with no logic of its own: it returns null after the shared setup in
 * Dec.decide.
 */
package ss.bpm.dec.impl;

import java.util.Map;

import org.jbpm.api.model.OpenExecution;

import ss.bpm.BpmDecRunB;
import ss.bpm.dec.Dec;

public class FstTaskDec extends Dec {
	private static final long serialVersionUID = 1L;

	@Override
	public String doDecide(OpenExecution execution, Map<String, String> paramMap, BpmDecRunB descipt) throws Exception {
		return null;
	}

}
