/*
 * Assigns a jBPM task to a scope string built either from a stored person chain or from a fresh
 * dictionary translation, and along the way records a review row, sets an optional deadline and
 * may run a pre-service. All run state comes from the BpmRunB that AppB.bpmRunMap holds for the
 * current thread id, and later steps both read and write it. The order is fixed: the deadline
 * comes first, then the scope options, the assignee, BpmU.insSh, the pre-service loop over
 * bpmParam.shList, the notice, and finally setAssignee. Any exception is logged and rethrown to
 * the engine.
 */
package ss.bpm.asg;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jbpm.api.model.OpenExecution;
import org.jbpm.api.task.Assignable;
import org.jbpm.api.task.AssignmentHandler;
import org.jbpm.pvm.internal.task.TaskImpl;

import ss.AppB;
import ss.bpm.Bpm;
import ss.bpm.BpmDecRunB;
import ss.bpm.BpmRunB;
import ss.bpm.BpmU;
import ss.bpm.cmd.impl.SkipTaskCmd;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.db.impl.ShPo;
import ss.dict.ChainDictResultB;
import ss.dict.DictU;
import ss.log.SsLog;
import ss.serv.ServB;
import ss.serv.ServU;

public class TaskAsg implements AssignmentHandler {
	private static final long serialVersionUID = 1L;
	/**
	 * Configuration strings read by assign; nothing in this class sets them.
	 */
	private String chain, dictName, scopeParm, nodeParm, servName, handleUrl;
	private String b4ServName;
	private String msgTitle, msgCont;
	private static final Logger log4j = LogManager.getLogger(TaskAsg.class);

	public void assign(Assignable assignable, OpenExecution execution) throws Exception {
		String result = null;
		String key = BpmU.rdBpmName(execution);
		// There is no null check, so a BpmRunB must already be registered for this thread before
		// the engine calls assign.
		BpmRunB bpmParam = AppB.bpmRunMap.get(Thread.currentThread().getId());
		bpmParam.handleUrl = handleUrl;
		Db gdba = bpmParam.dba;
		Gson gson = new Gson();
		try {
			BpmDecRunB descript = BpmU.rdDecParm(execution);
			if(StringUtils.isNotBlank(descript.nodeParmStr)) {
				Map<String, String> dueParm = gson.fromJson(descript.nodeParmStr,new TypeToken<Map<String, String>>() {}.getType());
				String duedatetype = dueParm.get("duedatetype");
				// Only duedatetype "1" or "2" computes a deadline; any other value leaves jzsj and
				// shfsm untouched.
				if ("1".equals(duedatetype) || "2".equals(duedatetype)) {
					Calendar cal = Calendar.getInstance();
					int year = cal.get(Calendar.YEAR), month = cal.get(Calendar.MONTH), date = cal
							.get(Calendar.DAY_OF_MONTH), hourOfDay = cal.get(Calendar.HOUR_OF_DAY), minute = cal
							.get(Calendar.MINUTE);// 日期时分都可能是偏移量
					// A non-numeric offset makes Integer.parseInt throw, and the catch block logs
					// and rethrows that exception.
					if (StringUtils.isNotBlank(dueParm.get("days")))
						date += Integer.parseInt(dueParm.get("days"));
					if (StringUtils.isNotBlank(dueParm.get("hours")))
						hourOfDay += Integer.parseInt(dueParm.get("hours"));
					if (StringUtils.isNotBlank(dueParm.get("minutes")))
						minute += Integer.parseInt(dueParm.get("minutes"));
					// Calendar is lenient by default, so an overflowing field rolls over: 23:50
					// plus minutes "20" gives minute 70, which becomes 00:10 the next day.
					cal.set(year, month, date, hourOfDay, minute);
					bpmParam.jzsj = new Timestamp(cal.getTime().getTime());
					bpmParam.shfsm = "1".equals(duedatetype) ? 11 : 21; // 自动同意or驳回
				}
			}
			
			TaskImpl task = (TaskImpl) assignable;
			task.setDescription(nodeParm);
			AsgAuthChker analysis = new AsgAuthChker();
			analysis.dba = gdba;
			String SCOPE = dictName;
			Map<String, String> option = new HashMap<String, String>();
			if (StringUtils.isNotBlank(scopeParm)) {
				// 最常用的，就是直接获得bmid的意图，所以就用路由部门id调用
				if (scopeParm.matches("[0-9]+")) {
					option.put("bmid", scopeParm);
				} else {
					option = gson.fromJson(scopeParm, new TypeToken<Map<String, String>>() {
					}.getType());
				}
			}
	
			// The current foreach iteration ids are added after scopeParm is parsed, so they
			// replace any keys of the same name that scopeParm supplied.
			if (bpmParam.eachRyid != null) {
				option.put("foreach_yhid", String.valueOf(bpmParam.eachRyid));
			}
			if (bpmParam.eachBmid != null) {
				option.put("foreach_bmid", String.valueOf(bpmParam.eachBmid));
			}
			if (bpmParam.eachDwid != null) {
				option.put("foreach_dwid", String.valueOf(bpmParam.eachDwid));
			}
			

			// 只取点后面的词。
			if (SCOPE != null && SCOPE.contains(".")) {
				// For example, "org.dept" becomes "dept"; with several dots only the second
				// segment is kept.
				String[] mcs = SCOPE.split("\\.");
				SCOPE = mcs[1];
			}

			String traceYhIdKey = execution.getActivity().getName() + "_traceYhId" + execution.getId();
			// If a trace user id was stored for this activity and execution, it becomes lastRyid
			// for the later steps.
			if (execution.hasVariable(traceYhIdKey)) {
				bpmParam.lastRyid = Long.valueOf(String.valueOf(execution.getVariable(traceYhIdKey)));
			}
			Map<String, String> resultMap;
			if (StringUtils.isNotBlank(chain)) {
				// 部门内调整 现在在这处理人员链条。
				String RyChainKey = BpmU.rdNodeId(execution.getActivity().getName()) + "_ryChain" + execution.getId();
				SsLog.print("部门内审核 人员链条！！");
				Object chain = execution.getVariable(RyChainKey);
				ChainDictResultB chainqueryresult = (ChainDictResultB) chain;
				analysis.bmid = chainqueryresult.bmid;
				resultMap = chainqueryresult.resultMap;
				result = "|service:" + servName + "|yhid:" + resultMap.get("yhid") + "|";
			} else {
				// Re-translates the dictionary against the application parameters of the sqid
				// variable.
				Map<String, String> params = BpmU.rdSqCscMapById((Long) execution.getVariable("sqid"), gdba);
				// 此处重新翻译字典，那么在runtime Task结点就能产生和Task一样的业务轨迹
				resultMap = DictU.transDict(SCOPE, params, servName, key, option);
				String scopePart = null;
				// The scope uses the first non-blank key in the order dwid, bmid, yhid; for
				// example, {bmid: 5, yhid: 9} with service X gives "|service:X|bmid:5|".
				if (resultMap != null) {
					if (StringUtils.isNotBlank(resultMap.get("dwid"))) {
						scopePart = "dwid:" + resultMap.get("dwid") + "|";
					} else if (StringUtils.isNotBlank(resultMap.get("bmid"))) {
						scopePart = "bmid:" + resultMap.get("bmid") + "|";
					} else if (StringUtils.isNotBlank(resultMap.get("yhid"))) {
						scopePart = "yhid:" + resultMap.get("yhid") + "|";
					}
					result = "|service:" + servName + "|" + scopePart;
				}
			}

			if (resultMap == null)
				throw (new Exception("翻译 \"" + SCOPE + "\" 结果为空,"
						+ (AppB.inDebug ? "可能原因：1、bpmService.xml或bpmCompoent.xml未配置  2、翻译出错" : "")));
			analysis.resultMap = resultMap;

			Map<String, String> parentMap = null;
			if (execution.hasVariable("parent_parammap")) {
				parentMap = (Map<String, String>) execution.getVariable("parent_parammap");
			}

			boolean skipRun = false, fromRedo = false;
			Map<String, String> parmMap = gson.fromJson(nodeParm, new TypeToken<Map<String, String>>() {
			}.getType());
			String jdid = parmMap.get("jdid");
			
			if ("1".equals(parmMap.get("sfRun"))) {
				// 目标：1、sfRedo 2、上次退回（跳转）的。
				SqlCmd sqlc = new SqlCmd("select CSC from SH where SHID=:id");
				sqlc.wrLongParm("id", bpmParam.lastShid);
				gdba.doSelByC(sqlc);
				if (gdba.rowNum == 1) {
					parmMap = gson.fromJson(gdba.rdStrCol("csc"), new TypeToken<Map<String, String>>() {
					}.getType());
					if ("1".equals(parmMap.get("sfRedo"))) {
						fromRedo = true;
						if ("reject".equals(bpmParam.actn)) {
							skipRun = true;
						}
					}
				}
			}

			BpmU.insSh(servName, task, analysis, bpmParam, parentMap, fromRedo,jdid);

			// 需要在insSh后面，不然bpmService 多级树 会找不到yhid
			// 前置执行逻辑，需要在insSh后面，因为获得组织人/角色人 要处理下 这些人有没有加过，加过的不能再加了
			if (StringUtils.isNotBlank(b4ServName)) {
				String serviceName = b4ServName;
				HttpServletRequest request = bpmParam.req;
				HttpServletResponse response = bpmParam.resp;
				ServB service = ServU.rdServB(serviceName, AppB.servMap);
				if (service == null) {
					throw new Exception("服务：" + serviceName + "不存在，请检查service.xml有没写错！");
				} else {
					String className = service.clazzName, funcName = service.methodName;
					if (StringUtils.isNotBlank(className) && StringUtils.isNotBlank(funcName)) {
						SsLog.print("前置服务 " + b4ServName + ": " + className + "." + funcName);
						Object retObj;
						String skipAgrByRedo = "fwd_skipAgrByRedo", skipAgrByRedoSm = "重做时手动越过";
						if (skipRun) {
							String servRej = service.parmMap.get("rej");
							if (StringUtils.isNotBlank(servRej) && Boolean.parseBoolean(servRej)) {
								skipAgrByRedo = "fwd_skipAgrByRedoByRej";
								skipAgrByRedoSm = "重做时手动越过";
							}
						}

						// The loop below overwrites bpmParam.sh for each row, so the current value
						// is saved here and restored at the end.
						ShPo last = bpmParam.sh;
						SkipTaskCmd st = null;
						bpmParam.eachParmList = null;
						// With skipRun, each row is marked with the skip outcome and the service
						// is not called; otherwise the service's return value, as a string,
						// becomes the forward.
						for (ShPo sh : bpmParam.shList) {
							bpmParam.sh = sh;
							String forward;
							if (skipRun) {
								BpmU.updShByRun(skipAgrByRedo, skipAgrByRedoSm, sh.getShid(), gdba);
								forward = skipAgrByRedo;
							} else {
								retObj = ServU.runServByParmByC(service, null, null, gdba, request, response);
								forward = String.valueOf(retObj);
							}
							// Only these forward values queue a SkipTaskCmd. The last matching row
							// wins, except that fwd_runRej is kept once set: fwd_runAgr then
							// fwd_runRej gives fwd_runRej, and fwd_runRej then forward_agree still
							// gives fwd_runRej.
							if ("forward_agree".equals(forward) || "forward_reject".equals(forward)
									|| "fwd_runAgr".equals(forward) || "fwd_skipAgrByRedo".equals(forward)
									|| "fwd_runAgrByRej".equals(forward) || "fwd_skipAgrByRedoByRej".equals(forward)
									|| "fwd_runRej".equals(forward)) {
								// 只有单人(initAgr or lastCurrAgr)需要走针对任务的forward逻辑，其他为常规循环，会在哪里sh sh调
								// 当然，就算针对任务，如果sh里只有一个人，也无效。
								if (st == null)
									st = new SkipTaskCmd();
								SsLog.print("forward：" + forward);
								if ("fwd_runRej".equals(st.fwd)) {
									// 这种直接跳转就不要被后面的覆盖了
								} else {
									st.fwd = forward;
									st.fwdShid = sh.getShid();
								}
							}
						}
						// If the service filled eachParmList, it is exposed as the users and
						// taskNum process variables.
						BpmU.updBpmParmBySqCsc(bpmParam);
						if (bpmParam.eachParmList != null) {
							execution.setVariable("users", bpmParam.eachParmList);
							execution.setVariable("taskNum", bpmParam.eachParmList.size());
						}
						if (st != null) {
							// The skip command is queued through Bpm.addBpmCmd rather than run
							// here.
							Bpm.addBpmCmd(st);
						}
						bpmParam.sh = last;
					}
				}
			}

			BpmU.sendNotice(5, msgTitle, msgCont, nodeParm, bpmParam);
			SsLog.print("下一步处理者是：" + result);
			// The assignee string is cut to its first 200 characters.
			if (result.length() >= 200) {
				result = result.substring(0, 200);
			}
			assignable.setAssignee(result);
		} catch (Exception e) {
			log4j.error("TaskAsg.assign( 异常", e);
			throw e;
		}
	}
}
