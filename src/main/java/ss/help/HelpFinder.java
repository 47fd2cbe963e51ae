/*
 * Finds help stored under the web root's help directory and renders it as hidden HTML plus a
 * script. Each lookup key joins the page's md5Name, a fixed tag and the object name, MD5-hashes
 * the result, and appends a suffix naming one of three files: a design file (title, size, code), a
 * data/index.html content file, or an index file of element names. findScript combines page-level
 * help, per-element help listed in the index, and, for tabbed pages, the page help of each tab
 * token, found through a nested finder. Page, object, directory and skin are fixed at
 * construction.
 */
package ss.help;

import base.SsC;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.PageContext;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

import ss.AppB;
import ss.cmn.file.FileU;
import ss.db.DbU;
import ss.editor.EditorContU;
import ss.obj.ObjB;
import ss.obj.ObjC;
import ss.obj.ObjFuncB;
import ss.obj.ObjU;
import ss.page.PageB;
import ss.serv.ServTagB;
import ss.skin.SkinB;
import ss.skin.SkinU;
import ss.token.TokenU;

public class HelpFinder {

	/**
	 * Null when the page id is blank or absent from AppB.pageMap. The key strings then use their
	 * no-page form.
	 */
	private PageB page;
	private final ObjB obj;
	private final  String dir;
	private final String skinName;
	
	private final HttpServletRequest req;
	
	/**
	 * Builds two parts: hidden xmp blocks holding each help body, and a willhelp() script that
	 * registers icons by the same md5Code. The code ties each script call to its xmp id.
	 */
	public String findScript(PageContext pageContext){
		HttpSession session=req.getSession();
		
		StringBuilder data=new StringBuilder();
		
		StringBuilder sb=new StringBuilder("<script>function willhelp(){\r\n");
		
		//加载帮助主体   全局帮助
		HelpB wo=findAllHelp();
		if(wo!=null){
			data.append("<xmp id=\"helpcontent"+wo.md5Code+"\" style=\"display:none\">"+EditorContU.compToEdit(wo.cont,session)+"</xmp>\r\n");
			//加载帮助图标
			sb.append("setupWdHelpIcon('"+wo.title+"','"+wo.size+"','"+wo.md5Code+"');");
		}
		
		//全局帮助挂在各个元素上
		List<String> in=getIndex();
		// Gson returns null when the index file holds "null", hence the check.
		if(in!=null){
			for(String n:in){
				wo=findAllElementHelp(n);
				if(n!=null&&wo!=null){
					data.append("<xmp id=\"helpcontent"+wo.md5Code+"\" style=\"display:none\">"+EditorContU.compToEdit(wo.cont,session)+"</xmp>\r\n");
					// Each element with help gets its own hidden content block and a call naming
					// the element, title, size and code.
					sb.append("onRightfollowAjaxAlterHtmlByDom(\""+n+"\" ,\""+wo.title+"\",\""+wo.size+"\",\""+wo.md5Code+"\");\r\n");
				}
			}
		}
		
		
		//加载页面帮助
		Object informationstr=pageContext.getAttribute("wdpageinformation");
		if(informationstr!=null){
		    // Gson yields null for empty input, which is replaced by an empty map below.
		    Map<String, Object> information=new Gson().fromJson(String.valueOf(informationstr), new TypeToken<Map<String, Object>>(){}.getType());
		    if(information==null){
		    	information=new HashMap<String,Object>();
		    }
		    StringBuilder tokenList=(StringBuilder)pageContext.getAttribute("wdPageTokenList");
			// hastab must be the JSON string "1". Gson reads a bare number into a Double, whose
			// text is "1.0".
			if(tokenList!= null && information.get("hastab")!=null && information.get("hastab").toString().equals("1")){
				for(String tokenstr:tokenList.toString().split(",")){
					if(tokenstr!=null){
			        	String dest="";
			        	ServTagB token=TokenU.rdServTag(tokenstr);
			        	// Tokens lacking a destination or service name are skipped.
			        	if(token!=null  && StringUtils.isNotBlank(token.dest) && StringUtils.isNotBlank(token.servName)){
				        	
				        	dest=token.dest;
				        	ObjB viewobj=ObjU.rdObjByToken(token);
					        ObjFuncB fun=ObjU.rdFuncByToken(tokenstr, viewobj);
					        // When a tab's token refers to this finder's object through a subpage
					        // function, and the object has pages, the help is looked up for the
					        // computed "_inp" subpage instead of the token's destination.
					        if(obj!=null && viewobj!=null && viewobj.name.equals(obj.name)  && fun!=null && !obj.pageMap.isEmpty() && ObjC.FUNC_nameListBySubpage.contains(fun.name)){
					        	Map<String,Object> wholeMap=new HashMap<String,Object>();
							    wholeMap.put("request",req);
							    wholeMap.put("thisfunction",fun);
							    wholeMap.put("thisbeanmap",DbU.rdPoMapByReq(obj,req));
							    //该功能使用了子页面
					        	dest=ObjU.rdObjPageName("_inp",obj,wholeMap);
					        }
					        // A nested finder looks up the tab page's own page-level help. The tab
					        // token is passed to the script so the help attaches to that tab.
					        HelpFinder hp=new HelpFinder(dest,viewobj,req);
					        wo=hp.findAllHelp();
							if(wo!=null){
								data.append("<xmp id=\"helpcontent"+wo.md5Code+"\" style=\"display:none\">"+EditorContU.compToEdit(wo.cont,session)+"</xmp>\r\n");
								sb.append("onRightfollowAjaxAlterHtmlByDom('','"+wo.title+"','"+wo.size+"','"+wo.md5Code+"','"+tokenstr+"');");
							}
				        }
					}
				}
			}
		}
		
		// Runs willhelp at once if the document is already loaded; otherwise it defers through
		// jQuery's ready handler.
		sb.append("\r\n};\r\n" +
				"if(document.readyState==\"complete\"){willhelp();}else{$(willhelp);}</script>");
		return data.toString()+sb;
	}
    
	/**
	 * 寻找元素对应的help文件
	 * 显示一个个元素对应help文件内容
	 * @param element 
	 * @return 
	 */
	public HelpB findAllElementHelp(String element){
		
		
		//主要是在design中存放帮助的title,size
		//对应的help的md5Code是在data中
		String path2=DigestUtils.md5Hex(sourceString_element(element))+"design";
		
		// Without a design file, the element has no help. For example, page md5Name "p1", element
		// "btn" and object "order" give the key source "@p1@all@btn@order".
		if(!new File(dir+path2).exists()){
			return null;
		}
		
		String src=FileU.rdStr(dir+path2);
		HelpB wo=new HelpB();
		Map<String,String> c=(Map<String,String>)new Gson().fromJson(src,new TypeToken<Map<String,String>>(){}.getType());
		wo.size=c.get("size");
		wo.title=c.get("title");
		wo.md5Code=c.get("code");
		// Level 4 marks element help; findAllHelp uses 3 for page help.
		wo.level=4L;
		
		String contentPath=DigestUtils.md5Hex(sourceString_element(element))+"data/index.html";
		
		wo.cont=FileU.rdStr(dir+contentPath);
		
		if(wo.cont!=null){
			// replaceAll treats the replacement as a pattern, so a "$" or "\" in the app or skin
			// name would be interpreted rather than copied.
			wo.cont=wo.cont.replaceAll("@project@", SsC.APP_name);
			wo.cont=wo.cont.replaceAll("@skin@", skinName);
		}
		
		
		return wo;
	}

	/**
	 * 查看所有该页面有帮助的元素，这里只查看都用index就可以了
	 * @return
	 */
	private List<String> getIndex(){
		List<String> result=new LinkedList<String>();
		// The index file lists the element names that have help on this page and object.
		String p=DigestUtils.md5Hex(sourceString_index())+"index";
		
		String indexStr=FileU.rdStr(dir+p);
		if(StringUtils.isNotBlank(indexStr)){
			result=new Gson().fromJson(indexStr,new TypeToken<List<String>>(){}.getType());
		}
		
		return result;
	}
	
	/**
	 * 查看页面上所有的帮助，查看其中代表所有的帮助就可以了
	 * @return
	 */
	public HelpB findAllHelp(){
		
		//主要是在design中存放帮助的title,size
		//对应的help的md5Code是在data中
		String path2=DigestUtils.md5Hex(sourceString_all())+"design";
		
		// Same layout as element help, but keyed on "@@all" or "@<md5Name>@all" plus the object
		// name, e.g. "@@all@order" when there is no page.
		if(!new File(dir+path2).exists()){
			return null;
		}
		
		String src=FileU.rdStr(dir+path2);
		HelpB wo=new HelpB();
		Map<String,String> c=(Map<String,String>)new Gson().fromJson(src,new TypeToken<Map<String,String>>(){}.getType());
		wo.size=c.get("size");
		wo.title=c.get("title");
		wo.md5Code=c.get("code");
		wo.level=3L;
		
		String contentPath=DigestUtils.md5Hex(sourceString_all())+"data/index.html";
		
		wo.cont=FileU.rdStr(dir+contentPath);
		
		if(wo.cont!=null){
			wo.cont=wo.cont.replaceAll("@project@", SsC.APP_name);
			wo.cont=wo.cont.replaceAll("@skin@", skinName);
		}
		
		
		return wo;
	}

	
	
	/**
	 * 获得MD5加密码元素对应的字符串
	 * @param elementName
	 * @return
	 */
	private String sourceString_element(String elementName){
		String str;
		if(page==null){
			// The element name comes before the object name in the key, matching how the help
			// files are named.
			str="@@all"+"@"+elementName;
		}else{
			str="@"+page.md5Name+"@all"+"@"+elementName;
		}
		
		if(obj!=null){
			str=str+"@"+obj.name;
		}

		
		return str;
	}

	/**
	 * 获得MD5加密码index对应的字符串
	 * @return
	 */
	private String sourceString_index(){
		String str;
		if(page==null){
			str="@@index";
		}else{
			str="@"+page.md5Name+"@index";
		}
		if(obj!=null){
			str=str+"@"+obj.name;
		}

		return str;
	}
	
	
	/**
	 * 获得MD5加密码all对应的字符串
	 * @return
	 */
	private String sourceString_all(){
		
		String str;
		if(page==null){
			str="@@all";
		}else{
			str="@"+page.md5Name+"@all";
		}
		if(obj!=null){
			str=str+"@"+obj.name;
		}

		return str;
	}
    
	 
	
	public HelpFinder(String bjid,ObjB vo,HttpServletRequest request){
		obj=vo;
		if(StringUtils.isNotBlank(bjid)) page=AppB.pageMap.get(bjid);
		dir=AppB.webRoot+"date/help/";
		req=request;
		SkinB s=SkinU.rdSkinBySess(request.getSession());
		skinName=s.name;
	}
}
