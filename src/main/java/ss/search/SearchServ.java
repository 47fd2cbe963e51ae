/*
 * Handles a list or search request for one configured object, or a full-text search across all
 * indexed objects when no object is named, and leaves the results on the request for a view.
 * searchObj reads the request parameters and turns them into must, should and must-not key maps.
 * It then picks a source: the full-text index (Fts), a paged SQL query built from a
 * SearchItemCacheB, or no query at all while the list is not ready. The raw rows go through
 * makeSearchItemList, which chooses a flat, level (parent field) or category layout, and then
 * through sortSearchItem, which places children after their parent; each item then becomes a
 * result map. The shared SearchItemCacheB carries request state and an item id counter through
 * these steps. draft separately lists records under review for the current object.
 */
package ss.search;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.auth.RauthB;
import ss.auth.RauthU;
import ss.auth.RauthUserB;
import ss.bpm.BpmU;
import ss.cms.CmsU;
import ss.cry.ShaU;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.fts.Fts;
import ss.fts.FtsKeyB;
import ss.fts.FtsResultB;
import ss.fts.FtsU;
import ss.log.SsLog;
import ss.md.MdU;
import ss.obj.ObjB;
import ss.obj.ObjC;
import ss.obj.ObjFieldB;
import ss.obj.ObjFieldOrderB;
import ss.obj.ObjFuncB;
import ss.obj.ObjPageB;
import ss.obj.ObjU;
import ss.serv.Serv;
import ss.stat.StatU;
import ss.user.UserRunB;

//搜索服务
public class SearchServ extends Serv{
	private String filter;	//对返回的结果进行过滤
	private String obj;		//要搜索的对象
	/**
	 * Only the value "admin" is tested; in searchObj it also turns off full-text search and runs
	 * the department check.
	 */
	private String mode;	//admin:列出后台被管理的对象，其他:该对象前台正常列出
	/**
	 * Only "db" is tested. It forces the SQL path even for an object that has a full-text index.
	 */
	private String src;		//从哪获取数据(es,db)
	
	private static final Logger log4j = LogManager.getLogger(SearchServ.class);
	
	/**
	 * Returns "default_forward" unless a step throws. The results reach the view only through
	 * request attributes: objectList, buttonList, ssPaging, cgxList and, for a single object,
	 * fieldsList.
	 */
	public String searchObj() throws Exception{
		boolean printTime = false;
		long start = 0;
    	if(printTime) start = System.currentTimeMillis();
		 
		 HttpServletRequest request = this.req;
		 Db gdba =super.fetchDba();//在SearchServ里直接查数据
		 HttpSession session = request.getSession();
		 
		 Gson gson = new Gson();
		 
		 // A blank obj means a search across all objects, and viewob then stays null. The steps
		 // below that read viewob fields check !isMultipleObject first.
		 boolean isMultipleObject = StringUtils.isBlank(this.obj);
		 request.setAttribute("isMultipleObject", isMultipleObject);
		 
		 //--------------------------------- 读取请求参数
		 
		 ObjB viewob=null;
		 if(!isMultipleObject) {
		 	viewob = AppB.objMap.get(this.obj);
		 }
		 
		 String parentIdName = SearchU.rdParentIdName(isMultipleObject,viewob,request);
		 //从request获取参数
		 Map<String,String> requestParam = SearchU.rdRequestParam(request);
		 
		//servicebean的参数：用户请求传过来的值（列表页的那些）
	 	 Map<String,String> magicData = SearchU.rdMagicData(isMultipleObject,parentIdName,viewob,filter,requestParam,gson);
	 	 
	 	 UserRunB ry = (UserRunB) session.getAttribute("ssOrigUser");
		 
		 // management defaults to 0. A non-numeric value makes Integer.parseInt throw and aborts
		 // the request. The parsed value is also passed on as cache.scopeType.
		 int managementOption = 0;
		 String valStr = requestParam.get("management");
		 if(valStr != null) {
			 managementOption = Integer.parseInt(valStr);
		 }
		 
		// This stays true for a multi-object search. For a single object it is replaced below by
		// whether the object has a jlztm field.
		boolean hasJlztmField = true;
		 
		 boolean nonePlay = false;
		 boolean noneChange = false;
		 if("1".equals(requestParam.get("noPlay"))) {
			 nonePlay = true;
		 }
		 if("1".equals(requestParam.get("noChange"))) {
			 noneChange = true;
		 }
		 
		 request.setAttribute("cgxList", "");
		 
		 // For example, management=99 gives bdOption false and isFulltext true. Any other value,
		 // including the default 0, starts with isFulltext false, and later steps only ever set it
		 // to false, never back to true.
		 boolean bdOption = (managementOption != 99);//management=99 时走全文
		 boolean isFulltext = !bdOption;
		 
		 // The list is queried only when isReady is true or the search covers all objects;
		 // otherwise list stays empty and only the page setup runs.
		 boolean isReady = "1".equals(requestParam.get("isReady"));
		 
		 request.setAttribute("ssObjName", this.obj);
		 request.setAttribute("isTopObject",true);
		 
		 
		//构建需要的data
		 Map<String, String> isAnd = SearchU.rdIsAnd(requestParam,gson);
		 List<String> isNull = SearchU.rdIsNull(requestParam,gson);
		 List<String> isNotNull = SearchU.rdIsNotNull(requestParam,gson);
		 Map<String,String> isIn = SearchU.rdIsIn(requestParam,gson);
		 Map<String,String> isNotIn = SearchU.rdIsNotIn(requestParam,gson);
		 // A null entry from any of the rd* parsers stops the request here, before any query is
		 // built.
		 if(isAnd.containsValue(null)) throw new Exception("isAnd 有问题:"+isAnd);
		 if(isNull.contains(null)) throw new Exception("isNull 有问题:"+isNull);
		 if(isNotNull.contains(null)) throw new Exception("isNotNull 有问题:"+isNotNull);
		 if(isNotIn.containsValue(null)) throw new Exception("isNotIn 有问题:"+isNotIn);
		 if(isIn.containsValue(null)) throw new Exception("isIn 有问题:"+isIn);
		
		//------------------分页参数
		 PagingB page = PagingU.rdPagingByReq(request);//根据request创建分页类
	    // A new keyword search restarts at page 1, so a page number kept from an earlier result
	    // set is not reused.
	    if(StringUtils.isNotBlank(requestParam.get("ssSearch"))) {
	    	page.pageNo = 1;
	    }
	     request.setAttribute("ssPaging", page);//打包分页类page给request
	    
	    //-----------------------------全文参数
		Map<String,FtsKeyB> mustAttributes = new HashMap<String,FtsKeyB>();
    	 Map<String,FtsKeyB> shouldAttributes = new HashMap<String,FtsKeyB>();
		Map<String,FtsKeyB> mustNotAttributeMap = new HashMap<String,FtsKeyB>();
		
		// theSearchItem and listMode_level use this map to copy each wdKeywordN value in a row
		// back under its field name.
		Map<String,String> keywordNoField = new HashMap<String,String>();//{depfieldname:keywordNo}
		 
		 //---------------------- 构建各种搜索的字段List
		 
		boolean isDepartment=false;
		 if(!isMultipleObject) {//指定对象查询时
			 // This overwrites the default true set earlier, so a child object reports false.
			 request.setAttribute("isTopObject",viewob.isRoot);
			 
			 //没有全文索引的对象使用数据库而不是elasticsearch
			 isFulltext = isFulltext && viewob.hasFts;
			 
			 // A child object skips the ready check, so its rows are queried on the first request.
			 // The flag is also put on the request for the page.
			 if(!viewob.isRoot) {//非根对象直接查询
		    	 isReady = true;
		    	 request.setAttribute("isReady", "1");
		     }
			 
			 if(viewob.isView) {
				 isFulltext = false;
			 }
			 
			 // 有scope的对象
				hasJlztmField = viewob.fieldMap.containsKey("jlztm");
				request.setAttribute("hasScope",hasJlztmField);
			 
			 // 管理模式不用全文搜索
			if("admin".equals(mode)) {
			     RauthB data = RauthU.rdRauthFile(viewob);
			     isDepartment = RauthU.chkDept(viewob, ry, gdba, data);
				isFulltext = false;
			 }
			
			if("db".equals(src)) {
				isFulltext = false;
			}
		 
			//搜索字段
			for(ObjFieldB searchField:viewob.searchFieldList) {
				String p = searchField.name;
				String v = requestParam.get(p);
				if(StringUtils.isNotBlank(v)) {
					FtsKeyB ev = new FtsKeyB();
					ev.isAnd = "1".equals(isAnd.get(p));
					ev.isHighlight = true;
					ev.highlightLen = null;
					ev.val = v;
					mustAttributes.put(p,ev);
				}
			}
			 
			 //父对象
			if(!viewob.isRoot && viewob.pobjIdField != null) {
				String p = viewob.pobjIdField.name;
				String v = requestParam.get(p);
				if(StringUtils.isNotBlank(v)) {
					FtsKeyB ev = new FtsKeyB();
					ev.isAnd = "1".equals(isAnd.get(p));
					ev.isHighlight = true;
					ev.highlightLen = null;
					ev.val = v;
					mustAttributes.put(p,ev);
				}
			}
			
			
			// The same keyword goes into shouldAttributes once per keyword field, under wdKeywordN
			// where N is the field's keywordNo. Two fields with the same keywordNo share one key,
			// and the later put wins.
			if(StringUtils.isNotBlank(requestParam.get("ssKeyword"))) {
				//藏点字段
				for(ObjFieldB f:viewob.keywordFieldList) {
					FtsKeyB ev = new FtsKeyB();
					ev.isAnd = "1".equals(isAnd.get(f.name));
					ev.isHighlight = true;
					ev.highlightLen = null;
					ev.val = requestParam.get("ssKeyword");
					shouldAttributes.put("wdKeyword"+f.keywordNo, ev);
					keywordNoField.put(f.name,"wdKeyword"+f.keywordNo);//藏点字段，对应在es的name
				}
			}
			 
			//为空查询
			for(String fieldName:isNull) {//name
				FtsKeyB ev = new FtsKeyB();
				ev.isAnd = true;
				ev.isHighlight = true;
				ev.highlightLen = null;
				ev.val = "";
				mustAttributes.put(fieldName,ev);
			}
			 
			//不为空查询
			for(String fieldName:isNotNull) {
				FtsKeyB ev = new FtsKeyB();
				ev.isAnd = true;
				ev.isHighlight = true;
				ev.highlightLen = null;
				ev.val = "";
				mustNotAttributeMap.put(fieldName,ev);
			}
			
			//不为任一查询
			for(Map.Entry<String, String> ent:isNotIn.entrySet()) {//name
				FtsKeyB ev = new FtsKeyB();
				ev.isAnd = true;
				ev.isHighlight = true;
				ev.highlightLen = null;
				ev.val = ent.getValue();
				mustNotAttributeMap.put(ent.getKey(),ev);
			}
			//为任一查询
			for(Map.Entry<String, String> ent:isIn.entrySet()) {//name
				FtsKeyB ev = new FtsKeyB();
				ev.isAnd = false;
				ev.isHighlight = true;
				ev.highlightLen = null;
				ev.val = ent.getValue();
				mustAttributes.put(ent.getKey(),ev);
			}
		 }
		 
		//-------------------对request设置参数（显示列表页的按钮…的根据）
		 if(!isMultipleObject && !isReady) {
			StatU.initObjHome(obj, ry, gdba, request);
		}
		
		//-----------------查询范围
		boolean isAnd_all = StringUtils.isBlank(isAnd.get("all")) || "1".equals(isAnd.get("all"));
		 
		 //-------------------- 搜索后得到结果的处理
		 List<ObjFuncB> nofuncList = Collections.emptyList();//列表页按钮
		 List<ObjFieldOrderB> orderField = Collections.emptyList();
		 
		 if(!isMultipleObject) {//指定过对象
			 nofuncList = viewob.chgRootFuncList;//根编辑中按钮
			 orderField = viewob.orderList;
		 }
		
		 //----------------------------------------------------- 生成结果
		 
		 SearchItemCacheB cache = new SearchItemCacheB();
		 
		 cache.request = request;
		 cache.gdba = gdba;
		 
		 cache.paging = page;//分页类
		 cache.ry = ry;
		 // Reading ry.bmid requires a session user stored under ssOrigUser.
		 cache.bmid = ry.bmid;
		 
		 
		 cache.obj = viewob;
		 
		 cache.nofuncList = nofuncList;
		 cache.keywordNoField = keywordNoField;
		 cache.orderField = orderField;
		
		 cache.nonePlay = nonePlay;
		 cache.hasScope = hasJlztmField;
		 cache.noneChange = noneChange;
		 
		 cache.isFulltext = isFulltext;
		 cache.isMultipleObject = isMultipleObject;
		 
		 // The request counts as a view-only request when dataType is "play" or "bdplay".
		 cache.isviewService = this.isViewService(requestParam);
		 cache.isDepartment = isDepartment;
		 cache.magicData = magicData;//列表页的request参数
		 cache.reqParmMap = requestParam;
		 cache.scopeType = managementOption;
		 
		 cache.isAnd = isAnd;
		 cache.nullFieldNameList = isNull;
		 cache.notNullFieldNameList = isNotNull;
		 cache.notInMap = isNotIn;
		 cache.inMap = isIn;
		 cache.isAnd_all = isAnd_all;
		 
		 cache.qCheck = new RauthUserB(session);
		 
		 cache.pobjIdName = parentIdName;
		
		//------------------req分页参数
		 List<Map<String,Object>> list = new LinkedList<Map<String,Object>>();//全文或者数据库查询结果

		 // In debug mode the three key maps are printed as key:val,isAnd before querying.
		 if (AppB.inDebug) {
			 // 打印 must map
			 mustAttributes.forEach((key, value) -> SsLog.print("must--"+key+":"+value.val+","+value.isAnd));
			 //打印should map
			 shouldAttributes.forEach((key, value) -> SsLog.print("should--"+key+":"+value.val+","+value.isAnd));
			 mustNotAttributeMap.forEach((key, value) -> SsLog.print("mustnot--"+key+":"+value.val+","+value.isAnd));
		 }
		//-----------------查询对象
		    
		 if(isMultipleObject) {//混合搜索，使用全文
			 try (Fts elasticsearch = Fts.makeConn();){
				// A multi-object search always uses the index. The keyword is added as an OR
				// should key for wdKeyword1 to wdKeyword5, and doSel gets a null object name here,
				// whereas the single-object path passes FtsU.rdFtsObjName(viewob).
				String[] aa = new String[]{
						"1","2","3","4","5"	//这个是应该查询的字段编号的数组
				};
				//对should增加wdKeyword1-wdKeyword5
				for(String a:aa) {
					if(!StringUtils.isBlank(requestParam.get("ssKeyword"))) {
						FtsKeyB aab = new FtsKeyB();
						aab.val = requestParam.get("ssKeyword");
						aab.isAnd = false;
						shouldAttributes.put("wdKeyword"+a, aab);
					}
				}
				
			 	FtsResultB er =  elasticsearch.doSel(null,mustAttributes,shouldAttributes,mustNotAttributeMap,page.pageNo,page.rowNumPer);
				elasticsearch.close();
				
				// A null result leaves the list empty and page.rowNum unchanged.
				if(er != null) {
					if(er.resultList != null) {
						list = er.resultList;
					}
					page.rowNum = er.rowNum;
				}
			 }
		 }else if(isReady && isFulltext) {//使用全文
			// Errors on this path are logged and leave the list empty. On the SQL path below,
			// exceptions propagate out of searchObj.
			try (Fts elasticsearch = Fts.makeConn()){//查找结果
				String searchObjName = FtsU.rdFtsObjName(viewob);
				FtsResultB R = elasticsearch.doSel(searchObjName,mustAttributes,shouldAttributes,mustNotAttributeMap,page.pageNo,page.rowNumPer);
				elasticsearch.close();
				
				page.rowNum = R.rowNum;
				list = R.resultList;
			 } catch (Exception e) {
				 log4j.error("SearchServ.search() 异常",e);
			 }
		 }else if(isReady) {//使用单一对象表，有字段值数据库的精确查询
			 // The draft listing for a child object fills cgxList, in addition to the normal list
			 // built below.
			 if(SearchU.seeAll(requestParam)  && !viewob.isRoot) {//查看草稿箱
				 this.draft(requestParam, magicData);
			 }
			 
		     // The WHERE clause comes from the cache (conditions, scope, parent id), and
		     // doSelMapListByPagingByC applies the page window.
		     SqlCmd sqlCmd = SearchU.makeSqlCmd(cache);//创建Sql

		     list = gdba.doSelMapListByPagingByC(sqlCmd,page);//查询结果
		 }
		//-----------查询结果已得到
		 
		 if(printTime) {long end = System.currentTimeMillis(); SsLog.print("pretime:"+(end-start));}
		 //--------------------------- 打包结果
		 List<SearchItemB> searchItemlist = makeSearchItemList(list,cache,gdba);
		 searchItemlist = sortSearchItem(searchItemlist,cache);
		 
		 List<Map<String,Object>> result = new LinkedList<Map<String,Object>>();
		 for(SearchItemB item:searchItemlist) {
			 Map<String,Object> res;
			 // Abstract parents are created only by listMode_category. A null result map drops
			 // that item from objectList.
			 if(item.isAbsParent) {//抽象父对象
				 res = SearchU.SearchItemAbstract_searchItemResult(item,cache);
			 }else {
				 res = SearchU.SearchItemNormal_searchItemResult(item,cache);
			 }
			 if(res != null) {
				 result.add(res);
			 }
		 }
		 if(printTime) {long end = System.currentTimeMillis(); SsLog.print("pretime2:"+(end-start));}
		 
		//当是keyword搜索时，将名称字段是否含有搜索词写入到request
		 SearchU.wrHasKeyWord(isMultipleObject,viewob,request);
	
		//---------------按钮列表
		List<Map<String, Object>> buttonList = new ArrayList<>();
		if(!isMultipleObject) {//非总搜索
			    viewob = AppB.objMap.get(obj);
			    Map<String, Object> servParmMap = null;
		   		// For a child object, the parent id must already be a request attribute named
		   		// after pobjIdField. Long.parseLong throws if the attribute is missing (it becomes
		   		// "null") or is not numeric.
		   		if(!viewob.isRoot) {//有父对象
		   			servParmMap = new HashMap<>();
		   			long pobjIdVal = Long.parseLong(String.valueOf(request.getAttribute(viewob.pobjIdField.name)));
					servParmMap.put("cobjName", viewob.tabName);
					servParmMap.put("pobjIdName", viewob.pobjIdField.name);
					servParmMap.put("pobjIdVal", pobjIdVal);
		   		}
		    	List<ObjFuncB> adminNoFunction = viewob.rootFuncList;//无父编辑对象要显示的按钮
		    	// A button that names a filter service is listed only when ObjU.chkFuncFilter
		    	// returns true for the parent context built above (null for a root object).
		    	for (ObjFuncB function:adminNoFunction) {
		    		if(function.filterServName != null){
						boolean f = ObjU.chkFuncFilter(function,servParmMap,gdba,request,resp);
						if(!f) {
							continue;
						}
					}

		    	    //----------------------------------------------------------------------------------
		    	    
		    	     Map<String, Object> wholeMap = new HashMap<>();
		    		 wholeMap.put("thisfunction", function);
		    		 wholeMap.put("thisbeanmap", magicData);
		    		 wholeMap.put("request", request);
		    		 
		    		 Map<String,Object> adminNoFunctionMap = ObjU.makeFuncMap(function,viewob,wholeMap,false);
		    		  
		    		 // An empty function map means the button could not be built; it is logged and
		    		 // skipped.
		    		 if(adminNoFunctionMap.isEmpty()) {
		    			 SsLog.print("生成根功能失败："+function);
		    			 continue;
		    		 }
		    		 
	    		     HashMap<String, Object> map = new HashMap<>(adminNoFunctionMap);
	    		     // The button's own parmMap overrides magicData keys in the param JSON. For
	    		     // example, magicData {a:1} and parmMap {a:2} give {"a":"2"}.
	    		     if(function.parmMap != null) {
	    		    	 Map<String,String> temp = new HashMap<>(magicData);
	    		    	 temp.putAll(function.parmMap);
	    		    	 map.put("param",gson.toJson(temp));
	    		     }else {
	    			     map.put("param",gson.toJson(magicData));
	    		     }
	    		     map.put("buttonName", function.playDesc);
	    		     map.put("function", function);
	    		     map.put("id", "admin_"+function.name);
	    		     
	    		     //--------------------进入分页插件页面
	    		     
	    			 //管理按钮中的某些按钮，会进子页面，此时菜单的隐藏参数为第一页的参数（如标签按钮）
	    		     if(!viewob.pageMap.isEmpty()) {
	    		    	 if(ObjC.FUNC_nameListBySubpage.contains(function.name)) {
	    		    		     List<Map<String, Object>> pluginList = new ArrayList<>();
	    			    		 for(ObjPageB plugin : viewob.pageMap.values()) {
	    			    			 if(!SearchU.matchPluginFilter(plugin,wholeMap)) {
	    			    				 SsLog.print("no match filter:"+plugin.name);
	    			    				 continue;
	    			    			 }
	    			    			 Map<String, String> param = new HashMap<>(magicData);
	    			    			 param.put(viewob.subpageKeyName, plugin.keyVal);
	    			    			 wholeMap.put("thisbeanmap", param);
	    			    			 Map<String, Object> pluginMap = ObjU.makeFuncMap(function,viewob,wholeMap,false);
		    		    			 pluginMap.put("param",gson.toJson(param));
			    		    	     pluginMap.put("buttonName", plugin.playDesc);
			    		    	     pluginMap.put("plugin",plugin);
			    		    	     pluginList.add(pluginMap);
			    			     }
	    			    		 map.put("pluginList", pluginList);
	    		    	 } 
	    		     }

	    			buttonList.add(map);
		    	}
		}
		request.setAttribute("buttonList", buttonList);
		
		 
		 request.setAttribute("objectList", result);
		 
		 if(!isMultipleObject) {
			 
			 request.setAttribute("fieldsList", viewob.searchFieldList);//搜索框
			 
			SearchU.wrCadcadingNameAndCadcadingInputs(viewob,request);
		 }
		 
		 //记录搜索结果到session，点击详情时跳转到左右按钮
		 SearchU.wrCurrentService(isMultipleObject,parentIdName,magicData,requestParam,request,gson);
		 
			if(printTime) {long end = System.currentTimeMillis(); SsLog.print("time:"+(end-start));}
		
		 return "default_forward";
	 }
	//排序：子项插到父项之后
	private static List<SearchItemB> sortSearchItem(List<SearchItemB> searchItemlist, SearchItemCacheB cache) {
		if(cache.isMultipleObject) {
			return searchItemlist;
		}
		List<SearchItemB> newsearchItemlist = new LinkedList<>();
		searchItemlist.forEach(a->{
			if(a.pid==null) newsearchItemlist.add(a);
		});
		Map<Long,List<SearchItemB>> allChild = new HashMap<>();
		searchItemlist.stream().filter(a->a.pid!=null).forEach(a->{
			Long pid = a.pid;
			if(!allChild.containsKey(pid)) allChild.put(pid, new ArrayList<SearchItemB>());
			allChild.get(pid).add(a);
		});
		List<ObjFieldOrderB> orderField = cache.orderField;
		if(orderField != null) {
			if(cache.obj.cclParentField==null && cache.obj.cclCatField!=null) {
				allChild.values().forEach(list->list.sort((o1,o2)->{
					int r = o1.groupFieldNumber - o2.groupFieldNumber;
					return r!=0? r : comparatorWithOrderField(orderField, o1, o2).intValue();
				}));
			}else {
				allChild.values().forEach(list->list.sort((o1,o2)->comparatorWithOrderField(orderField, o1, o2)));
			}
		}else if(cache.obj.cclParentField==null && cache.obj.cclCatField!=null) {
			allChild.values().forEach(list->list.sort(Comparator.comparingInt(o->o.groupFieldNumber)));
		}
		// Children are inserted right after their parent, walking the list so grandchildren follow
		// their own parent. Children whose parent is not in the list, such as an abstract parent
		// that does not survive the pid filter, are appended at the end.
		for(int i=0;i<newsearchItemlist.size() || !allChild.isEmpty();i++) {
			// Once every listed item has been visited but child groups remain, one leftover group,
			// picked by HashMap iteration order, is appended so the loop visits it and pulls in
			// its own descendants.
			if(i==newsearchItemlist.size()) {
				newsearchItemlist.addAll(allChild.remove(allChild.keySet().iterator().next()));
			}
			// For example, roots [A(1), B(2)] with children {1:[C(3)], 3:[D]} give [A,C,B] at i=0
			// and [A,C,D,B] at i=1; D and B then add nothing.
			List<SearchItemB> value = allChild.remove(newsearchItemlist.get(i).id);
			if(value!=null) newsearchItemlist.addAll(i+1, value);
		}
		
		searchItemlist = newsearchItemlist;
		
		SsLog.print("sortSearchItem size:"+searchItemlist.size());
		return searchItemlist;
	}
	/**
	 * Compares two rows field by field in orderField order and stops at the first difference. Type
	 * 2 fields compare as longs and others as strings, so "9" vs "10" puts 9 first for type 2 but
	 * "10" first as strings. A null sorts after a non-null value when ascending and before it when
	 * descending; two nulls move on to the next field.
	 */
	private static Integer comparatorWithOrderField(List<ObjFieldOrderB> orderField,SearchItemB o1,SearchItemB o2) {
		if(orderField == null) return 0;
		for(ObjFieldOrderB f:orderField) {
			Object v1 = o1.rowData.get(f.field.name);
			Object v2 = o2.rowData.get(f.field.name);
			if(v1==null && v2==null) {
				continue;
			}
			if(v1!=null && v2!=null) {
				int a;
				if(f.field.type == 2) {
					a = Long.compare(Long.parseLong(v1.toString()), Long.parseLong(v2.toString()));
				}else {
					a = v1.toString().compareTo(v2.toString());
				}
				if(a!=0) {
					return f.isAsc? a : -a;	
				}
			}else {
				int a = (v1==null)? 1 : -1;
				return f.isAsc? a : -a;
			}
		}
		return 0;
	}
	/**
	 * Chooses the layout: multi-object, normal when there is neither a parent field nor a category
	 * field, level whenever a parent field exists (even with a category field), and category
	 * otherwise.
	 */
	private List<SearchItemB> makeSearchItemList(List<Map<String,Object>> searchItemlist,SearchItemCacheB cache,Db gdba) {
		if(searchItemlist != null) {
			SsLog.print("result:"+searchItemlist.size());
		}
		
		//多对象搜索
		if(cache.isMultipleObject) {
			return listMode_multiple(searchItemlist,gdba);
		}
		if(cache.obj.cclParentField==null && cache.obj.cclCatField==null) {//正常列表页
			return listMode_normal(searchItemlist,cache,gdba);
		}else if(cache.obj.cclParentField!=null) {
			return listMode_level(searchItemlist,cache,gdba);
		}
		return listMode_category(searchItemlist,cache,gdba);
	}

	/**
	 * Builds normal items and groups them by the joined values of cclGrpFieldList. It then loads
	 * the remaining database rows of each group and links each group of two or more items under
	 * one parent.
	 */
	private List<SearchItemB> listMode_category(List<Map<String, Object>> list,SearchItemCacheB cache,Db gdba) {
		List<ObjFieldB> groupField = cache.obj.cclGrpFieldList;
		   
		   List<SearchItemB> resultlist = listMode_normal(list,cache,gdba);
		   Long categoryNamesCount = 0L;
		   Map<String,Long> categoryMap = new HashMap<>();
		   Map<Long,String> categoryId_UniqueMap = new HashMap<>();
		   Map<Long,List<SearchItemB>> categoryList = new HashMap<>();
		   
		   Set<Long> idSet = new HashSet<>();
		   
		   Map<Long,Map<String,String>> categoryCondition = new HashMap<>();
		   
		   for(SearchItemB item:resultlist) {
			   Map<String,Object> row = item.rowData;
			   List<String> categoryValue = new ArrayList<>();
			   for(ObjFieldB f:groupField) {
				   // A null group value becomes "", so values "x" and null give the group key
				   // "x-".
				   categoryValue.add(row.get(f.name)==null? "" : row.get(f.name).toString());
			   }
			   item.groupFieldNumber = calGroupFieldNumber(cache,row);
			   String category = String.join("-",categoryValue);
			   // Category ids are 1, 2, ... in first-seen order. uniqueId is the hash of the group
			   // key plus the object name.
			   if(categoryMap.get(category)==null) {
				   categoryNamesCount++;
				   categoryMap.put(category,categoryNamesCount);
				   categoryId_UniqueMap.put(categoryNamesCount, ShaU.encodeStr(category+cache.obj.name));
			   }
			   item.categoryId = categoryMap.get(category);
			   if(categoryList.get(item.categoryId)==null) {
				   categoryList.put(item.categoryId, new ArrayList<>());
				   categoryCondition.put(item.categoryId,new HashMap<>());
				   // The SQL condition for a group keeps null values as null entries. Type 11
				   // dates and type 3 timestamps are reformatted with the field's fmt; string
				   // values are first parsed with Date.valueOf or Timestamp.valueOf.
				   for(ObjFieldB f:groupField) {
					   if(row.get(f.name)==null) {
						   categoryCondition.get(item.categoryId).put(f.name,null);
						   continue;
					   }
					   Object gvv = row.get(f.name);
					   if(f.type==11) {
						   Date cDate = gvv instanceof Date ? (Date) gvv : Date.valueOf(gvv.toString());
						   SimpleDateFormat df2 = new SimpleDateFormat(f.fmt);
						   gvv = df2.format(cDate);
					   }else if(f.type==3) {
						   Timestamp cDate = gvv instanceof Timestamp ? (Timestamp) gvv : Timestamp.valueOf(gvv.toString());
						   SimpleDateFormat df2 = new SimpleDateFormat(f.fmt);
						   gvv = df2.format(cDate);
					   }
					   categoryCondition.get(item.categoryId).put(f.name, gvv.toString());
				   }
			   }
			   categoryList.get(item.categoryId).add(item);
			   idSet.add(item.ssObjId);
		   }
		   
		   // Rows of the same group that are not already listed are added without reloading, since
		   // the query returns full rows. A failing group is logged and the other groups still
		   // run.
		   for(Map.Entry<Long, Map<String, String>> entry : categoryCondition.entrySet()) {
			   try {
				   SqlCmd cmd = SearchU.makeCatSqlCmd(cache, entry.getValue());//创建Sql
				   for(Map<String,Object> m:gdba.doSelMapListByC(cmd)) {
					   String idName = cache.obj.idName;
					   Long dxid = Long.parseLong(m.get(idName).toString());
					   if(!idSet.contains(dxid) ) {
						   idSet.add(dxid);
						   SearchItemB item = theSearchItem(false,m,cache,gdba);
						   if(item != null) {
							   item.categoryId = entry.getKey();
							   item.groupFieldNumber = calGroupFieldNumber(cache, m);
							   categoryList.get(entry.getKey()).add(item);
							   resultlist.add(item);
						   }
					   }
				   }
			   } catch (Exception e) {
				  log4j.error("SearchServ.listMode_category() 异常",e);
			   }
		   }
		   
		   // A group with a single item has no parent, so the item is shown at top level.
		   for(List<SearchItemB> items:categoryList.values()) {
			   if(items.size()==1) {
				   items.get(0).pid = null;
			   }
		   }
		   
		   // Abstract parent ids start at 10001 and go up by one for each group that has no rank-0
		   // item.
		   long categoryParentCount = 10000;
		   for(List<SearchItemB> items:categoryList.values()) {
			  if(items.size()>1) {
				    SearchItemB zeroSearchItem = null;
				    for(SearchItemB a:items) {
				    	// An item ranked 0 (the first value of cclOrderValList) becomes the real
				    	// parent of the other items in its group.
				    	if(a.groupFieldNumber == 0) {
				    		zeroSearchItem = a;
				    		break;
				    	}
				    }
				    if(zeroSearchItem != null) {
				    	for(SearchItemB a:items) {
				    		if(a.groupFieldNumber != 0) {
				    			a.pid = zeroSearchItem.id;
				    		}
				    	}
				    }else {
				    	// With no rank-0 item, an abstract parent is built from the first item's
				    	// row data and every item in the group, the first included, points at it.
				    	SearchItemB item = items.get(0);
					    SearchItemB abstractitem = new SearchItemB();
					    abstractitem.isAbsParent = true;
					    abstractitem.rowData = item.rowData;
					    categoryParentCount += 1;
					    abstractitem.id = categoryParentCount;
					    abstractitem.groupField = groupField;
					    abstractitem.groupFieldNumber = calGroupFieldNumber(cache,item.rowData);
					    abstractitem.uniqueId=categoryId_UniqueMap.get(item.categoryId);
					    resultlist.add(abstractitem);
				    	for(SearchItemB a:items) {
				    		a.pid = categoryParentCount;
				    	}
				    }
			  }
		   }
		   SsLog.print("listMode_category size:"+resultlist.size());
		   return resultlist;
	}

	/**
	 * Ranks a row by the position of its category value in cclOrderValList, with a null value
	 * looked up as "". For the list ["a","b"], a row with "b" gets 1 and a value not in the list
	 * gets 1000.
	 */
	private Integer calGroupFieldNumber(SearchItemCacheB cache,Map<String, Object> bean) {
		String fieldName = cache.obj.cclCatField.name;
		if(fieldName == null) return 2000;
	    List<String> fieldValueList = cache.obj.cclOrderValList;//列表页里的取值
		
	    String fieldNameValue = bean.get(fieldName)==null ? "" : bean.get(fieldName).toString();
		int aa=fieldValueList.indexOf(fieldNameValue);
		return aa>=0 ? aa: 1000;
	}

	/**
	 * Builds items for a parent-field hierarchy. In repeated passes, at most ten, it fetches
	 * missing ancestors and the direct children of top-level items.
	 */
	private List<SearchItemB> listMode_level(List<Map<String, Object>> list,SearchItemCacheB cache,Db gdba) {
		String levelFieldName;
		
		if(cache.obj.cclParentField!=null) {
			levelFieldName = cache.obj.cclParentField.name;
		}else {
			levelFieldName = cache.obj.cclCatField.name;
		}
		   
		List<SearchItemB> searchItemlist = new ArrayList<>();
		Set<Long> idSet = new HashSet<>();
		Set<Long> sjidSet = new HashSet<>();
		Set<Long> sjidSetRemeber = new HashSet<>();
		Set<Long> lv1_idSet = new HashSet<>();
		Map<Long,Long> dxid_id = new HashMap<>();
		
		int findAgainCount = 0;
		
		String dxm = cache.obj.name;
		String idName = cache.obj.idName;
		boolean findrowdata = false;
		
		while(true) {//追上级
			 findAgainCount++;
			 if(findAgainCount>10) {
				 break;
			 }
			 
			 boolean findAgain = false;
			 
			 for(Map<String, Object> stringObjectMap : list) {
				 try {
					  // The hasFind marker is stored in the row map itself, so a later pass over
					  // the same list skips rows already handled.
					  if("true".equals(stringObjectMap.get("hasFind"))) continue;
			    	   
					     stringObjectMap.put("hasFind", "true");
			    	   
				    	Map<String,Object> row = stringObjectMap;
				    	Map<String, Object> searchData = stringObjectMap;
				    	//替换行中的depfield 从keywordNo到字段名
				    	cache.keywordNoField.forEach((k,v)->{
				    		if(searchData.get(v) != null) {
				    			searchData.put(k, searchData.get(v));
				    		}
				    	});
					    Long sjdxid=null;

					    Long dxid = Long.parseLong(row.get(idName).toString());
					    if(idSet.contains(dxid)) continue;
					    // findrowdata turns true once ancestors are queued, because those queued
					    // maps hold only an id. Full-text rows are always reloaded from the
					    // database.
					    if(findrowdata || cache.isFulltext) {
					    	row = findRowData(dxid,cache.obj,gdba);
					    }
					    if(row == null) continue;
					    //上级对象id
					    if(cache.obj.fieldMap.get(levelFieldName)!=null) {
						    // A non-numeric parent value throws here; the catch below logs it and
						    // the row is skipped.
						    sjdxid= row.get(levelFieldName)==null ? null : Long.valueOf(Long.parseLong(row.get(levelFieldName).toString()));
					    }
					    //scope 

					    Integer jlztm = row.get("jlztm")==null ? null : Integer.valueOf(row.get("jlztm").toString());
					    
					    SearchItemB item = new SearchItemB();
					    item.ssObjName = dxm;
					    item.ssObjIdName = idName;
					    item.ssObjId = dxid;
					    item.sjdxid = sjdxid;
					    item.jlztm = jlztm;
					    item.rowData = row;
					    item.searchData = searchData;
					    
					    //serviceParamData用于存储主要service的参数数据
					    Map<String, Object> serviceParam = new HashMap<>();
					    serviceParam.put(idName, dxid);
					    serviceParam.put("ssObjName", dxm);
					    serviceParam.put("ssObjId", dxid);
					    item.serviceParamData = serviceParam;
					    
					    //对象聚合
					    item.viewobject = cache.obj;
					    
					    // Item ids come from the counter in the cache and are unique within the
					    // items built from it.
					    item.id= ++cache.IDCOUNT;
					    dxid_id.put(dxid, item.id);
					    idSet.add(dxid);
					    // Items without a parent id are top-level; their children are looked up
					    // after this pass.
					    if(sjdxid!=null)  sjidSet.add(sjdxid);
					    else lv1_idSet.add(dxid);
					
					    searchItemlist.add(item);
				 } catch (Exception e) {
					 log4j.error("SearchServ.listMode_level() 异常",e);
				 }
			 }
			 
			 // Each parent id not seen yet is appended to list as an id-only map, and another pass
			 // runs, so list must accept add. For example, row 5 with parent 3 queues {id:3}; the
			 // next pass loads 3, and if 3's parent 1 is missing, {id:1} is queued next.
			 for(Long sjdxid:sjidSet) {
				 if(sjdxid != null) {//上级还未查到时，补查上级
					 if(!idSet.contains(sjdxid)) {
						 findAgain = true;
						 findrowdata = true;
						 Map<String, Object> temp = new HashMap<>();
						 temp.put(cache.obj.idName, sjdxid);
						 list.add(temp);
					 }
				 }
			 }
			 //追下级（下级指顶级的下级）
			 for(Long lv1dxid:lv1_idSet) {
				 // sjidSetRemeber makes sure each top-level id has its children queried once
				 // across all passes.
				 if(!sjidSetRemeber.contains(lv1dxid)) {
					 try {
						 SqlCmd cmd = SearchU.makeParentSqlCmd(cache,lv1dxid);
						 sjidSetRemeber.add(lv1dxid);
						 
						 for(Map<String,Object> m:cache.gdba.doSelMapListByC(cmd)) {	
							   Long dxid = Long.parseLong(m.get(idName).toString());
							   // Children loaded here are added to idSet and dxid_id so another
							   // item can point to them as its parent; their own children are not
							   // looked up.
							   if(!idSet.contains(dxid)) {//还没被加入过
								   SearchItemB item = theSearchItem(true,m,cache,gdba);
								   if(item!=null) {
									   searchItemlist.add(item);
									   idSet.add(dxid);
									   dxid_id.put(dxid, item.id);
								   }
							   }
						 }
					 }catch(Exception e) {
						 log4j.error("SearchServ.listMode_level() 异常",e);
					 }
				 }
			 }
			 if(!findAgain) break;
		}
		
		//锁定上级 PID
		searchItemlist.stream().filter(a->a.sjdxid!=null).forEach(a->{
			a.pid = dxid_id.get(a.sjdxid);
		});
		return searchItemlist;
	}

	/**
	 * Makes one item per row, reloading each row from the database when the rows come from the
	 * index. Rows that fail or are not found are dropped.
	 */
	private List<SearchItemB> listMode_normal(List<Map<String, Object>> list,SearchItemCacheB cache,Db gdba){
		List<SearchItemB> searchItemlist = new ArrayList<>();
		for(Map<String, Object> stringObjectMap : list){
			SearchItemB item = theSearchItem(cache.isFulltext,stringObjectMap,cache,gdba);
			if(item != null) {
				searchItemlist.add(item);
			}
		}
		return searchItemlist;
	}

	/**
	 * Turns one row into a SearchItemB. Any exception is logged and returns null, so callers drop
	 * that row.
	 */
	private SearchItemB theSearchItem(boolean findRowData,Map<String,Object> ro,SearchItemCacheB cache,Db gdba) {
		 try {
	    	Map<String,Object> row = ro;
	    	Map<String, Object> searchData = ro;
	    	//替换行中的depfield 从keywordNo到字段名
	    	cache.keywordNoField.forEach((k,v)->{
	    		if(searchData.get(v) != null) {
	    			searchData.put(k, searchData.get(v));
	    		}
	    	});
		    Long sjdxid=null;
		    
	    	String dxm = cache.obj.name;
		    String idName = cache.obj.idName;
		    
		    Long dxid = Long.parseLong(row.get(idName).toString());
		    if(findRowData) {
		    	row = findRowData(dxid,cache.obj,gdba);
		    }
		    if(row == null) return null;
		    
		    //上级对象id
		    String levelFieldName = null;
		    if(cache.obj.cclParentField!=null) {
		    	levelFieldName = cache.obj.cclParentField.name;
		    }else if(cache.obj.cclCatField!=null) {
		    	levelFieldName = cache.obj.cclCatField.name;
		    }
		    if(levelFieldName != null && cache.obj.fieldMap.get(levelFieldName)!=null) {
		    	// The regex check turns a non-numeric parent value into null instead of throwing:
		    	// "12" gives 12, while "abc" or "" give null.
		    	sjdxid= row.get(levelFieldName)==null || !row.get(levelFieldName).toString().matches("-?\\d+") ? null : Long.valueOf(Long.parseLong(row.get(levelFieldName).toString()));
		    }
		    //scope 

		    Integer jlztm = row.get("jlztm")==null ? null : Integer.valueOf(row.get("jlztm").toString());
		    
		    SearchItemB item = new SearchItemB();
		    item.ssObjName = dxm;
		    item.ssObjIdName = idName;
		    item.ssObjId = dxid;
		    item.sjdxid = sjdxid;
		    item.jlztm = jlztm;
		    item.rowData = row;
		    item.searchData = searchData;
		    
		    item.id = ++cache.IDCOUNT;

		    //serviceParamData用于存储主要service的参数数据
		    Map<String, Object> serviceParam = new HashMap<>();
		    serviceParam.put(idName, dxid);
		    serviceParam.put("ssObjName", dxm);
		    serviceParam.put("ssObjId", dxid);
		    // For an object with robj set, that object's id column from the row is also passed to
		    // the item's service parameters.
		    if(cache.obj.robj!=null) {
		    	serviceParam.put(cache.obj.robj.idName, row.get(cache.obj.robj.idName));
		    }
		    item.serviceParamData = serviceParam;
		    
		    //对象聚合
		    item.viewobject = cache.obj;
		    
		    item.uniqueId=ShaU.encodeStr(dxid + cache.obj.name);
		    
		    return item;
		 }catch(Exception e) {
			 log4j.error("SearchServ.theSearchItem() 异常",e); 
			 return null;
		 }
	}

	/**
	 * Each index hit names its object in the _type column and is reloaded from that object's
	 * table. Ids come from a local counter starting at 1, and no parent link is set. A row that
	 * throws is logged and skipped.
	 */
	private List<SearchItemB> listMode_multiple(List<Map<String, Object>> list,Db gdba){//搜索多对象
		 List<SearchItemB> searchItemlist = new ArrayList<>();
		 long idcount = 0;
		 for(Map<String,Object> stringObjectMap : list) {
			 try {
			    Map<String,Object> row = stringObjectMap;
			    Map<String, Object> searchData = stringObjectMap;
			    
			    
			    String dxm = row.get("_type").toString();
			    ObjB viewob = AppB.objMap.get(dxm);
			    
			    String idName = viewob.idName;
			    
			    Long dxid = Long.parseLong(row.get(idName).toString());

			    row = findRowData(dxid,viewob,gdba);
			    if(row == null) continue;
			    //多对象搜索不分上级
			    Long sjdxid = null;
			    
			    //scope 
			    Integer jlztm = row.get("jlztm")==null ? null : Integer.valueOf(row.get("jlztm").toString());
			    
			    SearchItemB item = new SearchItemB();
			    item.ssObjName = dxm;
			    item.ssObjIdName = idName;
			    item.ssObjId = dxid;
			    item.sjdxid = sjdxid;
			    item.jlztm = jlztm;
			    item.rowData = row;
			    item.searchData = searchData;
			    item.id = ++idcount;
			    
			    //serviceParamData用于存储主要service的参数数据
			    Map<String, Object> serviceParam = new HashMap<>();
			    serviceParam.put(idName, dxid);
			    serviceParam.put("ssObjName", dxm);
			    serviceParam.put("ssObjId", dxid);
			    item.serviceParamData = serviceParam;
			    
			    //对象聚合
			    item.viewobject = viewob;
			    
			    searchItemlist.add(item);
			 } catch (Exception e) {
			  log4j.error("SearchServ.listMode_multiple( 异常",e);
			 }
		 }
		 return searchItemlist;
	}

	/**
	 * Builds the query by appending dxid to the object's searchPobjDbSql. An empty result is
	 * logged and returned as null.
	 */
	private Map<String,Object> findRowData(Long dxid,ObjB viewob,Db gdba) throws Exception {
		    Map<String,Object> row = gdba.doSelMap(viewob.searchPobjDbSql + dxid);
		    
		    if(row.isEmpty()) {
		    	SsLog.print(String.format("%1$s(%2$s)", viewob.name,dxid) + " id not found");
		    	return null;
		    }
			return row;
	}

	//是否查看功能
	private boolean isViewService(Map<String,String> requestParam) {
		   String dataType = requestParam.get("dataType");
		   return  "bdplay".equals(dataType)||"play".equals(dataType);
	}
	
	//列草稿箱的数据
	public String draft(Map<String,String> requestParam,Map<String,String> magicData)throws Exception{//查询sq表中审核中的数据，转换成列表页对象
		 HttpServletRequest request = this.req;
		 Db gdba =super.fetchDba();
		
		try {
			
			ObjB vo = AppB.objMap.get(obj);
			
			String pFieldName = ObjU.rdPobjIdName(vo,requestParam.get("requestParentViewObject"));
			String sjdxid = requestParam.get(pFieldName);// parentid field
			//只接受数字id，其余按 null 查询
			String sjdxidSql = (sjdxid != null && sjdxid.matches("-?\\d+")) ? sjdxid : "null";

			String sql = "select SQID,DXM,DXID,LBM,CSC from SQ where LCZTM=1 and SJDXID="+sjdxidSql+" order by SQID desc";
			SsLog.print("draft："+sql);
			List<Map<String,Object>> sqList = gdba.doSelMapList(sql);//sq表（审核中）
			List<Map<String,Object>> objectList = new ArrayList<>();
			
			for(Map<String,Object> sq:sqList) {
				String dxm = String.valueOf(sq.get("dxm"));
				if(!dxm.equals(vo.name)) continue;//只保留当前对象
				
				String beanSql = vo.searchCobjDraftSql + sq.get("dxid");//草稿箱的数据的sql
			    Map<String,Object> bean = gdba.doSelMap(beanSql);
			    if(bean.isEmpty()) continue;
			    
			    Map<String,Object> first = new HashMap<>();
			    Map<String,Object> second = new HashMap<>();
			   
			    Map<String,Object> service = new HashMap<>();
			    
			    // Each record gets its own copy of magicData, with the record id under both idName
			    // and ssObjId.
			    Map<String,String> param = new HashMap<>(magicData);
			    String idValStr = String.valueOf(bean.get(vo.idName));
			    param.put(vo.idName, idValStr);
			    param.put("ssObjId", idValStr);

			    if(vo.nameField != null) {
				    first.put("value", bean.get(vo.nameField.name));
				    first.put("field", vo.nameField);//一定非空
			    }
			    ObjFuncB playFunction = vo.funcMap.get("play");
			    Map<String, Object> wholeMap = new HashMap<>();
				wholeMap.put("thisbeanmap", bean);
			    Map<String,Object> play = ObjU.makeFuncMap(playFunction,vo,wholeMap,false);
			    play.put("title", ObjU.makeTitleByMap(playFunction,vo,bean));
			    play.put("param",new Gson().toJson(param));
			    if(MdU.isReqByMd(request)) {
			    	play.put("param_name", vo.idName);
					play.put("param_value", bean.get(vo.idName).toString());
					play.put("ssServ", play.get("service"));
				}
			    service.put("play", play);
			    
			    // Edit and change buttons are built only for requests that are not view-only.
			    if(!isViewService(requestParam)) {//非查看功能
					ObjFuncB updateFunction = vo.funcMap.get("edit");
					Map<String,Object> update = ObjU.makeFuncMap(updateFunction,vo,wholeMap,false);
					update.put("title", ObjU.makeTitleByMap(updateFunction,vo,bean));
					update.put("param",new Gson().toJson(param));
					if(MdU.isReqByMd(request)) {
						update.put("param_name", vo.idName);
						update.put("param_value", bean.get(vo.idName).toString());
						update.put("ssServ", update.get("service"));
					}
					service.put("update", update);
					
					ObjFuncB changeFunction = vo.funcMap.get("chg");
					Map<String,Object> change = ObjU.makeFuncMap(changeFunction,vo,wholeMap,false);
					change.put("title", ObjU.makeTitleByMap(changeFunction,vo,bean));
					
					// bdlbm and sqid are added after the update param JSON has been built, so only
					// the change button's param carries them.
					param.put("bdlbm",String.valueOf(sq.get("lbm")));
					param.put("sqid",String.valueOf(sq.get("sqid")));
					change.put("param",new Gson().toJson(param));
					if(MdU.isReqByMd(request)) {
						change.put("param_name", vo.idName);
						change.put("param_value", bean.get(vo.idName).toString());
						change.put("ssServ", change.get("service"));
					}
					service.put("change", change);
			    }
			    service.put("lbm",sq.get("lbm").toString());
			    
			    
			    ObjFieldB abstractField = vo.absField;
			    ObjFieldB bodyField = vo.bodyField;
			    
			    Object abstractFieldValue = abstractField==null ? null : bean.get(abstractField.name);
			    Object bodyFieldValue = bodyField==null ? null : bean.get(bodyField.name);
				String v1 = ObjU.toPlayDescByFieldVal(abstractFieldValue,abstractField);
				String v2 = ObjU.toPlayDescByFieldVal(bodyFieldValue,bodyField);
			    // The abstract field is preferred over the body field. Body text is cut to its
			    // first 145 characters.
			    if(StringUtils.isNotBlank(v1)){
			    	second.put("value", v1);
				    second.put("field", abstractField);
				    second.put("isAbstract",true);
			    }else if(StringUtils.isNotBlank(v2)){
				    second.put("field", bodyField);
				    second.put("isBody",true);
				    second.put("value", v2);
				    if(v2.length()>145) {
				    	second.put("value", v2.subSequence(0, 145));
				    }
			    }
			    
			    //藏点字段
			    List<List<Map<String, Object>>> third = new LinkedList<>();
			    List<ObjFieldB> targetFields = vo.catFieldList;
			    third.add(new LinkedList<>());
			    int rNum = 0;
			    int rowcount = 0;
			    // Fields are split into rows by position, and blank values still count toward that
			    // position. The first row holds fields 1–9, then each later row holds ten: field
			    // 10 starts row 1 and field 20 starts row 2. third always keeps at least one list.
			    for(ObjFieldB f:targetFields) {
			    	Object value = bean.get(f.name);
			    	Map<String,Object> temp = new HashMap<>();
			    	// A field with a cbName keeps its raw value; any other field is converted to
			    	// its display text.
			    	temp.put("value", StringUtils.isBlank(f.cbName)?ObjU.toPlayDescByFieldVal(value, f):value);
			    	temp.put("field", f);
		    		if(++rowcount>=10) {
		    			rNum++;
		    			third.add(new LinkedList<>());
		    			rowcount=0;
		    		}
		    		if(value == null || StringUtils.isBlank(value.toString())) {
		    			continue;
		    		}
		    		third.get(rNum).add(temp);
			    }

			    List<Map<String, Object>> forth = new ArrayList<>();
				
				int lbm = Integer.parseInt(String.valueOf(sq.get("lbm")));
			    // For a change request (lbm 11), the CSC JSON is parsed into a map, and
			    // BpmU.rdChgField turns it into field name → [old, new]. Unknown fields and id
			    // fields are skipped. A type 9 field also gets a cmsBdList built from the new
			    // value.
			    if(lbm==11) {//变更申请，列出变化的字段
					String blStr = (String) sq.get("csc");
					Map<String, String> bl = new Gson().fromJson(blStr, new TypeToken<Map<String, String>>() {}.getType());

				   Map<String,List<String>> wdObject = BpmU.rdChgField(bl);	//FieldName:[oldValue,newValue]
				  
				   if(wdObject != null) {
					   for(String key:wdObject.keySet()) {
						   Map<String,Object> map = new HashMap<>();
						   ObjFieldB fff = vo.fieldMap.get(key);	//FieldName
						   if(fff==null || fff.isId) continue;
						   map.put("name", fff.desc);
						   map.put("field", fff);
						   if(fff.type == 9) {
							   map.put("cmsBdList", CmsU.rdChgList(wdObject.get(key).get(1),null));
						   }
						   map.put("oldValue1", wdObject.get(key).get(0));
						   map.put("newValue1", wdObject.get(key).get(1));
						   map.put("oldValue", ObjU.toPlayDescByFieldVal(wdObject.get(key).get(0),fff));
						   map.put("newValue", ObjU.toPlayDescByFieldVal(wdObject.get(key).get(1),fff));
						   forth.add(map);
					   }
				   }
			    }//end change
				 
				Map<String, Object> thumbnail = new HashMap<>();
			    // A failure while reading the thumbnail is logged, and the record is still listed
			    // without it.
			    try {
					ObjFieldB thumbnailField = vo.thnField;//非必要
				    if(thumbnailField != null) {
					    Object v = bean.get(thumbnailField.name);
					    if(v != null) {
						    thumbnail.put("value", ObjU.toPlayDescByFieldVal(v, thumbnailField));
						    thumbnail.put("field", thumbnailField);//一定非空
					    }
				    }
			    }catch(Exception e) {
			    	log4j.error("SearchServ.draft( 异常",e);
			    }
			    
				Map<String,Object> map = new HashMap<>();
			    
			    // Each empty section is stored as null.
			    map.put("thumbnail", thumbnail.isEmpty() ? null : thumbnail);
				map.put("first", first.isEmpty() ? null : first);
				map.put("second",second.isEmpty() ? null : second);
				map.put("third",third.isEmpty() ? null : third);
				map.put("forth",forth.isEmpty() ? null : forth);
				map.put("sqid", sq.get("sqid"));
				map.put("service", service);
				objectList.add(map);
			}
			request.setAttribute("cgxList", objectList);
			
			return "default_forward";
		}catch(Exception e) {
			log4j.error("SearchServ.draft( 异常",e);
			throw e;
		}
	}
	
}
