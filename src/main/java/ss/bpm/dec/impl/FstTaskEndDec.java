/*
 * Picks the transition after a review task ends. Node-scoped execution variables supply the
 * outcome and the SH record and overwrite the run state; if they are absent, the run state is used
 * as is. The record's ynrid, sm and shid are then reloaded. Agreement on a chained node yields
 * chaincontinue, while agree and reject pass through. Any other outcome or failure is logged and
 * yields "error" instead of an exception.
 */
package ss.bpm.dec.impl;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jbpm.api.model.OpenExecution;

import ss.AppB;
import ss.bpm.BpmDecRunB;
import ss.bpm.BpmRunB;
import ss.bpm.BpmU;
import ss.bpm.dec.Dec;
import ss.cms.CmsU;
import ss.db.Db;
import ss.db.impl.ShPo;
import ss.log.SsLog;

public class FstTaskEndDec extends Dec {
	private static final long serialVersionUID = 1L;
	
	private static final Logger log4j = LogManager.getLogger(FstTaskEndDec.class);

	@Override
	public String doDecide(OpenExecution execution, Map<String, String> paramMap, BpmDecRunB descipt) throws Exception {
		try {// 经过try catch ，不能单独抛异常，可以记日志
			BpmRunB bpmparam = AppB.bpmRunMap.get(Thread.currentThread().getId());
			Db gdba = bpmparam.dba;
			String nodeId = BpmU.rdNodeId(execution.getActivity().getName());
			/** 以下为环节中间变量的键名 */
			String id = execution.getId();
			String shyhKey = nodeId + "_shyh" + id;
			String outingKey = nodeId + "_outing" + id;
			String shidKey = nodeId + "_shid" + id;
			String lastshidKey = nodeId + "_lastshid" + id;
			// lastShid is restored so later SH rows link to the previous review.
			if (execution.hasVariable(lastshidKey)) {
				bpmparam.lastShid = Long.valueOf(String.valueOf(execution.getVariable(lastshidKey)));// 获取上次审核id
			}
			ShPo sh;
			String outing;
			// A saved outing takes priority and is pushed into bpmparam.dec, so the chain check
			// below sees the same value either way.
			if (execution.hasVariable(outingKey)) {
				outing = execution.getVariable(outingKey).toString();
				sh = new ShPo();
				if (execution.hasVariable(shidKey))
					sh.setShid(Long.valueOf(String.valueOf(execution.getVariable(shidKey))));
				bpmparam.sh = sh;
				if (execution.hasVariable(shyhKey))
					bpmparam.chkRyid = Long.valueOf(String.valueOf(execution.getVariable(shyhKey)));
				bpmparam.dec = outing;
			} else {
				outing = bpmparam.dec;
				sh = bpmparam.sh;
			}
			gdba.doSelPoByPo(sh, Set.of("ynrid", "sm", "shid"));
			boolean isEndDec = "agree".equals(outing) || "reject".equals(outing);
			// Content with no note: non-text content returns null with convShid set so the note
			// can be filled from it. Text-only content is copied into the note and the decision
			// continues.
			if (sh.getYnrid() != null && StringUtils.isBlank(sh.getSm())) { // 没有填审核意见
				if (!CmsU.isTxtonly(sh.getYnrid(), gdba)) {
					bpmparam.convShid = sh.getShid();
					return null; // 还要给审核意见赋值,传convShid
				} else {
					BpmU.updShSmByCms(sh.getYnrid(), sh.getShid(), gdba);
					if (StringUtils.isNotBlank(descipt.chain) && "agree".equals(bpmparam.dec)) {
						SsLog.print("链式审核");
						return "chaincontinue";
					}
					SsLog.print("FstTaskEndDec 判断结果：" + outing);
					if (isEndDec)
						return outing;
				}
			} else {
				SsLog.print("sm：" + sh.getSm());
			}
			// For example, a chain with outing agree returns chaincontinue, no chain with reject
			// returns reject, and any other outing throws and ends as "error".
			if (StringUtils.isNotBlank(descipt.chain) && "agree".equals(outing)) {
				SsLog.print("链式审核");
				return "chaincontinue";
			}
			SsLog.print("FstTaskEndDec 判断结果：" + outing);
			if (!isEndDec)
				throw new Exception("unknow outing：" + outing);
			return outing;
		} catch (Exception e) {
			log4j.error("FstTaskEndDec.doDecide( 异常", e);
			// Returning "error" instead of throwing keeps Dec.decide from wrapping the failure in
			// a JbpmException.
			return "error";
		}
	}

}
