/*
 * Reject-side decision: it calls BpmU.clearBpmRunParm, then sets fromRejNode on the thread's run
 * state from the node's transmit flag, which is true only for the exact string "true".
 */
package ss.bpm.dec.impl;

import java.util.Map;

import org.jbpm.api.model.OpenExecution;

import ss.AppB;
import ss.bpm.BpmDecRunB;
import ss.bpm.BpmRunB;
import ss.bpm.BpmU;
import ss.bpm.dec.Dec;

public class RejDec extends Dec {
	private static final long serialVersionUID = 1L;

	@Override
	public String doDecide(OpenExecution execution, Map<String, String> paramMap, BpmDecRunB descript) throws Exception {
		BpmRunB param = AppB.bpmRunMap.get(Thread.currentThread().getId());
		BpmU.clearBpmRunParm(null);
		param.fromRejNode = "true".equals(descript.transmit);
		return null;
	}

}
