/*
 * Counts started foreach branches: when foreachid is set, it increments foreachid + "startNum",
 * treating a missing counter as 0. For example, a first start at node N1 stores N1startNum = 1.
 * Without foreachid it changes nothing.
 */
package ss.bpm.dec.impl;

import java.util.Map;

import org.jbpm.api.model.OpenExecution;

import ss.bpm.BpmDecRunB;
import ss.bpm.dec.Dec;

public class EachStartDec extends Dec {
	private static final long serialVersionUID = 1L;
	
	@Override
	public String doDecide(OpenExecution execution, Map<String, String> paramMap, BpmDecRunB descipt) throws Exception {
		if (execution.getVariable("foreachid")==null) {
			return null;
		}
		String foreachid=execution.getVariable("foreachid").toString();
		//获取startNum对应的变量值，不存在则设为0
		long startNum=0;
		String startNumid=foreachid+"startNum";
		if(execution.hasVariable(startNumid)) {
			startNum=Long.parseLong(execution.getVariable(startNumid).toString());
		}
		startNum=startNum+1;
		execution.setVariable(startNumid, startNum);
		
		return null;
	}
}
