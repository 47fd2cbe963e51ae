/*
 * Calls BpmU.clearBpmRunParm with a null argument and always returns null, so reaching this
 * decision only has that side effect.
 */
package ss.bpm.dec.impl;

import java.util.Map;

import org.jbpm.api.model.OpenExecution;

import ss.bpm.BpmDecRunB;
import ss.bpm.BpmU;
import ss.bpm.dec.Dec;

/**
 * 流程开始结束条件，补充了删除并发流程产生的其他运行流程参数map中的数据
 */
@SuppressWarnings("deprecation")
public class StartEndDec extends Dec {

	private static final long serialVersionUID = 1L;

	@Override
	public String doDecide(OpenExecution execution, Map<String, String> paramMap, BpmDecRunB descipt) throws Exception {
		BpmU.clearBpmRunParm(null);
		return null;
	}
}
