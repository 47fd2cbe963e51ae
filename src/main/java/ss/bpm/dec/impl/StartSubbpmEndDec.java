/*
 * When the current thread's run state holds a started sub-process sqid, writes it into the run's
 * parameter map under "startSubprocess_sqid" and saves that map against the parent's sqid. Returns
 * null, or "error" after logging a failure.
 */
package ss.bpm.dec.impl;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jbpm.api.model.OpenExecution;

import ss.AppB;
import ss.bpm.BpmDecRunB;
import ss.bpm.BpmRunB;
import ss.bpm.BpmU;
import ss.bpm.dec.Dec;

/**
 * 排查提交流程因子流程异常结束,保存父流程的sqid
 */
@SuppressWarnings({ "deprecation", "unchecked" })
public class StartSubbpmEndDec extends Dec {

    private static final long serialVersionUID = 1L;
    private static final Logger log4j = LogManager.getLogger(StartSubbpmEndDec.class);

    @Override
    public String doDecide(OpenExecution execution, Map<String, String> paramMap, BpmDecRunB descipt) throws Exception {
        try {
            BpmRunB p = AppB.bpmRunMap.get(Thread.currentThread().getId());

            if (p.startSubbpmSqid != null) {
                // parmMap itself is modified, not a copy, so later readers of the run state also
                // see the added key.
                Map<String,String> param = p.parmMap;
                param.put("startSubprocess_sqid", p.startSubbpmSqid.toString());
                BpmU.updParmBySqCsc( p.sq.getSqid(), param, p.dba);
            }
            return null;
        } catch (Exception e) {
            log4j.error("StartSubbpmEndDec.doDecide( 异常",e);
            return "error";
        }

    }
}
