/*
 * Marks the run as coming from a reject node by setting fromRejNode on the thread's run state.
 * ChainDec clears the flag on its next chain lookup.
 */
package ss.bpm.dec.impl;

import java.util.Map;

import org.jbpm.api.model.OpenExecution;

import ss.AppB;
import ss.bpm.BpmDecRunB;
import ss.bpm.BpmRunB;
import ss.bpm.dec.Dec;

public class RejNodeDec extends Dec {
	private static final long serialVersionUID = 1L;

	@Override
	public String doDecide(OpenExecution execution, Map<String, String> paramMap, BpmDecRunB descipt) throws Exception {
		BpmRunB param = AppB.bpmRunMap.get(Thread.currentThread().getId());
		param.fromRejNode = true;
		return null;
	}
}
