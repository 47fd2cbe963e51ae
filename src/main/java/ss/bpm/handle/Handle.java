/*
 * Base decision handler: decide reads the current thread's run context from AppB.bpmRunMap, loads
 * the parameter map for the instance's Long sqid variable through that context's database, and
 * hands both to the subclass's doDecide.
 */
package ss.bpm.handle;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jbpm.api.jpdl.DecisionHandler;
import org.jbpm.api.model.OpenExecution;

import ss.AppB;
import ss.bpm.BpmRunB;
import ss.bpm.BpmU;
import ss.db.Db;

/**
 * 抽象类，方便日志处理
 */
public abstract class Handle implements DecisionHandler {

	private static final long serialVersionUID = 1L;
	private final static Logger log4j = LogManager.getLogger(Handle.class);

	public abstract String doDecide(OpenExecution execution, Map<String, String> params) throws Exception;

	public String decide(OpenExecution execution) {
		try {
			BpmRunB bpmParam = AppB.bpmRunMap.get(Thread.currentThread().getId());
			Db gdba = bpmParam.dba;
			// 获取env参数
			Map<String, String> params = BpmU.rdSqCscMapById((Long) execution.getVariable("sqid"), gdba);
			return doDecide(execution, params);
		} catch (Exception e) {
			log4j.error(".( 异常", e);
			// Any failure is logged and the decision becomes the transition name "error". This
			// includes a missing run context for this thread or an exception from doDecide.
			return "error";
		}
	}

}
