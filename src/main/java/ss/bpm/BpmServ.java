/*
 * Handles web actions for workflow applications on configured objects: submitting and confirming
 * applications, agreeing, rejecting or withdrawing tasks, ending whole processes, recording field
 * changes, and assembling the review history for display. Most actions look up an object
 * descriptor in AppB.objMap by the obj field, work on a Db connection, and report back through
 * request attributes such as msg. Submission paths funnel into startBpm, which either finishes the
 * task named by shid through Bpm.endTask or builds an SqPo and hands it to BpmU.saveSq or
 * Bpm.doStartBpm. begBpm, agrBpm, rejBpm and vetoEach instead read the BpmRunB stored in
 * AppB.bpmRunMap under the current thread id and use its connection, and none of them calls
 * commit. selSh groups review rows with bmHandleBmMap or leaderHandleBmMap, then orders them with
 * handleShResult, reSortListByTopId and handleTopId.
 */
package ss.bpm;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jbpm.api.Configuration;
import org.jbpm.api.ExecutionService;
import org.jbpm.api.ProcessEngine;

import ss.AppB;
import ss.cmn.file.FileU;
import ss.cmn.str.StrWeb;
import ss.cms.CmsRunB;
import ss.cms.CmsU;
import ss.db.Db;
import ss.db.DbU;
import ss.db.Po;
import ss.db.SqlCmd;
import ss.db.impl.ShPo;
import ss.db.impl.SqPo;
import ss.editor.EditorServ;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.obj.ObjFieldB;
import ss.search.PagingB;
import ss.search.PagingU;
import ss.serv.Serv;
import ss.serv.ServU;
import ss.user.UserRunB;
import ss.user.UserU;

/**
 * Action class whose string fields carry per-request options; every public action returns the
 * forward key default_forward, several actions log failures, set msg and rethrow, while selSh,
 * updThenSubmEnd and sureChildChgDel only log and still forward.
 */
public class BpmServ extends Serv {

	/**
	 * Process name; when blank, submissions skip the workflow engine and store the application
	 * with BpmU.saveSq, otherwise they start this process through Bpm.doStartBpm. submStateChg
	 * tests it for null, while submChg and startBpm test it for blankness.
	 */
	private String bpm;
	/**
	 * Key into AppB.objMap naming the object descriptor an action works on; an unknown key ends
	 * the action with a message or an exception.
	 */
	private String obj;
	/**
	 * Change category parsed with Integer.valueOf in sureSubm and passed to startBpm as lbm; only
	 * the branch without a process name reads lbm, so it is required there alone.
	 */
	private String chgType;
	/**
	 * JSON object of field name to new value, parsed by sureSubm into the changeField map that
	 * startBpm pairs with the stored old values.
	 */
	private String updField;
	/**
	 * Together with extraField forms the single-entry findKey map that sureChg hands to
	 * Bpm.doStartBpm, but only when extraName is not blank.
	 */
	private String extraName;
	/**
	 * Value stored under extraName in that map; ignored when extraName is blank.
	 */
	private String extraField;
	/**
	 * Copied unchanged onto the request by submStateChg under the same attribute name.
	 */
	private String sureChgServName;

	private final static Logger log4j = LogManager.getLogger(BpmServ.class);

	/**
	 * Prepares the confirmation view for a state change: loads the object with only its name
	 * field, then sets applicationName either from the process description or, without a process,
	 * from the object's in-edit application, which also supplies sqmswj and sqfjid. Those
	 * attribute names match the parameters startBpm reads first, so a confirm form can post them
	 * back.
	 */
	public String submStateChg() throws Exception {
		HttpServletRequest request = this.req;
		try {
			ObjB viewobject = AppB.objMap.get(obj);
			if (viewobject == null) {
				request.setAttribute("msg", "\u5bf9\u8c61\u6ca1\u627e\u5230\uff1a" + obj);
				return "default_forward";
			}
			Db gdba = super.fetchDba();
			// The id parameter name comes from the descriptor; a missing or non-numeric value
			// throws NumberFormatException, which the catch logs, reports in msg and rethrows.
			long beanid = Long.parseLong(request.getParameter(viewobject.idName));
			Po bean = gdba.doSelPoById(beanid, viewobject.poClazz, Collections.singleton(viewobject.nameField.name));
			if (bpm != null) {
				String submitName = BpmU.rdBpmDesc(bpm, beanid, viewobject, gdba);
				request.setAttribute("applicationName", submitName);
			} else {
				SqPo sq = BpmU.selSqByInEdit(Set.of("mc", "mswj", "fjid"), viewobject.name, beanid, gdba);
				if(sq != null) {
					request.setAttribute("applicationName", sq.getMc());
					request.setAttribute("sqmswj", sq.getMswj());
					request.setAttribute("sqfjid", sq.getFjid());
				}
			}
			ObjFieldB f = viewobject.nameField;
			// Falls back to a fixed label when the descriptor has no name field; otherwise the
			// loaded value is stringified with String.valueOf, which turns a null value into the
			// text null.
			String objectName = f == null ? "\u672a\u77e5" : String.valueOf(DbU.rdFieldValByPo(f.name, bean));
			request.setAttribute("objectName", objectName);
			request.setAttribute("msg", "\u64cd\u4f5c\u6210\u529f");
			request.setAttribute("sureChgServName", this.sureChgServName);
		} catch (Exception e) {
			log4j.error("BpmServ.subm() \u5f02\u5e38", e);
			request.setAttribute("msg", "\u5904\u7406\u5931\u8d25");
			throw e;
		}
		return "default_forward";
	}

	/**
	 * Confirms a submission: decodes updField into a field-to-new-value map, loads the whole
	 * object row and calls startBpm on a fresh connection. The commit runs only after startBpm
	 * returns, so an exception from it skips the commit before try-with-resources closes the
	 * connection.
	 */
	public String sureSubm() throws Exception {
		SsLog.print("...submitConfirm");
		Map<String, String> changFieldMap = null;
		if (StringUtils.isNotBlank(updField)) {
			// A blank updField leaves the map null, which startBpm treats the same as an empty map
			// and records no field changes.
			changFieldMap = new Gson().fromJson(updField, new TypeToken<Map<String, String>>(){}.getType());
		}
		ObjB vo = AppB.objMap.get(obj);
		if (vo == null) throw new Exception("\u67e5\u627e\u5bf9\u8c61\u5931\u8d25\uff0c\u5bf9\u8c61\u540d\u4e0d\u5b58\u5728\uff1a" + obj);
		String dxidStr = req.getParameter(vo.idName);
		if (dxidStr == null) throw new Exception("\u67e5\u627e\u5bf9\u8c61\u5931\u8d25\uff0c\u5bf9\u8c61ID\u4e0d\u5b58\u5728\uff1a" + vo.idName);
		try (Db gdba = Db.makeConn()) {
			Po applyObj = gdba.doSelPoById(Long.parseLong(dxidStr), vo.poClazz, null);
			// With chgType unset lbm is null; startBpm still proceeds when a process name is set
			// but throws when bpm is blank.
			startBpm(this.bpm, this.chgType == null ? null : Integer.valueOf(this.chgType), applyObj, vo, null, changFieldMap, UserU.rdOrigUserIdByReq(req), gdba, req, resp);
			gdba.commit();
		}
		req.setAttribute("msg", "\u7533\u62a5\u6210\u529f");
		return "default_forward";
	}

	/**
	 * Same confirmation path as sureSubm but always with change category 1 and no field changes;
	 * failures are logged, reported in msg and rethrown.
	 */
	public String sureChildSubm() throws Exception {
		try {
			ObjB vo = AppB.objMap.get(obj);
			if (vo == null) throw new Exception("\u67e5\u627e\u5bf9\u8c61\u5931\u8d25\uff0c\u5bf9\u8c61\u540d\u4e0d\u5b58\u5728\uff1a" + obj);
			String dxidStr = req.getParameter(vo.idName);
			if (dxidStr == null) throw new Exception("\u67e5\u627e\u5bf9\u8c61\u5931\u8d25\uff0c\u5bf9\u8c61ID\u4e0d\u5b58\u5728\uff1a" + vo.idName);
			try (Db gdba = Db.makeConn()) {
				Po applyObj = gdba.doSelPoById(Long.parseLong(dxidStr), vo.poClazz, null);
				startBpm(this.bpm, 1, applyObj, vo, null, null, UserU.rdOrigUserIdByReq(req), gdba, req, resp);
				gdba.commit();
			}
			req.setAttribute("msg", "\u7533\u62a5\u6210\u529f");
			return "default_forward";
		}
		catch (Exception e) {
			log4j.error("BpmServ.sureChildSubm() \u5f02\u5e38", e);
			req.setAttribute("msg", "\u7533\u62a5\u5931\u8d25");
			throw e;
		}
	}

	/**
	 * Shared entry for every submission. When the request carries shid, the pending task is
	 * finished with filtered request parameters merged into paramMap, and process, lbm, applyObj,
	 * vo and changeField are not used. Otherwise a new SqPo is filled from request values, changes
	 * are written into paramMap as old and new pairs, and the application is either saved directly
	 * with category lbm when process is blank or started as a process. It calls no commit itself;
	 * callers commit gdba afterwards.
	 */
	public static void startBpm(String process, Integer lbm, Po applyObj, ObjB vo, Map<String, String> paramMap, Map<String, String> changeField, long userId, Db gdba, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String shid = request.getParameter("shid");
		if (StringUtils.isNotBlank(shid)) {
			// an existing task is being handled: finish it instead of starting a new application
			if (paramMap == null) paramMap = new HashMap<>();
			wrAddParm(paramMap, request);
			// The outcome is always agree here; a caller-supplied paramMap is modified in place.
			Bpm.endTask(Long.parseLong(shid), userId, paramMap, "agree", request, response);
		} else {
			SqPo sq = new SqPo();
			sq.setDxm(vo.name);
			// Each value prefers the sq-prefixed parameter and falls back to the plain one only
			// when the prefixed parameter is absent, because the test is for null; a present but
			// empty sqmswj therefore hides mswj.
			String valStr = request.getParameter("sqmswj");
			if (valStr == null) valStr = request.getParameter("mswj");
			if (StringUtils.isNotBlank(valStr)) {
				// The description path is kept only if it names an existing file under
				// AppB.editorBaseDir that EditorServ.isInBaseDir accepts; otherwise mswj is set to
				// null.
				File file = new File(AppB.editorBaseDir + valStr);
				if (file.exists() && EditorServ.isInBaseDir(file)) {
					sq.setMswj(valStr);
				} else {
					sq.setMswj(null);
				}
			}
			valStr = request.getParameter("sqmc");
			if (valStr == null) valStr = request.getParameter("mc");
			if (StringUtils.isNotBlank(valStr)) sq.setMc(valStr);
			valStr = request.getParameter("sqfjid");
			if (valStr == null) valStr = request.getParameter("fjid");
			// A non-numeric attachment id throws NumberFormatException before anything is saved or
			// started.
			if (StringUtils.isNotBlank(valStr)) sq.setFjid(Long.parseLong(valStr));
			if (paramMap == null) paramMap = new HashMap<>();
			if (changeField != null && !changeField.isEmpty()) {
				// each changed field maps to [old value, new value]
				Map<String, List<String>> wdObject = new HashMap<>();
				for (Map.Entry<String, String> entry : changeField.entrySet()) {
                    // The old value comes from the loaded applyObj, so updField {"mc":"B"} on a
                    // row whose mc is "A" yields mc -> ["A","B"]; a null old value stays null
                    // rather than becoming the text null.
                    Object oldValue=DbU.rdFieldValByPo(entry.getKey(), applyObj);
					List<String> v = new LinkedList<>();
					v.add(oldValue == null ? null : oldValue.toString());
					v.add(entry.getValue());
					wdObject.put(entry.getKey(), v);
				}
				BpmU.wrChgFieldByParmMap(paramMap, wdObject);
			}
			if (StringUtils.isBlank(process)) {
				// lbm is required only on this path; the process branch ignores it.
				if (lbm == null) throw new Exception("\u53d8\u52a8\u7c7b\u522b\u7801\u4e3a\u7a7a!");
				BpmU.saveSq(sq, applyObj, vo, lbm, null, userId, null, gdba, request);
			} else {
				// A fresh BpmAddRunB with default settings is passed, and gdba is not among the
				// arguments of this call.
				Bpm.doStartBpm(process, applyObj, sq, paramMap, new BpmAddRunB(), userId, request, response);
			}
		}
	}

	// request parameters that are never copied into the task parameter map
	private static final Set<String> iggParmSet = Set.of("sqid", "taskID", "shid", "sfty", "ssDest", "ssServ", "ssIsDemo"
		, "wdInputURL", "subhandle", "wd.dev.request", "ynrid", "encode_shid", "ssToken", "wdComponentID");

	/**
	 * Copies request parameters into paramMap after filtering: keys in iggParmSet are skipped,
	 * only the first value of each parameter is used, and blank values are dropped. A value is
	 * kept only if it has at most 50 characters made solely of the regex class (digits, dot,
	 * comma, bar, underscore, hyphen and the letters t, r, u, e, f, a, l, s) and its key is purely
	 * alphanumeric. For example pass=true and score=12.5 are copied, note=approved is dropped
	 * because p is outside the class, and wd.x=1 is dropped for the dot in its key.
	 */
	private static void wrAddParm(Map<String, String> paramMap, HttpServletRequest request) {
		Map<String, String[]> param = request.getParameterMap();
		Set<Map.Entry<String, String[]>> set = param.entrySet();
		for (Map.Entry<String, String[]> entry : set) {
			String key = entry.getKey();
			if(iggParmSet.contains(key)) continue;
			String value = entry.getValue()[0];
			if (!StringUtils.isBlank(value)) {
				if (value.length() > 50 || (!value.matches("[0-9.,|_\\-truefalse]+")) || (!key.matches("[0-9a-zA-Z]+"))) {
					continue;
				}
				// A kept request parameter overwrites any value the caller already put under the
				// same key.
				paramMap.put(key, value);
			}
		}
		SsLog.print(paramMap.toString());
	}

 	/**
 	 * Expects the BpmRunB stored in AppB.bpmRunMap under the current thread id and updates the
 	 * object's status for the start of the run's application category on that run's connection. On
 	 * a thread without an entry the lookup returns null and the field access throws
 	 * NullPointerException, which is logged and rethrown.
 	 */
 	public String begBpm() throws Exception {
		try {
			BpmRunB bpmparam = AppB.bpmRunMap.get(Thread.currentThread().getId());
			Po bean = bpmparam.objPo;
			Db gdba = bpmparam.dba;
			BpmU.doUpdJlztmByStart(bpmparam.sq.getLbm(), bean, gdba);
			return "default_forward";
		} catch (Exception e) {
			log4j.error("BpmServ.begBpm() \u5f02\u5e38", e);
			throw e;
		}
	}

	/**
	 * Applies the agree status update from the current thread's run, except when its actn is
	 * runAgrByRej or skipAgrByRedoByRej, where the reject update is used instead.
	 */
	public String agrBpm() throws Exception {
		BpmRunB bpmparam = AppB.bpmRunMap.get(Thread.currentThread().getId());
		if("runAgrByRej".equals(bpmparam.actn)||"skipAgrByRedoByRej".equals(bpmparam.actn)) {
			BpmU.updJlztmByRej(bpmparam);
		}else {
			BpmU.updJlztmByAgr(bpmparam);
		}
		return "default_forward";
	}

	/**
	 * Applies the reject status update for the run stored under the current thread id; like agrBpm
	 * it needs that entry to exist.
	 */
	public String rejBpm() throws Exception {
		BpmRunB bpmparam = AppB.bpmRunMap.get(Thread.currentThread().getId());
		BpmU.updJlztmByRej(bpmparam);
		return "default_forward";
	}

	/**
	 * Finishes task shid with outcome agree. The acting user is the session's ssOrigUser, or the
	 * userId request parameter when that session attribute is absent; a missing userId or shid
	 * makes Long.parseLong throw, which is logged, reported and rethrown.
	 */
	public String agrTask() throws Exception {
		HttpServletRequest request = this.req;
		HttpServletResponse response = this.resp;
		try {
			UserRunB wdyh = (UserRunB) request.getSession().getAttribute("ssOrigUser");
			long userId;
			if(wdyh == null){
				userId = Long.parseLong(request.getParameter("userId"));
			} else {
				userId = wdyh.ryid;
			}
	 		Map<String, String> paramMap = new HashMap<>();
	 		wrAddParm(paramMap, request);
			long shid = Long.parseLong(request.getParameter("shid"));
			Bpm.endTask(shid, userId, paramMap, "agree", request, response);
			request.setAttribute("msg", "\u64cd\u4f5c\u6210\u529f");
		} catch (Exception e) {
			log4j.error("BpmServ.agrTask() \u5f02\u5e38", e);
			request.setAttribute("msg", "\u64cd\u4f5c\u5931\u8d25");
			throw e;
		}
		return "default_forward";
	}

	/**
	 * Mirror of agrTask with outcome reject; the same user lookup and the same parameter filtering
	 * through wrAddParm apply.
	 */
	public String rejTask() throws Exception {
		HttpServletRequest request = this.req;
		HttpServletResponse response = this.resp;
		try {
			UserRunB wdyh = (UserRunB) request.getSession().getAttribute("ssOrigUser");
			long userId;
			if(wdyh == null){
				userId = Long.parseLong(request.getParameter("userId"));
			} else {
				userId = wdyh.ryid;
			}
			Map<String, String> paramMap = new HashMap<>();
			wrAddParm(paramMap, request);
			long shid = Long.parseLong(request.getParameter("shid"));
			Bpm.endTask(shid, userId, paramMap, "reject", request, response);
			request.setAttribute("msg", "\u64cd\u4f5c\u6210\u529f");
		} catch (Exception e) {
			log4j.error("BpmServ.rejTask() \u5f02\u5e38", e);
			request.setAttribute("msg", "\u64cd\u4f5c\u5931\u8d25");
			throw e;
		}
		return "default_forward";
	}

	/**
	 * Withdraws several tasks with outcome handreject, pairing shidList and shryidList by
	 * position: shidList 3,4 with shryidList 7,8 ends task 3 as user 7 and task 4 as user 8. Extra
	 * entries in shryidList are ignored, a shorter shryidList throws IndexOutOfBoundsException
	 * after the earlier tasks were already ended, and no parameter map is passed.
	 */
	public String forceRejTask() throws Exception {
		HttpServletRequest request = this.req;
		try {
			HttpServletResponse response = this.resp;
			String shidListstr = request.getParameter("shidList");
			List<Long> shidList = new ArrayList<>();
			for (String x : shidListstr.split(",")) {
				shidList.add(Long.parseLong(x));
			}

			String shryidListstr = request.getParameter("shryidList");
			List<Long> shryidList = new ArrayList<>();
			for (String x : shryidListstr.split(",")) {
				shryidList.add(Long.parseLong(x));
			}

			for (int i = 0; i < shidList.size(); i++) {
				Bpm.endTask(shidList.get(i), shryidList.get(i), null, "handreject", request, response);
			}
			request.setAttribute("msg", "\u6536\u56de\u6210\u529f");
		} catch (Exception e) {
			log4j.error("BpmServ.forceRejTask() \u5f02\u5e38", e);
			request.setAttribute("msg", "\u6536\u56de\u5931\u8d25");
			throw e;
		}
		return "default_forward";
	}

	/**
	 * Terminates a whole application: reads bpmId from the application's stored CSC map, ends that
	 * jBPM process instance, then sets code 59 and the reason sm on its review rows with SHYJM 1
	 * and on the application itself, using a fixed reason when sm is blank. Without a bpmId only a
	 * message is set and nothing is changed.
	 */
	public String forceClBpm() throws Exception {
		HttpServletRequest request = this.req;
		HttpServletResponse response = this.resp;
		long sqid = Long.parseLong(request.getParameter("sqid"));
		String clSm = request.getParameter("sm");
		if(StringUtils.isBlank(clSm)) clSm = "\u88ab\u7533\u8bf7\u4eba\u7ec8\u6b62";
		try (Db gdba = Db.makeConn()) {
			Map<String, String> sqblMap = BpmU.rdSqCscMapById(sqid, gdba);
			String bpmId = sqblMap.get("bpmId");
			if (StringUtils.isBlank(bpmId)) {
				request.setAttribute("msg", "\u7533\u8bf7.\u53c2\u6570\u4e32 \u91cc\u6ca1\u6709 bpmId \u7684\u503c");
				return "default_forward";
			}
			ProcessEngine processEngine = Configuration.getProcessEngine();
			ExecutionService executionService = processEngine.getExecutionService();
			// The engine call comes before the two SQL updates, which are committed together at
			// the end.
			executionService.endProcessInstance(bpmId, "\u7ec8\u6b62\u6d41\u7a0b\uff1a" + bpmId);
			String sql = "update SH set SM=:sm,SHYJM=59 where SQID=:sqid and SHYJM=1";
			SqlCmd sqlc = new SqlCmd(sql);
			sqlc.wrStrParm("sm", clSm);
			sqlc.wrLongParm("sqid", sqid);
			gdba.doModByC(sqlc);
			sql = "update SQ set THSM=:sm,LCZTM=59 where SQID=:sqid";
			sqlc = new SqlCmd(sql);
			sqlc.wrStrParm("sm", clSm);
			sqlc.wrLongParm("sqid", sqid);
			gdba.doModByC(sqlc);
			gdba.commit();
			request.setAttribute("msg", "\u7ec8\u6b62\u6574\u4e2a\u6d41\u7a0b\u6210\u529f");
			return "default_forward";
		} catch (Exception e) {
			log4j.error("BpmServ.forceClBpm() \u5f02\u5e38", e);
			request.setAttribute("msg", "\u7ec8\u6b62\u6574\u4e2a\u6d41\u7a0b\u5931\u8d25");
			throw e;
		}
	}

	/**
	 * Writes ryid into the DLRYID column of review row shid and commits; both parameters must be
	 * numeric or parsing throws before any connection opens.
	 */
	public String surePp() throws SQLException {
		HttpServletRequest request = this.req;
		long ryid = Long.parseLong(request.getParameter("ryid"));
		long shid = Long.parseLong(request.getParameter("shid"));
		try (Db gdba = Db.makeConn()) {
			String sql = "update SH set DLRYID=:dlryid where SHID=:shid";
			SqlCmd sqlc = new SqlCmd(sql);
			sqlc.wrLongParm("dlryid", ryid);
			sqlc.wrLongParm("shid", shid);
			gdba.doModByC(sqlc);
			gdba.commit();
		}
		return "default_forward";
	}

	/**
	 * Saves edited fields as a draft change and cleans up when nothing differs. saveChgField
	 * compares the submitted values with the stored row and records differences as a category 11
	 * application. With no differences and no rows reported by BpmU.selSqRowNumBySjdxid, an
	 * existing draft whose CSC holds a wdObject entry is deleted. Otherwise a root object with no
	 * direct differences gets a category 81 application built from a bare object holding only its
	 * id and subpage key.
	 */
	public String saveBaseInfoChg() throws Exception {
		HttpServletRequest request = this.req;
		ObjB vo = AppB.objMap.get(this.obj);
		if (vo == null) throw new Exception("\u67e5\u627e\u5bf9\u8c61\u5931\u8d25");
		try (Db gdba = Db.makeConn()){
			Map<String, List<String>> wdObject = saveChgField(vo, gdba, request);
			long beanid = Long.parseLong(request.getParameter(vo.idName));
			if(wdObject.isEmpty() && BpmU.selSqRowNumBySjdxid(beanid, gdba) <= 0) {
				// nothing changed: drop a leftover draft change application
				String sql = "select CSC from SQ where LBM=11 and LCZTM=1 and DXM=:dxm and DXID=:dxid";
				SqlCmd sqlc = new SqlCmd(sql);
				sqlc.wrStrParm("dxm", vo.name);
				sqlc.wrLongParm("dxid", beanid);
				gdba.doSelByC(sqlc);
				// The delete runs only when exactly one draft row matches; with none or several,
				// the drafts stay.
				if (gdba.rowNum == 1) {
					String sqblStr = gdba.rdStrCol("csc");
					// CSC is a JSON object of strings; a draft without a non-blank wdObject entry
					// is left in place.
					Map<String, String> sqblMap = new Gson().fromJson(sqblStr, new TypeToken<Map<String, String>>(){}.getType());
					if(StringUtils.isNotBlank(sqblMap.get("wdObject"))) {
						sql = "delete from SQ where LBM=11 and LCZTM=1 and DXM=:dxm and DXID=:dxid";
						sqlc = new SqlCmd(sql);
						sqlc.wrStrParm("dxm", vo.name);
						sqlc.wrLongParm("dxid", beanid);
						gdba.doModByC(sqlc);
					}
				}
				request.setAttribute("msg", "\u6ca1\u6709\u4fee\u6539\u9879");
			} else {
				// Reaching this branch with an empty wdObject means the row count above was
				// positive, so only that case writes the bare category 81 record, and only for
				// root objects.
				if (vo.isRoot && wdObject.isEmpty()) 		{
					// The Po class needs a no-argument constructor; only the id and, when
					// configured, the subpage key are set on the new instance.
					Po oldObj = (Po)vo.poClazz.getDeclaredConstructor().newInstance();
					oldObj.wrIdVal(beanid);
					if(vo.subpageKeyName != null) DbU.wrPoField(vo.subpageKeyName, request.getParameter(vo.subpageKeyName), oldObj);
					BpmU.saveSq(null, oldObj, vo, 81, wdObject, UserU.rdOrigUserIdByReq(request), null, gdba, request);
				}
				request.setAttribute("msg", "\u4fdd\u5b58\u6210\u529f");
			}
			// One commit covers the draft save in saveChgField and any delete or category 81 save,
			// so an exception before it skips all of them.
			gdba.commit();
		} catch (Exception e) {
			log4j.error("BpmServ.saveBaseInfoChg() \u5f02\u5e38", e);
			throw e;
		}
		return "default_forward";
	}

	/**
	 * Records submitted differences through saveChgField like saveBaseInfoChg, then turns each
	 * difference into a ChgFieldB from its field descriptor, giving the request original and new
	 * values per field. applicationName, sqmswj and sqfjid are filled the same way submStateChg
	 * fills them.
	 */
	public String submChg() throws Exception {
		HttpServletRequest request = this.req;
		ObjB vo = AppB.objMap.get(this.obj);
		if (vo == null) throw new Exception("\u67e5\u627e\u5bf9\u8c61\u5931\u8d25");
		try (Db gdba = Db.makeConn()){
			Map<String, List<String>> wdObject = saveChgField(vo, gdba, request);
			long beanid = Long.parseLong(request.getParameter(vo.idName));
			if(wdObject.isEmpty() && BpmU.selSqRowNumBySjdxid(beanid, gdba) <= 0) {
				request.setAttribute("msg", "\u6ca1\u6709\u4fee\u6539\u9879");
			} else {
				request.setAttribute("msg", "\u4fdd\u5b58\u6210\u529f");
			}
			List<ChgFieldB> bdList = new ArrayList<>();
			for(Map.Entry<String, List<String>> entry : wdObject.entrySet()) {
				ObjFieldB f = vo.fieldMap.get(entry.getKey());
				ChgFieldB bdf = new ChgFieldB();
				bdf.name = f.name;
				bdf.desc = f.desc;
				bdf.type = f.type;
				bdf.origVal = entry.getValue().get(0);
				bdf.newVal = entry.getValue().get(1);
				bdf.cbName = f.cbName;
				bdf.fmt = f.fmt;
				// Type 9 values get their change list from CmsU.rdChgList without a time argument,
				// unlike selChgInfo, which passes the application time.
				if (f.type == 9) {
					bdf.cmsChgList = CmsU.rdChgList(entry.getValue().get(1), null);
				}
				bdList.add(bdf);
			}
			request.setAttribute("bdList", bdList);
			if (StringUtils.isNotBlank(this.bpm)) {
				String submitName = BpmU.rdBpmDesc(this.bpm, beanid, vo, gdba);
				request.setAttribute("applicationName", submitName);
			} else {
				SqPo sq = BpmU.selSqByInEdit(Set.of("mc", "mswj", "fjid"), vo.name, beanid, gdba);
				if(sq != null) {
					request.setAttribute("applicationName", sq.getMc());
					request.setAttribute("sqmswj", sq.getMswj());
					request.setAttribute("sqfjid", sq.getFjid());
				}
			}
			gdba.commit();
		} catch (Exception e) {
			log4j.error("BpmServ.submChg() \u5f02\u5e38", e);
			request.setAttribute("msg", "\u53d8\u52a8\u5931\u8d25");
			throw e;
		}
		return "default_forward";
	}

	/**
	 * Confirms a change. Changes stored in the object's in-edit application are split: fields that
	 * are not keys are written straight into the stored row and committed at once, while key
	 * fields stay in wdObject. If key changes remain or BpmU.selSqRowNumBySjdxid reports rows, a
	 * new application is either saved as category 11 or started as process bpm with the CSC values
	 * plus bdlbm 11. Root objects finally set the in-edit application found then to status 51.
	 * Because of the early commits, a failure in a later step leaves the direct field updates in
	 * place.
	 */
	public String sureChg() throws Exception {
		HttpServletRequest request = this.req;
		HttpServletResponse response = this.resp;
		try (Db gdba = Db.makeConn()){
			ObjB vo = AppB.objMap.get(this.obj);
			if (vo == null) throw new Exception("\u67e5\u627e\u5bf9\u8c61\u5931\u8d25");

			long beanid = Long.parseLong(request.getParameter(vo.idName));
			Po oldBean = gdba.doSelPoById(beanid, vo.poClazz, null);
			Map<String, List<String>> wdObject = new HashMap<>();

			Map<String, String> bdField2 = new HashMap<>();
			// Only the sqid is loaded; without an in-edit application wdObject stays empty and the
			// direct updates are skipped.
			SqPo thissq = BpmU.selSqByInEdit(Collections.singleton("sqid"), vo.name, beanid, gdba);
			if(thissq != null) {
				Map<String, String> sqbl = BpmU.rdSqCscMapById(thissq.getSqid(), gdba);
				bdField2.putAll(sqbl);
				// rdChgField may return null, which is treated as no changes.
				wdObject = BpmU.rdChgField(sqbl);
				if(wdObject == null) wdObject = new HashMap<>();

				// apply non-key changes directly to the stored object
				Set<String> changeSet = new HashSet<>();
				for(Map.Entry<String, List<String>> entry : wdObject.entrySet()) {
					ObjFieldB f = vo.fieldMap.get(entry.getKey());
					if (f.isKey) continue;

					changeSet.add(f.name);
					String newValue = entry.getValue().get(1);
					String oldValue = entry.getValue().get(0);
					if (f.type == 8) {
						// Type 8 values are paths under AppB.editorBaseDir; the file at the new
						// path is copied onto the old path, so the column keeps its old value
						// while the file content changes.
						FileU.copyFile(AppB.editorBaseDir + newValue, AppB.editorBaseDir + oldValue);
					} else {
						DbU.wrPoField(f.name, newValue, oldBean);
					}
				}

				// Removing the applied fields after the loop avoids altering the map during
				// iteration, which would throw ConcurrentModificationException; what remains are
				// the key fields.
				for(String s : changeSet) wdObject.remove(s);
				if(!changeSet.isEmpty()) {
					gdba.doUpdPo(oldBean, changeSet);
					gdba.commit();
				}
			}
			// The old serialized change map is dropped from the carried values and rewritten from
			// the remaining key changes only, so applied fields are not passed on.
			bdField2.remove("wdObject");
			if(!wdObject.isEmpty()) {
				BpmU.wrChgFieldByParmMap(bdField2, wdObject);
			}

			if(!wdObject.isEmpty() || BpmU.selSqRowNumBySjdxid(beanid, gdba) > 0) {
				SqPo sq = new SqPo();
				sq.setDxm(vo.name);
				String path = request.getParameter("sqmswj");
				if (StringUtils.isNotBlank(path)) {
					File file = new File(AppB.editorBaseDir + path);
					if (file.exists() && EditorServ.isInBaseDir(file)) sq.setMswj(path);
				}
				String valStr = request.getParameter("sqmc");
				if (StringUtils.isNotBlank(valStr)) sq.setMc(valStr);
				valStr = request.getParameter("sqfjid");
				if (StringUtils.isNotBlank(valStr)) sq.setFjid(Long.parseLong(valStr));
				long userId = UserU.rdOrigUserIdByReq(request);
				// bdField2 is used only by the process branch, where it becomes the process
				// parameter map; saveSq receives wdObject and the category directly.
				bdField2.put("bdlbm", String.valueOf(11));
				if (StringUtils.isBlank(this.bpm)) {
					BpmU.saveSq(sq, oldBean, vo, 11, wdObject, userId, null, gdba, request);
					gdba.commit();
				} else {
					// When extraName is set, findKeyObject holds the single entry extraName ->
					// extraField, for example {"kind":"x"}, and findKey is switched on.
					if (StringUtils.isNotBlank(extraName)) {
						BpmAddRunB extra = new BpmAddRunB();
						Map<String, Object> bdlbMap = new HashMap<>();
						bdlbMap.put(extraName, extraField);
						extra.findKey = true;
						extra.findKeyObject = bdlbMap;
						Bpm.doStartBpm(this.bpm, oldBean, sq, bdField2, extra, userId, request, response);
					} else {
						Bpm.doStartBpm(this.bpm, oldBean, sq, bdField2, new BpmAddRunB(), userId, request, response);
					}
				}
			}
			if (vo.isRoot) {
				SqPo sq1 = BpmU.selSqByInEdit(Collections.singleton("sqid"), vo.name, beanid, gdba);
				if (sq1 != null) {
					sq1.setLcztm(51);
					gdba.doUpdPo(sq1, Collections.singleton("lcztm"));
					gdba.commit();
				}
			}
			request.setAttribute(vo.name, oldBean);
			request.setAttribute("msg", "\u53d8\u52a8\u6210\u529f\uff01");
		} catch (Exception e) {
			log4j.error("BpmServ.sureChg() \u5f02\u5e38", e);
			request.setAttribute("msg", "\u53d8\u52a8\u5931\u8d25");
			throw e;
		}
		return "default_forward";
	}

	/**
	 * Builds a fresh Po from request values, recording in fieldNameSet which fields the request
	 * supplied, normalises blank HTML and CMS fields, and loads the stored row with just those
	 * fields for comparison. Each changed field maps to a two-element list that callers read as
	 * original then new value. A non-empty result is saved as a category 11 application under
	 * UserU.rdUserIdByReq, not the original user id used elsewhere, and the new object goes onto
	 * the request under the descriptor's name.
	 */
	private Map<String, List<String>> saveChgField(ObjB vo, Db gdba, HttpServletRequest request) throws Exception {
		Po newBean = (Po)vo.poClazz.getDeclaredConstructor().newInstance();
		Set<String> fieldNameSet = new HashSet<>();
		DbU.loadPoFieldByReq(newBean, fieldNameSet, vo.poClazz, request);
		DbU.clearBlankHtmlField(newBean, vo);
		DbU.fixCmsField(newBean, vo, gdba);
		Po oldBean = gdba.doSelPoById(newBean.rdIdVal(), newBean.getClass(), fieldNameSet);
		Map<String, List<String>> wdObject = DbU.cmpChgField(newBean, oldBean, vo, fieldNameSet);
		if (!wdObject.isEmpty()) {
			BpmU.saveSq(null, oldBean, vo, 11, wdObject, UserU.rdUserIdByReq(request), null, gdba, request);
		}
		request.setAttribute(vo.name, newBean);
		return wdObject;
	}

	/**
	 * Lists applications for object ssObjId with optional filters appended as named parameters: mc
	 * as a trimmed substring match, sqryid as an exact string, and sqsj against to_char of SQSJ in
	 * yyyy-MM-dd form. Results are paged by the PagingB read from the request and sorted by SQSJ.
	 */
	public String selSq() throws Exception {
		HttpServletRequest request = this.req;
		Db gdba = super.fetchDba();
		PagingB sq = PagingU.rdPagingByReq(request);
		String sqMc = request.getParameter("mc");
		long sqDxid = Long.parseLong(request.getParameter("ssObjId"));
		SqlCmd sqlCommandImpl = new SqlCmd();
		String sqsj = request.getParameter("sqsj");
		String sqryid = request.getParameter("sqryid");
		String sql;
		sql = "select SQID,MC,SQRYID,SQSJ,LCZTM from SQ where DXID=:dxid";
		if (StringUtils.isNotBlank(sqMc)) {
			sql = sql + " and MC like :mc";
			sqlCommandImpl.wrStrParm("mc", "%"+sqMc.trim()+"%");
		}
		if (StringUtils.isNotBlank(sqryid)) {
			sql = sql + " and SQRYID=:sqryid";
			sqlCommandImpl.wrStrParm("sqryid", sqryid);
		}
		if (StringUtils.isNotBlank(sqsj)) {
			sql = sql + " and to_char(SQSJ,'yyyy-MM-dd')=:sqsj";
			sqlCommandImpl.wrStrParm("sqsj", sqsj);
		}
		sql = sql + " order by SQSJ";
		sqlCommandImpl.wrLongParm("dxid", sqDxid);
		// The SQL text is set only after all optional clauses are known and their parameters
		// bound.
		sqlCommandImpl.init(sql);

		List<Map<String, Object>> resultList = gdba.doSelMapListByPagingByC(sqlCommandImpl, sq);
		request.setAttribute("ssObjId", sqDxid);
		request.setAttribute("sqList", resultList);
		request.setAttribute("ssPaging", sq);
		return "default_forward";
	}

	/**
	 * Loads application sqid and its review rows, newest SHSJ first, optionally limited to
	 * reviewers whose RY.XM contains the trimmed mc text, and pages them with the request's
	 * PagingB.
	 */
	public String selSqById() throws Exception {
		HttpServletRequest request = this.req;
		Db gdba = super.fetchDba();
		PagingB sh = PagingU.rdPagingByReq(request);
		Long shSqid = Long.valueOf(request.getParameter("sqid"));
		SqPo sq = new SqPo();
		sq.setSqid(shSqid);
		gdba.doSelPoByPo(sq, null);
		String mc = request.getParameter("mc");
		String sql = "select * from SH where SQID=:sqid";
		if (StringUtils.isNotBlank(mc)) {
			sql = sql +" and SHRYID in(select RYID from RY where XM like :xm)";
		}
		sql = sql + " order by SHSJ desc";
		SqlCmd sqlCommandImpl = new SqlCmd(sql);
		sqlCommandImpl.wrLongParm("sqid", shSqid);
		if (StringUtils.isNotBlank(mc)) sqlCommandImpl.wrStrParm("xm", "%"+mc.trim()+"%");
		SsLog.print(sqlCommandImpl.doCmd);
		List<Map<String,Object>> resultList = gdba.doSelMapListByPagingByC(sqlCommandImpl, sh);
		request.setAttribute("sq", sq);
		request.setAttribute("sqid", shSqid);
		request.setAttribute("shList", resultList);
		request.setAttribute("ssPaging", sh);
		return "default_forward";
	}

	/**
	 * Builds the grouped review history for application sqid. Review rows with SHYJM 1 or SHLBM 91
	 * or 95 are excluded, a null SHLBM counts as 0, and inread keeps only SHLBM 11 and 51. The
	 * applicant row, with its description file stripped of HTML as sm, starts the nb group.
	 * Remaining rows are grouped by leaderHandleBmMap when the session user has no bmid, or by
	 * bmHandleBmMap otherwise, and handleShResult orders the groups. Any exception is logged and
	 * swallowed, leaving shList unset.
	 */
	public String selSh() {
		HttpServletRequest request = this.req;
		Db gdba = super.fetchDba();
		String sqidStr = request.getParameter("sqid");
		String inread = request.getParameter("inread");
		if (StringUtils.isBlank(sqidStr)) {
			return "default_forward";
		}
		long sqid = Long.parseLong(sqidStr);
		try {
			// The Oracle (+) outer joins keep review rows whose reviewer, reviewer's superior,
			// delegate, application or department is missing, with those columns null; sjbmid is
			// the superior's department and later decides group heads.
			String sql = "select sh.SFBX,sh.SHID,sh.SQID,sh.SHRYID,sh.SHYJM,sh.YNRID,sh.SHBMID,sh.SHLBM,sh.FSRYID,sh.DLRYID,sh.SHFSM,sh.SM,sh.FJID,sh.FSSJ,sh.JZSJ,sh.SHSJ,r.RYID,r.SJRYID,r.XM,r.BMID,r.YSZWJ,r.ZJZWJ,r.RYLBM,b.MC bmmc,s.LCZTM,s.SQRYID as sqryid,rr.BMID as sjbmid,dlry.YSZWJ dlryyszwj,dlry.XM dlryxm FROM SH sh,RY r,SQ s,BM b,RY rr,RY dlry WHERE r.SJRYID=rr.RYID(+) and sh.DLRYID=dlry.RYID(+) and sh.SHRYID=r.RYID(+) and sh.SHYJM!=1 and nvl(sh.SHLBM,0) not in (91,95) and sh.SQID=s.SQID(+) and sh.SQID=:sqid and b.BMID(+)=r.BMID";
			if (StringUtils.isNotBlank(inread)) {
				sql = sql + " and sh.SHLBM in(11,51)";
			}
			sql = sql + " order by sh.SHSJ desc";
			SqlCmd sqlCommandImpl = new SqlCmd(sql);
			sqlCommandImpl.wrLongParm("sqid", sqid);
			List<Map<String, Object>> ldShList;
			ldShList = gdba.doSelMapListByC(sqlCommandImpl);
			SsLog.print(ldShList.toString());
			UserRunB wdUser = (UserRunB) request.getSession().getAttribute("ssOrigUser");
			Map<String, Map<String, Object>> bmMap = new HashMap<>();
			SqPo sq = new SqPo();
			sq.setSqid(sqid);
			gdba.doSelPoByPo(sq, Set.of("sqid", "sqryid"));
			// The query must return at least one row, because get(0) on an empty list throws and
			// the catch then skips setting shList.
			List<Map<String, Object>> sq1 = gdba.doSelMapList("select ry.RYID,ry.YSZWJ yszwj,ry.ZJZWJ zjzwj,ry.XM,ry.BMID bmid,bm.MC bmmc,ry.RYLBM,sq.SQRYID,sq.FJID,sq.SQSJ shsj,sq.MSWJ from SQ left join RY on sq.SQRYID=ry.RYID left join BM on ry.BMID=bm.BMID where sqid="+sqid);
			request.setAttribute("sq", sq1.get(0));
			if(sq1.get(0).get("mswj")!=null) {
				String html = FileU.rdStr(AppB.editorBaseDir+sq1.get(0).get("mswj").toString().trim());
				sq1.get(0).put("sm", StrWeb.delHtmlTag(html));
			}else {
				sq1.get(0).put("sm", "");
			}
			// the applicant forms the first group
			Map<String, Object> nbMap = new HashMap<>();
			nbMap.put("ryList", sq1);
			nbMap.put("type", "nb");
			nbMap.put("groupId", sq1.get(0).get("sqryid"));
			// count starts as the text 1 here and turns numeric when incremented, which is why
			// increments parse count.toString().
			nbMap.put("count", "1");
			bmMap.put("nb", nbMap);

			String bmids;
			String userId;
			List<Map<String, Object>> resultList;
			// A user without a department takes the leader path: a root head covers departments
			// with JLZTM 22, 25 or 51, anyone else the departments of people below them in the RY
			// superior tree.
			if (wdUser.bmid == null) {
				bmids = null;
				if (wdUser.isRootHead) {
					sql = "select BMID from BM where JLZTM in(51,22,25)";
					sqlCommandImpl = new SqlCmd(sql);
				} else {
					sql = "select distinct BMID from RY where nvl(BMID,0)<>0 start with RYID=:ryid connect by SJRYID=prior RYID";
					sqlCommandImpl = new SqlCmd(sql);
					sqlCommandImpl.wrLongParm("ryid", wdUser.ryid);
				}
				gdba.doSelByC(sqlCommandImpl);
				// combColByRs turns the bmid column into one string that leaderHandleBmMap later
				// searches; with no rows bmids stays null and no fgbm groups form.
				if (gdba.rowNum > 0) bmids = gdba.combColByRs("bmid");

				userId = String.valueOf(wdUser.ryid);
				for (Map<String, Object> m : ldShList) {
					Map<String, Object> map = leaderHandleBmMap(m, bmMap, bmids, userId);
					List<Map<String, Object>> ryList;
					if(map.containsKey("ryList")) {
						ryList = (List<Map<String, Object>>) map.get("ryList");
					}else {
						ryList = new ArrayList<>();
						map.put("ryList", ryList);
					}
					if(map.containsKey("count")) {
						// Example: the nb group holds the applicant with count "1", so an SHLBM 11
						// row added here makes it 2.
						map.put("count", Long.parseLong(map.get("count").toString())+1);
					}else {
						map.put("count", 1);
					}
					ryList.add(m);
				}
				resultList = handleShResult(bmMap,true);
			} else {
				for (Map<String, Object> m : ldShList) {
					Map<String, Object> map = bmHandleBmMap(m, bmMap, String.valueOf(wdUser.bmid));
					List<Map<String, Object>> ryList;
					if(map.containsKey("ryList")) {
						ryList = (List<Map<String, Object>>) map.get("ryList");
					}else {
						ryList = new ArrayList<>();
						map.put("ryList", ryList);
					}
					if(map.containsKey("count")) {
						map.put("count", Long.parseLong(map.get("count").toString())+1);
					}else {
						map.put("count", 1);
					}
					ryList.add(m);
				}
				resultList = handleShResult(bmMap,false);
			}
			// keep a content id only when that content has children
			for (Map<String, Object> o5 : resultList) {
				List<Map<String, Object>> ryList2 = (List<Map<String, Object>>) o5.get("ryList");
				for (Map<String, Object> o21 : ryList2) {
					String ynrid = o21.get("ynrid") == null ? null : o21.get("ynrid").toString();
					if (ynrid != null) {
						CmsRunB controller = CmsU.rdCmsParmById("T-" + ynrid);
						List<Map<String, Object>> children = (List<Map<String, Object>>) controller.privateDataMap.get("children");
						SsLog.print("children:" + children);
						if (children == null || children.isEmpty()) o21.put("ynrid", null);
					}
				}
			}
			request.setAttribute("shList", resultList);
		} catch (Exception e) {
			log4j.error("BpmServ.selSh() \u5f02\u5e38", e);
		}
		return "default_forward";
	}

	/**
	 * Chooses the group for one review row when the viewer belongs to department myBmid and
	 * returns that group's map, creating it on first use. SHLBM 11 rows join nb, rows without a
	 * department join leader, rows of the viewer's department join myBmList, and other rows join a
	 * group keyed by their department id. In department groups the head (groupId) is the first row
	 * whose superior has no department; until one is found, each row's reviewer-to-superior link
	 * is recorded in sjryids so handleShResult can find the top later.
	 */
	private Map<String, Object> bmHandleBmMap(Map<String, Object> item,Map<String, Map<String, Object>> bmMap,String myBmid){
		String bmid =  String.valueOf(item.get("bmid"));
		String shryid = String.valueOf(item.get("shryid"));
		SsLog.print("shryid::::::::::::"+shryid);
		Map<String, Object> map;
		// shlbm may arrive as any number type, so it is compared through its string form.
		if (item.get("shlbm") != null && Integer.parseInt(item.get("shlbm").toString()) == 11) {
			if (bmMap.containsKey("nb")) {
				map = bmMap.get("nb");
			} else {
				map = new HashMap<>();
				map.put("type", "nb");
				bmMap.put("nb", map);
			}
			if (map.get("groupId") == null)	map.put("groupId", item.get("sqryid"));
		} else if (item.get("bmid") == null || StringUtils.isBlank(bmid)) {
			if (bmMap.containsKey("leader")) {
				map = bmMap.get("leader");
			} else {
				map = new HashMap<>();
				map.put("type", "leader");
				bmMap.put("leader", map);
			}
			if (map.get("groupId") == null)	map.put("groupId", item.get("ryid"));
		} else if(StringUtils.isNotBlank(myBmid) && bmid.equals(myBmid)){
			if(bmMap.containsKey("myBmList")) {
				map = bmMap.get("myBmList");
			}else {
				map = new HashMap<>();
				map.put("type", "myBmList");
				bmMap.put("myBmList", map);
			}
			SsLog.print("---- sjbmid\uff1a"+item.get("sjbmid"));
			if(item.get("sjbmid") == null && map.get("groupId") == null) map.put("groupId", item.get("ryid"));
			// Once a head is known, later rows add no links; a row without a superior adds none
			// either.
			if(map.get("groupId") == null && item.get("sjryid") != null) {
				Map<String, String> sjryidMap;
				if(map.containsKey("sjryids")) {
					sjryidMap = (Map<String, String>)map.get("sjryids");
				}else {
					sjryidMap = new HashMap<>();
					map.put("sjryids", sjryidMap);
				}
				sjryidMap.put(shryid,item.get("sjryid").toString());
			}
		} else {
			if(bmMap.containsKey(bmid)) {
				map = bmMap.get(bmid);
			}else {
				map = new HashMap<>();
				map.put("type", "bm");
				bmMap.put(bmid, map);
			}
			SsLog.print("---- sjbmid\uff1a"+item.get("sjbmid"));
			if(item.get("sjbmid") == null && map.get("groupId") == null) map.put("groupId", item.get("ryid"));
			if(map.get("groupId") == null && item.get("sjryid") != null) {
				Map<String, String> sjryidMap;
				if(map.containsKey("sjryids")) {
					sjryidMap = (Map<String, String>)map.get("sjryids");
				}else {
					sjryidMap = new HashMap<>();
					map.put("sjryids", sjryidMap);
				}
				sjryidMap.put(shryid,item.get("sjryid").toString());
			}
		}
		return map;
	}

	/**
	 * Variant used when the viewer has no department and acts over the departments in bmids. nb
	 * and leader rows are grouped as in bmHandleBmMap. Rows whose department occurs in bmids go to
	 * a group keyed fgbm plus the department id, headed by a row whose superior equals userId;
	 * until then each row records its superior, or itself when it has none. Other rows form plain
	 * department groups headed as in bmHandleBmMap.
	 */
	private Map<String, Object> leaderHandleBmMap(Map<String, Object> item,Map<String, Map<String, Object>> bmMap,String bmids,String userId){
		String bmid =  String.valueOf(item.get("bmid"));
		String shryid = String.valueOf(item.get("shryid"));
		SsLog.print("shryid::::::::::::"+shryid);
		Map<String, Object> map;
		if (item.get("shlbm") != null && Integer.parseInt(item.get("shlbm").toString()) == 11) {
			if (bmMap.containsKey("nb")) {
				map = bmMap.get("nb");
			} else {
				map = new HashMap<>();
				map.put("type", "nb");
				bmMap.put("nb", map);
			}
			if (map.get("groupId") == null)	map.put("groupId", item.get("sqryid"));
		} else if (item.get("bmid") == null || StringUtils.isBlank(bmid)) {
			if (bmMap.containsKey("leader")) {
				map = bmMap.get("leader");
			} else {
				map = new HashMap<>();
				map.put("type", "leader");
				bmMap.put("leader", map);
			}
			if (map.get("groupId") == null)	map.put("groupId", item.get("ryid"));
		} else if(bmids != null && bmids.contains(bmid)){
			if(bmMap.containsKey("fgbm"+item.get("bmid").toString())) {
				map = bmMap.get("fgbm"+item.get("bmid").toString());
			}else {
				map = new HashMap<>();
				map.put("type", "fgbm");
				bmMap.put("fgbm"+bmid, map);
			}
			if(userId.equals(item.get("sjryid")) && map.get("groupId") == null) map.put("groupId", item.get("ryid"));
			if(map.get("groupId") == null) {
				Map<String, String> sjryidMap;
				if(map.containsKey("sjryids")) {
					sjryidMap = (Map<String, String>)map.get("sjryids");
				}else {
					sjryidMap = new HashMap<>();
					map.put("sjryids", sjryidMap);
				}
				if (item.get("sjryid") != null) {
					sjryidMap.put(shryid, item.get("sjryid").toString());
				} else {
					// A row without a superior maps to itself, and getTopRyid stops at such a self
					// link and returns that person.
					sjryidMap.put(shryid, item.get("ryid").toString());
				}
			}
		} else {
			if(bmMap.containsKey(bmid)) {
				map = bmMap.get(bmid);
			}else {
				map = new HashMap<>();
				map.put("type", "bm");
				bmMap.put(bmid, map);
			}
			SsLog.print("---- sjbmid\uff1a"+item.get("sjbmid"));
			if(item.get("sjbmid") == null && map.get("groupId") == null) map.put("groupId", item.get("ryid"));
			if(map.get("groupId") == null && item.get("sjryid") != null) {
				Map<String, String> sjryidMap;
				if(map.containsKey("sjryids")) {
					sjryidMap = (Map<String, String>)map.get("sjryids");
				}else {
					sjryidMap = new HashMap<>();
					map.put("sjryids", sjryidMap);
				}
				sjryidMap.put(shryid,item.get("sjryid").toString());
			}
		}
		return map;
	}

	/**
	 * Flattens the groups into display order. With type true the order is nb, leader, every fgbm
	 * group, then plain department groups; with false it is nb, leader, myBmList, then the
	 * remaining groups. Order inside the fgbm and department parts follows HashMap key iteration.
	 * Groups other than nb get their ryList reordered so the head comes first, and a missing head
	 * is derived from sjryids through handleTopId and stored as groupId.
	 */
	private List<Map<String, Object>> handleShResult(Map<String, Map<String, Object>> resultMap,boolean type){
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> bmList = new ArrayList<Map<String, Object>>();
		Set<String> keySet = resultMap.keySet();
		if(type) {
			List<Map<String, Object>> fgbmList = new ArrayList<Map<String, Object>>();
			if(resultMap.get("nb") != null) {
				l.add(resultMap.get("nb"));
			}
			if(resultMap.get("leader") != null) {
				Map<String, Object> tempMap = resultMap.get("leader");
				if(tempMap.get("groupId") != null) {
					List<Map<String, Object>> ryList = (List<Map<String, Object>>) tempMap.get("ryList");
					reSortListByTopId(ryList,tempMap.get("groupId").toString());
				}
				l.add(tempMap);
			}
			for (String key : keySet) {
				if(key.equals("leader") || key.equals("nb")) {
					continue;
				}
				Map<String, Object> tempMap = resultMap.get(key);
				if(key.startsWith("fgbm")) {
					if(tempMap.get("groupId") != null) {
						List<Map<String, Object>> ryList = (List<Map<String, Object>>) tempMap.get("ryList");
						reSortListByTopId(ryList,tempMap.get("groupId").toString());
					}else if(tempMap.get("sjryids") != null){
						List<Map<String, Object>> ryList = (List<Map<String, Object>>) tempMap.get("ryList");
						String tid = handleTopId((Map<String, String>)tempMap.get("sjryids"));
						tempMap.put("groupId", tid);
						reSortListByTopId(ryList,tid);
					}
					fgbmList.add(tempMap);
					continue;
				}
				if(tempMap.get("groupId") != null) {
					List<Map<String, Object>> ryList = (List<Map<String, Object>>) tempMap.get("ryList");
					reSortListByTopId(ryList,tempMap.get("groupId").toString());
				}else if(tempMap.get("sjryids") != null){
					List<Map<String, Object>> ryList = (List<Map<String, Object>>) tempMap.get("ryList");
					String tid = handleTopId((Map<String, String>)tempMap.get("sjryids"));
					tempMap.put("groupId", tid);
					reSortListByTopId(ryList,tid);
				}
				bmList.add(tempMap);
			}
			l.addAll(fgbmList);
			l.addAll(bmList);
		}else {
			if(resultMap.get("nb") != null) {
				l.add(resultMap.get("nb"));
			}
			if(resultMap.get("leader") != null) {
				Map<String, Object> tempMap = resultMap.get("leader");
				if(tempMap.get("groupId") != null) {
					List<Map<String, Object>> ryList = (List<Map<String, Object>>) tempMap.get("ryList");
					reSortListByTopId(ryList,tempMap.get("groupId").toString());
				}
				l.add(tempMap);
			}
			if(resultMap.get("myBmList") != null) {
				Map<String, Object> tempMap = resultMap.get("myBmList");
				if(tempMap.get("groupId") != null) {
					List<Map<String, Object>> ryList = (List<Map<String, Object>>) tempMap.get("ryList");
					reSortListByTopId(ryList,tempMap.get("groupId").toString());
				}else if(tempMap.get("sjryids") != null){
					List<Map<String, Object>> ryList = (List<Map<String, Object>>) tempMap.get("ryList");
					String tid = handleTopId((Map<String, String>)tempMap.get("sjryids"));
					tempMap.put("groupId", tid);
					reSortListByTopId(ryList,tid);
				}
				l.add(tempMap);
			}
			for (String key : keySet) {
				if(key.equals("leader") || key.equals("nb") || key.equals("myBmList")) {
					continue;
				}
				Map<String, Object> tempMap = resultMap.get(key);
				if(tempMap.get("groupId") != null) {
					List<Map<String, Object>> ryList = (List<Map<String, Object>>) tempMap.get("ryList");
					reSortListByTopId(ryList,tempMap.get("groupId").toString());
				}else if(tempMap.get("sjryids") != null){
					List<Map<String, Object>> ryList = (List<Map<String, Object>>) tempMap.get("ryList");
					String tid = handleTopId((Map<String, String>)tempMap.get("sjryids"));
					tempMap.put("groupId", tid);
					reSortListByTopId(ryList,tid);
				}
				bmList.add(tempMap);
			}
			l.addAll(bmList);
		}
		SsLog.print("result-List:"+l);
		return l;
	}

	// moves the entry whose ryid equals topId to the front of the list
	private void reSortListByTopId(List<Map<String, Object>> list,String topId){
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> m = list.get(i);
			if (m.get("ryid").toString().equals(topId)) {
				resultList.add(m);
				list.remove(i);
				break;
			}
		}
		resultList.addAll(list);
		list.clear();
		list.addAll(resultList);
	}

	/**
	 * Resolves the head from the first key the HashMap iterator yields, so which chain is walked
	 * depends on hash order; an empty map returns null, and reSortListByTopId then matches nothing
	 * and leaves the list as it was.
	 */
	private String handleTopId(Map<String, String> sjryidMap) {
		Set<String> ryidKeys = sjryidMap.keySet();
		String topid = null;
		for (Iterator<String> iterator = ryidKeys.iterator(); iterator.hasNext();) {
			String ryid = iterator.next();
			topid = getTopRyid(ryid,sjryidMap.get(ryid),sjryidMap,ryid);
			break;
		}
		return topid;
	}

	// follows the superior chain upwards until a person without a known superior is reached
	private String getTopRyid(String ryid,String sjryid,Map<String, String> sjryidMap,String firstKey) {
		Set<String> seen = new HashSet<>();
		while (true) {
			if(firstKey.equals(sjryid)) {
				SsLog.log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\u4eba\u5458\u5173\u7cfb\u5b58\u5728\u73af\u5f62\u7ed3\u6784");
				return firstKey;
			}
			if(sjryidMap.get(sjryid) == null) {
				return ryid;
			}
			if(!seen.add(ryid)) {
				SsLog.log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\u4eba\u5458\u5173\u7cfb\u5b58\u5728\u73af\u5f62\u7ed3\u6784");
				return ryid;
			}
			ryid = sjryid;
			sjryid = sjryidMap.get(sjryid);
		}
	}

	/**
	 * Shows the recorded changes of application sqid: each entry of its change map except the
	 * descriptor's id field becomes a ChgFieldB, with missing list positions read as null, and
	 * type 9 fields also get a CMS change list relative to the application time. Without a change
	 * map only sq and bdlbm are set.
	 */
	public String selChgInfo() throws Exception {
		Db gdba = super.fetchDba();
		HttpServletRequest request = this.req;
		try {
			long sqid = Long.parseLong(request.getParameter("sqid"));
			SqPo sq = new SqPo();
			sq.setSqid(sqid);
			gdba.doSelPoByPo(sq, null);
			request.setAttribute("sq", sq);
			Map<String, String> sqblMap = BpmU.rdSqCscMapById(sqid, gdba);
			Map<String, List<String>> wdObj = BpmU.rdChgField(sqblMap);
			request.setAttribute("bdlbm", sq.getLbm());
			if (wdObj != null) {
				String objName = sq.getDxm();
				ObjB viewObject = AppB.objMap.get(objName);
				// An application whose object name has no descriptor raises an exception, which is
				// logged and rethrown.
				if (viewObject == null) throw new RuntimeException("object is null :" + objName);
				request.setAttribute("thisViewObject", objName);
				request.setAttribute(viewObject.idName, sq.getDxid());
				request.setAttribute("ssObjIdName", viewObject.idName);
				request.setAttribute("ssObjId", sq.getDxid());
				List<ChgFieldB> fieldList = new ArrayList<>();
				for (Map.Entry<String, List<String>> entry : wdObj.entrySet()) {
					String key = entry.getKey();
					if (key.equals(viewObject.idName)) continue;
					List<String> value = entry.getValue();
					ObjFieldB field = viewObject.fieldMap.get(key);
					ChgFieldB bdField = new ChgFieldB();
					bdField.name = key;
					bdField.desc = field.desc;
					bdField.type = field.type;
					bdField.origVal = !value.isEmpty() ? value.get(0) : null;
					bdField.newVal = value.size() >= 2 ? value.get(1) : null;
					bdField.cbName = field.cbName;
					bdField.fmt = field.fmt;
					if (field.type == 9) {
						bdField.cmsChgList = CmsU.rdChgList(value.get(1), sq.getSqsj().toString());
					}
					fieldList.add(bdField);
				}
				request.setAttribute("bdList", fieldList);
			}
			return "default_forward";
		}catch (Exception e) {
			log4j.error("BpmServ.selChgInfo() \u5f02\u5e38", e);
			throw e;
		}
	}

	/**
	 * Submits change category 51 for the object through startBpm and commits; failures are logged,
	 * reported in msg and rethrown.
	 */
	public String sureSus() throws Exception {
		HttpServletRequest request = this.req;
		HttpServletResponse response = this.resp;
		try (Db gdba = Db.makeConn()){
			ObjB vo = AppB.objMap.get(this.obj);
			if (vo == null) throw new Exception("\u67e5\u627e\u5bf9\u8c61\u5931\u8d25\uff0c\u5bf9\u8c61\u540d\u4e0d\u5b58\u5728\uff1a" + this.obj);
			String dxidStr = req.getParameter(vo.idName);
			if (dxidStr == null) throw new Exception("\u67e5\u627e\u5bf9\u8c61\u5931\u8d25\uff0c\u5bf9\u8c61ID\u4e0d\u5b58\u5728\uff1a" + vo.idName);
			Po applyObj = gdba.doSelPoById(Long.parseLong(dxidStr), vo.poClazz, null);
			startBpm(this.bpm, 51, applyObj, vo, null, null, UserU.rdOrigUserIdByReq(req), gdba, request, response);
			gdba.commit();
			request.setAttribute("msg", "\u505c\u7528\u6210\u529f\uff01");
		} catch (Exception e) {
			log4j.error("BpmServ.sureSus() \u5f02\u5e38", e);
			request.setAttribute("msg", "\u505c\u7528\u5931\u8d25\uff01");
			throw e;
		}

		return "default_forward";

	}

	/**
	 * Same as sureSus but with change category 55.
	 */
	public String sureRes() throws Exception {
		HttpServletRequest request = this.req;
		HttpServletResponse response = this.resp;
		try (Db gdba = Db.makeConn()){
			ObjB vo = AppB.objMap.get(this.obj);
			if (vo == null) throw new Exception("\u67e5\u627e\u5bf9\u8c61\u5931\u8d25\uff0c\u5bf9\u8c61\u540d\u4e0d\u5b58\u5728\uff1a" + this.obj);
			String dxidStr = req.getParameter(vo.idName);
			if (dxidStr == null) throw new Exception("\u67e5\u627e\u5bf9\u8c61\u5931\u8d25\uff0c\u5bf9\u8c61ID\u4e0d\u5b58\u5728\uff1a" + vo.idName);
			Po applyObj = gdba.doSelPoById(Long.parseLong(dxidStr), vo.poClazz, null);
			startBpm(this.bpm, 55, applyObj, vo, null, null, UserU.rdOrigUserIdByReq(req), gdba, request, response);
			gdba.commit();
			request.setAttribute("msg", "\u542f\u7528\u6210\u529f\uff01");
		} catch (Exception e) {
			log4j.error("BpmServ.sureRes() \u5f02\u5e38", e);
			request.setAttribute("msg", "\u542f\u7528\u5931\u8d25\uff01");
			throw e;
		}
		return "default_forward";
	}

	/**
	 * Runs the service ss.updById with obj as its parameter on this action's connection, then
	 * finishes task shid with outcome agree and an empty parameter map, using the same user lookup
	 * as agrTask. Errors are logged and reported in msg but not rethrown.
	 */
	public String updThenSubmEnd() {
		HttpServletRequest request = this.req;
		try {
			Map<String, Object> servParm = new HashMap<>();
			servParm.put("obj", obj);
			String res = (String)ServU.runServByParm("ss.updById", null, servParm, dba, req, resp);
			UserRunB wdyh = (UserRunB) request.getSession().getAttribute("ssOrigUser");
			long userId;
			if(wdyh == null){
				userId = Long.parseLong(request.getParameter("userId"));
			} else {
				userId = wdyh.ryid;
			}
			long shid = Long.parseLong(request.getParameter("shid"));
			Bpm.endTask(shid, userId, new HashMap<>(), "agree", request, resp);
			request.setAttribute("msg", "\u529e\u7ed3\u6210\u529f\uff01");
		} catch (Exception e) {
			log4j.error("BpmServ.updThenSubmEnd( \u5f02\u5e38", e);
			request.setAttribute("msg", "\u529e\u7ed3\u5931\u8d25");
		}
		return "default_forward";
	}

	/**
	 * Prepares a redo form: errMsg holds the SM of the parent of review row shid, reached through
	 * its SJSHID. The application's CSC map supplies objClass, instantiated reflectively, and the
	 * object id under that class's id name; the stored row is loaded and then overwritten with
	 * request values by DbU.wrPoByReq.
	 */
	public String initRedo() throws Exception {
		HttpServletRequest request = this.req;
		Db gdba = super.fetchDba();
		ShPo sh = new ShPo();
		sh.setShid(Long.parseLong(request.getParameter("shid")));
		gdba.doSelPoByPo(sh, Collections.singleton("sjshid"));
		// The same ShPo is reused: its id is replaced by the parent id before the second load.
		sh.setShid(sh.getSjshid());
		gdba.doSelPoByPo(sh, Collections.singleton("sm"));
		request.setAttribute("errMsg", sh.getSm());

		SqPo sq = new SqPo();
		sq.setSqid(Long.parseLong(request.getParameter("sqid")));
		gdba.doSelPoByPo(sq, Set.of("csc", "dxm"));
		Map<String, String> map = new Gson().fromJson(sq.getCsc(), new TypeToken<Map<String, String>>(){}.getType());

		ObjB obj = AppB.objMap.get(sq.getDxm());
		Po objPo = (Po)Class.forName(map.get("objClass")).getDeclaredConstructor().newInstance();
		objPo.wrIdVal(Long.parseLong(map.get(objPo.idName)));
		gdba.doSelPoByPo(objPo, null);
		DbU.wrPoByReq(obj, objPo, request);
		return "default_forward";
	}

	// a veto (55) in parallel handling closes the sibling tasks of the same parent (56)
	public String vetoEach() throws SQLException {
		BpmRunB bpmparam = AppB.bpmRunMap.get(Thread.currentThread().getId());
		int shyjm = bpmparam.sh.getShyjm();
		if (shyjm != 55) return "default_forward";

		Db gdba = bpmparam.dba;

		String sql = "select SHID,SHYJM,SM from SH where SHID!=:shid and SQID=:sqid and SJSHID=:sjshid";
		SqlCmd cmd = new SqlCmd(sql);
		cmd.wrLongParm("shid", bpmparam.sh.getShid());
		cmd.wrLongParm("sjshid", bpmparam.sh.getSjshid());
		cmd.wrLongParm("sqid", bpmparam.sq.getSqid());
		List<Map<String, Object>> shList = gdba.doSelMapListByC(cmd);

		String waitSql = "update SH set SHYJM=:shyjm,SM=:sm,SHSJ=:shsj where SHID=:shid";
		String agrSql = "update SH set SHYJM=:shyjm,SM=:sm where SHID=:shid";
		for(Map<String, Object> sh : shList) {
			// Values are read through String.valueOf so any numeric column type parses.
			long shid = Long.parseLong(String.valueOf(sh.get("shid")));
			shyjm = Integer.parseInt(String.valueOf(sh.get("shyjm")));
			if (shyjm == 1) {
				cmd = new SqlCmd(waitSql);
				cmd.wrStrParm("sm", "\u4e00\u7968\u5426\u51b3\u7684\u5e76\u884c\u529e\u7406\u65f6\uff0c\u5df2\u6709\u4eba\u5426\u51b3\uff0c\u6536\u56de\u5f85\u529e");
				cmd.wrTimeParm("shsj", new Timestamp(System.currentTimeMillis()));
			} else {
				cmd = new SqlCmd(agrSql);
				Object smObject = sh.get("sm");
				// A null SM is treated as empty before the note is appended.
				cmd.wrStrParm("sm", (smObject == null ? "" : String.valueOf(smObject)) + " >>> \u4e00\u7968\u5426\u51b3\u7684\u5e76\u884c\u529e\u7406\u65f6\uff0c\u88ab\u540e\u9762\u7684\u4eba\u5426\u51b3");
			}
			cmd.wrIntParm("shyjm", 56);
			cmd.wrLongParm("shid", shid);
			gdba.doModByC(cmd);
		}
		return "default_forward";
	}

	/**
	 * Only looks up the application's object name, sets it as thisViewObject and sets a success
	 * message; nothing is written.
	 */
	public String sureJoin() throws Exception {
		HttpServletRequest request = this.req;
		Db gdba = super.fetchDba();
		String sqid = request.getParameter("sqid");
		SqPo sq = new SqPo();
		sq.setSqid(Long.parseLong(sqid));
		gdba.doSelPoByPo(sq, Collections.singleton("dxm"));
		request.setAttribute("thisViewObject", sq.getDxm());
		request.setAttribute("msg", "\u64cd\u4f5c\u6210\u529f");
		return "default_forward";
	}

	/**
	 * Loads application sqid's category, description file and attachment onto the request, then
	 * the object it refers to overlaid with request values.
	 */
	public String delChildChg() 	throws Exception	{
		Db gdba = super.fetchDba();
		HttpServletRequest request = this.req;
		long sqid = Long.parseLong(request.getParameter("sqid"));
		SqPo sq = new SqPo();
		sq.setSqid(sqid);
		gdba.doSelPoByPo(sq, Set.of("lbm", "mswj", "fjid", "dxm", "dxid"));
		request.setAttribute("bdlbm", sq.getLbm());
		request.setAttribute("sqmswj", sq.getMswj());
		request.setAttribute("sqfjid", sq.getFjid());
		ObjB vo = AppB.objMap.get(sq.getDxm());
		Po baseBean = gdba.doSelPoById(sq.getDxid(), vo.poClazz, null);
		DbU.wrPoByReq(vo, baseBean, request);
		request.setAttribute("thisViewObject", sq.getDxm());
		return "default_forward";
	}

	/**
	 * Deletes application sqid only when its LCZTM is 1 and its LBM is 11, 51 or 55; otherwise a
	 * message explains the refusal and nothing changes. Errors are logged and reported in msg but
	 * not rethrown.
	 */
	public String sureChildChgDel() {
		HttpServletRequest request = this.req;
		try (Db gdba = Db.makeConn()) {
			long sqid = Long.parseLong(request.getParameter("sqid"));
			SqPo sq = new SqPo();
			sq.setSqid(sqid);
			gdba.doSelPoByPo(sq, Set.of("lcztm", "lbm"));
			if (sq.getLcztm() != 1) {
				request.setAttribute("msg", "\u53ea\u6709\u8349\u7a3f\u624d\u80fd\u5220\u9664");
				return "default_forward";
			}
			int bdlbm = sq.getLbm();
			if (bdlbm != 11 && bdlbm != 51 && bdlbm != 55) {
				request.setAttribute("msg", "\u53ea\u6709\u53d8\u52a8\u57fa\u672c\u60c5\u51b5\u3001\u505c\u7528\u6216\u542f\u7528\u624d\u80fd\u5220\u9664");
				return "default_forward";
			}
			gdba.doDelByPo(sq);
			gdba.commit();
			request.setAttribute("msg", "\u5220\u9664\u53d8\u52a8\u6210\u529f");
		} catch (Exception e) {
			request.setAttribute("msg", "\u5220\u9664\u53d8\u52a8\u5931\u8d25");
			log4j.error("BpmServ.sureChildChgDel() \u5f02\u5e38", e);
		}
		return "default_forward";
	}
}
