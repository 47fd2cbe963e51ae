/*
 * Chain approval decision: when the node has a chain, it builds variable keys scoped to the node
 * and the execution, restores the checking reviewer and the last reviewer, and asks
 * DictU.transChainDict for the next approver. The request carries dictionary options, foreach ids
 * and a cached storage map. A skip result clears the chain variables, writes an auto-pass SH row
 * and returns agree. An end result clears them and returns agree. Otherwise the result and its
 * storage are saved on the execution and null is returned, so a reviewer still has to act.
 */
package ss.bpm.dec.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jbpm.api.model.OpenExecution;

import ss.AppB;
import ss.bpm.BpmDecRunB;
import ss.bpm.BpmRunB;
import ss.bpm.BpmU;
import ss.bpm.dec.Dec;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.dict.ChainDictResultB;
import ss.dict.DictU;
import ss.log.SsLog;

public class ChainDec extends Dec {
	private static final long serialVersionUID = 1L;
	
	private static final Logger log4j = LogManager.getLogger(ChainDec.class);

	@Override
	public String doDecide(OpenExecution execution, Map<String, String> param, BpmDecRunB descipt) throws Exception {
		Gson gson = new Gson();
		try {
			// With no chain configured, it returns null and reads or changes no variables.
			if (StringUtils.isBlank(descipt.chain))// 不上链
				return null;
			SsLog.print("链式人员查询：" + this.getClass().getName());
			BpmRunB bpmParam = AppB.bpmRunMap.get(Thread.currentThread().getId());
			String key = BpmU.rdBpmName(execution); // 获取bpm的名字
			String id = execution.getId(); // 获取执行id
			String nodeId = BpmU.rdNodeId(execution.getActivity().getName()); // 从execution里面获取活动节点名作为id
			// Keys join the node id and the execution id, e.g. node "N1" and execution "p.7" give
			// "N1_ryChainp.7", so parallel executions of one node keep separate chain state.
			String RyChainKey = nodeId + "_ryChain" + id;
			String shyhKey = nodeId + "_shyh" + id;
			String storageKey = nodeId + "_ryChainStorage" + id;
			String traceYhIdKey = nodeId + "_traceYhId" + id;
			String lastshidKey = nodeId + "_lastshid" + id; // 已审核的审核意见
			// The reviewer id is used once: it is copied into chkRyid and removed, so a later pass
			// cannot pick it up again.
			if (execution.getVariable(shyhKey) != null) {
				bpmParam.chkRyid = Long.valueOf(String.valueOf(execution.getVariable(shyhKey)));
				execution.removeVariable(shyhKey);
			}
			Db gdba = bpmParam.dba;
			// traceYhId wins. Only when it is absent is the reviewer taken from the SH row named
			// by lastshid, and only a single-row match sets lastRyid.
			if (execution.hasVariable(traceYhIdKey)) {// 有就给已审核人员id赋值
				bpmParam.lastRyid = Long.valueOf(String.valueOf(execution.getVariable(traceYhIdKey)));
			} else if (execution.hasVariable(lastshidKey)) { // 有就给已审核的审核意见id赋值
				String lastshid = execution.getVariable(lastshidKey).toString();
				gdba.doSel("select SHRYID from SH where SHID=" + Long.parseLong(lastshid)); // 查询lastshidKey对应的人员id
				if (gdba.rowNum == 1)
					bpmParam.lastRyid = gdba.rdLongCol("shryid"); // 给已审核人员的id赋值
			}
			SsLog.print("traceyhid:" + bpmParam.lastRyid);
			boolean isOver = false; // 检测是否结束标识
			Map<String, String> option = new HashMap<>();
			// storage carries chain progress between passes, and a missing one starts empty.
			Map<String, Object> storage = (Map<String, Object>) execution.getVariable(storageKey);
			if (storage == null) // 没有缓存则初始化为空
				storage = new HashMap<>();
			if (StringUtils.isNotBlank(descipt.dictParmStr)) { // 字典参数
				// A digit-only value such as "42" becomes {bmid=42}. Anything else is parsed as a
				// JSON map and replaces option entirely.
				if (descipt.dictParmStr.matches("[0-9]+")) { // 为数字使用字典中设置的部门id
					option.put("bmid", descipt.dictParmStr);
				} else { // 非数字使用template中的部门这个参数
					option = gson.fromJson(descipt.dictParmStr, new TypeToken<Map<String, String>>() {
					}.getType());
				}
			}
			// The foreach ids set in Dec.decide are added after the JSON parse, so replacing
			// option cannot drop them.
			if (bpmParam.eachRyid != null) // foreach里面的人放入查询参数中
				option.put("foreach_yhid", String.valueOf(bpmParam.eachRyid));
			if (bpmParam.eachBmid != null)
				option.put("foreach_bmid", String.valueOf(bpmParam.eachBmid));
			if (bpmParam.eachDwid != null)
				option.put("foreach_dwid", String.valueOf(bpmParam.eachDwid));
			boolean check = false;
			if (StringUtils.isNotBlank(descipt.nodeParmStr)) {
				Map<String, String> nodeMap = gson.fromJson(descipt.nodeParmStr, new TypeToken<Map<String, String>>() {
				}.getType());
				// check is true only for the exact string "true" in the node JSON.
				check = "true".equals(nodeMap.get("check"));
			}
			ChainDictResultB chainqueryresult = DictU.transChainDict(param, descipt.servName, key, option, storage, check);
			// fromRejNode, for example as set by RejNodeDec, is cleared on every chain lookup
			// whatever the result.
			bpmParam.fromRejNode = false;
			if (chainqueryresult.isSkip) { // 不需要审 跳过
				isOver = true;
				execution.removeVariable(RyChainKey);
				execution.removeVariable(storageKey);
				SsLog.print("~~~~~~~~~~越过后发送一条消息");
			} else {
				if (chainqueryresult.isEnd) { // 结束操作
					execution.removeVariable(RyChainKey);
					execution.removeVariable(storageKey);
					SsLog.print("~~~~~~~~~~部门内审核完成");
					return "agree";
				} else {
					SsLog.print("~~~~~~~~~~有人去审核");
					// Both the result and its storage are kept so the next pass resumes the chain
					// where it stopped.
					execution.setVariable(RyChainKey, chainqueryresult);
					execution.setVariable(storageKey, chainqueryresult.storage);
				}
			}
			// isOver is true only on the skip path, so a pending reviewer returns null here.
			if (!isOver) {
				return null;
			} else {
				SsLog.print("越过！！！！！！");
				// The skip is recorded as an SH row with opinion code 52 and the current time, and
				// it links to the previous review through sjshid.
				String sql = "insert into SH(SHLBM,SQID,SHYJM,SHSJ,JDID,SHRYID,SHBMID,SM,FSRYID,CSC,SJSHID) "
						+ "values(:shlbm,:sqid,:shyjm,:shsj,:jdid,:shryid,:shbmid,:sm,:fsryid,:csc,:sjshid)";
				SqlCmd cmd = new SqlCmd(sql);
				cmd.wrLongParm("sqid", bpmParam.sq.getSqid());
				cmd.wrLongParm("shryid", bpmParam.submRyid);
				cmd.wrIntParm("shyjm", 52);
				cmd.wrTimeParm("shsj", new Timestamp(System.currentTimeMillis()));
				cmd.wrStrParm("jdid", BpmU.rdNodeId(execution.getActivity().getName()));
				cmd.wrStrParm("sm", "部门没人审，自动越过");
				cmd.wrLongParm("sjshid", bpmParam.lastShid);
				// The sender falls back to the submitter when no checking reviewer was restored
				// above.
				Long shyhid = (bpmParam.chkRyid == null ? bpmParam.submRyid : bpmParam.chkRyid); // 审核人id
				cmd.wrLongParm("fsryid", shyhid);
				// csc starts with the node id. Node parameters are merged over it, so a jdid key
				// in them replaces that id.
				Map<String, String> bl = new HashMap<String, String>();// 置存放转办参数的指定多级结点中间变量
				bl.put("jdid", BpmU.rdNodeId(execution.getActivity().getName())); // 获取节点名称
				if (StringUtils.isNotBlank(descipt.nodeParmStr)) { // 如果参数不为空
					bl.putAll(gson.fromJson(descipt.nodeParmStr, new TypeToken<Map<String, String>>() {
					}.getType()));
				}
				cmd.wrStrParm("csc", gson.toJson(bl));
				// The new shid becomes lastShid, so the next SH row links back to this one.
				bpmParam.lastShid = bpmParam.dba.doInsByC(cmd, "shid");
				return "agree";
			}
		}catch(Exception e) {
			log4j.error("ChainDec.doDecide( 异常",e);
			throw e;
		}

	}

}
