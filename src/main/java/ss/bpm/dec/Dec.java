/*
 * Base jBPM decision handler: decide finds this thread's run state in AppB.bpmRunMap, loads the
 * request parameter map for the execution's sqid, and loads node decision parameters for every
 * subclass except StartDec, which gets null. It then resets the per-decision foreach fields and
 * derives them again from the parent_parammap and user variables. Only after that does it call the
 * subclass doDecide, whose return value names the transition. Any exception is logged and rethrown
 * as a JbpmException.
 */
package ss.bpm.dec;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jbpm.api.JbpmException;
import org.jbpm.api.jpdl.DecisionHandler;
import org.jbpm.api.model.OpenExecution;

import ss.AppB;
import ss.bpm.BpmDecRunB;
import ss.bpm.BpmRunB;
import ss.bpm.BpmU;
import ss.bpm.dec.impl.StartDec;
import ss.db.Db;

public abstract class Dec implements DecisionHandler {
	private static final long serialVersionUID = 1L;
	
	private static final Logger log4j = LogManager.getLogger(Dec.class);

	public abstract String doDecide(OpenExecution execution, Map<String, String> param, BpmDecRunB descipt) throws Exception;

	public String decide(OpenExecution execution) {
		try {
			// Run state is keyed by thread id. If this thread has no entry, the dereference on the
			// next line fails and surfaces as a JbpmException.
			BpmRunB bpmparam = AppB.bpmRunMap.get(Thread.currentThread().getId());
			Db gdba = bpmparam.dba;
			Map<String, String> param = BpmU.rdSqCscMapById(((Long) execution.getVariable("sqid")).longValue(), gdba);
			BpmDecRunB descript = (this instanceof StartDec) ? null : BpmU.rdDecParm(execution);
			// The foreach fields are reset first because the run state is shared per thread, so
			// values from an earlier decision would otherwise carry into this one.
			bpmparam.eachBmid = null;
			bpmparam.eachDwid = null;
			bpmparam.eachRyid = null;
			bpmparam.isEach = false;
			Map<String, String> parentMap = null;
			if (execution.hasVariable("parent_parammap"))
				parentMap = (Map<String, String>) execution.getVariable("parent_parammap");
			if (parentMap != null && "1".equals(parentMap.get("p_activeconcurrent")))
				bpmparam.isEach = true;
			if (execution.hasVariable("user")) {
				bpmparam.isEach = true;
				String user = execution.getVariables().get("user").toString();
				// The prefix picks the id kind, e.g. "ryid12" sets eachRyid to 12 and "bmid5" sets
				// eachBmid to 5. A bare digit string counts as a ryid, and any other form leaves
				// all ids null while isEach stays true.
				if (user.startsWith("ryid")) {
					bpmparam.eachRyid = Long.valueOf(user.replaceFirst("ryid", ""));
				} else if (user.startsWith("bmid")) {
					bpmparam.eachBmid = Long.valueOf(user.replaceFirst("bmid", ""));
				} else if (user.startsWith("dwid")) {
					bpmparam.eachDwid = Long.valueOf(user.replaceFirst("dwid", ""));
				} else if (user.matches("[0-9]*")) {
					bpmparam.eachRyid = Long.valueOf(user);
				}
			}
			return doDecide(execution, param, descript);
		} catch (Exception e) {
			log4j.error("Dec.decide( 异常",e);
			// Only the message goes into the JbpmException, so the stack trace exists only in the
			// log entry above.
			throw new JbpmException(e.getMessage());
		}
	}
}
