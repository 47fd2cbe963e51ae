/*
 * JSP tag handler whose name attribute selects what it prepares for an object page: the current
 * object's id and names, the include path of an input or base-info sub-page, mini-info data, or a
 * tab list. Every branch first resolves the object definition from the request through
 * ObjU.rdObjByReq and returns quietly when none is found. loadObj stores ssObjId as a request
 * attribute, and wrObjPageByPageContext and loadFunc read it back, so they only see an id if an
 * obj tag, or other code, has already set it on the same request. The tag never renders a body.
 */
package ss.page;

import com.google.gson.Gson;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

import ss.db.Db;
import ss.db.DbU;
import ss.db.Po;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.obj.ObjU;
import ss.serv.ServTagB;
import ss.token.TokenU;

public class DataTag extends TagSupport{
	private static final long serialVersionUID = 1L;	

	/**
	 * Set from the tag's name attribute; selects the branch in doStartTag and, in the default
	 * branch, is also handed to TabU.combTabVal as the tab values.
	 */
	private String name;
	private static final Logger log4j = LogManager.getLogger(DataTag.class);
	
	@Override
	public int doStartTag() throws RuntimeException, JspException {
		// Any name other than the four listed falls to loadFunc; an SQLException from a branch is
		// rethrown wrapped in an unchecked exception.
		try{
	      switch (name){
	      case "obj":this.loadObj();break;
	      case "inp":this.wrObjPageByPageContext(PageC.PAGE_inpSfx);break;
	      case "pobjBaseInfoByChgCobj":this.wrObjPageByPageContext(PageC.PAGE_baseInfoSfx);break;
	      case "miniInfo":this.loadMiniInfo();break;
	      default:this.loadFunc();
	      }
	      return SKIP_BODY;
	    }catch( SQLException e ){
	      throw new RuntimeException( e );
	    }
	}
	
	public void setName(String value){name = value;}
	
	/**
	 * Builds one mini-info map for the current object and exposes it as a single-element list
	 * under the request attribute objectList.
	 */
	private void loadMiniInfo(){
		ServletRequest _request = super.pageContext.getRequest();
		HttpServletRequest request = (HttpServletRequest) _request;
		ObjB viewobj = ObjU.rdObjByReq(request);
		if(viewobj==null){
			SsLog.print("XXXXXXXX，DataTag.loadMiniInfo()，查找对象失败");
			return;
		}
		String idName = viewobj.idName;
		try(Db wdgdba = Db.makeConn()){
			// The id comes from the request parameter named after the object's id field, falling
			// back to a request attribute of that name.
			String id = request.getParameter(idName);
			if(StringUtils.isBlank(id)){
				Object attrVal = request.getAttribute(idName);
				if(attrVal!=null) id= String.valueOf(attrVal);
			}
			Po bean;
			// A non-numeric id makes parseLong throw, which the catch below logs, leaving
			// objectList unset.
			if(StringUtils.isBlank(id)){
				//单页
				bean = DbU.rdPoByReq(viewobj, request);
			}else{
				//自动带出
				bean = wdgdba.doSelPoById(Long.parseLong(id), viewobj.poClazz, null);
			}
			List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
            Map<String, Object> minmap = ObjU.rdMiniInfoData(viewobj, bean,request, wdgdba);
            objectList.add(minmap);
            request.setAttribute("objectList", objectList);
		}catch(Exception e){
			log4j.error("TabTag.doStartTag() 异常",e);
		}
	}
	
	/**
	 * Resolves the sub-page for the given suffix and publishes its path as the page attribute
	 * include_input, or the error page plus a msg attribute when no sub-page exists.
	 */
	private void wrObjPageByPageContext(String pageSfx) throws SQLException{
		ServletRequest _request = super.pageContext.getRequest();
		HttpServletRequest request = (HttpServletRequest) _request;
		ObjB viewobj = ObjU.rdObjByReq(request);
		if(viewobj==null){
			SsLog.print("XXXXXXXX，DataTag.loadMiniInfo()，查找对象失败");
			return;
		}
		String dxid=null;
		if(request.getAttribute("ssObjId")!=null) dxid = String.valueOf(request.getAttribute("ssObjId"));
		
		Map<String, Object> wholeMap=new HashMap<String, Object>();
		wholeMap.put("request", request);
		wholeMap.put("thisbeanmap", DbU.rdPoMapByReq(viewobj, request));
		wholeMap.put("thisfunction", ObjU.rdFuncByReq(request,viewobj));
		// wholeMap is passed in because rdObjPageName is the only place pluginkeymap and
		// plugindefmap can come from before they are read below.
		String bjid = ObjU.rdObjPageName(pageSfx, viewobj, wholeMap);
		if(bjid!=null) {
			// Only when there is no object id: default values overwrite same-named keys, then each
			// pair becomes a request attribute for the included page.
			if(StringUtils.isBlank(dxid)&&wholeMap.get("pluginkeymap")!=null) {
				@SuppressWarnings("unchecked")
				Map<String, String> keymap = (Map<String, String>) wholeMap.get("pluginkeymap");
				@SuppressWarnings("unchecked")
				Map<String, String> defMap = (Map<String, String>) wholeMap.get("plugindefmap");
				if(!defMap.isEmpty()) keymap.putAll(defMap);
				for(Entry<String, String> entry: keymap.entrySet()) request.setAttribute(entry.getKey(), entry.getValue());
			}
			String tokenstr = request.getParameter("ssToken");
			ServTagB token;
			// When the request carries an ssToken that resolves, the chosen page is recorded in
			// that token's run parameters under includepage, creating the map on first use.
			if(tokenstr!=null&&(token = TokenU.rdServTag(tokenstr))!=null){
				if(token.runParmMap==null) token.runParmMap=new HashMap<String, String>();
				token.runParmMap.put("includepage",bjid);
			}
			pageContext.setAttribute("include_input", PageU.cmptPagePath(bjid));
		}else{
			request.setAttribute("msg", String.format("录入部件不存在：%s", viewobj.name));
			pageContext.setAttribute("include_input", "/page/errMsg.jsp");
		}
	}
	
	private void loadObj(){
		String dxid;
		ServletRequest _request = super.pageContext.getRequest();
		HttpServletRequest request = (HttpServletRequest) _request;
		ObjB viewobj = ObjU.rdObjByReq(request);
		if(viewobj==null){
			SsLog.print("XXXXXXXX，DataTag.loadMiniInfo()，查找对象失败");
			return;
		}
		String idName = viewobj.idName;
		try {
			// The id is read by evaluating an EL expression named after the id field, so it
			// resolves from any scoped attribute of that name; a failed evaluation is logged and
			// treated as no id.
			dxid = (String) ExpressionEvaluatorManager.evaluate("", "${"+idName+"}", String.class, pageContext);
		} catch (JspException e) {
			dxid=null;
			log4j.error("DataTag.loadObj() 异常",e);
		}
		// Only a non-blank id is stored, so later tags see no ssObjId when the id is blank.
		if(StringUtils.isNotBlank(dxid)) request.setAttribute("ssObjId",dxid);
		request.setAttribute("ssObjName",viewobj.name);
		request.setAttribute("ssObjIdName",viewobj.idName);
		// With a parent object name, the child's field referring to the parent is looked up; its
		// name and value are exposed only when the request also carries that field as a parameter.
		if(request.getParameter("requestParentViewObject")!=null){
			String pName = (String) request.getParameter("requestParentViewObject");
			String pfName = ObjU.rdPobjIdName(viewobj, pName);
			if(pfName!=null&&request.getParameter(pfName)!=null){
				request.setAttribute("pdxidValue",request.getParameter(pfName));
				request.setAttribute("pdxidName",pfName);
			}
		}
	}
	
	private void loadFunc() throws SQLException{
		String dxid,idName;
		
		ServletRequest _request = super.pageContext.getRequest();
		HttpServletRequest request = (HttpServletRequest) _request;
		ObjB viewobj = ObjU.rdObjByReq(request);
		if(viewobj==null){
			SsLog.print("XXXXXXXX，DataTag.loadMiniInfo()，查找对象失败");
			return;
		}
		idName = viewobj.idName;

		dxid=null;
		if(request.getAttribute("ssObjId")!=null) dxid = String.valueOf(request.getAttribute("ssObjId"));

		Map<String, String> tokenParam = TabU.makeTokenParm(viewobj,idName,dxid,pageContext,request);

		Map<String, Object> wholeMap=new HashMap<String, Object>();
		wholeMap.put("request", request);
		wholeMap.put("thisbeanmap", DbU.rdPoMapByReq(viewobj, request));
		wholeMap.put("token", tokenParam);
		
		// permission carries the jlztm value and the request into cmptTab alongside the token
		// parameters in wholeMap.
		Map<String, Object> permission = new HashMap<String, Object>();
		permission.put("jlztm", TabU.rdJlztm(viewobj, pageContext));
		permission.put("request", request);
		
		Map<String, String> tabValue = TabU.combTabVal(this.name);
		TabRunB ct = TabU.cmptTab(viewobj, tabValue, wholeMap, permission, false);
		if(ct.noAuth){
			PrintWriter writer = new PrintWriter(super.pageContext.getOut());
			// The notice goes into the page output, but the code still goes on to set page
			// attributes.
			writer.write("<span style=\"color: red;\">*** 没有服务授权 ***</span>");
		}
		// With a reqName, only the function attributes are published under that name, and an empty
		// map publishes nothing; otherwise height and tab list are set.
		if(ct.reqName!=null){
			if(!ct.funcAtrMap.isEmpty()) super.pageContext.setAttribute(ct.reqName,ct.funcAtrMap);
		}else{
			// Written as an object-literal string, e.g. minHeight 100 and maxHeight 400 give
			// {minHeight:100,maxHeight:400}.
			this.pageContext.setAttribute("tabHeight", "{minHeight:"+ct.minHeight+",maxHeight:"+ct.maxHeight+"}");
			Gson gson = new Gson();
			for(Map<String, Object> map : ct.tabList){
				for(Entry<String, Object> e : map.entrySet()){
					// The param value is serialized, Java escapes undone, and two characters cut
					// from each end, e.g. a map k=v serializes to {"k":"v"} and becomes k":"v; the
					// break stops iterating right after the map gains paramStr.
					if("param".equals(e.getKey())){
						String paramStr = StringEscapeUtils.unescapeJava(gson.toJson(e.getValue()));
						paramStr = paramStr.substring(2,paramStr.length()-2);
						map.put("paramStr", paramStr);
						break;
					}
				}
			}
			this.pageContext.setAttribute("tabList", ct.tabList);
		}
	}
}
