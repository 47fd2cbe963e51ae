/*
 * Request handlers that manage content collections: adding children from uploads (a TIFF is split
 * into page images), re-uploading, renaming, deleting, listing and playing them. A collection's
 * descriptor keeps a "children" list and a "sequence" counter in its privateDataMap. Access rests
 * on the session attribute session_nrid_set, which regCmsBySess fills with a content id and its
 * whole subtree after checking the NR row's disclosure code. Several handlers then only test
 * membership in that set, while saveCms and wrCmsListByA also recheck the disclosure code through
 * chkCmsAuth. Each handler reads parameters from req, reads and rewrites descriptors through CmsU,
 * then writes JSON to the response or returns "default_forward" or null with a "msg" request
 * attribute.
 */
package ss.cms;

import base.po.NrPo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cmn.file.FileU;
import ss.cmn.str.StrUuid;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.log.SsLog;
import ss.serv.Serv;
import ss.serv.ServU;
import ss.user.UserU;

public class CmsServ extends Serv {
	private static final Logger log4j = LogManager.getLogger(CmsServ.class);
	
	//内容集合管理
	//添加子内容
	public String saveCms() throws Exception{
		HttpServletRequest request = req;
		HttpServletResponse response = resp;
		Writer writer = super.fetchWriter();
		String id = request.getParameter("nrid");
		try(Db gdba=Db.makeConn()){
			if(!chkCmsAuth(CmsU.splitNridByCmsId(id), request.getSession(), gdba)){
				request.setAttribute("msg", "您没有对该内容操作的权限");
				return null;
			}
			String [] names=request.getParameter("name").split(";");
			String [] baseNames=request.getParameter("ulBaseName").split(";");
			String [] filepaths=request.getParameter("ulFileName").split(";");
			String [] types=request.getParameter("type").split(";");
			String imgpath=request.getParameter("ulThnFileName");
			String iconpath=request.getParameter("ulIconFileName");
			for(int i=0;i<names.length;i++){
				String name=names[i];//ccms名称（title）
				String baseName=baseNames[i];//base名称
				String uploadDataPath=filepaths[i];//ccms文件物理路劲
				// A non-numeric type fails here and a type of 0 is rejected just below; either one
				// aborts the whole request through the catch, after earlier entries have already
				// gone through addCcms.
				int type=Integer.parseInt(types[i]);
				String prevNrid=request.getParameter("prevNrid");
				if(type==0) throw new Exception("文件类型出错！");
				String ext=FileU.splitExt(baseName).toLowerCase();
				// The extension is lowercased before the check, so .TIF also takes the TIFF
				// branch; every other file becomes a single child whose technical type is the
				// submitted type.
				if(!".tif".equals(ext)&&!".tiff".equals(ext)){
					CmsRunB parentController =CmsU.rdCmsParmById(id);
					Map<String, Object> param=new HashMap<String, Object>();
					param.put("baseName", baseName);
					param.put("uploadDataPath", uploadDataPath);
					param.put("uploadThumPath", imgpath);
					param.put("uploadIconPath", iconpath);
					param.put("nrlbm", 901001);
					param.put("nrjslbm",type);
					param.put("name",name);
					param.put("jlztm", 1);
					String subNrid=addCcms(param, parentController,null);
					//排序
					if(StringUtils.isNotBlank(prevNrid)){
						// Moves the new child to just after prevNrid while every other id keeps
						// its order. addCcms appended the new entry to this same
						// parentController's children list. Example: children A,B,C plus the new
						// N, with prevNrid A, give A,N,B,C. If prevNrid matches no child, N is not
						// in the list and so not in the rewritten children. This reordering runs
						// only for non-TIFF entries.
						List<String> list=new LinkedList<>();
						List<Map<String, Object>> children = (List<Map<String, Object>>)parentController.privateDataMap.get("children");
						for(Map<String, Object> child : children){
							String childID = (String)child.get("ID");
							if(!subNrid.equals(childID)){
								list.add(childID);
							}
							if(prevNrid.equals(childID)){
								list.add(subNrid);
							}
						}
						String [] ids=new String[list.size()];
						ids=list.toArray(ids);
						sortThenWrDgnFile(id, ids);
					}
				}else{
					// TIFF pages are split into .jpg files in a fresh _temp/<uuid>/ directory
					// under the application root, which is deleted once the pages are stored;
					// sorting the listing by path gives the page order.
					String tempPath="_temp/"+StrUuid.makeUuid()+"/";
					String tempAbsolutePath=AppB.appRoot+tempPath;
					File pngFile=new File(tempAbsolutePath);
					if(!pngFile.exists()){
						pngFile.mkdirs();
					}
					CmsU.splitTiff(uploadDataPath, tempAbsolutePath, ".jpg");
					File[] fileList=pngFile.listFiles();
					Arrays.sort(fileList);
					// A single page becomes one image child (technical type 310) directly under
					// the collection, with no thumbnail or icon.
					if(fileList.length==1){
						CmsRunB parentController =CmsU.rdCmsParmById(id);
						Map<String, Object> param=new HashMap<String, Object>();
						param.put("baseName", FileU.splitBaseName(fileList[0].getName(), null));
						param.put("uploadDataPath", tempAbsolutePath+fileList[0].getName());
						param.put("uploadThumPath",null);
						param.put("uploadIconPath", null);
						param.put("nrlbm", 901001);
						param.put("nrjslbm", 310);
						param.put("name",name);
						param.put("jlztm", 1);
						addCcms(param, parentController,null);
					}else if(fileList.length>1){
						CmsRunB parentController =CmsU.rdCmsParmById(id);
						Map<String, Object> param=new HashMap<String, Object>();
						param.put("baseName", baseName);
						param.put("uploadDataPath", uploadDataPath);
						param.put("uploadThumPath",null);
						param.put("nrlbm", 901001);
						param.put("nrjslbm",380);
						param.put("name",name);
						param.put("jlztm", 1);
						String subNrid=addCcms(param, parentController,null);
						for(File f:fileList){
							// Each page is added under the container subNrid, not under the
							// collection, and the container's descriptor is read again for every
							// page.
							CmsRunB fileController=CmsU.rdCmsParmById(subNrid);
							Map<String, Object> param2=new HashMap<String, Object>();
							param2.put("baseName", FileU.splitBaseName(f.getName(), null));
							param2.put("uploadDataPath", tempAbsolutePath+f.getName());
							param2.put("uploadThumPath", null);
							param2.put("uploadIconPath", null);
							param2.put("nrlbm", 901001);
							param2.put("nrjslbm",310);
							param2.put("name",name);
							param2.put("jlztm", 1);
							addCcms(param2, fileController,null);
						}
					}
					FileUtils.deleteDirectory(pngFile);
				}
			}
			
			// The session registration walks id's children again, so the newly added children pass
			// the session-set checks of the other handlers.
			gdba.commit();
			wrNridBySess(id, request.getSession());
			response.setContentType("text/application");
			writer.write("{\"result\":true}");
			writer.close();
		}catch(Exception e){
			
			// Any failure, including the parse and index errors above, still answers
			// {"result":false} before rethrowing; commit is not reached, and the connection is
			// closed by try-with-resources.
			response.setContentType("text/application");
			writer.write("{\"result\":false}");
			writer.close();
			log4j.error("CmsServ.saveCms() 异常", e);
			throw e;
		}
		return null;
	}
	
	/**
	 * Creates the child's descriptor file, appends an entry for it to the parent's children list
	 * and stores the parent's privateData through CmsU.addPrivateData, then returns the child id.
	 * Without an nrid in param, the id is the parent's cmsId plus "_TS" and the incremented
	 * sequence: a parent P at sequence 2 yields P_TS3 and stores 3, and an absent counter starts
	 * at 0, so the first child is P_TS1. With nrid given, the counter is untouched and the
	 * children list must already exist. jlztm, nrlbm and nrjslbm must be Integers, since they are
	 * unboxed.
	 */
	public String addCcms(Map<String, Object> param,CmsRunB parentCms,String ynrid)throws Exception{
		String name = (String)param.get("name");
		String childId = (String)param.get("nrid");
		int jlztm = (Integer)param.get("jlztm");
		int sequence = 0;
		Map<String, Object> privateData = parentCms.privateDataMap;
		if(StringUtils.isBlank(childId)){
			privateData.putIfAbsent("sequence", sequence);//点位序列
			sequence = (Integer)privateData.get("sequence") + 1;
			privateData.put("sequence", sequence);//点位序列+1
			privateData.computeIfAbsent("children", k->new ArrayList<Map<String,Object>>());
	
			childId = parentCms.cmsId + "_TS" + sequence;
		}
		makeCmsFile(childId, param);
	
		List<Map<String, Object>> children = (List<Map<String, Object>>)privateData.get("children");
		//向父点位中添加此子点
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ID", childId);
		map.put("contentID", childId);
		// ynrid records the id a new child replaces; saveCcms's status-51 path passes it.
		if(ynrid!=null){
			map.put("ynrid", ynrid);
		}
		map.put("name", name);
		map.put("userID", "T");
		// Only status 1 is stored on the entry. Readers handle a missing key differently: saveCcms
		// treats it as 1, delCcms as 51, and wrCmsListByA fills in the requested status.
		if(jlztm==1){
			map.put("jlztm", 1);
		}
		// The list is changed in place, so a caller holding parentCms, like saveCms when
		// reordering, sees the new entry at the end.
		children.add(map);
		//更新父内容的privateData
		CmsU.addPrivateData(privateData, parentCms.cmsId);
		return childId;
	}
	
	/**
	 * Builds a CmsRunB for the child with owner "T", category nrlbm and technical type nrjslbm,
	 * and passes the four upload paths to CmsU.doMakeCmsFile; the thumbnail and icon paths may be
	 * null.
	 */
	private void makeCmsFile(String id,Map<String, Object> param){
		String baseName=(String)param.get("baseName");//上传文件的基名
		String uploadDataPath=(String)param.get("uploadDataPath");//上传文件的物理路径
		String uploadThumPath=(String)param.get("uploadThumPath");//上传文件的物理路径
		String uploadIconPath=(String)param.get("uploadIconPath");//上传文件的物理路径
		int nrlbm=(Integer)param.get("nrlbm");//内容类别码
		int nrjslbm=(Integer)param.get("nrjslbm");//内容技术类别码
		String name=(String)param.get("name");
		CmsRunB cms=new CmsRunB();
		cms.cmsId=id;
		cms.desc=name;
		cms.userId="T";
		cms.type=nrlbm;
		cms.ttype=nrjslbm;
		Map<String, String> param2=new HashMap<String, String>();
		param2.put("baseName", baseName);
		param2.put("uploadDataPath", uploadDataPath);
		param2.put("uploadThumPath", uploadThumPath);
		param2.put("uploadIconPath", uploadIconPath);
		//创建文件
		CmsU.doMakeCmsFile(cms, param2);
	}
	
	/** 检查gkfs是否满足session */
	private boolean chkCmsAuth(long nrid, HttpSession session, Db gdba) throws Exception, SQLException {
		// Decides by the NR row's disclosure code xxgkfsm. Code 1 needs the session user to be the
		// recorded owner yyryid, or no owner to be recorded; 11 needs any logged-in user; 51 needs
		// no login; any other code denies. For 1, 11 and 51 the collection's cmptCmsId(nrid, "T")
		// must also be in session_nrid_set, so regCmsBySess must have registered it earlier in the
		// session. Example: code 11 with nobody logged in returns false before the set is
		// consulted.
		boolean flag = false;
		Set<String> nridSet = (Set<String>) session.getAttribute("session_nrid_set");
		NrPo nr = new NrPo();
		nr.setNrid(nrid);
		gdba.doSelPoByPo(nr, Set.of("xxgkfsm","yyryid","nrid"));
		int gkfs = nr.getXxgkfsm();
		if (gkfs == 1) { // 限制公开，需要登录，并且为原有用户
			Long ryid = UserU.rdUserIdBySess(session);
			if ((nr.getYyryid() == null || (ryid != null && ryid.equals(nr.getYyryid())))
					&& nridSet.contains(CmsU.cmptCmsId(nr.getNrid(), "T"))) {
				flag = true;
			}
		} else if (gkfs == 11) { // 登录用户公开， 并已经登陆
			Long ryid = UserU.rdUserIdBySess(session);
			if (ryid != null && nridSet.contains(CmsU.cmptCmsId(nr.getNrid(), "T"))) {
				flag = true;
			}
		} else if (gkfs == 51) { // 公开
			if (nridSet.contains(CmsU.cmptCmsId(nr.getNrid(), "T"))) {
				flag = true;
			}
		} // 其他情况不公开
		return flag;
	}
	
	/** 排序并且写文件 */
	private void sortThenWrDgnFile(String id, String[] ids) throws Exception {
		// Rebuilds the children in the order of ids and writes the parent descriptor; each id
		// takes the first entry with that ID. Ids with no match are skipped, and children missing
		// from ids are dropped, so ids must list every child to keep them all. Example: children
		// A,B,N with ids A,N,B give A,N,B.
		CmsRunB parentController = CmsU.rdCmsParmById(id);
		List<Map<String, Object>> children = (List<Map<String, Object>>)parentController.privateDataMap.get("children");
		List<Map<String, Object>> newChildren = new ArrayList<>();
		for (String s : ids) {
			for (Map<String, Object> child : children) {
				if(s.equals(child.get("ID"))) {
					newChildren.add(child);
					break;
				}
			}
		}
		parentController.privateDataMap.put("children", newChildren);
		CmsU.wrDgnFileByC(parentController);
	}
	
	//检查session中是否有nrid
	public String chkNridBySess() {
		// 检查session中是否有nrid
		HttpServletRequest request = req;
		// Forwards only when nrid is already in session_nrid_set; the set is expected to exist, as
		// created by regCmsBySess.
		String id = request.getParameter("nrid");
		Set<String> nridSet = (Set<String>) request.getSession().getAttribute("session_nrid_set");
		
		if(nridSet.contains(id)){
			return "default_forward";
		} else {
			request.setAttribute("msg", "您没有对该内容操作的权限");
			return null;
		}
	}
	
	//登记内容集合的权限
	public String regCmsBySess()throws Exception{
		// Grants session access to a content id. It applies chkCmsAuth's disclosure-code rule
		// without the session-set test. It then adds the id and all its descendants to
		// session_nrid_set, and hands the NR name, category name and category code to the
		// forwarded view.
		HttpServletRequest request = req;
		String id = request.getParameter("nrid");
		try(Db gdba=Db.makeConn()){
			// 只登记按信息公开方式可见的内容（规则同 chkCmsAuth）
			NrPo nr = new NrPo();
			nr.setNrid(CmsU.splitNridByCmsId(id));
			gdba.doSelPoByPo(nr, Set.of("xxgkfsm","yyryid","nrid"));
			Long ryid = UserU.rdUserIdBySess(request.getSession());
			int gkfs = nr.getXxgkfsm();
			// Example: code 1 with owner 7 passes only for session user 7; code 1 with no owner
			// passes for anyone, including a visitor who is not logged in.
			if (!(gkfs == 51 || (gkfs == 11 && ryid != null) || (gkfs == 1 && (nr.getYyryid() == null || nr.getYyryid().equals(ryid))))) {
				request.setAttribute("msg", "您没有对该内容操作的权限");
				return null;
			}
			wrNridBySess(id, request.getSession());
			
			SqlCmd sqlCmd = new SqlCmd("select nr.MC as nrmc,nrlb.MC as nrlbmc,nr.NRLBM from NR,NRLB where nr.NRLBM=nrlb.NRLBM and nr.NRID=:nrid");
			// The SQL id is the request id with "T-" removed, bound as a string.
			String nrid = id.replace("T-", "");
			sqlCmd.wrStrParm("nrid", nrid);
			gdba.doSelByC(sqlCmd);
			
			// With no matching row the attributes stay unset and the request still forwards.
			if(gdba.rowNum>0){
				request.setAttribute("nrlbm", gdba.rdIntCol("nrlbm"));
				request.setAttribute("nrlb", gdba.rdStrCol("nrlbmc"));
				request.setAttribute("nrmc", gdba.rdStrCol("nrmc"));
			}
		}catch(DgnFileNoFindExc e){
			// A missing descriptor file, which wrNridBySess can raise, sets a message and is
			// rethrown.
			request.setAttribute("msg", "内容文件已被删除或未找到");
			throw e;
		}
		return "default_forward";
	}

	/**
	 * Adds id to the session set, creating the set on first use, then recurses depth-first into
	 * CmsU.rdChildId(id), so a collection registers its whole subtree. setAttribute runs on every
	 * call so that a newly created set is stored. An id already present is re-added harmlessly,
	 * but its children are still walked again.
	 */
	private void wrNridBySess(String id, HttpSession session) throws DgnFileNoFindExc, IOException {
		Set<String> nridSet = (Set<String>) session.getAttribute("session_nrid_set");
		if(nridSet==null){
			nridSet=new HashSet<>();
		}
		nridSet.add(id);
		session.setAttribute("session_nrid_set", nridSet);

		List<String> children = CmsU.rdChildId(id);
		for(String item : children) {
			wrNridBySess(item, session);
		}
	}
	
	//父内容对应子内容列表（仅nrid和nrlbm和nrjslbm和name值）
	public String wrCmsListByA() throws Exception {
		// Writes a JSON array describing nrid's children, filtered by record status. If sfbf is
		// not "1", every child not at status 55 is listed. With sfbf "1" and no sqsj, a requested
		// status of 1 or 21 lists children not at 55. A requested 22, 25, 26, 51, 55 or 81 lists
		// children at 51, 25 or 81, and any other status lists none. With sfbf "1" and a sqsj
		// time, only children that carry a change history can appear.
		HttpServletRequest request = req;
		Db gdba = super.fetchDba();
		String nrid = request.getParameter("nrid");
		if(!chkCmsAuth(CmsU.splitNridByCmsId(nrid), request.getSession(), gdba)){
			request.setAttribute("msg", "您没有对该内容操作的权限");
			return null;
		}
		String sfbf = request.getParameter("sfbf");//是否为播放器，是则按记录状态码筛选内容，否则返回记录状态码不为55的内容
		String sqsj = request.getParameter("sqsj");
		String jlztmStr = request.getParameter("jlztm");
		int jlztm;
		// A blank jlztm or the literal "undefined" falls back to 51; an "undefined" sqsj is
		// treated as empty.
		if (StringUtils.isBlank(jlztmStr) || "undefined".equals(jlztmStr)) {
			SsLog.print("没有传记录状态码 jlztm");
			jlztm = 51;
		} else {
			jlztm = Integer.parseInt(jlztmStr);
		}
		if (StringUtils.isBlank(sqsj) || "undefined".equals(sqsj)) {
			sqsj = "";
		}
		List<Object> list = new ArrayList<>();
		CmsRunB controller = CmsU.rdCmsParmById(nrid);
		List<Map<String, Object>> children = (List<Map<String, Object>>)controller.privateDataMap.get("children");
		for(Map<String, Object> child : children){
			CmsRunB c = CmsU.rdCmsParmById((String)child.get("ID"));
			// A child without a status takes the requested one; this changes only the in-memory
			// entry, and this handler does not write the descriptor back.
			if (!child.containsKey("jlztm")) child.put("jlztm", jlztm);
			int ccmsJlztm = Integer.parseInt(String.valueOf(child.get("jlztm")));
			if("1".equals(sfbf)){
				if (StringUtils.isNotBlank(sqsj)){
					/*
					 * 根据change记录判断内容在sqsj时的状态是否改变
					 */
					if (child.containsKey("change")) {
						List<Map<String, String>> changelist = (List<Map<String, String>>)child.get("change");
						Map<String, Object> NrslsbdMap = new HashMap<>();//保存用于播放的内容
						boolean sfczbd = false;//判断sqsj时内容是否改变了
						// First looks for a change recorded at exactly sqsj, comparing the
						// strings. There lbm 55 or 1 adds the child labelled "启用" and lbm 51
						// labelled "停用"; a match with any other lbm is passed over.
						for(Map<String, String> chgMap : changelist) {
							if(chgMap.get("sqsj").equals(sqsj)) {
								int lbm = Integer.parseInt(chgMap.get("lbm"));//上面状态
								if (lbm == 55 || lbm == 1) {//未启用转启用
									NrslsbdMap.put("nrchild", makeNrPo(c));
									NrslsbdMap.put("change", "启用");
									list.add(NrslsbdMap);//sqsj时启用，加入到新播放内容
									sfczbd = true;
									break;
								} else if (lbm == 51) {//已启用转停用
									NrslsbdMap.put("nrchild", makeNrPo(c));
									NrslsbdMap.put("change", "停用");
									list.add(NrslsbdMap);//sqsj时停用，通知更改
									sfczbd = true;
									break;
								}
							}
						}
						// Otherwise uses the latest change not after sqsj. The forward scan stops
						// at the first entry dated after sqsj, so the list is expected in
						// ascending time order, and list_i ends at that index. Walking back, lbm
						// 55 or 1 with lcztm 51 adds the child with an empty label, while lbm 51
						// with lcztm 51 stops without adding. Example: changes at t1<t2<t3 with
						// sqsj between t2 and t3 give list_i 2, checking t2 then t1.
						if(!sfczbd){//若在sqsj时未改变，则查看sqsj之前的最近一次改变
							//遍历 change list，找到含有sqsj的前后
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							java.util.Date cxdate = sdf.parse(sqsj);
							boolean sfczcsqbd = false;//查找是否存在在sqsj以前改变
							int list_i;
							for(list_i=0;list_i<changelist.size();list_i++) {
								java.util.Date childdate = sdf.parse(changelist.get(list_i).get("sqsj"));
								if(cxdate.before(childdate)) {
									break;
								}
								sfczcsqbd = true;
							}
							if(sfczcsqbd) {
								for(int list_j=list_i-1;list_j>=0;list_j--) {//从最近的时间开始查起
									Map<String,String> chgMap = changelist.get(list_j);
									int lbm = Integer.parseInt(chgMap.get("lbm"));//上面状态
									int lcztm = Integer.parseInt(chgMap.get("lcztm"));//下面状态
									if ((lbm == 55 || lbm == 1) && lcztm == 51) {//未启用/未施工/已预施工转启用
										NrslsbdMap.put("nrchild", makeNrPo(c));
										NrslsbdMap.put("change", "");
										list.add(NrslsbdMap);//sqsj时启用，加入到新播放内容
										break;
									} else if (lbm == 51 && lcztm == 51) {//已启用转停用（不需处理）
										break;
									}
								}
							}
						}
					}
				} else {
					if (jlztm == 1 || jlztm == 21) {
						if (ccmsJlztm != 55) {
							list.add(makeNrPo(c));
						}
					} else {
						if (jlztm == 22 || jlztm == 25 || jlztm == 26 || jlztm == 51 || jlztm == 55 || jlztm == 81) {
							if (ccmsJlztm == 51 || ccmsJlztm == 25 || ccmsJlztm == 81) {
								list.add(makeNrPo(c));
							}
						}
					}
				}
			}else{
				if (ccmsJlztm != 55) {
					list.add(makeNrPo(c));
				}
			}
		}
		// In sqsj mode the list holds maps with "nrchild" and "change"; otherwise it holds NrPo
		// objects directly.
		Gson gson = new Gson();
		resp.setContentType("text/application");
		Writer writer = super.fetchWriter();
		writer.write(gson.toJson(list));
		writer.close();
		return null;
	}
	
	/**
	 * Builds a listing entry from the child's id, name and technical type, plus one preview path
	 * relative to the application root. An existing thumbnail sets only sltwj; otherwise an
	 * existing icon sets tbwj, and with neither, tbwj is an empty string.
	 */
	private NrPo makeNrPo(CmsRunB c) {
		NrPo nr = new NrPo();
		nr.setMswj(c.cmsId);
		nr.setMc(c.desc);
		nr.setNrjslbm(c.ttype);
		String fileName = CmsU.cmptDir(c.cmsId) + "thumbnail";
		if(new File(AppB.appRoot + fileName).exists()){
			nr.setSltwj(fileName);
		}else{
			fileName = CmsU.cmptDir(c.cmsId) + "icon";
			if(new File(AppB.appRoot + fileName).exists()){
				nr.setTbwj(fileName);
			}else{
				nr.setTbwj("");
			}
		}
		return nr;
	}
	
	//父内容对应子内容列表（返回nr名称列表）
	public void wrCcmsListByA()throws Exception{
		// Returns the names of nrid's children through ServU.wrOkDataByAjax. A requested status of
		// 1 or 21 lists children not at 55; any other lists children at 51, 25 or 81. A blank
		// jlztm defaults to 51, but "undefined" reaches parseInt and throws. Each child needs a
		// jlztm key here, because a missing one becomes the string "null", which parseInt rejects.
		// Errors are logged and rethrown.
		HttpServletRequest request = req;
		try{
			String nrid = request.getParameter("nrid");
			String jlztmStr = request.getParameter("jlztm");
			int jlztm;
			if (StringUtils.isBlank(jlztmStr)) {
				SsLog.print("没有传记录状态码 jlztm");
				jlztm = 51;
			} else {
				jlztm = Integer.parseInt(jlztmStr);
			}
			CmsRunB controller = CmsU.rdCmsParmById(nrid);
			List<Map<String, Object>> nrs = (List<Map<String, Object>>)controller.privateDataMap.get("children");
			List<String> nr_namelist=new ArrayList<String>();
			for(Map<String, Object> nr : nrs){
				int ccmsJlztm = Integer.parseInt(String.valueOf(nr.get("jlztm")));
				if (jlztm == 1 || jlztm == 21) {
					if (ccmsJlztm != 55) {
						nr_namelist.add(nr.get("name").toString());
					}
				} else {
					if (ccmsJlztm == 51 || ccmsJlztm == 25 || ccmsJlztm == 81) {
						nr_namelist.add(nr.get("name").toString());
					}
				}
			}
			ServU.wrOkDataByAjax(nr_namelist, super.fetchWriter());
		}catch(Exception e){
			log4j.error("CmsServ.wrCcmsListByA() 异常", e);
			throw e;
		}
	}
	
	/**
	 * Writes the player or editor output for a registered id. The descriptor's nrlbm and nrjslbm,
	 * with the view type parameter (default 1), select a tool through CmsU.rdCmsTool. When none
	 * matches, the codes are logged and an Ajax error message is written instead.
	 */
	public String wrCmsPlayByA() throws Exception {
		HttpServletRequest request = req;
		String id = request.getParameter("nrid");
		Set<String> nridSet = (Set<String>) request.getSession().getAttribute("session_nrid_set");
		if(!nridSet.contains(id)){
			request.setAttribute("msg", "您没有对该内容操作的权限");
			return null;
		}
		Writer writer = super.fetchWriter();
		JsonObject obj = CmsU.rdDgnFile(id);
		int nrlbm = obj.get("nrlbm").getAsInt();
		int nrjslbm = obj.get("nrjslbm").getAsInt();
		// 显示用的 view 的 html
		String typeStr = request.getParameter("type");
		int type;
		if (StringUtils.isBlank(typeStr)) type = 1;
		else type = Integer.parseInt(typeStr);
		String data = CmsU.rdCmsTool(type, nrjslbm, nrlbm, super.fetchDba());
		
		if(data == null){
			String errMsg = "没找到内容对应的播放器/编辑器：内容技术类别码 = " + nrjslbm + "，内容类别码 = " + nrlbm;
			SsLog.log(errMsg);
			ServU.wrErrMsgByAjax(null, errMsg, writer);
			writer.close();
			return null;
		}
		
		CmsU.doWrCmsPlayByA(obj, id, nrjslbm, data, writer);
		writer.close();
		return null;
	}
	
	public String wrHasCcmsByA() throws Exception {
		HttpServletRequest request = req;
		HttpServletResponse response = resp;
		String id = request.getParameter("nrid");
		JsonObject obj = new JsonObject();
		obj.addProperty("ssCode", 0);
		// The answer has the form {"ssCode":0,"result":<boolean from CmsU.hasCcms>}.
		obj.addProperty("result", CmsU.hasCcms(id));
		Writer writer = super.fetchWriter();
		writer.write(new Gson().toJson(obj));
		writer.flush();
		writer.close();
		return null;
	}
	
	public String wrNrjslbmByA() throws Exception {
		HttpServletRequest request = req;
		HttpServletResponse response = resp;
		Db gdba = super.fetchDba();
		// nrid must parse as a long or this throws; only the nrjslbm column is read, and its
		// number is written as plain text.
		long nrid = Long.parseLong(request.getParameter("nrid"));
		NrPo nr = new NrPo();
		nr.setNrid(nrid);
		gdba.doSelPoByPo(nr, Collections.singleton("nrjslbm"));
		int nrjslbm = nr.getNrjslbm();
		Writer writer = super.fetchWriter();
		writer.write(String.valueOf(nrjslbm));
		writer.close();
		return null;
	}
	
	//子内容重新上传保存
	public String saveCcms() throws Exception{
		HttpServletRequest request = req;
		HttpServletResponse response = resp;
		String nrid = request.getParameter("nrid");
		Set<String> nridSet = (Set<String>) request.getSession().getAttribute("session_nrid_set");
		if(nridSet == null || !nridSet.contains(nrid)){
			request.setAttribute("msg", "您没有对该内容操作的权限");
			return null;
		}
		String name = request.getParameter("mc");
		String ulBaseName = request.getParameter("dataBaseName");
		String uploadFilePath = request.getParameter("dataFileName");
		String uploadThumbnailPath = request.getParameter("thnFileName");
		String uploadIconPath = request.getParameter("iconFileName");
		String baseDir = CmsU.cmptDir(nrid);
		String dataPath = baseDir + "data/" + CmsU.rdFileName(nrid);
		String thnPath = baseDir + "thumbnail";
		String iconPath = baseDir + "icon";
		CmsRunB controller_top = CmsU.rdCmsParmById(CmsU.splitParentIdByCmsId(nrid));
		List<Map<String, Object>> children = (List<Map<String, Object>>) controller_top.privateDataMap.get("children");
		Map<String, Object> child = null;
		for (Map<String, Object> c : children) {
			if (nrid.equals(c.get("ID"))) {
				child = c;
				break;
			}
		}
		int child_jlztm = child.containsKey("jlztm") ? Integer.parseInt(String.valueOf(child.get("jlztm"))) : 1;
		CmsRunB controller = CmsU.rdCmsParmById(nrid);
		if (child_jlztm == 1) {
			boolean flag = true;
			// A new data file means the child is deleted and rebuilt under the same id. Kept
			// thumbnail and icon files are first moved to a fresh _temp directory, whose path
			// becomes the upload path so addCcms recreates them. A kept path whose file is missing
			// becomes null. flag false skips the later move, since addCcms already received these
			// paths.
			if (!dataPath.equals(uploadFilePath)) {//如果源文件改变
				flag = false;//标记是否要移动icon及thn
				//先删除原ccms，再加入新文件
				File uploadThumbnail = new File(AppB.appRoot + thnPath);
				File uploadIcon = new File(AppB.appRoot + iconPath);
				String realPath;
				if (uploadThumbnail.exists() && thnPath.equals(uploadThumbnailPath)) {
					realPath = AppB.appRoot + "_temp/" + StrUuid.makeUuid() + "/";
					FileU.moveFile(AppB.appRoot + uploadThumbnailPath, realPath);
					uploadThumbnailPath = realPath;
				} else if (thnPath.equals(uploadThumbnailPath)) {
					uploadThumbnailPath = null;
				}
				if (uploadIcon.exists() && iconPath.equals(uploadIconPath)) {
					realPath = AppB.appRoot + "_temp/" + StrUuid.makeUuid() + "/";
					FileU.moveFile(AppB.appRoot + uploadIconPath, realPath);
					uploadIconPath = realPath;
				} else if (iconPath.equals(uploadIconPath)) {
					uploadIconPath = null;
				}
				CmsRunB parentController = CmsU.rdCmsParmById(CmsU.splitParentIdByCmsId(nrid));
				CmsU.doDelCcms(nrid, 1, child, parentController);
				Map<String, Object> param = new HashMap<>();
				param.put("baseName", FileU.splitBaseName(ulBaseName, null));
				// Passing nrid makes addCcms reuse this id instead of drawing a new sequence
				// number.
				param.put("nrid", nrid);
				param.put("name", name);
				param.put("nrlbm", 901001);
				param.put("nrjslbm", CmsU.selNrjslbmByExt(FileU.splitExt(ulBaseName)));
				param.put("uploadDataPath", uploadFilePath);
				param.put("uploadThumPath", uploadThumbnailPath);
				param.put("uploadIconPath", uploadIconPath);
				param.put("jlztm", child_jlztm);
				addCcms(param, parentController, null);
				// Read again so the name comparison below sees the rebuilt descriptor.
				controller = CmsU.rdCmsParmById(nrid);
			}
			// When the data file is unchanged, only newly uploaded thumbnail or icon files are
			// moved into the child's directory; blank paths are skipped.
			if ((!thnPath.equals(uploadThumbnailPath) || !iconPath.equals(uploadIconPath)) && flag) {
				//将上传的缩略图和图标移动到内容目录
				if (StringUtils.isNotBlank(uploadThumbnailPath)) {
					FileU.moveFile(uploadThumbnailPath, AppB.appRoot + thnPath);
				}
				if (StringUtils.isNotBlank(uploadIconPath)) {
					FileU.moveFile(uploadIconPath, AppB.appRoot + iconPath);
				}
			}
			// A rename updates the child's descriptor and its entry in the parent, and both
			// descriptor files are rewritten.
			if(!controller.desc.equals(name)){
				controller.desc = name;
				CmsU.wrDgnFileByC(controller);
				child.put("name", name);
				CmsU.wrDgnFileByC(controller_top);
			}
		} else if (child_jlztm == 51) {
			// For status 51, any change to name, data, thumbnail or icon causes a replacement.
			// After the same temp stashing, the old child goes through doDelCcms with status 51. A
			// new child with a fresh sequence id and status 1 is then added, recording the old id
			// as ynrid.
			if (!controller.desc.equals(name) || !dataPath.equals(uploadFilePath) || !thnPath.equals(uploadThumbnailPath) || !iconPath.equals(uploadIconPath)){//如果文件改变
				//先删除原ccms，再加入新文件
				File uploadThumbnail = new File(AppB.appRoot + thnPath);
				File uploadIcon = new File(AppB.appRoot + iconPath);
				String realPath;
				if (uploadThumbnail.exists() && thnPath.equals(uploadThumbnailPath)) {
					realPath = AppB.appRoot + "_temp/" + StrUuid.makeUuid() + "/";
					FileU.moveFile(AppB.appRoot + uploadThumbnailPath, realPath);
					uploadThumbnailPath = realPath;
				} else if (thnPath.equals(uploadThumbnailPath)) {
					uploadThumbnailPath = null;
				}
				if (uploadIcon.exists() && iconPath.equals(uploadIconPath)) {
					realPath = AppB.appRoot + "_temp/" + StrUuid.makeUuid() + "/";
					FileU.moveFile(AppB.appRoot + uploadIconPath, realPath);
					uploadIconPath = realPath;
				} else if (iconPath.equals(uploadIconPath)) {
					uploadIconPath = null;
				}
				CmsU.doDelCcms(nrid, child_jlztm, child, controller_top);
				Map<String, Object> param = new HashMap<>();
				param.put("baseName", FileU.splitBaseName(ulBaseName, null));
				param.put("name", name);
				param.put("nrlbm", 901001);
				param.put("nrjslbm", CmsU.selNrjslbmByExt(FileU.splitExt(ulBaseName)));
				param.put("uploadDataPath", uploadFilePath);
				param.put("uploadThumPath", uploadThumbnailPath);
				param.put("uploadIconPath", uploadIconPath);
				param.put("jlztm", 1);
				addCcms(param, controller_top, nrid);
			}
		}else {
			// Any other status follows the status-1 path when the data file changes, but resets
			// the child to status 1; a name change alone is not stored here.
			boolean flag = true;
			if (!dataPath.equals(uploadFilePath)) {//如果源文件改变
				flag = false;//标记是否要移动icon及thn
				//先删除原ccms，再加入新文件
				File uploadThumbnail = new File(AppB.appRoot + thnPath);
				File uploadIcon = new File(AppB.appRoot + iconPath);
				String realPath;
				if (uploadThumbnail.exists() && thnPath.equals(uploadThumbnailPath)) {
					realPath = AppB.appRoot + "_temp/" + StrUuid.makeUuid() + "/";
					FileU.moveFile(AppB.appRoot + uploadThumbnailPath, realPath);
					uploadThumbnailPath = realPath;
				} else if (thnPath.equals(uploadThumbnailPath)) {
					uploadThumbnailPath = null;
				}
				if (uploadIcon.exists() && iconPath.equals(uploadIconPath)) {
					realPath = AppB.appRoot + "_temp/" + StrUuid.makeUuid() + "/";
					FileU.moveFile(AppB.appRoot + uploadIconPath, realPath);
					uploadIconPath = realPath;
				} else if (iconPath.equals(uploadIconPath)) {
					uploadIconPath = null;
				}
				CmsU.doDelCcms(nrid, 1, child, controller_top);
				Map<String, Object> param = new HashMap<>();
				param.put("baseName", FileU.splitBaseName(ulBaseName, null));
				param.put("nrid", nrid);
				param.put("name", name);
				param.put("nrlbm", 901001);
				param.put("nrjslbm", CmsU.selNrjslbmByExt(FileU.splitExt(ulBaseName)));
				param.put("uploadDataPath", uploadFilePath);
				param.put("uploadThumPath", uploadThumbnailPath);
				param.put("uploadIconPath", uploadIconPath);
				param.put("jlztm", 1);
				addCcms(param, controller_top, null);
			}
			if ((!thnPath.equals(uploadThumbnailPath) || !iconPath.equals(uploadIconPath)) && flag) {
				//将上传的缩略图和图标移动到内容目录
				if (StringUtils.isNotBlank(uploadThumbnailPath)) {
					FileU.moveFile(uploadThumbnailPath, AppB.appRoot + thnPath);
				}
				if (StringUtils.isNotBlank(uploadIconPath)) {
					FileU.moveFile(uploadIconPath, AppB.appRoot + iconPath);
				}
			}
		}
		request.setAttribute("msg", "修改成功");
		return "default_forward";
	}
	
	//初始化
	public String initCcmsEdit() throws Exception{
		// Gives the edit form an NrPo whose data, thumbnail and icon paths are the child's current
		// relative paths, whether or not those files exist. saveCcms compares the returned values
		// with these paths to detect kept files.
		HttpServletRequest request = req;
		String nrid=request.getParameter("nrid");
		Set<String> nridSet = (Set<String>) request.getSession().getAttribute("session_nrid_set");
		if(!nridSet.contains(nrid)){
			request.setAttribute("msg", "您没有对该内容操作的权限");
			return null;
		}
		HttpServletResponse response = resp;
		CmsRunB controller = CmsU.rdCmsParmById(nrid);
		NrPo nr=new NrPo();
		nr.setMswj(controller.cmsId);
		nr.setMc(controller.desc);
		nr.setNrlbm(controller.type);
		nr.setNrjslbm(controller.ttype);
		String baseDir = CmsU.cmptDir(nrid);
		nr.setWj(baseDir + "data/" + CmsU.rdFileNameByC(controller));
		nr.setSltwj(baseDir+"thumbnail");
		nr.setTbwj(baseDir+"icon");
		request.setAttribute("nr", nr);
		return "default_forward";
	}
	
	//删除子内容文件
	public String delCcms()throws Exception{
		// Deletes child nrid from collection id, checking that id, not nrid, is in the session
		// set. An entry without jlztm is treated as 51 here. The response is {"result":true} even
		// when no child matches.
		HttpServletRequest request = req;
		String id = request.getParameter("id");
		Set<String> nridSet = (Set<String>) request.getSession().getAttribute("session_nrid_set");
		if(!nridSet.contains(id)){
			request.setAttribute("msg", "您没有对该内容操作的权限");
			return null;
		}
		HttpServletResponse response = resp;
		String nrid = request.getParameter("nrid");
		CmsRunB controller = CmsU.rdCmsParmById(id);
		List<Map<String, Object>> children = (List<Map<String, Object>>)controller.privateDataMap.get("children");
		for(Map<String, Object> child : children){
			if(child.get("ID").toString().equals(nrid)){
				int jlztm = child.containsKey("jlztm") ? Integer.parseInt(String.valueOf(child.get("jlztm"))) : 51;
				CmsU.doDelCcms(nrid, jlztm, child, controller);
				break;
			}
		}
		response.setContentType("text/application");
		Writer writer = super.fetchWriter();
		writer.write("{\"result\":true}");
		writer.close();
		return null;
	}
	
}
