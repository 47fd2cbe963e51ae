/*
 * Agree-side decision: it parses the node parameter JSON, and if that JSON has a finishService
 * entry it converts it into an end command. The command may update fields, and when it is in use
 * and a business object is loaded, it refreshes child lists, fires the agree listener, updates
 * status and saves full-text data if the object has any. It then clears the run state and records
 * whether this node transmits.
 */
package ss.bpm.dec.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import org.jbpm.api.model.OpenExecution;

import ss.AppB;
import ss.bpm.BpmDecRunB;
import ss.bpm.BpmEndCmdB;
import ss.bpm.BpmListener;
import ss.bpm.BpmRunB;
import ss.bpm.BpmU;
import ss.bpm.dec.Dec;
import ss.log.SsLog;

public class AgrDec extends Dec {
	private static final long serialVersionUID = 1L;

	@Override
	public String doDecide(OpenExecution execution, Map<String, String> paramMap, BpmDecRunB descript) throws Exception {
		// descript is non-null here because Dec.decide passes null only to StartDec.
		String desc = descript.nodeParmStr;
		Map<String, String> cmdMap = new Gson().fromJson(desc, new TypeToken<Map<String, String>>() {
		}.getType());
		BpmRunB param = AppB.bpmRunMap.get(Thread.currentThread().getId());
		if (cmdMap != null && cmdMap.get("finishService") != null) {
			BpmEndCmdB bpmFinishService = BpmU.convEndCmd(cmdMap.get("finishService"));
			if (bpmFinishService.hasFieldVal)
				BpmU.updFieldByBpmEndCmd(bpmFinishService, param);
			if (bpmFinishService.inUse && param.obj != null) {
				SsLog.print("完成后启用：" + param.obj.name + "." + param.objPo.rdIdVal());
				BpmU.refreshSqChildList(param, execution);
				BpmListener.agr(param, false);
				BpmU.updJlztmByAgr(param);
				if (param.obj.hasFts)
					BpmU.saveFts(param.obj, param.objPo);
			}
		}
		BpmU.clearBpmRunParm(param);
		// The transmit flag is written after the clear, so it reflects this node whatever the
		// clear resets. EachDec reads this flag later.
		param.fromTransmitNode = "true".equals(descript.transmit);
		return null;
	}
}
