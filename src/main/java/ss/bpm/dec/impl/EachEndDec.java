/*
 * Counts finished foreach branches: when foreachid is set, it increments the counter stored under
 * foreachid + "endNum", starting from 0. For example, node N1 with no counter yet stores N1endNum
 * = 1. Without foreachid it does nothing.
 */
package ss.bpm.dec.impl;

import java.util.Map;

import org.jbpm.api.model.OpenExecution;

import ss.bpm.BpmDecRunB;
import ss.bpm.dec.Dec;
import ss.log.SsLog;

public class EachEndDec extends Dec {
	private static final long serialVersionUID = 1L;
	
	@Override
	public String doDecide(OpenExecution execution, Map<String, String> paramMap, BpmDecRunB descipt) throws Exception {
		if (execution.getVariable("foreachid")==null) {
			return null;
		}
		String foreachid=execution.getVariable("foreachid").toString();
		SsLog.print(foreachid);
		//获取endNum对应的变量值，不存在则设为0
		long endNum=0;
		String endNumid=foreachid+"endNum";
		if(execution.hasVariable(endNumid)) {
			endNum=Long.parseLong(execution.getVariable(endNumid).toString());
		}
		endNum=endNum+1;
		execution.setVariable(endNumid, endNum);
		
		return null;
	}
}
