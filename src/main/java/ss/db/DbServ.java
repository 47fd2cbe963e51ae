/*
 * HTTP action handlers that save, load and delete records of a configured object type, found in
 * AppB.objMap by the obj field or, for loading, by the Po class name in po. Each handler reads its
 * input from request parameters, puts its results and a user message into request attributes, and
 * returns a forward name. saveBaseInfo routes to ins or updById, which open and commit their own
 * connections, and then opens another connection for the workflow records. Errors are logged and
 * either rethrown or reduced to a failure message.
 */
package ss.db;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.WebU;
import ss.bpm.BpmU;
import ss.cmn.str.StrBool;
import ss.db.impl.ShPo;
import ss.db.impl.SqPo;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.obj.ObjChildB;
import ss.serv.Serv;
import ss.user.UserRunB;
import ss.user.UserU;

public class DbServ extends Serv {

	/**
	 * Parsed by StrBool.toBool with a default of false in ins and updById, and passed to
	 * wrSsFieldByPo.
	 */
	private final String pers = "";
	private String obj;
	/**
	 * Po类名
	 */
	private String po;
	private final String saveFailMsg = "保存失败！";
	private final String failMsg = "操作失败！";
	private final String okMsg = "操作成功！";
	
	/**
	 * Name of a request attribute that ins removes when an insert fails.
	 */
	private final String fwd = "extraForward";
	/**
	 * Read only by saveThenSubmAdd, which loads the workflow fields only while this is null.
	 */
	private String bpm;

	/**
	 * Comma-separated field names that selById and selRefById pass to doSelPoById; it is passed as
	 * null when blank.
	 */
	private String field;
	
	private static final Logger log4j = LogManager.getLogger(DbServ.class);
	
	
	/**
	 * 保存信息，新增或更新
	 * 
	 * @return
	 * @throws Exception
	 */
	public String saveBaseInfo() throws Exception {

		HttpServletRequest request = req;
		String forward = "default_forward";
		String objectName = "";
		
		// This connection is separate from the ones ins and updById open, so the record is already
		// committed when the workflow steps below run.
		try (Db gdba = Db.makeConn()){
			
			ObjB vo = AppB.objMap.get(obj);
			if (vo == null) {
				request.setAttribute("msg", "对象没找到：" + obj);
				return "default_forward";
			}
			objectName = vo.playDesc;

			{
				String pkValue = request.getParameter(vo.idName);
				// A blank or "0" key means a new record, so id=0 goes to ins and id=42 goes to
				// updById.
				if (StringUtils.isBlank(pkValue) || "0".equals(pkValue)) {
					pkValue = null;
				}
				if (pkValue == null) {
					ins();
				} else {
					updById();
				}
			}
			
			// Builds the Po again from the request, because ins and updById keep their Po
			// instances to themselves.
			Po bb = DbU.rdPoByReq(vo, request);
			if(vo.isBox) {
				forward = "sys_info";
			}else {
				// 检查数据是否是待办，如果是，则更新和保存
				{
					//检查是否1已经提交sq了，需要走审批
					Map<String, String> param = new HashMap<> ();
					// Maps the table name to the record id as a string, for example {tableName:
					// "42"}, as the parameters for the workflow record.
					param.put(bb.tabName, String.valueOf(bb.rdIdVal()));
					String shidStr = request.getParameter("shid");
					// With a shid, the sqid is read from that row and the parameters of that
					// workflow record are updated.
					if(shidStr != null) {
						ShPo sh = new ShPo();
						sh.setShid(Long.parseLong(shidStr));
						gdba.doSelPoByPo(sh, Collections.singleton("sqid"));
						BpmU.updParmBySqCsc(sh.getSqid(), param, gdba);
					}else if( BpmU.selSqByInEdit(Collections.singleton("sqid"), vo.name, bb.rdIdVal(), gdba) != null) {
						request.setAttribute("msg", objectName + "操作成功");
						forward = "sys_info";
					}
					// Runs on every non-box path, whichever branch above was taken.
					BpmU.saveSq(null, bb, vo, 1, null, UserU.rdOrigUserIdByReq(request), null, gdba, request);
				}
			}
			
			request.setAttribute("ssObjIdName", vo.idName);
			// Overwrites any msg set above, so the save message always wins.
			request.setAttribute("msg", objectName + "保存成功");
			
			gdba.commit();
			
			// Returns the saved name and id as JSON for the page, so name "Alpha" with id 42 gives
			// [{"Alpha":42}].
			if(vo.nameField != null) {
				String name = String.valueOf(DbU.rdFieldValByPo(vo.nameField.name, bb));
				List<Map<String, Long>> wp = new ArrayList<> ();
				Map<String, Long> opt = new HashMap<> ();
				opt.put(name, bb.rdIdVal());
				wp.add(opt);
				request.setAttribute("wdclosewindowparam", new Gson().toJson(wp));
			}

		} catch (Exception e) {
			log4j.error("DbServ.saveBaseInfo() 异常", e);
			WebU.wrMsgByExc(e, objectName + "操作失败", request);
			throw e;
		}
		return forward;
	}

	/**
	 * Saves through saveBaseInfo first, so any exception there skips everything below. It then
	 * exposes the id and, when bpm is null, the name, description and attachment id of an in-edit
	 * workflow record for the form.
	 */
	public String saveThenSubmAdd() throws Exception {

		HttpServletRequest request = req;
		{
			saveBaseInfo();
		}

		ObjB obj = AppB.objMap.get(this.obj);
		if (obj == null) {
			request.setAttribute("msg", "对象没找到：" + this.obj);
			return "default_forward";
		}

		String objectName = obj.playDesc;

		Po bb = DbU.rdPoByReq(obj, request);
		request.setAttribute("ssObjId", bb.rdIdVal());
		request.setAttribute("ssObjIdName", obj.idName);

		
		try {
			if(bpm == null) {
				String beanIdStr = request.getParameter(obj.idName);
				if (StringUtils.isNotBlank(beanIdStr)) {
					// Uses the shared connection from fetchDba instead of opening a new one,
					// because this is a read only.
					SqPo sq = BpmU.selSqByInEdit(Set.of("mc", "mswj", "fjid"), obj.name, Long.parseLong(beanIdStr), super.fetchDba());
					if(sq != null) {
						request.setAttribute("applicationName", sq.getMc());
						request.setAttribute("sqmswj", sq.getMswj());
						request.setAttribute("sqfjid", sq.getFjid());
					}
				}
			}
			return "default_forward";
		} catch (Exception e) {
			log4j.error("DbServ.saveThenSubmAdd() 异常", e);
			request.setAttribute("msg", objectName + "处理失败:" + e.getMessage());
			throw e;
		}

	}

	/**
	 * Loads one record by the id in the request, or creates an empty instance when the id is
	 * blank. It writes the record into the request through wrPoByReq and stores the returned key
	 * in itemKey. Any failure sets failMsg, and the method always returns default_forward.
	 */
	public String selById() {

		HttpServletRequest request = req;

		try {

			Db gdba = super.fetchDba();
	
			ObjB obj = null;
			String bbidStr;
			Class<? extends Po> bbClazz;
			if(StringUtils.isNotBlank(this.obj)) {
				obj = AppB.objMap.get(this.obj);
				if(obj == null) {
					request.setAttribute("msg", "对象没找到：" + this.obj);
					return "default_forward";
				}
				bbidStr = request.getParameter(obj.idName);
				bbClazz = obj.poClazz;
			}else {
				if(StringUtils.isBlank(this.po)) {
					request.setAttribute("msg", "Po 为空");
					return "default_forward";
				}
				try {
					// Does not initialize the class. asSubclass throws ClassCastException when the
					// named class is not a Po, which leads to the early return.
					bbClazz = Class.forName(this.po, false, DbServ.class.getClassLoader()).asSubclass(Po.class);
				}catch (IllegalArgumentException | SecurityException | ClassNotFoundException | ClassCastException e) {
					SsLog.log("Po 不存在：" + this.po);
					return "default_forward";
				}
				// An instance is created only to read the name of its id parameter.
				bbidStr = request.getParameter(bbClazz.getDeclaredConstructor().newInstance().idName);
			}
			

			Po bb;
			if (StringUtils.isNotBlank(bbidStr)) {
				
				Set<String> fieldNameSet = null;
				if(StringUtils.isNotBlank(this.field)) {
					// For example, "name,code" becomes the set {name, code}, and duplicates
					// collapse.
					fieldNameSet = Arrays.stream(this.field.split(",")).collect(Collectors.toSet());
				}
				bb = gdba.doSelPoById(Long.parseLong(bbidStr), bbClazz, fieldNameSet);
			} else {
				bb = bbClazz.getDeclaredConstructor().newInstance();
			}
			String key = DbU.wrPoByReq(obj, bb, request);
			request.setAttribute("itemKey", key);
			
		} catch (Exception e) {
			request.setAttribute("msg", failMsg);
			log4j.error("DbServ.selById() 异常", e);
		}
		
		return "default_forward";
	}

	/**
	 * Works like selById, but when the object has robj it follows a reference. The long stored in
	 * nameField of the loaded record is used as an id to load robj's Po, which is written with
	 * robj's settings.
	 */
	public String selRefById() {

		HttpServletRequest request = req;

		try {

			Db gdba = super.fetchDba();
	
			ObjB obj = null;
			String bbidStr;
			Class<? extends Po> bbClazz;
			if(StringUtils.isNotBlank(this.obj)) {
				obj = AppB.objMap.get(this.obj);
				if(obj == null) {
					request.setAttribute("msg", "对象没找到：" + this.obj);
					return "default_forward";
				}
				bbidStr = request.getParameter(obj.idName);
				bbClazz = obj.poClazz;
			}else {
				if(StringUtils.isBlank(this.po)) {
					request.setAttribute("msg", "Po 为空");
					return "default_forward";
				}
				try {
					bbClazz = Class.forName(this.po, false, DbServ.class.getClassLoader()).asSubclass(Po.class);
				}catch (IllegalArgumentException | SecurityException | ClassNotFoundException | ClassCastException e) {
					SsLog.log("Po 不存在：" + this.po);
					return "default_forward";
				}
				bbidStr = request.getParameter(bbClazz.getDeclaredConstructor().newInstance().idName);
			}
			

			Po bb;
			if (StringUtils.isNotBlank(bbidStr)) {
				
				Set<String> fieldNameSet = null;
				if(StringUtils.isNotBlank(this.field)) {
					fieldNameSet = Arrays.stream(this.field.split(",")).collect(Collectors.toSet());
				}
				bb = gdba.doSelPoById(Long.parseLong(bbidStr), bbClazz, fieldNameSet);
				
				if(obj != null && obj.robj != null) {
					// The field value must unbox as a long; anything else ends in the catch, which
					// sets failMsg.
					long robjId = (long) DbU.rdFieldValByPo(obj.nameField.name, bb);
					bb = gdba.doSelPoById(robjId, obj.robj.poClazz, null);
				}
			} else {
				bb = bbClazz.getDeclaredConstructor().newInstance();
			}
			String key;
			// Uses the same robj condition as above, so the record and the description written
			// with it always match.
			if(obj != null && obj.robj != null) {
				key = DbU.wrPoByReq(obj.robj, bb, request);
			}else {
				key = DbU.wrPoByReq(obj, bb, request);
			}
			request.setAttribute("itemKey", key);
			
		} catch (Exception e) {
			request.setAttribute("msg", failMsg);
			log4j.error("DbServ.selById() 异常", e);
		}
		
		return "default_forward";
	}
	
	/**
	 * 按请求参数更新对象
	 * 
	 * @return
	 * @throws Exception
	 */
	public String updById() throws Exception {
		

		// Starts from a new Po holding only the request's fields. fieldNameSet collects the names
		// that were set, and doUpdPo receives only those names. The system fields come from the
		// session user ssOrigUser and are written before the update, and the record is committed
		// before it is written back to the request.
		HttpServletRequest request = req;
		try (Db gdba = Db.makeConn()){
			ObjB obj = AppB.objMap.get(this.obj);
			if(obj == null) {
				request.setAttribute("msg", "对象没找到：" + this.obj);
				return "default_forward";
			}
			
			Po bb = (Po) obj.poClazz.getDeclaredConstructor().newInstance();
			
			Set<String> fieldNameSet = new HashSet<>();
			DbU.loadPoFieldByReq(bb, fieldNameSet, obj.poClazz, request);
			
			DbU.clearBlankHtmlField(bb, obj);
			
			DbU.fixCmsField(bb, obj, gdba);

			// 这里代码需要重构

			UserRunB yh = (UserRunB) request.getSession().getAttribute("ssOrigUser");
			DbU.wrSsFieldByPo(bb, fieldNameSet, yh, StrBool.toBool(this.pers, false));
			
			gdba.doUpdPo(bb, fieldNameSet);
			gdba.commit();
			DbU.wrPoByReq(obj, bb, request);
			request.setAttribute("msg", "修改成功");
		} catch (Exception e) {
			request.setAttribute("msg", saveFailMsg);
			log4j.error("DbServ.updById() 异常", e);
			throw e;
		}
		
		return "default_forward";
	}

	/**
	 * 按请求参数新增对象
	 * 
	 * @return
	 * @throws Exception
	 */
	public String ins() throws Exception {
		

		// Uses the same fill steps as updById, then inserts the record and publishes the new id
		// under the object's idName.
		HttpServletRequest request = req;
		String objectName = "";
		try (Db gdba = Db.makeConn()){
			ObjB obj = AppB.objMap.get(this.obj);
			if(obj == null) {
				request.setAttribute("msg", "对象没找到：" + this.obj);
				return "default_forward";
			}
			objectName = obj.playDesc;
			
			Po bb = (Po) obj.poClazz.getDeclaredConstructor().newInstance();
			
			Set<String> fieldNameSet = new HashSet<>();
			DbU.loadPoFieldByReq(bb, fieldNameSet, obj.poClazz, request);
			
			DbU.clearBlankHtmlField(bb, obj);
			
			DbU.fixCmsField(bb, obj, gdba);

			// 这里代码需要重构
			
			
			UserRunB yh = (UserRunB) request.getSession().getAttribute("ssOrigUser");
			DbU.wrSsFieldByPo(bb, fieldNameSet, yh, StrBool.toBool(this.pers, false));

			gdba.doInsPo(bb, fieldNameSet);
			gdba.commit();
			DbU.wrPoByReq(obj, bb, request);
			request.setAttribute(obj.idName, bb.rdIdVal());
			request.setAttribute("msg", objectName + "添加成功！");
			
		} catch (Exception e) {
			request.setAttribute("msg", objectName + saveFailMsg);
			// Drops the extra forward so that a failed insert does not follow it.
			request.removeAttribute(fwd);
			log4j.error("DbServ.ins() 异常", e);
			throw e;
		}
		
		return "default_forward";
	}

	/**
	 * Deletes child rows, then workflow rows, then the main row, all in one commit. A missing or
	 * non-numeric id fails at parseLong and only sets failMsg.
	 */
	public String delById() {
		
		HttpServletRequest request = req;
		String objectName = "";
		try (Db gdba = Db.makeConn()){
			ObjB vo = AppB.objMap.get(this.obj);
			if(vo == null) {
				request.setAttribute("msg", "对象没找到：" + this.obj);
				return "default_forward";
			}
			objectName = vo.playDesc;
			
			long bbid = Long.parseLong(request.getParameter(vo.idName));
			
			// @TABLE@ and @PARENTKEY@ are replaced for each child, for example "delete from T
			// where PID=:value".
			String sql = "delete from @TABLE@ where @PARENTKEY@=:value";
			
			// Holds only the direct children, because nothing is pushed inside the loop.
			Stack<ObjChildB> chs = new Stack<> ();
			if(vo.childMap != null) {
				chs.addAll(vo.childMap.values());
			}
			
			while(!chs.isEmpty()) {
				try {
					ObjChildB vc = chs.pop();
					if(vc.obj == null) {
						continue;
					}
					
					// Children whose object lacks the parent key field are skipped.
					if(!vc.obj.fieldMap.containsKey(vc.parentKey)) {
						continue;
					}
					Class<? extends Po> beanClass = vc.obj.poClazz;
					Po bean = beanClass.getDeclaredConstructor().newInstance();
					String dsql = sql.replace("@TABLE@", bean.tabName);
					dsql = dsql.replace("@PARENTKEY@", vc.parentKey);
					SqlCmd sqlc = new SqlCmd(dsql);
					sqlc.wrStrParm("value", bbid);
					SsLog.print(sqlc.doCmd);
					gdba.doModByC(sqlc);
				}catch(Exception e) {
					log4j.error("DbServ.delById() 异常", e);
				}
				
			}
			
			// 删除相关流程
			try {
				gdba.doMod("delete from SQ where SJDXID=" + bbid);
				SqPo sq = BpmU.selSqByInEdit(Collections.singleton("sqid"), vo.name, bbid, gdba);
				if(sq!=null) {
					gdba.doDelByPo(sq);
				}
			}catch(Exception e) {
				log4j.error("DbServ.delById() 异常", e);
			}
			
			// 删除主体数据
			gdba.doDelById(bbid, vo.poClazz);
			gdba.commit();
			request.setAttribute("msg", objectName + "删除成功！");
		}catch (Exception e) {
			request.setAttribute("msg", objectName + failMsg);
			log4j.error("DbServ.delById() 异常", e);
		}
		
		return "default_forward";
	}

}
