/*
 * Chooses the outgoing transition at runtime. A configured service builds a start parameter whose
 * bpmName either names one of the fixed transitions "back", "agree" or "reject", or names a
 * sub-process to start. Without a parameter or a bpmName the result is "default". Unlike the Dec
 * subclasses here, exceptions are logged and rethrown rather than turned into "error".
 */
package ss.bpm.dec.impl;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jbpm.api.model.OpenExecution;

import ss.AppB;
import ss.bpm.BpmRunB;
import ss.bpm.Subbpm;
import ss.bpm.cmd.impl.StartBpmRunB;
import ss.bpm.handle.Handle;
import ss.log.SsLog;
import ss.serv.ServB;
import ss.serv.ServU;

/**
 * ssbpm
 * 动态判断提交线路
 * 1,直接同意；2,退回；3,启动子流程
 */
@SuppressWarnings("deprecation")
public class SubbpmDecHandle extends Handle {

	private static final long serialVersionUID = 1L;
	/**
	 * Both fields must be set for the service path; if either is null, the class named by the
	 * "subhandle" execution variable is instantiated instead and param is a freshly constructed
	 * StartBpmRunB.
	 */
	public String subbpmName;
	public String subbpmServName;
	private static final Logger log4j = LogManager.getLogger(SubbpmDecHandle.class);

	@Override
	public String doDecide(OpenExecution execution, Map<String, String> paramMap) throws Exception {
		try {
			BpmRunB bpmParam = AppB.bpmRunMap.get(Thread.currentThread().getId());
			StartBpmRunB param;
			if (subbpmName != null && subbpmServName != null) {
				ServB service = ServU.rdServB(subbpmServName, AppB.servMap);
				Class<?> c = Class.forName(service.clazzName);
				// getConstructor needs a public no-argument constructor, unlike
				// getDeclaredConstructor in the Dec classes.
				Subbpm subProcessAssemble = (Subbpm) c.getConstructor().newInstance();
				subProcessAssemble.varMap = execution.getVariables();
				Method method = c.getDeclaredMethod(service.methodName, String.class, BpmRunB.class);
				method.setAccessible(true);
				method.invoke(subProcessAssemble, subbpmName, bpmParam);
				param = subProcessAssemble.startBpmParm;
			} else {
				String subProcessAssembleClass = execution.getVariable("subhandle").toString();
				Subbpm subProcessAssemble = (Subbpm) Class.forName(subProcessAssembleClass).getConstructor().newInstance();
				param = new StartBpmRunB();
			}

			SsLog.print("动态子流程判断线路：");

			if (param == null || param.bpmName == null) {
				System.out.println("不走子流程行下一步");
				return "default";
			} else {
				switch (param.bpmName) {
				case "back":
					SsLog.print("返回");
					return "back";
				case "agree":
					SsLog.print("直接同意");
					return "agree";
				case "reject":
					SsLog.print("退回");
					return "reject";
				default:
					// Any other non-null name, e.g. a real process name, is handed on through the
					// run state for the "subprocess" route.
					bpmParam.startSubbpmParm = param;
					System.out.println("去子流程");
					break;
				}
			}
			return "subprocess";
		} catch (Exception e) {
			log4j.error("SubbpmDecHandle.doDecide( 异常",e);
			throw e;
		}

	}

}
