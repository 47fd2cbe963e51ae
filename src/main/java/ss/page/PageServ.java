/*
 * Service endpoints that answer the browser with JSON describing how to open a page or an object
 * function. loadPageParm decodes a token, finds the page and optionally an object record, and
 * returns size plus either function parameters or fit heights. makeFuncParmByA builds one
 * function's parameters and, when WebU.isMdByAgent rejects the User-Agent, hides service and dest
 * inside fresh tokens with /service URLs, one per matching sub-page plugin; otherwise it returns
 * names and parameter strings directly.
 */
package ss.page;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ss.AppB;
import ss.WebU;
import ss.db.Db;
import ss.db.DbU;
import ss.db.Po;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.obj.ObjC;
import ss.obj.ObjFuncB;
import ss.obj.ObjPageB;
import ss.obj.ObjU;
import ss.search.SearchU;
import ss.serv.Serv;
import ss.serv.ServB;
import ss.serv.ServTagB;
import ss.serv.ServU;
import ss.token.TokenU;
import ss.user.UserU;

public class PageServ extends Serv{
	public void loadPageParm() throws Exception{
		HttpServletRequest request = this.req;
		Db gdba = super.fetchDba();
		Gson gson = new Gson();
		
		String tokenString=request.getParameter("tokenstring");
		ServTagB token = TokenU.rdServTag(tokenString);
		// When the token or the page it names is not found, the method returns before writing,
		// leaving the response body empty.
		if(token==null) return;
		String bjid = token.dest;
		String serviceName = token.servName;
		// Gson reads JSON numbers into an Object map as Double, which is why the id below is
		// checked for Number and converted with longValue, e.g. 12.0 becomes 12.
		Map<String, Object> paramMap = StringUtils.isNotBlank(token.parmStr)?gson.fromJson(token.parmStr, new TypeToken<Map<String, Object>>(){}.getType()):null;
		Map<String, Object> wholeMap = new HashMap<>();
		wholeMap.put("request", request);
		
		PageB pageobj = AppB.pageMap.get(bjid);
		ObjB vo = null; ObjFuncB fun = null;
		if(pageobj==null) return;
		
		Map<String, Object> r;
		Map<String, Object> result = new HashMap<>();
		result.put("width", pageobj.width);
		result.put("height", pageobj.height);
		
		if(StringUtils.isNotBlank(serviceName)) {
			// The service's obj parameter names the object; a function is looked up only when that
			// object exists.
			ServB service = ServU.rdServB(serviceName, AppB.servMap);
			vo = AppB.objMap.get(service.parmMap.get("obj"));
			if(vo!=null) fun = ObjU.rdFuncByName(serviceName, bjid, vo);
		}
		// When the parameters carry the object's id, the record is loaded and its fields merged
		// over the parameters.
		if(vo!=null&&paramMap!=null&&vo.idName!=null&&paramMap.get(vo.idName)!=null) {
			Po bean = gdba.doSelPoById(paramMap.get(vo.idName) instanceof Number ? ((Number) paramMap.get(vo.idName)).longValue() : Long.parseLong(String.valueOf(paramMap.get(vo.idName))), vo.poClazz, null);
			paramMap.putAll(DbU.toMapByPo(bean, false));
		}
		
		// With a function, its parameter map is returned minus service and dest; without one, fit
		// heights are added only when above zero.
		if(fun!=null) {
			wholeMap.put("thisfunction", fun);
			wholeMap.put("thisbeanmap", paramMap);
			r = ObjU.makeFuncMap(fun,vo,wholeMap,false);
			if(r!=null) {
				r.remove("service");r.remove("dest");
				result.putAll(r);
			}
		}else {
			FithParmB fitheight = PageU.rdFithParmByHtml(pageobj, vo, wholeMap);
			if(fitheight!=null){
				if(fitheight.maxHeight>0) result.put("maxHeight", fitheight.maxHeight);
				if(fitheight.minHeight>0) result.put("minHeight", fitheight.minHeight);
			}
		}
		this.fetchWriter().write(gson.toJson(result));
	}
	
	/**
	 * Reads objName and funcName from the request and writes one JSON object describing how to
	 * call that function.
	 */
	@SuppressWarnings("unchecked")
	public void makeFuncParmByA() throws Exception{
		HttpServletRequest request = this.req;
		Map<String, Object> r,result=new HashMap<>();
		String objName = request.getParameter("objName");
		String funcName = request.getParameter("funcName");
		ObjB viewobj = AppB.objMap.get(objName);
		// Unknown object or function names end the call with an exception instead of a JSON
		// answer.
		if(viewobj==null) throw new Exception("object查找失败!");
		ObjFuncB f = viewobj.funcMap.get(funcName);
		if(f==null) throw new Exception("function查找失败!");
		Gson gson = new Gson();
		Writer writer = this.fetchWriter();
		Map<String, Object> wholeMap=new HashMap<>();
		wholeMap.put("thisfunction", f);
		wholeMap.put("request", request);
		r = ObjU.makeFuncMap(f,viewobj,wholeMap,false);
		if(!WebU.isMdByAgent(request.getHeader("User-Agent"))){
			Long yyhid = UserU.rdOrigUserIdBySess(request.getSession());
			// The token is tied to the session's original user id and carries service and dest,
			// which are then removed so the client sees only the token and the URL built from it.
			String str, token=TokenU.makeToken(yyhid, r.get("service")==null?"":String.valueOf(r.get("service")), "", r.get("dest")==null?null:String.valueOf(r.get("dest")), false);
			r.remove("service");r.remove("dest");
			str="/service?ssToken="+token;
			r.put("url", str);
			r.put("token", token);
			// Functions listed in FUNC_nameListBySubpage get one entry per plugin that passes its
			// filter; thisbeanmap becomes just the plugin key, e.g. key name k and value 2 give
			// param k:2.
			if(!viewobj.pageMap.isEmpty()&&ObjC.FUNC_nameListBySubpage.contains(f.name)){
				List<Map<String, Object>> pluginList=new ArrayList<>();
				for(ObjPageB plugin:viewobj.pageMap.values()){
					if(!SearchU.matchPluginFilter(plugin, wholeMap)) {
						SsLog.print("no match filter:"+plugin.name);
						continue;
					}
					wholeMap.put("thisbeanmap", Map.of(viewobj.subpageKeyName,plugin.keyVal));
					Map<String, Object> temp = ObjU.makeFuncMap(f,viewobj,wholeMap,false);
					String param=viewobj.subpageKeyName+":"+plugin.keyVal;
					token=TokenU.makeToken(yyhid, temp.get("service")==null?"":String.valueOf(temp.get("service")), param, temp.get("dest")==null?null:String.valueOf(temp.get("dest")), false);
					temp.remove("service");temp.remove("dest");
					str="/service?ssToken="+token;
					temp.put("url", str);
					temp.put("token", token);
					temp.put("pluginDesc", plugin.playDesc);
					pluginList.add(temp);
				}
				r.put("pluginList", pluginList);
			}
			result.putAll(r);
			writer.write(gson.toJson(result));
		}else{
			// r is merged last, so any name, dest or dxidName keys it holds override these.
			result.put("name", f.servName);
			result.put("dest", f.dest);
			result.put("dxidName", viewobj.idName);
			if(!viewobj.pageMap.isEmpty()&&ObjC.FUNC_nameListBySubpage.contains(f.name)){
				List<Map<String, Object>> pluginList=new ArrayList<>();
				for(ObjPageB plugin:viewobj.pageMap.values()){
					if(!SearchU.matchPluginFilter(plugin, wholeMap)) {
						SsLog.print("no match filter:"+plugin.name);
						continue;
					}
					wholeMap.put("thisbeanmap", Map.of(viewobj.subpageKeyName,plugin.keyVal));
					Map<String, Object> temp = ObjU.makeFuncMap(f,viewobj,wholeMap,false);
					String param=viewobj.subpageKeyName+":"+plugin.keyVal;
					// Here the plugin key travels as a plain param string instead of inside a
					// token.
					temp.put("param", param);
					temp.put("pluginDesc", plugin.playDesc);
					pluginList.add(temp);
				}
				r.put("pluginList", pluginList);
			}
			result.putAll(r);
			writer.write(gson.toJson(result));
		}
	}
}
