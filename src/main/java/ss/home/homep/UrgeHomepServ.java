/*
 * Builds the data for a home-page tab about the current user's applications and their review
 * tasks, and puts the results on the request as attributes. load lists the user's own applications
 * with their progress and display names. searchTask takes one application by the sqid parameter
 * and gathers its process definition, its review rows, the object it refers to and, in pending
 * mode, open re-do entries. Both read the user from the session attribute "ssOrigUser" and object
 * metadata from AppB.objMap, and both always return "default_forward". Exceptions inside their
 * main try blocks are only logged, so attributes set before the failure are still published.
 */
package ss.home.homep;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.bpm.BpmU;
import ss.cb.CmnCb;
import ss.cmn.file.FileU;
import ss.cmn.str.StrBool;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.db.impl.SqPo;
import ss.obj.ObjB;
import ss.obj.ObjFieldB;
import ss.obj.ObjFuncB;
import ss.obj.ObjU;
import ss.serv.Serv;
import ss.user.UserRunB;

public class UrgeHomepServ extends Serv {
	
	private static final Logger log4j=LogManager.getLogger(UrgeHomepServ.class);



	/**
	 * Each application row from selSqList becomes one result map. If any row throws, the loop
	 * stops, and the rows built so far are still set as "sqList".
	 */
	@Override
	public String load() throws Exception {
		HttpServletRequest request = req;
		Db gdba = super.fetchDba();
		List<Map<String, Object>> resultList = new ArrayList<>();
		try {
			// 我的申请，最多显示99条
			List<Map<String, Object>> sqList = selSqList(true, gdba, request);
			for (Map<String, Object> sq : sqList) {
				Map<String, Object> result = new HashMap<>();
				Map<String, String> percentage = cmptSqProg(sq);
				// cmptSqProg runs for every row, but "percentage" and "status" are copied only
				// when both counts are present, so rows without them lack those keys.
				if (sq.get("zbs") != null && sq.get("dqb") != null) {
					result.put("percentage", percentage.get("percentage"));
					result.put("status", percentage.get("status"));
				}
				// The dxm value must name an entry in AppB.objMap. Otherwise vo is null and
				// reading nameField throws, which ends the loop through the outer catch.
				ObjB vo = AppB.objMap.get(sq.get("dxm").toString());
				String ex = "";
				ObjFieldB namef = vo.nameField;
				Map<String, Object> bean = BpmU.rdPoByObj(sq, vo, Long.parseLong(sq.get("dxid").toString()), gdba);
				if (namef != null && bean != null) {
					Object nameVal = bean.get(namef.name);
//					从枚举描述转码而来
					String nameDesc = ObjU.toPlayDescByFieldVal(nameVal, namef);
					// "空" marks a name field whose description came back null. ex stays empty when
					// the object has no name field or no bean was read.
					ex = nameDesc == null ? "空" : nameDesc;
				}
				String objectDetailName = BpmU.rdSqCscMapByMap(sq).get("wdObjectDetailName");
				// The process name prefers xslcmc from the review CSC and falls back to the
				// application's mc. For example, xslcmc "Leave" with ex "X" gives mc "Leave(X)".
				String xslcmc = Optional.ofNullable(BpmU.rdShCscMapByMap(sq).get("xslcmc")).orElse(sq.get("mc").toString());
				result.put("mc", xslcmc + "(" + ex + ")");
				result.put("processName", xslcmc);
				result.put("beanName", ex + (objectDetailName == null ? "" : ("(" + objectDetailName + ")")));
				result.put("sqid", sq.get("sqid"));
				result.put("sqsj", sq.get("sqsj"));
				resultList.add(result);
			}
		} catch (Exception e) {
			log4j.error( "UrgeHomepServ.load() 异常",e);
		}

		request.setAttribute("sqList", resultList);
		return "default_forward";
	}

	/**
	 * Joins each application to only its newest SH row, using row_number over SQID ordered by FSSJ
	 * descending with rn=1, so csc is that review's CSC. It keeps the user's own rows with
	 * LCZTM=11 and no SJDXID, newest SQSJ first. The session must hold "ssOrigUser", or reading
	 * ryid fails.
	 */
	private List<Map<String, Object>> selSqList(boolean rowlimit, Db gdba, HttpServletRequest request) throws Exception {
		UserRunB wdUser = (UserRunB) request.getSession().getAttribute("ssOrigUser");
		String sql = "select distinct sq.SQID,sq.MC,sq.DXID,sq.DXM,sq.ZBS,sq.DQB,sq.SQSJ,sq.CSC sqbl,sh_.CSC csc" +
				" from SQ left join " +
				" (select * from (select row_number() over(partition by SQID order by FSSJ desc) rn,sh.CSC,sh.SQID from SH) where rn=1) " +
				"sh_ on sq.SQID=sh_.SQID where (sq.SQRYID="+wdUser.ryid+") and sq.LCZTM=11 and sq.SJDXID is null order by sq.sqsj "
				+ "desc";
		if (rowlimit) {
			// The limit wraps the already ordered query, so rownum<100 keeps the 99 newest rows. A
			// filter inside the inner query would cut rows before sorting.
			sql = "select * from (" + sql + ") where rownum<100";
		}
		SqlCmd sqlCommandImpl = new SqlCmd(sql);
		return gdba.doSelMapListByC(sqlCommandImpl);

	}

	/**
	 * 计算申请的当前百分比
	 */
	private Map<String, String> cmptSqProg(Map<String, Object> sq) {
		// Missing counts count as 0, and a zero on either side gives "0", which avoids dividing by
		// zero. For example, dqb=3 and zbs=4 give percentage "75.0" and status "3/4".
		Map<String, String> result = new HashMap<>();
		int dqb = sq.get("dqb") == null ? 0 : Integer.parseInt(sq.get("dqb").toString());
		int zbs = sq.get("zbs") == null ? 0 : Integer.parseInt(sq.get("zbs").toString());
//		零除错误要特别处理
		String percentage = dqb == 0 || zbs == 0 ? "0" : Float.toString(100f * dqb / zbs);
		String status = dqb + "/" + zbs;
		result.put("percentage", percentage);
		result.put("status", status);
		return result;
	}
	
	/**
	 * 查询申请的审核任务及对象信息
	 */
	public String searchTask() throws Exception {
		// The sqid parsing and the process file read run outside the try block, so a missing or
		// non-numeric sqid, or a missing bpmKey, propagates to the caller.
		HttpServletRequest request = req;
		Db gdba = super.fetchDba();
		Gson gson = new Gson();
		UserRunB wdYh = (UserRunB) request.getSession().getAttribute("ssOrigUser");
		
		// SQID
		long sqid = Long.parseLong(request.getParameter("sqid"));
	
		
		// 读取SQ对象及实体
		SqPo sq = new SqPo();
		sq.setSqid(sqid);
		gdba.doSelPoByPo(sq, null);
		
		// 读取流程
		String bl = sq.getCsc();
		// The application's CSC must be a JSON object of strings that contains "bpmKey".
		Map<String,String> blObject = gson.fromJson(bl, new TypeToken<Map<String, String>>() {}.getType());
		String bpmKey = blObject.get("bpmKey");
		// Removes a trailing ".digits" version before building the file path. For example,
		// "leave.3" reads "leave.bpm.json" from cfgBpmDir.
		String json = FileU.rdStr(AppB.cfgBpmDir + bpmKey.replaceAll("\\.[0-9]+$", "") + ".bpm.json");
		
		// 截取版本
		Pattern p = Pattern.compile("[^0-9]");
		Matcher matcher = p.matcher(bpmKey);
		request.setAttribute("sq", sq);
		// Every non-digit character of the whole key is removed. So "leave.3" gives version "3",
		// and any digits in the base name would be kept too.
		request.setAttribute("version", matcher.replaceAll("").trim());
		request.setAttribute("jsonData", json);
		
		// 是否办理
		String sfblStr = request.getParameter("sfbl");
		// Three states: null when the parameter is blank (all rows), true for handled rows
		// (SHYJM<>1) and false for pending rows (SHYJM=1). Unparsable text maps to false.
		Boolean sfbl;
		if (StringUtils.isBlank(sfblStr)) {
			sfbl =null;
		}else{
			sfbl = StrBool.toBool(sfblStr, false);
		}
		
		try {
			// 查询审核内容
			String sql = "select * from SH where SQID=:sqid and nvl(SHLBM,0) not in(91,95)";
			
			if(sfbl!=null && sfbl){
				sql+=" and SHYJM<>1";
			}else if(sfbl!=null){
				sql+=" and SHYJM=1";
			}
			
			sql+=" order by SHSJ asc";
			SqlCmd sqlCommandImpl = new SqlCmd(sql);
			sqlCommandImpl.wrLongParm("sqid", sqid);
			
			List<Map<String, Object>> shList = gdba.doSelMapListByC(sqlCommandImpl);
			
			List<Map<String, Object>> jsonresult= new ArrayList<>();
			// Each review row gives a trimmed map for JSON in which shryid and dlryid hold person
			// names instead of ids. The same names, the department name, jdmc and taskid are also
			// written back into the row, so the "shList" attribute carries them.
			for (Map<String, Object> sh : shList) {
				Map<String, Object> temp = new HashMap<>();
				temp.put("shid", sh.get("shid"));
				temp.put("sqid", sh.get("sqid"));
				temp.put("shyjm", sh.get("shyjm"));
				temp.put("sm", sh.get("sm"));
				temp.put("jdid", sh.get("jdid"));
				String ryxm = CmnCb.ryXm(Long.parseLong(sh.get("shryid").toString()), gdba);
				temp.put("shryid", ryxm);
				sh.put("shryxm", ryxm);
				if(sh.get("dlryid")!=null){
					String dlryxm = CmnCb.ryXm(Long.parseLong(sh.get("dlryid").toString()), gdba);
					temp.put("dlryid", dlryxm);
					sh.put("dlryxm", dlryxm);
				}
				
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				if(sh.get("shsj")!=null){
					// shsj is expected as "yyyy-MM-dd HH:mm:ss" text and is cut to its day part.
					// Other formats throw and abort the whole method body.
					temp.put("shsj", formatter.format(formatter2.parse(sh.get("shsj").toString())));
				}
				
				
				if(sh.get("shbmid")!=null){
					String bmMc = CmnCb.bmMc(Long.parseLong(sh.get("shbmid").toString()), gdba);
					temp.put("shbm", bmMc);
					sh.put("shbm", bmMc);
				}
				
				//流协跳转加密task id
				Map<String,String> csc = BpmU.rdShCscMapByMap(sh);
				if(csc.get("encode_shid")!=null){
					temp.put("translate", csc.get("encode_shid"));
				}
				temp.put("jdmc", csc.get("jdmc"));
				temp.put("taskid", csc.get("taskid"));
				sh.put("jdmc", csc.get("jdmc"));
				sh.put("taskid", csc.get("taskid"));
				jsonresult.add(temp);
			}
			request.setAttribute("shList", shList);
			request.setAttribute("shListData",new Gson().toJson(jsonresult));
			
			// 已办理信息按照节点进行分组合并
			if(sfbl!=null && !sfbl){
				request.setAttribute("notDoList", shList);
			}else if(sfbl!=null){
				List<Map<String, Object>> result = new ArrayList<>();
				Map<String,Map<String, Object>> parentNode = new HashMap<>();
				// The first pass makes one parent per jdid by copying that node's first row, then
				// adds count, mark "pl" and id. A null jdid throws here.
				for (Map<String, Object> sh : shList) {
					String jdid =sh.get("jdid").toString();
					if(parentNode.get(jdid)==null){
						parentNode.put(jdid, new HashMap<>());
						parentNode.get(jdid).putAll(sh);
						parentNode.get(jdid).put("count", 1);
						parentNode.get(jdid).put("mark", "pl");
						parentNode.get(jdid).put("id", jdid);
					}else{
						int count = (int) parentNode.get(jdid).get("count");
						count++;
						parentNode.get(jdid).put("count", count);
					}
				}
				List<String> r=  new ArrayList<>();
				// The second pass keeps shList order and puts each node's parent just before that
				// node's first child, setting pid on every child. For example, rows A(n1), B(n2),
				// C(n1) give [P(n1), A, P(n2), B, C].
				for (Map<String, Object> sh : shList) {
					String jdid =sh.get("jdid").toString();
					int count = (int) parentNode.get(jdid).get("count");
					if(count>=1){
						if(!r.contains(jdid)){
							r.add(jdid);
							result.add(parentNode.get(jdid));
						}
					}
					sh.put("pid", jdid);
					result.add(sh);
				}
				request.setAttribute("doList", result);
			}
			
			//读取对象信息
			String dxm = sq.getDxm();
			Long dxid = sq.getDxid();
			ObjB viewObjce = AppB.objMap.get(dxm);		
			// This exception falls into the outer catch, so none of the object, button or re-do
			// attributes get set.
			if (viewObjce.idName == null){
				throw new RuntimeException("对象没有 .idName");
			}
			String objectId = viewObjce.idName;
			String tableName = viewObjce.tabName;
			// The columns are the name field, then the abstract field, then the category fields,
			// with the id compared against dxid.
			StringBuilder sqlMinfo = new StringBuilder("select ");
			if(viewObjce.nameField != null)
						sqlMinfo.append(viewObjce.nameField.name);
			if(viewObjce.absField != null)
						sqlMinfo.append(",").append(viewObjce.absField.name);
			for(ObjFieldB cat: viewObjce.catFieldList) {
						sqlMinfo.append(",").append(cat.name);
			}
			sqlMinfo.append(" from ").append(tableName).append(" where ").append(objectId).append("=").append(dxid);
			Map<String, String> objectName = new HashMap<>();
			Map<String, String> abstractName = new HashMap<>();		
			List<Map<String, String>> categoryNoList = new LinkedList<>();	
			List<Map<String, Object>> list = gdba.doSelMapList(sqlMinfo.toString());
			// Only the first row is used. objectName and abstractName stay empty maps when the
			// field or its value is missing, and categories with null values are skipped.
			if(list != null && !list.isEmpty()) {
				Map<String, Object> data = list.get(0);
				if(viewObjce.nameField != null) {
					Object value = data.get(viewObjce.nameField.name);
					if(value != null) {
						objectName.put("desc", viewObjce.nameField.desc);
						objectName.put("value", ObjU.toPlayDescByFieldVal(value, viewObjce.nameField));				
					}
				}
				if(viewObjce.absField != null) {
					Object value = data.get(viewObjce.absField.name);
					if(value != null) {
						abstractName.put("desc", viewObjce.absField.desc);
						abstractName.put("value", ObjU.toPlayDescByFieldVal(value, viewObjce.absField));
					}
				}
				for(ObjFieldB cat: viewObjce.catFieldList) {
					Object value = data.get(cat.name);
					if(value == null) continue;
					Map<String, String> categoryNos = new HashMap<>();
					categoryNos.put("desc", cat.desc);
					categoryNos.put("value", ObjU.toPlayDescByFieldVal(value, cat));
					categoryNoList.add(categoryNos);
				}
			}
				// The object must define a "play" function. Its servName, dest and a button map
				// built by makeFuncMap go to the page.
				ObjFuncB function = viewObjce.funcMap.get("play");
				String service = function.servName,dest = function.dest;
				Map<String, Object>  wholeMap = new HashMap<>();
				Map<String, Object> map = ObjU.makeFuncMap(function, viewObjce, wholeMap, false);
				map.put("buttonName", function.playDesc);
		
				request.setAttribute("objectId", objectId);
				request.setAttribute("objectName", objectName);
				request.setAttribute("abstractName", abstractName);
				request.setAttribute("categoryNoList", categoryNoList);
				request.setAttribute("ssObjName", dxm);
				request.setAttribute("ssObjId", dxid);
				request.setAttribute("service", service);
				request.setAttribute("dest", dest);
				request.setAttribute("button", map);
			
			//查询未完结的补办
			if(sfbl!=null && !sfbl){
				// Pending mode only: open re-do rows (SHLBM 95, SHYJM=1, non-null CSC) of this
				// application that are assigned to the current user.
				sql="select sh.CSC,sh.SQID,sh.SHID,sq.CSC sqbl,sq.MC sqmc,sq.SQRYID,sq.DXM sqdxm,sq.DXID from SH left join SQ on sq.SQID=sh.SQID where nvl(SHLBM,0) in(95) and sh.SHYJM=1 and sh.CSC is not null and sh.SQID="+sqid + " and sh.SHRYID=" + wdYh.ryid;
				List<Map<String, String>> bbList = new ArrayList<>();
				for (Map<String, Object> sh : gdba.doSelMapList(sql)) {
					// 读实际对象
					String sqdxm = sh.get("sqdxm").toString();
					ObjB vo = AppB.objMap.get(sqdxm);
					BpmU.rdPoByObj(sh, vo, Long.parseLong(sh.get("dxid").toString()), gdba);
					Map<String, String> bbservice = BpmU.makeServUrlMap("service_url", sh, vo, gdba, request);
					String ex = "";
					ObjFieldB namef = vo.nameField;
					// A failed name lookup is logged, and ex stays empty, so the entry is still
					// listed.
					if (namef != null) {
						try {
							Map<String,Object> bean = BpmU.rdPoByObj(sh, vo, Long.parseLong(sh.get("dxid").toString()), gdba);
							ex = ObjU.toPlayDescByFieldVal(bean.get(namef.name), namef);
						} catch (Exception e) {
							log4j.error( "UrgeHomepServ.initUrgeTab( 异常",e);
							
						}
					}
					// The label reads "sqmc(name).jdmc" and is HTML-escaped before it is stored.
					// Rows with no service map are dropped.
					ex = sh.get("sqmc").toString() + "(" + ex + ")";
					ex += "." + BpmU.rdShCscMapByMap(sh).get("jdmc");
					if(bbservice != null){
						bbservice.put("name", StringEscapeUtils.escapeHtml4(ex));
						bbList.add(bbservice);
					}
				}
				
				// "bbList" is set only when at least one entry exists, so the page sees it as
				// absent rather than empty.
				if(!bbList.isEmpty()){
					request.setAttribute("bbList", bbList);
				}
			}
			
		} catch (Exception e) {
			// Logged only. Attributes set before the failure remain, and the page is still
			// forwarded.
			log4j.error( "UrgeHomepServ.initUrgeTab( 异常",e);
		}
		
		
		return "default_forward";
	}
}
