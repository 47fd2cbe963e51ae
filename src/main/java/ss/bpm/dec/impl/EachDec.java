/*
 * Opens a dynamic parallel (foreach) block. It copies the users list into node-scoped users and
 * taskNum variables and stores the node id in foreachid. EachStartDec, EachEndDec and JoinEndDec
 * use foreachid to rebuild those keys. If the run came from a transmit node and has a current SH
 * record, it inserts a copy of that record with the task assigned to the starter. A null or empty
 * users list throws.
 */
package ss.bpm.dec.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import org.jbpm.api.model.OpenExecution;

import ss.AppB;
import ss.bpm.BpmDecRunB;
import ss.bpm.BpmRunB;
import ss.bpm.BpmU;
import ss.bpm.dec.Dec;
import ss.db.PoC;
import ss.db.impl.ShPo;

public class EachDec extends Dec {
	
	@Override
	public String doDecide(OpenExecution execution, Map<String, String> paramMap, BpmDecRunB descipt) throws Exception {

		String nodeid = BpmU.rdNodeId(execution.getActivity().getName());
		BpmRunB bpmparam = AppB.bpmRunMap.get(Thread.currentThread().getId());
		List<String> users = (List<String>) execution.getVariable("users");
		if (users != null && !users.isEmpty()) {
			execution.setVariable(nodeid + "users", users);
			execution.setVariable(nodeid + "taskNum", users.size());
			execution.setVariable("foreachid", nodeid);
			Long shid = (bpmparam.sh == null) ? null : Long.valueOf(bpmparam.sh.getShid());
			// A copy is made only when there is a current review record and AgrDec set
			// fromTransmitNode.
			if (shid != null && bpmparam.fromTransmitNode) {
				Gson gson = new Gson();
				ShPo sh = new ShPo();
				sh.setShid(shid);
				bpmparam.dba.doSelPoByPo(sh, null);
				Map<String, String> shbl = gson.fromJson(sh.getCsc(), new TypeToken<Map<String, String>>() {
				}.getType());
				// The copy drops the original taskid and points the task at the process instance,
				// assigned to the starter.
				shbl.remove("taskid");
				shbl.put("task_assign", "starter");
				shbl.put("task_executionId", execution.getProcessInstance().getId());
				sh.setCsc(gson.toJson(shbl));
				sh.setShyjm(1);
				sh.setShlbm(95);
				// shid is zeroed before the insert, so the copy does not carry the original row's
				// id.
				sh.setShid(0L);
				bpmparam.dba.doInsPo(sh, PoC.SH_insFieldNameSet);
			}
			return null;
		} else {
			throw new Exception("动态并行参数获取失败");
		}
	}
}
