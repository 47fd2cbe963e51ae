/*
 * Closes a foreach block: when foreachid is set, it removes the users, taskNum, endNum and
 * startNum variables built from that node id, so a later block starts with fresh counters.
 */
package ss.bpm.dec.impl;

import java.util.Map;

import org.jbpm.api.model.OpenExecution;

import ss.bpm.BpmDecRunB;
import ss.bpm.dec.Dec;

public class JoinEndDec extends Dec {
	private static final long serialVersionUID = 1L;

	@Override
	public String doDecide(OpenExecution execution, Map<String, String> paramMap, BpmDecRunB descipt) throws Exception {
		if (execution.getVariable("foreachid")==null) {
			return null;
		}
		String foreachid=execution.getVariable("foreachid").toString();

		execution.removeVariable(foreachid+"users");
		execution.removeVariable(foreachid+"taskNum");
		execution.removeVariable(foreachid+"endNum");
		execution.removeVariable(foreachid+"startNum");
		// foreachid is removed last because the keys above are built from its value.
		execution.removeVariable("foreachid");
		return null;
	}
}
