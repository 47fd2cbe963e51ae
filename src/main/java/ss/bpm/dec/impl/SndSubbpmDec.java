/*
 * Records this node's review outcome in execution variables, then decides whether a sub-process
 * must be started. The run state is looked up by the current thread's id. The outcome and shid are
 * stored under keys built from the node id and the execution id. A configured service class is
 * then called reflectively to fill in a start parameter; a filled parameter is handed back through
 * the run state and routes to "subprocess". Any exception, including a missing run state for this
 * thread, is logged and turns into the "error" transition.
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
import ss.bpm.BpmU;
import ss.bpm.Subbpm;
import ss.bpm.cmd.impl.StartBpmRunB;
import ss.bpm.dec.Dec;
import ss.log.SsLog;
import ss.serv.ServB;
import ss.serv.ServU;

/**
 * ssbpm
 * 排查启动子流程异常结束
 */
@SuppressWarnings("deprecation")
public class SndSubbpmDec extends Dec {


    private static final long serialVersionUID = 1L;
    private static final Logger log4j = LogManager.getLogger(SndSubbpmDec.class);


    @Override
    public String doDecide(OpenExecution execution, Map<String, String> paramMap, BpmDecRunB descipt) throws Exception {
        // 判断是否启动子流程
        try {
            BpmRunB bpmparam = AppB.bpmRunMap.get(Thread.currentThread().getId());
            String nodeId = BpmU.rdNodeId(execution.getActivity().getName());
            String id = execution.getId();
            // Each key joins the node id, a fixed tag and the execution id, e.g. node "n1" and
            // execution "p.7" give "n1_shyhp.7", so values are kept apart per node and per
            // execution.
            String shyhKey = nodeId + "_shyh" + id;
            String outingKey = nodeId + "_outing" + id;
            String shidKey = nodeId + "_shid" + id;
            String lastshidKey = nodeId + "_lastshid" + id;
            execution.setVariable(outingKey, bpmparam.dec);
            execution.setVariable(shidKey, bpmparam.sh.getShid());

            if ("agree".equals(bpmparam.dec)) {
                execution.setVariable(shyhKey, bpmparam.chkRyid);
                if (bpmparam.lastShid != null) {
                    execution.setVariable(lastshidKey, bpmparam.lastShid);
                }
            } else {
                // For any decision other than "agree", including null, the shyh and lastshid
                // values are removed so values from an earlier agree do not remain.
                execution.removeVariable(shyhKey);
                execution.removeVariable(lastshidKey);
            }
            if (StringUtils.isBlank(descipt.subbpmName)) {
                return null;
            }

            StartBpmRunB param = null;
            Map<String, ?> vars = execution.getVariables();

            // Only subbpmServName can still be null here; in that case param stays null and the
            // method returns null below.
            if (descipt.subbpmName != null && descipt.subbpmServName != null) {
                ServB service = ServU.rdServB(descipt.subbpmServName, AppB.servMap);
                Class<?> c = Class.forName(service.clazzName);
                Subbpm subProcessAssemble = (Subbpm) c.getDeclaredConstructor().newInstance();
                subProcessAssemble.varMap = vars;
                Method method = c.getDeclaredMethod(service.methodName, String.class, BpmRunB.class);
                method.setAccessible(true);
                method.invoke(subProcessAssemble, descipt.subbpmName, bpmparam);
                param = subProcessAssemble.startBpmParm;
            }
            SsLog.print("动态子流程判断线路：");

            if (param == null || param.bpmName == null) {
                SsLog.print("不走子流程行下一步");
                return null;
            }
            bpmparam.startSubbpmParm = param;
            SsLog.print("去子流程");
            return "subprocess";
        } catch (Exception e) {
            log4j.error("SndSubbpmDec.doDecide( 异常",e);
            return "error";
        }
    }

}
