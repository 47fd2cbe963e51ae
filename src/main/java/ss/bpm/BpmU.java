/*
 * Static helpers that drive the workflow engine over two tables, SQ (applications) and SH (review
 * rows), whose CSC columns hold JSON objects of string pairs. toCscMap turns such a column into a
 * fresh mutable map, so callers can merge into it and write it back as JSON. Before a process
 * starts, initStartParm picks the version, reserves the SQID and builds the BpmRunB and the
 * process variables. The start listener then writes the SQ row through saveSqByBpmListener, insSh
 * writes one pending SH row per assignee, and updSh closes them when a task completes. Versions
 * come from .bpm.json files that rdBpmJson parses and caches, and rdBpmVer picks one per object by
 * matching keys.
 */
package ss.bpm;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jbpm.api.model.OpenExecution;
import org.jbpm.pvm.internal.task.TaskImpl;

import ss.AppB;
import ss.bpm.asg.AsgAuthChker;
import ss.bpm.asg.AsgRunB;
import ss.bpm.cmd.EndTaskCmd;
import ss.bpm.cmd.impl.StartBpmRunB;
import ss.btc.BtcU;
import ss.cmn.file.FileU;
import ss.cmn.str.StrWeb;
import ss.cms.CmsU;
import ss.db.Db;
import ss.db.DbU;
import ss.db.Po;
import ss.db.PoC;
import ss.db.SqlCmd;
import ss.db.impl.ShPo;
import ss.db.impl.SqPo;
import ss.fts.Fts;
import ss.fts.FtsU;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.obj.ObjU;
import ss.serv.ServU;

/**
 * 流程工具：申请（SQ）、审核（SH）、参数串（CSC）、流程版本和运行参数。<br>
 * 约定：<br>
 * 1、流程键为 "流程名.版本"，版本取自 cfgBpmDir/流程名.bpm.json；<br>
 * 2、.bpm.json 里 "attribute" 为 {版本:{name,desc,display,submitName,showName,bgmbid,bgmbidList,canFwd,canSub,...}}，
 * "objectKey" 为 {版本:[[{name:键名,value:值},...],...]}（每个内层列表是一个键可取的值）；<br>
 * 3、活动名：任务活动直接用节点id（如 n3），同一节点的其它活动为 节点id_角色（如 n3_start），
 * 并行的 foreach 活动名为 节点id+Foreach。
 */
public class BpmU {
	private static final Logger log4j = LogManager.getLogger(BpmU.class);
	/**
	 * Captures the generic type Map<String, String> once, because Gson needs a full Type and a
	 * class literal would lose the type arguments.
	 */
	private static final Type MAP_TYPE = new TypeToken<Map<String, String>>() {}.getType();

	// ===参数串（CSC）

	/**
	 * 读申请.参数串，没有时给空的可改 Map
	 */
	public static Map<String, String> rdSqCscMapById(long sqid, Db gdba) throws Exception {
		SqlCmd cmd = new SqlCmd("select CSC from SQ where SQID=:sqid");
		cmd.wrLongParm("sqid", sqid);
		// A null result falls through to toCscMap, which turns it into an empty map.
		Object csc = gdba.doSelFieldByC(cmd);
		return toCscMap(csc);
	}

	/**
	 * 读行中的申请参数串（别名 sqbl）
	 */
	public static Map<String, String> rdSqCscMapByMap(Map<String, Object> row) {
		return toCscMap(row == null ? null : row.get("sqbl"));
	}

	/**
	 * 读行中的审核参数串（csc）
	 */
	public static Map<String, String> rdShCscMapByMap(Map<String, Object> row) {
		return toCscMap(row == null ? null : row.get("csc"));
	}

	/**
	 * Null, blank and the JSON literal null (Gson returns null for it) all give an empty map.
	 * Copying into a new HashMap means the result is always mutable, whatever map type Gson built.
	 * Malformed JSON throws Gson's JsonSyntaxException.
	 */
	private static Map<String, String> toCscMap(Object csc) {
		Map<String, String> map = null;
		if (csc != null && StringUtils.isNotBlank(csc.toString())) {
			map = new Gson().fromJson(csc.toString(), MAP_TYPE);
		}
		return map == null ? new HashMap<>() : new HashMap<>(map);
	}

	/**
	 * 参数串里的变动字段 wdObject：{字段:[原值,新值]}，没有时为 null
	 */
	public static Map<String, List<String>> rdChgField(Map<String, String> csc) {
		if (csc == null || StringUtils.isBlank(csc.get(BpmC.SQCSC_chgField))) {
			return null;
		}
		// The value is itself a JSON string nested in the CSC, for example {"xm":["old","new"]}
		// gives xm -> [old, new].
		return new Gson().fromJson(csc.get(BpmC.SQCSC_chgField), new TypeToken<Map<String, List<String>>>() {}.getType());
	}

	public static void wrChgFieldByParmMap(Map<String, String> parm, Map<String, List<String>> wd) {
		// Overwrites any earlier change record; it does not merge with it.
		parm.put(BpmC.SQCSC_chgField, new Gson().toJson(wd));
	}

	/**
	 * 把参数并入申请.参数串
	 */
	public static void updParmBySqCsc(long sqid, Map<String, String> parm, Db gdba) throws Exception {
		// Read, merge, write back: parm wins on duplicate keys. For example CSC {a:1,b:2} plus
		// parm {b:3} is stored as {a:1,b:3}. The whole column is rewritten.
		Map<String, String> csc = rdSqCscMapById(sqid, gdba);
		if (parm != null) {
			csc.putAll(parm);
		}
		SqlCmd cmd = new SqlCmd("update SQ set CSC=:csc where SQID=:sqid");
		cmd.wrStrParm("csc", new Gson().toJson(csc));
		cmd.wrLongParm("sqid", sqid);
		gdba.doModByC(cmd);
	}

	public static void updBpmParmBySqCsc(BpmRunB run) throws Exception {
		if (run.parmMap == null) {
			return;
		}
		updParmBySqCsc(run.sq.getSqid(), run.parmMap, run.dba);
	}

	/**
	 * 记下流程实例id（bpmId）。在流程调用结束后运行，用自己的连接并提交。
	 */
	public static void updBpmIdBySqCsc(String bpmId, long sqid) throws Exception {
		// Uses its own connection and commits it before try-with-resources closes it, so the
		// stored bpmId does not depend on any other connection's commit.
		try (Db gdba = Db.makeConn()) {
			Map<String, String> parm = new HashMap<>();
			parm.put(BpmC.JBPM_id, bpmId);
			updParmBySqCsc(sqid, parm, gdba);
			gdba.commit();
		}
	}

	// ===申请（SQ）

	/**
	 * 对象的草稿申请（流程状态1），没有时为 null
	 */
	public static SqPo selSqByInEdit(Set<String> fieldNameSet, String dxm, long dxid, Db gdba) throws Exception {
		// The LinkedHashSet keeps sqid as the first column and drops a second "sqid" if the caller
		// passes one.
		Set<String> fields = new LinkedHashSet<>();
		fields.add("sqid");
		if (fieldNameSet != null) {
			fields.addAll(fieldNameSet);
		}
		// Column names go straight into the SQL text, so they must be SQ column names. Ordering by
		// SQID descending makes the newest draft win when several exist.
		SqlCmd cmd = new SqlCmd("select " + String.join(",", fields) + " from SQ where DXM=:dxm and DXID=:dxid and LCZTM=1 order by SQID desc");
		cmd.wrStrParm("dxm", dxm);
		cmd.wrLongParm("dxid", dxid);
		return gdba.doSelPoByC(cmd, SqPo.class);
	}

	/**
	 * 对象的二级对象的草稿申请数
	 */
	public static int selSqRowNumBySjdxid(long sjdxid, Db gdba) throws Exception {
		SqlCmd cmd = new SqlCmd("select count(*) from SQ where SJDXID=:sjdxid and LCZTM=1");
		cmd.wrLongParm("sjdxid", sjdxid);
		Object n = gdba.doSelFieldByC(cmd);
		// count(*) comes back as some Number subtype, so it is narrowed through Number rather than
		// cast to one boxed type.
		return n == null ? 0 : ((Number) n).intValue();
	}

	public static long rdNextSqid(Db gdba) throws Exception {
		return gdba.rdNextId("SQ_SEQ");
	}

	/**
	 * 保存对象的草稿申请（流程状态1）：有草稿则更新，否则新建。带令牌时草稿按 令牌+提交人 区分（每人一份）。
	 */
	public static void saveSq(SqPo sq, Po obj, ObjB vo, int lbm, Map<String, List<String>> wdObject, Long userId, String token, Db gdba, HttpServletRequest request) throws Exception {
		long dxid = obj.rdIdVal();
		String sql = "select SQID,CSC from SQ where DXM=:dxm and DXID=:dxid and LCZTM=1";
		// With a token the draft lookup also matches WBLP and SQRYID, so each submitter finds only
		// their own draft for that token.
		if (token != null) {
			sql += " and WBLP=:wblp and SQRYID=:sqryid";
		}
		SqlCmd cmd = new SqlCmd(sql + " order by SQID desc");
		cmd.wrStrParm("dxm", vo.name);
		cmd.wrLongParm("dxid", dxid);
		if (token != null) {
			cmd.wrStrParm("wblp", token);
			cmd.wrLongParm("sqryid", userId);
		}
		SqPo old = gdba.doSelPoByC(cmd, SqPo.class);

		// Starts from the old draft's CSC, so keys written earlier survive the save.
		Map<String, String> csc = toCscMap(old == null ? null : old.getCsc());
		// A null wdObject leaves any change record as it was; an empty one removes it; a non-empty
		// one replaces it.
		if (wdObject != null) {
			if (wdObject.isEmpty()) {
				csc.remove(BpmC.SQCSC_chgField);
			} else {
				wrChgFieldByParmMap(csc, wdObject);
			}
		}
		// Records the object's class and its id under the object's id column name, the same pair
		// initStartParm puts into the run parameters.
		csc.put(BpmC.JBPM_clazzName, obj.getClass().getName());
		csc.put(obj.idName, String.valueOf(dxid));
		if (token != null) {
			csc.put(BpmC.SQCSC_token, token);
		}

		SqPo n = sq == null ? new SqPo() : sq;
		n.setDxm(vo.name);
		n.setDxid(dxid);
		n.setLbm(lbm);
		n.setLcztm(BpmC.LCZT_inEdit);
		n.setCsc(new Gson().toJson(csc));
		if (userId != null) {
			n.setSqryid(userId);
		}
		if (token != null) {
			n.setWblp(token);
		}
		wrSjdx(n, vo, obj, request);
		if (old != null) {
			n.setSqid(old.getSqid());
			// lbm and csc are always written; the optional columns only when set, so an update
			// never blanks a value the draft already has.
			Set<String> fields = new HashSet<>(Set.of("lbm", "csc"));
			if (n.getSqryid() != null) fields.add("sqryid");
			if (n.getMc() != null) fields.add("mc");
			if (n.getMswj() != null) fields.add("mswj");
			if (n.getFjid() != null) fields.add("fjid");
			if (n.getSjdxid() != null) {
				fields.add("sjdxm");
				fields.add("sjdxid");
			}
			gdba.doUpdPo(n, fields);
		} else {
			// The ID is taken from SQ_SEQ before the insert.
			long sqid = rdNextSqid(gdba);
			n.setSqid(sqid);
			gdba.doInsPo(n, PoC.SQ_insFieldNameSet);
			// doInsPo 用 LAST_INSERT_ID() 回写主键，申请ID是预先取的，要还原
			n.setSqid(sqid);
		}
	}

	/**
	 * 二级对象的申请记下上级对象（SJDXM/SJDXID）：上级对象名取自请求的 requestParentViewObject，否则取 vo.robj
	 */
	private static void wrSjdx(SqPo sq, ObjB vo, Po po, HttpServletRequest request) {
		String pname = null;
		if (request != null) {
			Object atr = request.getAttribute("requestParentViewObject");
			// A request attribute takes precedence over a request parameter of the same name.
			pname = atr != null ? atr.toString() : request.getParameter("requestParentViewObject");
		}
		if (StringUtils.isBlank(pname) && vo.robj != null) {
			pname = vo.robj.name;
		}
		// With no parent name, or a parent equal to the object itself, SJDXM/SJDXID stay unset.
		if (StringUtils.isBlank(pname) || pname.equals(vo.name)) {
			return;
		}
		String fieldName = vo.pobjIdField != null ? vo.pobjIdField.name : ObjU.rdPobjIdName(vo, pname);
		if (fieldName == null) {
			return;
		}
		// The Po is only asked for the field when it is one of its mapped columns; otherwise the
		// request parameter of that name is tried.
		Object val = po.fieldTypeMap.containsKey(fieldName) ? DbU.rdFieldValByPo(fieldName, po) : null;
		if (val == null && request != null) {
			val = request.getParameter(fieldName);
		}
		// Only all-digit values are accepted. For example "12" is stored as 12, while "12a" or
		// "-5" leave the parent unset.
		if (val == null || !val.toString().matches("[0-9]+")) {
			return;
		}
		sq.setSjdxm(pname);
		sq.setSjdxid(Long.valueOf(val.toString()));
	}

	/**
	 * 流程开始时保存申请（流程状态11）：沿用对象的草稿（initStartParm 已取它的ID），否则新建。
	 * 参数串为运行参数（含 bpmKey、objClass、对象ID、tjYhId）。
	 */
	public static void saveSqByBpmListener(BpmRunB run) throws Exception {
		Db gdba = run.dba;
		SqPo sq = run.sq;
		// When run.parmMap is null, a new local map is used and is not stored back on run.
		Map<String, String> parm = run.parmMap == null ? new HashMap<>() : run.parmMap;
		String bdlbm = parm.get("bdlbm");
		int lbm;
		// A numeric bdlbm parameter overrides the type, for example "3" gives lbm 3. Otherwise
		// run.chgType is used, or BpmC.CHG_addType when that is null.
		if (bdlbm != null && bdlbm.matches("[0-9]+")) {
			lbm = Integer.parseInt(bdlbm);
		} else {
			lbm = run.chgType != null ? run.chgType : BpmC.CHG_addType;
		}
		sq.setLbm(lbm);
		sq.setLcztm(BpmC.LCZT_inChk);
		// A null taskNum is written as 0.
		sq.setZbs(run.taskNum == null ? 0 : run.taskNum);
		sq.setDqb(0);
		sq.setSqryid(run.submRyid);
		if (run.objPo != null) {
			sq.setDxid(run.objPo.rdIdVal());
		}
		if (sq.getDxm() == null && run.obj != null) {
			sq.setDxm(run.obj.name);
		}
		if (run.submRyid != null) {
			parm.put(BpmC.BPM_userId, String.valueOf(run.submRyid));
		}
		sq.setCsc(new Gson().toJson(parm));

		long sqid = sq.getSqid();
		SqlCmd cmd = new SqlCmd("select count(*) from SQ where SQID=:sqid");
		cmd.wrLongParm("sqid", sqid);
		Object n = gdba.doSelFieldByC(cmd);
		// An existing row (the reused draft) is updated with every insert column except sqid, so
		// the key is never rewritten; otherwise the row is inserted and sqid is restored
		// afterwards, as in saveSq.
		if (n != null && ((Number) n).intValue() > 0) {
			Set<String> fields = new HashSet<>(PoC.SQ_insFieldNameSet);
			fields.remove("sqid");
			gdba.doUpdPo(sq, fields);
		} else {
			gdba.doInsPo(sq, PoC.SQ_insFieldNameSet);
			sq.setSqid(sqid);
		}
	}

	/**
	 * 重读申请和它的二级对象申请（SJDXM/SJDXID 为本对象的草稿申请）
	 */
	public static void refreshSqChildList(BpmRunB run, OpenExecution execution) throws Exception {
		Db gdba = run.dba;
		// When run.sq has no ID yet, it is taken from the process variable "sqid".
		if (run.sq.getSqid() == 0 && execution != null && execution.getVariable("sqid") != null) {
			run.sq.setSqid(Long.parseLong(execution.getVariable("sqid").toString()));
		}
		// Reloads the whole SQ row into run.sq, so later steps see the stored values.
		gdba.doSelPoByPo(run.sq, null);
		List<SqChildB> list = new ArrayList<>();
		if (run.obj != null && run.objPo != null) {
			// Children are drafts (LCZTM=1) whose parent is this object, listed in SQID order.
			SqlCmd cmd = new SqlCmd("select * from SQ where SJDXM=:sjdxm and SJDXID=:sjdxid and LCZTM=1 order by SQID");
			cmd.wrStrParm("sjdxm", run.obj.name);
			cmd.wrLongParm("sjdxid", run.objPo.rdIdVal());
			for (SqPo sq : gdba.doSelPoListByC(cmd, SqPo.class)) {
				ObjB vo = AppB.objMap.get(sq.getDxm());
				// Skips rows whose object name is not in AppB.objMap, rows with no DXID, and rows
				// whose object row no longer exists.
				if (vo == null || sq.getDxid() == null) {
					continue;
				}
				Po po = selPo(vo, sq.getDxid(), gdba);
				if (po == null) {
					continue;
				}
				SqChildB child = new SqChildB();
				child.sq = sq;
				child.obj = vo;
				child.objPo = po;
				list.add(child);
			}
		}
		run.sqChildList = list;
	}

	public static void updTaskNoBySqDqb(Integer taskNo, BpmRunB run) throws Exception {
		// A null taskNo leaves DQB unchanged.
		if (taskNo == null) {
			return;
		}
		SqlCmd cmd = new SqlCmd("update SQ set DQB=:dqb where SQID=:sqid");
		cmd.wrIntParm("dqb", taskNo);
		cmd.wrLongParm("sqid", run.sq.getSqid());
		run.dba.doModByC(cmd);
	}

	/**
	 * 申请名称：对象所用版本的 submitName，否则流程描述
	 */
	public static String rdBpmDesc(String bpm, long objId, ObjB vo, Db gdba) throws Exception {
		// Strips a trailing ".digits": "leave.3" keeps its key; "leave" has its version chosen by
		// rdBpmVer, and a null version gives a null key, so the name falls back to the
		// description.
		String name = bpm.replaceAll("\\.[0-9]+$", "");
		String key = bpm;
		if (name.equals(bpm)) {
			Po po = selPo(vo, objId, gdba);
			Integer ver = rdBpmVer(name, po, null);
			key = ver == null ? null : name + "." + ver;
		}
		return rdBpmDescByKey(name, key);
	}

	private static String rdBpmDescByKey(String name, String key) {
		// Prefers the version's submitName, then BpmB.desc, then the bare process name.
		Map<String, String> atr = key == null ? null : rdBpmAtr(key);
		if (atr != null && StringUtils.isNotBlank(atr.get("submitName"))) {
			return atr.get("submitName");
		}
		BpmB b = AppB.bpmMap == null ? null : AppB.bpmMap.get(name);
		return b != null && b.desc != null ? b.desc : name;
	}

	// ===审核（SH）

	/**
	 * 任务分配后为每个办理人写一条待办审核（审核意见1），并放到 run.shList。没人能办理时抛异常。
	 */
	public static void insSh(String servName, TaskImpl task, AsgAuthChker an, BpmRunB run, Map<String, String> parentMap, boolean fromRedo, String jdid) throws Exception {
		Gson gson = new Gson();
		Db gdba = run.dba;
		List<AsgRunB> ryList = an.rdRyChain().filterBySauth(servName);
		// Refuses to create a task that no one may handle; the message names the organization, the
		// department and the service.
		if (ryList.isEmpty()) {
			throw new Exception(an.dwMc + an.bmMc + "没有人可以办理：" + servName);
		}

		// An explicit jdid wins; otherwise the node id is cut from the task name, for example
		// "n3_start" gives "n3".
		String nodeId = StringUtils.isNotBlank(jdid) ? jdid : rdNodeId(task.getName());
		// Merge order is the task description JSON, then an.shCscMap, then parentMap; a later
		// source overwrites an earlier one on the same key.
		Map<String, String> csc = new HashMap<>();
		if (StringUtils.isNotBlank(task.getDescription())) {
			Map<String, String> nodeMap = gson.fromJson(task.getDescription(), MAP_TYPE);
			if (nodeMap != null) {
				csc.putAll(nodeMap);
			}
		}
		csc.putAll(an.shCscMap);
		if (parentMap != null) {
			csc.putAll(parentMap);
		}
		// These fixed keys are written after the merge, so they override any merged value.
		csc.put(BpmC.SHCSC_taskId, task.getId());
		csc.put(BpmC.TASK_jdidAtr, nodeId);
		if (StringUtils.isBlank(csc.get("jdmc"))) {
			csc.put("jdmc", task.getName());
		}
		csc.putIfAbsent(BpmC.TASK_runAtr, "0");
		// A redo always sets the redo flag to "1"; otherwise an inherited value is kept and only a
		// missing one becomes "0".
		if (fromRedo) {
			csc.put(BpmC.TASK_redoAtr, "1");
		} else {
			csc.putIfAbsent(BpmC.TASK_redoAtr, "0");
		}
		String bpmKey = run.parmMap == null ? null : run.parmMap.get(BpmC.JBPM_name);
		if (bpmKey != null) {
			String name = bpmKey.replaceAll("\\.[0-9]+$", "");
			BpmB b = AppB.bpmMap == null ? null : AppB.bpmMap.get(name);
			// lcmc is the process description, or the bare name without its version when there is
			// none.
			csc.put("lcmc", b != null && b.desc != null ? b.desc : name);
			Map<String, String> atr = rdBpmAtr(bpmKey);
			if (atr != null && StringUtils.isNotBlank(atr.get("showName"))) {
				csc.put("xslcmc", atr.get("showName"));
			}
		}
		if (StringUtils.isBlank(csc.get("service_url"))) {
			// For example servName "chk" with SQID 42 gives "/service?ssServ=chk&sqid=42"; a
			// handleUrl that already has "?" gets "&sqid=42" appended.
			String url = StringUtils.isNotBlank(run.handleUrl) ? run.handleUrl : (StringUtils.isNotBlank(servName) ? "/service?ssServ=" + servName : null);
			if (url != null) {
				// 保证 ssServ=服务名 之后有 "&"（UserU.chkSauthByShid 按此取服务名）
				csc.put("service_url", url + (url.contains("?") ? "&" : "?") + "sqid=" + run.sq.getSqid());
			}
		}
		if (run.convShid != null) {
			csc.put(BpmC.SHCSC_convShid, String.valueOf(run.convShid));
		}
		// One JSON string is shared by every SH row of this task.
		String cscStr = gson.toJson(csc);

		// The sender is the reviewer of the previous step when set, else the submitter, and 0 when
		// both are null.
		Long fsryid = run.chkRyid != null ? run.chkRyid : run.submRyid;
		List<ShPo> shList = new ArrayList<>();
		Set<Long> ryidSet = new HashSet<>();
		for (AsgRunB ry : ryList) {
			// A person who appears twice in the chain gets only one SH row.
			if (!ryidSet.add(ry.ryid)) {
				continue;
			}
			ShPo sh = new ShPo();
			sh.setSqid(run.sq.getSqid());
			sh.setSjshid(run.lastShid);
			sh.setShryid(ry.ryid);
			sh.setShrywbid(ry.wbid);
			sh.setShbmid(an.bmid);
			sh.setShyjm(BpmC.SHYJ_wait);
			sh.setShlbm(run.isEach ? BpmC.SHLB_ps : BpmC.SHLB_gg);
			sh.setShfsm(run.shfsm == null ? BpmC.SHFS_norm : run.shfsm);
			sh.setJzsj(run.jzsj);
			sh.setFsryid(fsryid == null ? 0L : fsryid);
			sh.setJdid(nodeId);
			sh.setCsc(cscStr);
			// Each inserted row is also kept in run.shList, which sendNotice reads for new-task
			// messages.
			gdba.doInsPo(sh, PoC.SH_insFieldNameSet);
			shList.add(sh);
		}
		run.shList = shList;
	}

	/**
	 * 任务完成：写本审核的结果（同 EndTaskCmd.addEachBySh），同一任务其他还在等的审核记为他人已办（61）
	 */
	public static void updSh(BpmRunB run, Map<String, ?> vars) throws Exception {
		ShPo sh = run.sh;
		// A missing or unsaved SH (id 0 or less) is ignored.
		if (sh == null || sh.getShid() <= 0) {
			return;
		}
		Db gdba = run.dba;
		BpmRunB byRun = run;
		if (run.userId == null) {
			// 系统办结（如 SkipTaskCmd）不带人员，按审核人自己办理
			byRun = run.clone();
			byRun.userId = sh.getShryid();
		}
		// With a null userId, the clone carries the reviewer's id, so the caller's run keeps
		// userId null.
		EndTaskCmd.addEachBySh(byRun, sh, gdba);

		// The task id exists only inside each row's CSC JSON, so the pending rows of the same
		// application are filtered here in Java. Pending rows of other tasks, such as parallel
		// branches, are left waiting.
		if (StringUtils.isNotBlank(run.taskId) && sh.getSqid() != null) {
			SqlCmd cmd = new SqlCmd("select SHID,CSC from SH where SQID=:sqid and SHYJM=1 and SHID<>:shid");
			cmd.wrLongParm("sqid", sh.getSqid());
			cmd.wrLongParm("shid", sh.getShid());
			for (Map<String, Object> row : gdba.doSelMapListByC(cmd)) {
				if (!run.taskId.equals(rdShCscMapByMap(row).get(BpmC.SHCSC_taskId))) {
					continue;
				}
				SqlCmd upd = new SqlCmd("update SH set SHYJM=:shyjm,SM=:sm,SHSJ=:shsj where SHID=:shid");
				upd.wrIntParm("shyjm", BpmC.SHYJ_handleByOth);
				upd.wrStrParm("sm", BpmC.SHYJ_handleByOthSm);
				upd.wrTimeParm("shsj", new Timestamp(System.currentTimeMillis()));
				upd.wrLongParm("shid", row.get("shid"));
				gdba.doModByC(upd);
			}
		}
		// The completed row becomes the previous step that insSh links to (SJSHID) and that
		// chkRyid-style senders refer back to.
		run.lastShid = sh.getShid();
		run.lastRyid = sh.getShryid();
		// 截止时间和审核方式只属于完成的这一步，不带到下一步
		run.jzsj = null;
		run.shfsm = null;
	}

	/**
	 * 前置服务跳过时记下审核结果
	 */
	public static void updShByRun(String fwd, String sm, long shid, Db gdba) throws Exception {
		// Any unlisted fwd value is recorded as plain agreement; a null fwd throws
		// NullPointerException, as any switch on a null String does.
		int shyjm = switch (fwd) {
			case BpmC.FWD_runAgr -> BpmC.SHYJ_runAgr;
			case BpmC.FWD_runAgrByRej -> BpmC.SHYJ_runAgrByRej;
			case BpmC.FWD_skipAgrByRedo -> BpmC.SHYJ_skipAgrByRedo;
			case BpmC.FWD_skipAgrByRedoByRej -> BpmC.SHYJ_skipAgrByRedoByRej;
			case BpmC.FWD_runRej -> BpmC.SHYJ_runRej;
			case BpmC.FWD_rej -> BpmC.SHYJ_rej;
			default -> BpmC.SHYJ_agr;
		};
		SqlCmd cmd = new SqlCmd("update SH set SHYJM=:shyjm,SM=:sm,SHSJ=:shsj where SHID=:shid");
		cmd.wrIntParm("shyjm", shyjm);
		cmd.wrStrParm("sm", sm);
		cmd.wrTimeParm("shsj", new Timestamp(System.currentTimeMillis()));
		cmd.wrLongParm("shid", shid);
		gdba.doModByC(cmd);
	}

	/**
	 * 纯文本的意见内容转成文字写入审核.说明（与 CmsU.isTxtonly 读同一个文件）
	 */
	public static void updShSmByCms(Long ynrid, long shid, Db gdba) throws Exception {
		String html = null;
		try {
			// A null ynrid yields the name "T-null". Any exception while reading is logged and
			// leaves html null.
			String nrPath = AppB.appRoot + CmsU.cmptDir("T-" + ynrid) + "data/" + CmsU.rdFileName("T-" + ynrid);
			if (new File(nrPath).isFile()) {
				html = FileU.rdStr(nrPath);
			}
		} catch (Exception e) {
			log4j.error("BpmU.updShSmByCms( 异常", e);
		}
		// With no readable file, SM keeps its current value.
		if (html == null) {
			return;
		}
		SqlCmd cmd = new SqlCmd("update SH set SM=:sm where SHID=:shid");
		cmd.wrStrParm("sm", StrWeb.delHtmlTag(html));
		cmd.wrLongParm("shid", shid);
		gdba.doModByC(cmd);
	}

	// ===运行参数

	/**
	 * 启动前：定流程版本（改写 p.bpmName 为 流程名.版本），定申请ID（沿用对象的草稿，否则取序列），
	 * 建运行参数 p.run 和流程变量 p.varMap。申请本身由开始监听（saveSqByBpmListener）在流程连接上写。
	 */
	public static void initStartParm(StartBpmRunB p) throws Exception {
		// This connection is only read from here, for the draft lookup and the sequence; nothing
		// in this method writes a row.
		Db gdba = Bpm.fetchDba();
		if (p.sq == null) {
			p.sq = new SqPo();
		}
		if (p.addRun == null) {
			p.addRun = new BpmAddRunB();
		}
		SqPo sq = p.sq;
		Po po = p.objPo;
		ObjB vo = sq.getDxm() == null ? null : AppB.objMap.get(sq.getDxm());

		String name = p.bpmName;
		// A name that already ends in ".digits" is kept as the key. Otherwise the matching version
		// is appended, for example "leave" becomes "leave.2", and with no match the start is
		// refused.
		if (!name.matches(".+\\.[0-9]+")) {
			Integer ver = rdBpmVer(name, po, p.addRun);
			if (ver == null) {
				throw new Exception("没有与对象匹配的流程版本：" + name);
			}
			p.bpmName = name + "." + ver;
		}

		// Only when the caller gave no SQID: a draft of the same object is reused and fills only
		// the fields the caller left null; SJDXM and SJDXID are copied as a pair.
		if (sq.getSqid() == 0) {
			SqPo draft = null;
			if (po != null && sq.getDxm() != null) {
				draft = selSqByInEdit(Set.of("mc", "mswj", "fjid", "wblp", "sjdxm", "sjdxid"), sq.getDxm(), po.rdIdVal(), gdba);
			}
			if (draft != null) {
				sq.setSqid(draft.getSqid());
				if (sq.getMc() == null) sq.setMc(draft.getMc());
				if (sq.getMswj() == null) sq.setMswj(draft.getMswj());
				if (sq.getFjid() == null) sq.setFjid(draft.getFjid());
				if (sq.getWblp() == null) sq.setWblp(draft.getWblp());
				if (sq.getSjdxid() == null) {
					sq.setSjdxm(draft.getSjdxm());
					sq.setSjdxid(draft.getSjdxid());
				}
			} else {
				sq.setSqid(rdNextSqid(gdba));
			}
		}
		if (po != null) {
			sq.setDxid(po.rdIdVal());
			// The parent is worked out only when neither the caller nor the draft supplied one.
			if (vo != null && sq.getSjdxid() == null) {
				wrSjdx(sq, vo, po, p.req);
			}
		}
		sq.setSqryid(p.userId);
		if (StringUtils.isBlank(sq.getMc())) {
			// name may still carry a version here, so it is stripped again before looking up the
			// description.
			sq.setMc(rdBpmDescByKey(name.replaceAll("\\.[0-9]+$", ""), p.bpmName));
		}

		// Copies the caller's map, so the caller's parmMap is never modified.
		Map<String, String> parm = p.parmMap == null ? new HashMap<>() : new HashMap<>(p.parmMap);
		parm.put(BpmC.JBPM_name, p.bpmName);
		parm.put(BpmC.BPM_userId, String.valueOf(p.userId));
		if (p.addRun.gwid != null) {
			parm.put("tjGwId", String.valueOf(p.addRun.gwid));
		}
		if (po != null) {
			parm.put(BpmC.JBPM_clazzName, po.getClass().getName());
			parm.put(po.idName, String.valueOf(po.rdIdVal()));
		}

		BpmRunB run = new BpmRunB();
		run.sq = sq;
		run.objPo = po;
		run.obj = vo;
		run.userId = p.userId;
		run.submRyid = p.userId;
		run.nextRyid = p.addRun.shryidNext;
		run.parmMap = parm;
		run.req = p.req;
		run.resp = p.resp;

		Map<String, Object> vars = p.varMap == null ? new HashMap<>() : new HashMap<>(p.varMap);
		// The SQID is stored as a Long, and addVarByJbpm reads it back from this variable.
		vars.put(BpmC.BPM_sqid, Long.valueOf(sq.getSqid()));
		vars.put(BpmC.JBPM_name, p.bpmName);
		if (po != null) {
			vars.put(BpmC.JBPM_clazzName, po.getClass().getName());
			vars.put(po.idName, String.valueOf(po.rdIdVal()));
		}
		List<String> eachList = combEachParm(p.addRun);
		// The parallel list and its size are set only when there are parallel handlers, so
		// single-handler flows carry neither variable.
		if (!eachList.isEmpty()) {
			vars.put(BpmC.JBPM_eachHandler, eachList);
			vars.put(BpmC.JBPM_eachNum, eachList.size());
			run.eachParmList = eachList;
		}
		p.run = run;
		p.varMap = vars;
	}

	/**
	 * 服务去掉线程的运行参数后，按流程变量重建（同 Bpm.preendTask 重建业务对象的做法）
	 */
	public static BpmRunB addVarByJbpm(BpmRunB nb, Map<String, ?> vars) throws Exception {
		Db gdba = nb.dba;
		// Rebuilds from stored state: the SQ row, its object definition, the submitter and the CSC
		// parameters come back by SQID.
		Object sqid = vars.get(BpmC.BPM_sqid);
		if (sqid != null) {
			nb.sq.setSqid(Long.parseLong(sqid.toString()));
			gdba.doSelPoByPo(nb.sq, null);
			nb.obj = AppB.objMap.get(nb.sq.getDxm());
			nb.submRyid = nb.sq.getSqryid();
			nb.parmMap = rdSqCscMapById(nb.sq.getSqid(), gdba);
		}
		Object objClass = vars.get(BpmC.JBPM_clazzName);
		if (objClass != null) {
			// The object class needs a public no-argument constructor. Its id is looked up under
			// the class's own id column name, the key initStartParm used.
			Po po = (Po) Class.forName(objClass.toString()).getDeclaredConstructor().newInstance();
			Object id = vars.get(po.idName);
			if (id != null) {
				po.wrIdVal(Long.parseLong(id.toString()));
				gdba.doSelPoByPo(po, null);
			}
			nb.objPo = po;
		}
		// parmMap is never null on return, even when no SQID variable exists.
		if (nb.parmMap == null) {
			nb.parmMap = new HashMap<>();
		}
		return nb;
	}

	/**
	 * 节点描述（StartDec 存的 节点id_DecisionDescription 变量）
	 */
	public static BpmDecRunB rdDecParm(OpenExecution execution) {
		// For example activity "n3_x" reads variable "n3_" plus BpmC.JBPM_dec; a value of another
		// type throws ClassCastException.
		String nodeId = rdNodeId(execution.getActivity().getName());
		return (BpmDecRunB) execution.getVariable(nodeId + "_" + BpmC.JBPM_dec);
	}

	/**
	 * 活动名到节点id：第一个 "_" 之前的部分（任务活动本身就是节点id）
	 */
	public static String rdNodeId(String activityName) {
		if (activityName == null) {
			return null;
		}
		int i = activityName.indexOf('_');
		// Only an "_" after the first character splits: "n3_start" gives "n3", while "n3Foreach"
		// and "_x" come back whole.
		return i > 0 ? activityName.substring(0, i) : activityName;
	}

	public static String rdBpmName(OpenExecution execution) {
		Object key = execution.getVariable(BpmC.JBPM_name);
		return key == null ? null : key.toString();
	}

	/**
	 * 清掉上一节点留下的分单参数和跳转标记；run 为 null 时取当前线程的运行参数
	 */
	public static void clearBpmRunParm(BpmRunB run) {
		// The fallback is keyed by the current thread id, so it only finds a run registered by
		// this same thread.
		BpmRunB r = run != null ? run : AppB.bpmRunMap.get(Thread.currentThread().getId());
		if (r == null) {
			return;
		}
		r.eachRyid = null;
		r.eachBmid = null;
		r.eachDwid = null;
		r.isEach = false;
		r.eachParmList = null;
		r.fromRejNode = false;
		r.fromTransmitNode = false;
	}

	/**
	 * 请求里的并行办理人：ryidList、bmidList、dwidList（逗号分隔）
	 */
	public static BpmAddRunB rdEachParmByReq(BpmAddRunB extra, HttpServletRequest request) {
		extra.ryidEachList = toIdList(request.getParameter(BpmC.REQ_eachUserIdList));
		extra.bmidEachList = toIdList(request.getParameter(BpmC.REQ_eachDeptIdList));
		extra.dwidEachList = toIdList(request.getParameter(BpmC.REQ_eachOrgIdList));
		return extra;
	}

	/**
	 * For example " 1, 2,,3" gives [1, 2, 3]; a blank string gives null, and a non-numeric part
	 * throws NumberFormatException.
	 */
	private static List<Long> toIdList(String str) {
		if (StringUtils.isBlank(str)) {
			return null;
		}
		List<Long> list = new ArrayList<>();
		for (String s : str.split(",")) {
			if (StringUtils.isNotBlank(s)) {
				list.add(Long.parseLong(s.trim()));
			}
		}
		return list;
	}

	/**
	 * 并行办理人列表："ryid"+id、"bmid"+id、"dwid"+id（Dec 按前缀拆回），没有时为空列表
	 */
	public static List<String> combEachParm(BpmAddRunB extra) {
		// People come first, then departments, then organizations; each entry carries its prefix
		// so it can be split back.
		List<String> list = new ArrayList<>();
		if (extra.ryidEachList != null) {
			extra.ryidEachList.forEach(id -> list.add(BpmC.JBPM_ryidPrfx + id));
		}
		if (extra.bmidEachList != null) {
			extra.bmidEachList.forEach(id -> list.add(BpmC.JBPM_bmidPrfx + id));
		}
		if (extra.dwidEachList != null) {
			extra.dwidEachList.forEach(id -> list.add(BpmC.JBPM_dwidPrfx + id));
		}
		return list;
	}

	/**
	 * 流程结束命令（JSON），没有时为不用的空命令
	 */
	public static BpmEndCmdB convEndCmd(String json) {
		// A blank string, or the JSON literal null, yields an empty command; hasFieldVal is always
		// recomputed from fieldValMap.
		BpmEndCmdB cmd = StringUtils.isBlank(json) ? null : new Gson().fromJson(json, BpmEndCmdB.class);
		if (cmd == null) {
			cmd = new BpmEndCmdB();
		}
		cmd.hasFieldVal = cmd.fieldValMap != null && !cmd.fieldValMap.isEmpty();
		return cmd;
	}

	/**
	 * 结束命令给业务对象的字段赋值：键为 "对象名.字段名"，只改本流程的对象
	 */
	public static void updFieldByBpmEndCmd(BpmEndCmdB cmd, BpmRunB run) throws Exception {
		if (cmd.fieldValMap == null || run.objPo == null) {
			return;
		}
		Set<String> fields = new HashSet<>();
		for (Map.Entry<String, String> entry : cmd.fieldValMap.entrySet()) {
			String key = entry.getKey();
			// "leave.zt" sets zt only when this run's object is named leave. A key with no dot
			// ("zt") or a leading dot (".zt") applies to this object. For "a.b.c" the field is
			// "b.c".
			int i = key.indexOf('.');
			String objName = i > 0 ? key.substring(0, i) : null;
			String field = key.substring(i + 1);
			if (objName != null && (run.obj == null || !objName.equals(run.obj.name))) {
				continue;
			}
			DbU.wrPoField(field, entry.getValue(), run.objPo);
			fields.add(field);
		}
		// Only the assigned fields are updated, and nothing is written when none applied.
		if (!fields.isEmpty()) {
			run.dba.doUpdPo(run.objPo, fields);
		}
	}

	/**
	 * 开始时的记录状态：停用申请 25（启用待停用），启用申请 22（停用待启用），其它不变
	 */
	public static void doUpdJlztmByStart(int lbm, Po bean, Db gdba) throws Exception {
		// Any other change type leaves the record state as it is.
		if (lbm == BpmC.CHG_susType) {
			updJlztm(25, bean, gdba);
		} else if (lbm == BpmC.CHG_resType) {
			updJlztm(22, bean, gdba);
		}
	}

	/**
	 * 同意后的记录状态：停用申请 55，其它 51
	 */
	public static void updJlztmByAgr(BpmRunB run) throws Exception {
		updJlztm(run.sq.getLbm() == BpmC.CHG_susType ? 55 : 51, run.objPo, run.dba);
	}

	/**
	 * 驳回后的记录状态：停用申请回到 51，启用申请回到 55，其它不变
	 */
	public static void updJlztmByRej(BpmRunB run) throws Exception {
		int lbm = run.sq.getLbm();
		if (lbm == BpmC.CHG_susType) {
			updJlztm(51, run.objPo, run.dba);
		} else if (lbm == BpmC.CHG_resType) {
			updJlztm(55, run.objPo, run.dba);
		}
	}

	private static void updJlztm(int jlztm, Po bean, Db gdba) throws Exception {
		// Objects without a jlztm column are skipped, and so is a null object.
		if (bean == null || !bean.fieldTypeMap.containsKey("jlztm")) {
			return;
		}
		DbU.wrPoField("jlztm", jlztm, bean);
		gdba.doUpdPo(bean, Collections.singleton("jlztm"));
	}

	/**
	 * 对象写入全文检索
	 */
	public static void saveFts(ObjB vo, Po po) throws Exception {
		// Does nothing when the object has no search mapping or yields no data; the document id is
		// the object's ID.
		ObjB fo = FtsU.rdFtsObj(vo);
		if (fo == null) {
			return;
		}
		Map<String, Object> data = FtsU.makeObjData(fo, po);
		if (data == null) {
			return;
		}
		try (Fts fts = Fts.makeConn()) {
			fts.doIns(String.valueOf(po.rdIdVal()), data, FtsU.rdFtsObjName(vo));
		}
	}

	/**
	 * 发消息（标题为空不发）：2 同意、3 驳回 发给提交人；5 新任务 发给 run.shList 的办理人。
	 * 消息只是通知，发送失败只记日志。
	 */
	public static void sendNotice(int actnType, String title, String cont, String nodeParm, BpmRunB run) {
		if (StringUtils.isBlank(title)) {
			return;
		}
		try {
			boolean sfyhz = false;
			// The echo flag is on only when the node parameters hold "1" under BpmC.TASK_echoAtr.
			if (StringUtils.isNotBlank(nodeParm)) {
				Map<String, String> node = new Gson().fromJson(nodeParm, MAP_TYPE);
				sfyhz = node != null && "1".equals(node.get(BpmC.TASK_echoAtr));
			}
			String content = StringUtils.isBlank(cont) ? title : cont;
			// A new task sends one message per SH row, each referencing its own shid; any other
			// action goes to the submitter and references the SQ.
			if (actnType == BpmC.JBPM_taskActn) {
				if (run.shList == null) {
					return;
				}
				for (ShPo sh : run.shList) {
					BtcU.sendMsg(List.of(sh.getShryid()), null, title, content, "sh", sh.getShid(), 61, null, sfyhz, true, run.dba);
				}
			} else if (run.submRyid != null) {
				BtcU.sendMsg(List.of(run.submRyid), null, title, content, "sq", run.sq.getSqid(), 1, null, sfyhz, false, run.dba);
			}
		} catch (Exception e) {
			log4j.error("BpmU.sendNotice( 异常", e);
		}
	}

	/**
	 * 有关键字的流程（BpmB.keyList 非空）：启动时按对象的关键字值选版本
	 */
	public static void loadHasKeyBpmSet() {
		// Rebuilt from scratch. It must run after AppB.bpmMap is loaded, because rdBpmVer treats
		// every process missing from this set as one without keys.
		AppB.hasKeyBpmSet.clear();
		if (AppB.bpmMap == null) {
			return;
		}
		for (Map.Entry<String, BpmB> entry : AppB.bpmMap.entrySet()) {
			BpmB b = entry.getValue();
			if (b != null && b.keyList != null && !b.keyList.isEmpty()) {
				AppB.hasKeyBpmSet.add(entry.getKey());
			}
		}
		SsLog.print("有关键字的流程：" + AppB.hasKeyBpmSet);
	}

	// ===流程版本（.bpm.json）

	/**
	 * 读 cfgBpmDir/流程名.bpm.json（缓存在 AppB.bpmJsonMap），文件不存在时为 null
	 */
	public static BpmJsonB rdBpmJson(String name) {
		// Parsed files stay cached for the life of the process; a file that yields nothing is not
		// cached, so it is read again on each call.
		BpmJsonB b = AppB.bpmJsonMap.get(name);
		if (b != null) {
			return b;
		}
		String json = FileU.rdStr(AppB.cfgBpmDir + name + BpmC.SFX_jsonFile);
		if (StringUtils.isBlank(json)) {
			return null;
		}
		JsonObject root = JsonParser.parseString(json).getAsJsonObject();
		b = new BpmJsonB();
		b.atrMap = new TreeMap<>();
		b.cbListMap = new TreeMap<>();
		JsonElement atr = root.get("attribute");
		if (atr != null && atr.isJsonObject()) {
			for (Map.Entry<String, JsonElement> entry : atr.getAsJsonObject().entrySet()) {
				// Non-numeric version keys are ignored. Non-primitive values keep their JSON text,
				// for example bgmbidList [1,2] is stored as "[1,2]".
				if (!entry.getKey().matches("[0-9]+") || !entry.getValue().isJsonObject()) {
					continue;
				}
				Map<String, String> m = new HashMap<>();
				for (Map.Entry<String, JsonElement> e : entry.getValue().getAsJsonObject().entrySet()) {
					JsonElement v = e.getValue();
					m.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
				}
				b.atrMap.put(Integer.valueOf(entry.getKey()), m);
			}
		}
		JsonElement key = root.get("objectKey");
		if (key != null && key.isJsonObject()) {
			for (Map.Entry<String, JsonElement> entry : key.getAsJsonObject().entrySet()) {
				if (entry.getKey().matches("[0-9]+")) {
					b.cbListMap.put(Integer.valueOf(entry.getKey()), toKeyList(entry.getValue()));
				}
			}
		}
		// Every version listed under objectKey also gets an attribute map, so the highest-version
		// choice in rdBpmVer sees it too.
		for (Integer ver : b.cbListMap.keySet()) {
			b.atrMap.computeIfAbsent(ver, k -> new HashMap<>());
		}
		// canFwd and canSub default to "1" for every version.
		for (Map<String, String> m : b.atrMap.values()) {
			m.putIfAbsent("canFwd", "1");
			m.putIfAbsent("canSub", "1");
		}
		AppB.bpmJsonMap.put(name, b);
		return b;
	}

	/**
	 * .bpm.json 的 objectKey 中某版本的关键字列表，没有时为空列表
	 */
	public static List<List<Map<String, String>>> rdKeyListByKey(String json, int version) {
		if (StringUtils.isBlank(json)) {
			return new ArrayList<>();
		}
		// Unlike rdBpmJson this parses the given text on every call and caches nothing.
		JsonElement key = JsonParser.parseString(json).getAsJsonObject().get("objectKey");
		if (key == null || !key.isJsonObject()) {
			return new ArrayList<>();
		}
		return toKeyList(key.getAsJsonObject().get(String.valueOf(version)));
	}

	private static List<List<Map<String, String>>> toKeyList(JsonElement e) {
		List<List<Map<String, String>>> list = null;
		if (e != null && e.isJsonArray()) {
			list = new Gson().fromJson(e, new TypeToken<List<List<Map<String, String>>>>() {}.getType());
		}
		return list == null ? new ArrayList<>() : list;
	}

	/**
	 * 流程键（名称.版本）对应版本的属性
	 */
	private static Map<String, String> rdBpmAtr(String bpmKey) {
		// "leave.3" gives version 3 of leave; "leave", "leave.x" and ".3" give null.
		int i = bpmKey.lastIndexOf('.');
		if (i <= 0 || !bpmKey.substring(i + 1).matches("[0-9]+")) {
			return null;
		}
		BpmJsonB json = rdBpmJson(bpmKey.substring(0, i));
		return json == null ? null : json.atrMap.get(Integer.valueOf(bpmKey.substring(i + 1)));
	}

	/**
	 * 选流程版本：无关键字的流程取 .bpm.json 的最高版本（没有文件为1）；
	 * 有关键字的从高到低取第一个所有关键字都匹配的版本，没有则为 null。
	 * 关键字值依次取自 findKeyObject（findKey 时）、keyObj、业务对象的同名字段。
	 */
	private static Integer rdBpmVer(String name, Po po, BpmAddRunB addRun) {
		BpmJsonB json = rdBpmJson(name);
		if (!AppB.hasKeyBpmSet.contains(name)) {
			// A process without keys takes its highest listed version, for example 5 from versions
			// {1, 2, 5}, and 1 when there is no file or no version.
			return json == null || json.atrMap.isEmpty() ? 1 : Collections.max(json.atrMap.keySet());
		}
		// A keyed process without a file has no version, which makes initStartParm refuse to
		// start.
		if (json == null) {
			return null;
		}
		Object src = po;
		if (addRun != null && addRun.findKey && addRun.findKeyObject != null) {
			src = addRun.findKeyObject;
		} else if (addRun != null && addRun.keyObj != null) {
			src = addRun.keyObj;
		}
		List<Integer> vers = new ArrayList<>(json.cbListMap.keySet());
		// Checked from the highest version down, so when several match, the newest wins.
		vers.sort(Collections.reverseOrder());
		for (Integer ver : vers) {
			if (matchKey(json.cbListMap.get(ver), src)) {
				return ver;
			}
		}
		return null;
	}

	private static boolean matchKey(List<List<Map<String, String>>> keyList, Object src) {
		// Every key must match one of its allowed values; an empty inner list is skipped, so an
		// empty key list matches any object. For example allowed values 1 and 2 for lb accept an
		// object with lb=2, reject lb=3, and reject an object with no lb at all.
		for (List<Map<String, String>> values : keyList) {
			if (values.isEmpty()) {
				continue;
			}
			String keyName = values.get(0).get("name");
			Object v = null;
			// A Map is read by key; a Po only through a mapped column; any other source gives null
			// and therefore no match.
			if (src instanceof Map<?, ?> srcMap) {
				v = srcMap.get(keyName);
			} else if (src instanceof Po po && po.fieldTypeMap.containsKey(keyName)) {
				v = DbU.rdFieldValByPo(keyName, po);
			}
			if (v == null) {
				return false;
			}
			// The comparison is on text, so an int field 2 matches the value "2".
			String val = String.valueOf(v);
			if (values.stream().noneMatch(m -> val.equals(m.get("value")))) {
				return false;
			}
		}
		return true;
	}

	// ===首页和设计器

	/**
	 * 服务串 {service:"..",dest:"..",param:'{k:"v",..}'} 转成 URL（ServU.toServJsonByUrl 的逆）
	 */
	public static String toUrlByServStr(String servStr) {
		if (StringUtils.isBlank(servStr)) {
			return "";
		}
		// param may be a nested object or a JSON string of one. ssServ and ssDest are pulled out
		// of it; the top-level service always overrides ssServ, while a dest from param beats the
		// top-level dest.
		JsonObject o = JsonParser.parseString(servStr).getAsJsonObject();
		Map<String, String> parm = new LinkedHashMap<>();
		JsonElement pe = o.get("param");
		JsonObject po = null;
		if (pe != null && pe.isJsonObject()) {
			po = pe.getAsJsonObject();
		} else if (pe != null && pe.isJsonPrimitive() && StringUtils.isNotBlank(pe.getAsString())) {
			po = JsonParser.parseString(pe.getAsString()).getAsJsonObject();
		}
		if (po != null) {
			for (Map.Entry<String, JsonElement> e : po.entrySet()) {
				parm.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
			}
		}
		String serv = parm.remove("ssServ");
		String dest = parm.remove("ssDest");
		if (o.has("service") && !o.get("service").isJsonNull()) {
			serv = o.get("service").getAsString();
		}
		if (dest == null && o.has("dest") && !o.get("dest").isJsonNull()) {
			dest = o.get("dest").getAsString();
		}
		StringBuilder url = new StringBuilder("/service?");
		if (serv != null) {
			url.append("ssServ=").append(serv).append("&");
		}
		if (dest != null) {
			url.append("ssDest=").append(dest).append("&");
		}
		// Values are appended as they are, not URL-encoded.
		parm.forEach((k, v) -> url.append(k).append("=").append(v).append("&"));
		// Drops the trailing "&", or the "?" when nothing was added. For example
		// {service:"a",param:'{x:"1"}'} gives "/service?ssServ=a&x=1", and an empty object gives
		// "/service".
		url.setLength(url.length() - 1);
		return url.toString();
	}

	/**
	 * 读对象（缓存在行的 baseBean_），返回字段Map；对象不存在时为 null
	 */
	public static Map<String, Object> rdPoByObj(Map<String, Object> row, ObjB vo, long id, Db gdba) throws Exception {
		// The loaded Po is cached in the row under baseBean_, so repeated calls for one row query
		// once; a null row gets no caching.
		Po po = row == null ? null : (Po) row.get("baseBean_");
		if (po == null) {
			po = selPo(vo, id, gdba);
			if (po == null) {
				return null;
			}
			if (row != null) {
				row.put("baseBean_", po);
			}
		}
		return DbU.toMapByPo(po, false);
	}

	private static Po selPo(ObjB vo, long id, Db gdba) throws Exception {
		// The Po class needs a public no-argument constructor, and its tabName and idName build
		// the query.
		Po po = vo.poClazz.getDeclaredConstructor().newInstance();
		SqlCmd cmd = new SqlCmd("select * from " + po.tabName + " where " + po.idName + "=:id");
		cmd.wrLongParm("id", id);
		return gdba.doSelPoByC(cmd, vo.poClazz);
	}

	/**
	 * 审核参数串里的某个 URL（service_url 等）转成页面用的服务Map（service、dest、param、title），
	 * 参数补上 shid、sqid 和对象ID；没有该 URL 时为 null
	 */
	public static Map<String, String> makeServUrlMap(String key, Map<String, Object> row, ObjB vo, Db gdba, HttpServletRequest request) {
		Map<String, String> csc = rdShCscMapByMap(row);
		String url = csc.get(key);
		if (StringUtils.isBlank(url)) {
			return null;
		}
		StringBuilder u = new StringBuilder(url);
		// Joins with "?" or "&" as needed: "/service?ssServ=a&" gets no extra separator, and "/x"
		// becomes "/x?shid=...".
		if (!url.contains("?")) {
			u.append("?");
		} else if (!url.endsWith("&") && !url.endsWith("?")) {
			u.append("&");
		}
		u.append("shid=").append(row.get("shid")).append("&sqid=").append(row.get("sqid"));
		// The object ID is added under the object's id parameter name only when the row has a
		// DXID.
		if (vo != null && row.get("dxid") != null) {
			u.append("&").append(vo.idName).append("=").append(row.get("dxid"));
		}
		String servJson = ServU.toServJsonByUrl(u.toString());
		if (servJson == null) {
			return null;
		}
		Map<String, String> result = new HashMap<>();
		for (Map.Entry<String, JsonElement> e : JsonParser.parseString(servJson).getAsJsonObject().entrySet()) {
			result.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
		}
		// The title prefers the display node name xsjdmc over jdmc.
		result.put("title", StringUtils.isNotBlank(csc.get("xsjdmc")) ? csc.get("xsjdmc") : csc.get("jdmc"));
		return result;
	}

	/**
	 * Map 的确定性字符串（按键排序），用于分组
	 */
	public static String mapToUniqueneId(Map<String, String> map) {
		// Sorted keys make equal maps give equal strings, for example {b=2, a=1} gives "{a=1,
		// b=2}". A null map gives "", and a null key throws, because TreeMap's natural ordering
		// rejects it.
		return map == null ? "" : new TreeMap<>(map).toString();
	}
}
