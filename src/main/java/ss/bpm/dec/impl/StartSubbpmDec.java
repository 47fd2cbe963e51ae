/*
 * Decides whether a sub-process must be started, without recording any node outcome. When a
 * sub-process name and service are configured, the service's class is created reflectively and
 * given the execution variables and the current thread's run state; its startBpmParm is then read
 * back. A parameter with a bpmName is stored in the run state and routes to "subprocess".
 * Otherwise null is returned, and any exception becomes "error".
 */
package ss.bpm.dec.impl;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jbpm.api.model.OpenExecution;

import ss.AppB;
import ss.bpm.BpmDecRunB;
import ss.bpm.BpmRunB;
import ss.bpm.Subbpm;
import ss.bpm.cmd.impl.StartBpmRunB;
import ss.bpm.dec.Dec;
import ss.log.SsLog;
import ss.serv.ServB;
import ss.serv.ServU;

/**
 * 排查提交流程因子流程异常结束
 */
@SuppressWarnings("deprecation")
public class StartSubbpmDec extends Dec {

    private static final long serialVersionUID = 1L;
    private static final Logger log4j = LogManager.getLogger(StartSubbpmDec.class);

    @Override
    public String doDecide(OpenExecution execution, Map<String, String> paramMap, BpmDecRunB descipt) throws Exception {
        // 判断是否启动子流程
        try {
            BpmRunB bpmparam = AppB.bpmRunMap.get(Thread.currentThread().getId());
            if (StringUtils.isBlank(descipt.subbpmName)) {
                return null;
            }

            StartBpmRunB param = null;
            Map<String, ?> vars = execution.getVariables();

            if (descipt.subbpmName != null && descipt.subbpmServName != null) {
                ServB service = ServU.rdServB(descipt.subbpmServName, AppB.servMap);
                Class<?> c = Class.forName(service.clazzName);
                Subbpm subProcessAssemble = (Subbpm) c.getDeclaredConstructor().newInstance();
                subProcessAssemble.varMap = vars;
                // The method must be declared on that class itself with parameters (String,
                // BpmRunB); setAccessible lets a non-public one be invoked.
                Method method = c.getDeclaredMethod(service.methodName, String.class, BpmRunB.class);
                method.setAccessible(true);
                method.invoke(subProcessAssemble, descipt.subbpmName, bpmparam);
                param = subProcessAssemble.startBpmParm;
            }
            SsLog.print("子流程判断线路：");

            // A service that leaves startBpmParm unset, or sets it without a bpmName, means no
            // sub-process is started.
            if (param == null || param.bpmName == null) {
                SsLog.print("不走子流程行下一步");
                return null;
            }
            bpmparam.startSubbpmParm = param;
            SsLog.print("去子流程");
            return "subprocess";
        } catch (Exception e) {
            log4j.error("StartSubbpmDec.doDecide( 异常",e);
            return "error";
        }
    }

}
