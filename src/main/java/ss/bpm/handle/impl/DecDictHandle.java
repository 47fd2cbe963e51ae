/*
 * Decision handler whose outcome is the value a named dictionary entry yields for the current
 * process instance. It first resets the thread's run context. It marks the context as per-target
 * when the parent parameter map sets p_activeconcurrent to "1" or a user variable exists, and
 * parses that variable into eachRyid, eachBmid or eachDwid. It then adds objClass, sqid and the
 * object id to the parameters and returns the dictionary result.
 */
package ss.bpm.handle.impl;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jbpm.api.model.OpenExecution;

import ss.AppB;
import ss.bpm.BpmRunB;
import ss.bpm.handle.Handle;
import ss.dict.DictU;

/**
 * 决策词典项，变量dict.xxxx
 */
public class DecDictHandle extends Handle {
	private static final long serialVersionUID = 1L;
	private String dictName;
	private final static Logger log4j = LogManager.getLogger(DecDictHandle.class);

	@Override
	public String doDecide(OpenExecution execution, Map<String, String> params) throws Exception {
		try {
			BpmRunB bpmParam = AppB.bpmRunMap.get(Thread.currentThread().getId());
			// The run context is reused per thread, so these fields are cleared so that values
			// from an earlier decision do not carry over.
			bpmParam.eachBmid = null;
			bpmParam.eachDwid = null;
			bpmParam.eachRyid = null;
			bpmParam.isEach = false;
			// 是否需要并发
			Map<String, String> parentMap = null;
			if (execution.hasVariable("parent_parammap"))
				parentMap = (Map<String, String>) execution.getVariable("parent_parammap");
			if ((parentMap != null) && "1".equals(parentMap.get("p_activeconcurrent"))) {
				bpmParam.isEach = true;
			}
			// 若变量是预定义的user，是并发
			if (execution.hasVariable("user")) {
				bpmParam.isEach = true;
				String user = execution.getVariables().get("user").toString();
				// The prefix picks the field: "ryid12" sets eachRyid to 12 and "bmid7" sets
				// eachBmid to 7. A bare number such as "35" goes to eachRyid. A prefix followed by
				// non-digits throws NumberFormatException, which is logged and rethrown.
				if (user.startsWith("ryid"))
					bpmParam.eachRyid = Long.valueOf(user.replaceFirst("ryid", ""));
				else if (user.startsWith("bmid"))
					bpmParam.eachBmid = Long.valueOf(user.replaceFirst("bmid", ""));
				else if (user.startsWith("dwid"))
					bpmParam.eachDwid = Long.valueOf(user.replaceFirst("dwid", ""));
				else if (user.matches("[0-9]*"))
					bpmParam.eachRyid = Long.valueOf(user);
			}
			// 获取dict参数
			Map<String, ?> aa = execution.getVariables();
			params.put("objClass", (String) aa.get("objClass"));
			params.put("sqid", aa.get("sqid").toString());// 流程实例id，可能对dict有用
			String c = (String) aa.get("objClass");
			if (StringUtils.isNotBlank(c)) {
				String[] ss1 = c.split("\\.");
				// The id parameter name is the last dotted segment of objClass, lowercased, plus
				// "id": "a.b.Order" gives "orderid", and that process variable is copied in.
				String objIdName = ss1[ss1.length - 1].toLowerCase() + "id";
				params.put(objIdName, (String) aa.get(objIdName));
			}
			// The result map is keyed by the dictionary name itself; if that key is absent, the
			// decision is null.
			Map<String, String> resutlMap = DictU.transDict(dictName, params, null, null, null);
			String result = resutlMap.get(dictName);
			System.out.println(dictName + "：" + result);
			return result;
		} catch (Exception e) {
			log4j.error("DecDictHandle.doDecide( 异常", e);
			throw e;
		}
	}

}
