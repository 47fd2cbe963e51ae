/*
 * Page helpers that build JSP paths for a page name, strip page-type suffixes from file names and
 * work out fit-height sizing from a page's JSP source. They also build list row-height URL
 * parameters, evaluate @{...}@ script placeholders and hash page names. For sizing, the page's JSP
 * is read under AppB.webRoot once per page name and the scanned tag data is cached in
 * AppB.htmlFithParmMap. Each call then turns the cached block descriptors and ss:tab entries into
 * min/max heights, recursing into an included input page and using paseSymbol to evaluate a
 * block's enable expression.
 */
package ss.page;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cmn.file.FileU;
import ss.log.SsLog;
import ss.log.ThdLog;
import ss.obj.ObjB;
import ss.obj.ObjU;

/**
 *<p> Title: Page Utility
 * <p> Description:用来处理一些页面相关的功能</p >
 */
public class PageU {
    private static final Logger log4j = LogManager.getLogger(PageU.class);
    
    /**
     * 拆分界面存放相对路径和文件名，本地的是page/stdList.jsp,jar中是/page/stdList.jsp
     * @param pageName 页面ID
     * @return 存放相对路径和文件名
     */
    public static String cmptPageFileName(String pageName) {
    	// This form has no leading slash so it can be appended directly to AppB.webRoot, as
    	// rdFithParmByHtml does; e.g. "stdList" gives "page/stdList.jsp".
    	if(pageName==null) return null;
        return "page/" + pageName + ".jsp";
    }

    /**
     * 拆分界面存放相对路径和文件名，本地的是page/stdList.jsp,jar中是/page/stdList.jsp
     * @param pageName 页面ID
     * @return 存放相对路径和文件名
     */
    public static String cmptPagePath(String pageName) {
    	// Same as cmptPageFileName but with a leading slash, e.g. "stdList" gives
    	// "/page/stdList.jsp"; null in gives null out.
    	if(pageName==null) return null;
        return "/page/" + pageName + ".jsp";
    }
    /**
     * 去页面类型和扩展名 (输入:fw_FWSQ.ss.jsp输出:fw_FWSQ
     * @param fileName 文件名称
     * @return
     */
    public static String splitPageNameByFileName(String fileName) {
        String cutType=null;
        // Only ".ss.jsp" is tested for; every other name, including one without either suffix, is
        // passed to FileU.splitBaseName with ".home.jsp" as the suffix. A null fileName throws
        // here.
        if(fileName.endsWith(".ss.jsp")){
            cutType = ".ss.jsp";
            return FileU.splitBaseName(fileName, cutType);
        }
        cutType = ".home.jsp";
        return FileU.splitBaseName(fileName, cutType);
    }
    /**
     * 用于计算页面适应高度的各种参数<br/>
     * 
     * @param bjid 界面对象名
     * @param obj 对象实体
     * @return fithParmB
     */
    public static FithParmB rdFithParmByHtml(String bjid, ObjB obj) {
        // Looks up the cached PageB by name and passes a null wholeMap; an unknown name yields a
        // null page and so a null result, and any exception is logged and turned into null.
        try {
            // 页面缓存对象
            PageB pageobj = AppB.pageMap.get(bjid);
            return rdFithParmByHtml(pageobj, obj, null);
        } catch (Exception e) {
           log4j.error("PageU.rdFithParmByHtml( 异常", e);
            return null;
        }
    }
    public static FithParmB rdFithParmByHtml(PageB pageobj, ObjB obj, Map<String,Object> wholeMap) {
    	try {
    		// A null wholeMap is replaced by an empty map so the later get calls for "token" and
    		// "thisfunction" need no null checks.
    		wholeMap=wholeMap==null?new HashMap<String,Object>():wholeMap;
    		Object tmpObj = wholeMap.get("token");
    	 // When the caller's map carries a "token" entry, that same map is written to later
    	 // (dataType is put into it), so the caller sees the change; otherwise the new map is
    	 // simply discarded.
    	 Map<String, String> tokenParam = tmpObj == null ? new HashMap<String,String>() : (Map<String, String>)tmpObj; 
        if (pageobj == null) {
            return null;
        }
        String bjid = pageobj.name;
        // 页面缓存对象
        int gdgd = pageobj.fixHeight;
        // 最小调节高度
        int minHeight = 0;
        // 最大调节高度
        int maxHeight = 0;
        // 是否有填充调节的区块
        boolean hasWdFitHeight = false;
        // 填充剩余空间的区块
        boolean WdFitHeightIsTrue = false;
        // 是否有子标题
        boolean showTitle = false;
        //ss:fithOrDragh标签参数
       List<String> values = new ArrayList<>();
       int fitHeightbqgd = 0;
       String dataType="";
       List<Map<String, String>> orderList;
       //是否第一次计算标签参数
           Map<String, Object> fithParmMap = AppB.htmlFithParmMap.get(bjid);
           if(fithParmMap==null){
          String html = "";
          String nrwj = cmptPageFileName(pageobj.name);
          if (StringUtils.isBlank(nrwj)) return null;
          // A missing file is only logged; html stays empty, the method returns null and nothing
          // is cached, so the next call tries the file again.
          File bjFile = new File(AppB.webRoot + nrwj);
          if (bjFile.isFile()) {
             html = FileUtils.readFileToString(bjFile, StandardCharsets.UTF_8);
          }else{
              ThdLog.wrMsg("???? rdFithParmByHtml(，文件不存在：" + nrwj);
              SsLog.log("XXXXXXXX rdFithParmByHtml(，文件不存在：" + nrwj);
          }
          if(StringUtils.isBlank(html)) return null;
           dataType=findDataType(html);
          //ss:fithOrDragh,ss:labelHeight
          for(String reg: PageC.REG_fithOrDraghArr){
              // Matches are kept as raw strings, either the literal "true" or a JSON object, and
              // are parsed again on every call in the block loop below.
              Pattern wfhPattern = Pattern.compile(reg);
              Matcher m = wfhPattern.matcher(html);
              while (m.find()) {
                  values.add(m.group(2));//1左边括号位置，2内容
              }
          }
          for(String reg:PageC.REG_labelHeightArr){
               // Group 1 must parse as an integer, and the heights of all matched labels are
               // summed; e.g. labels of 30 and 20 give fitHeightbqgd 50. A non-numeric match
               // throws and the outer catch returns null.
               Pattern wfhPattern = Pattern.compile(reg);
              Matcher m = wfhPattern.matcher(html);
              while (m.find()) {
                  //行高
                  fitHeightbqgd += Integer.parseInt(m.group(1));
              }
          }
         //子标题
         if(html.contains("showTitle=\"true\"")){
             showTitle = true;
         }
         //节点顺序处理 tab参数
         orderList = findCommonwriteTab(html);
         
         fithParmMap =new HashMap();
         fithParmMap.put("showTitle",showTitle);
         fithParmMap.put("dataType",dataType);
         fithParmMap.put("values",values);
         fithParmMap.put("orderList",orderList);
         fithParmMap.put("fitHeightbqgd",fitHeightbqgd);
         AppB.htmlFithParmMap.put(bjid,fithParmMap);
        }else{
           // Values are read back through String.valueOf so that both the stored Boolean/Integer
           // objects and string forms parse.
           showTitle = Boolean.parseBoolean(String.valueOf(fithParmMap.get("showTitle")));
           dataType=(String) fithParmMap.get("dataType");
           values = (List<String>) fithParmMap.get("values");
           orderList = (List<Map<String, String>>) fithParmMap.get("orderList");
           fitHeightbqgd = Integer.parseInt(String.valueOf(fithParmMap.get("fitHeightbqgd")));
         }
        // 加上标签高度
        gdgd += fitHeightbqgd;
        // dataType is null when the JSP has no matching setAttribute call, and in that case the
        // token map is left untouched.
        if(dataType!=null){
            tokenParam.put("dataType",dataType);
        }
        FithParmB result = new FithParmB();
        if(showTitle) result.titlePlayable = true;
        // 是否含有填充剩余空间
        for (String value : values) {
            // 单区块的最大、最小高度和层级
            int max = -1, min = -1, top = -1;
            Map<String, String> v;
            if ("true".equals(value)) {
                WdFitHeightIsTrue = true;
                v = new HashMap<>();
            } else {
                v = new Gson().fromJson(value, new TypeToken<Map<String, String>>() {}.getType());
                if ("true".equals(v.get("fith"))) {
                    WdFitHeightIsTrue = true;
                }
            }
            boolean enable = true;
            String enablestr = v.get("enable");
            // The enable expression is evaluated only when the caller passed "thisfunction", with
            // obj.funcMap exposed as viewobject.funsMap. The attribute must contain its own
            // braces, e.g. "{expr}", to form an @{expr}@ placeholder; without them paseSymbol
            // returns the text unchanged and the block counts as disabled.
            if(wholeMap.get("thisfunction") != null && StringUtils.isNotBlank(enablestr)){
            	String enableVal = PageU.paseSymbol(Map.of("viewobject",Map.of("funsMap",obj.funcMap)), "@"+enablestr+"@");
            	enable = "1".equals(enableVal)||"true".equals(enableVal);
            	SsLog.print("fitheight enable:"+enablestr+"-"+enableVal);
            }
            if (!enable) {
				continue;
			}
            // rowType is taken before the parallel/level filter, so even skipped blocks can set
            // it, and the last non-blank value wins.
            String valStr = v.get("type");
            if(StringUtils.isNotBlank(valStr)){
            	result.rowType = valStr.trim();
            }
            // Because && binds tighter than ||, this skips parallel blocks and blocks whose lvl is
            // present but not exactly "1"; blocks with no lvl are kept.
            if ("true".equals(v.get("parallel")) || v.containsKey("lvl") && !"1".equals(v.get("lvl"))){
                continue;
            }
            // This is a substring test on the raw descriptor text, so the plain "true" value and
            // any JSON without "list" anywhere in it mark the page as having a fill block.
            if (!value.contains("list")) {
                hasWdFitHeight = true;
            }
            valStr = v.get("list");
            if(StringUtils.isNotBlank(valStr)){
            	result.isList = "true".equals(valStr.trim());
            }
            valStr = v.get("rowHeight");//每行高度
            if(StringUtils.isNotBlank(valStr)){
            	// Every non-digit is removed, so "24px" becomes 24 and "-5" becomes 5; a value
            	// with no digits left throws and the whole call returns null through the outer
            	// catch.
            	result.rowHeight = Integer.parseInt(valStr.trim().replaceAll("[^0-9]", ""));
            }
            valStr = v.get("max");
            if(StringUtils.isNotBlank(valStr)){
            	max = Integer.parseInt(valStr.trim().replaceAll("[^0-9]", ""));
            }
            valStr = v.get("min");
            if(StringUtils.isNotBlank(valStr)){
            	min = Integer.parseInt(valStr.trim().replaceAll("[^0-9]", ""));
            }
            valStr = v.get("lvl");
            if(StringUtils.isNotBlank(valStr)){
            	top = Integer.parseInt(valStr.trim());
            }
            // Limits are summed over the blocks that are kept; e.g. blocks with max 300 and 200
            // give maxHeight 500.
            if (max != -1 && (top == 1 || top == -1)) {
                maxHeight += max;
            }
            if (min != -1 && (top == 1 || top == -1)) {
                minHeight += min;
            }
        }
        boolean haveCalculateTab = false;
        // ss:tab标签计算高度 必须要有name
        try {
            if (obj != null) {
                boolean hasInclude = false;
                // Only entries with a name attribute count; each one adds TabU.cmptTab's heights,
                // and a tab wider than the page sets the result width.
                for (Map<String, String> valueMap : orderList) {
                    String value = valueMap.get("name");
                    if (value != null) {
                        // A tab named "inp" marks an included input page, which is sized below by
                        // recursing with the same wholeMap.
                        if("inp".equals(value)){
                            hasInclude = true;
                        }
                        TabRunB ct = TabU.cmptTab(obj, valueMap, wholeMap, null, false);
                        maxHeight += ct.maxHeight;
                        minHeight += ct.minHeight;
                        haveCalculateTab = true;
                        if(ct.width != null && ct.width > pageobj.width){
                            result.width = ct.width;
                        }
                    }
                }
                
                String inputbjid = null;
                if(hasInclude){
                	inputbjid = ObjU.rdObjPageName("_inp", obj, wholeMap);
                }

                if (inputbjid != null) {
                    haveCalculateTab = true;
                    PageB inputobj = AppB.pageMap.get(inputbjid);
                    FithParmB wp = PageU.rdFithParmByHtml(inputobj, obj, wholeMap);
                    // If the included page cannot be sized, the whole result is null rather than a
                    // partial height.
                    if (wp == null) {
                        return null;
                    }
                    // The included page's width replaces any tab width unconditionally; a zero
                    // here is later replaced by the page width.
                    result.width = wp.width;
                    maxHeight += wp.maxHeight;
                    minHeight += wp.minHeight;
                }
            }
        } catch (NumberFormatException e) {
            ThdLog.wrMsg("", String.format("******** %s ********", "PageU.rdFithParmByHtml( 异常"), e.toString(), e.getCause());
           log4j.error("PageU.rdFithParmByHtml( 异常", e);
        }
        // 是否含有填充剩余空间的区块
        result.isFith = hasWdFitHeight;
        // Zero means neither a tab nor an included page supplied a width.
        if (result.width == 0) {
            result.width = pageobj.width;
        }
        // 如果含有填充调节区块，则最小量上加一
        if (hasWdFitHeight || haveCalculateTab) {
            if (WdFitHeightIsTrue) {
                maxHeight = maxHeight + pageobj.height;
                minHeight = minHeight + 1;
            }
            minHeight = minHeight + gdgd;
            maxHeight = maxHeight + gdgd;
        }
        // Keeps the range valid when the summed minimums exceed the summed maximums.
        if (minHeight > maxHeight) {
            maxHeight = minHeight;
        }
        // A page with nothing to fit, no tabs, no title and no list gets null instead of a
        // zero-height result.
        if (!WdFitHeightIsTrue && !hasWdFitHeight && !haveCalculateTab&&!result.titlePlayable && !result.isList) {
            return null;
        }
        result.maxHeight = maxHeight;
        result.minHeight = minHeight;
        return result;
    } catch (Exception e) {
        ThdLog.wrMsg("", String.format("******** %s ********", "PageU.rdFithParmByHtml( 异常"), e.toString(), e.getCause());
       log4j.error("PageU.rdFithParmByHtml( 异常", e);
        return null;
    }
}
    /**
     * 从jsp中寻找数据源类型，没有返回null
     * @return
     */
    private static String findDataType(String html){
        if(html == null){
            return null;
        }
        // Only the first match counts and no spaces are allowed around the comma; e.g.
        // pageContext.setAttribute("dataType","abc") gives "abc".
        Pattern p = Pattern.compile("pageContext.setAttribute\\(['\"]dataType['\"],['\"](.*?)['\"]\\)");
        Matcher mc = p.matcher(html);
        if (mc.find()) {
            return mc.group(1);
        }
        return null;
    }
    /**
     * 拿到所有ss:tab标签/ss:data标签的name、filter、btn、dest属性
     * @return
     */
    private static List<Map<String, String>> findCommonwriteTab(String source) 
                  {
        List<Map<String, String>> result = new ArrayList<>();
        String reg = "<ss:tab[^<>]*?\\s.*=['\"]?(.*?)['\"]?(\\s.*?)?>|"
                + "<ss:data[^<>]*?\\s.*=['\"]?(.*?)['\"]?(\\s.*?)?>";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(source);
        // One map is added per matched ss:tab or ss:data tag even when none of the four attributes
        // is found, and absent attributes are simply missing keys.
        while (m.find()) {
            Map<String, String> temp = new HashMap<>();
            String[] attrNames = new String[] {
                    "name",
                    "filter",
                    "btn",
                    "dest"
            };
            String tagStr = m.group(0);
            for (String attrName : attrNames) {
                // Each attribute is looked up by its own pattern on the matched tag text; e.g.
                // <ss:tab name="a" dest="b"> yields name "a" and dest "b".
                Pattern attrPattern = Pattern.compile("<.*[^<>]*?\\s" + attrName + "=['\"]?(.*?)['\"]?/*(\\s.*?)?>");
                Matcher m3 = attrPattern.matcher(tagStr);
                if (m3.find()) {
                    temp.put(attrName, m3.group(1));
                }
            }
            result.add(temp);
        }
        return result;
    }

    /**
     * 处理列表页综合页行高等url
     * @param p
     * @return
     */
    public static StringBuffer makeListRowUrlParm(PageB p,FithParmB wfhp,String show) {
        StringBuffer url = new StringBuffer();
        //fixheight
        int gdgd = p.fixHeight;
        int rowHigh = wfhp.rowHeight;
        // No parameters are produced unless a positive row height was found, which also keeps the
        // division below from dividing by zero.
        if (rowHigh > 0) {
        	url.append("&rowHigh=").append(rowHigh).append("&removeHigh=").append(gdgd);
        	if(wfhp.rowType != null){
        		url.append("&rowType=").append(wfhp.rowType);
        	}
        	if(StringUtils.isNotBlank(show)){
        		// Integer division rounds down; e.g. height 600, fixHeight 100 and rowHeight 25
        		// give 20, and the URL becomes "&rowHigh=25&removeHigh=100&rowCountPerPage=20".
        		int rowCountPerPage = (p.height - gdgd) / rowHigh;
        		url = new StringBuffer(url.toString().replaceAll("&rowCountPerPage=[0-9]+", "")+"&rowCountPerPage="+rowCountPerPage);
        	}
           
        }
        return url;
    }

    /**
     * 处理列表页综合页行高等url
     * @param p
     * @return
     */
    @Deprecated
    public static StringBuffer makeListRowUrlParm(PageB p) {
        StringBuffer url = new StringBuffer();
        //行高
        int lbhs = p.rowNumPer;
        //fixheight
        int gdgd = p.fixHeight;
        // A zero rowNumPer yields an empty buffer and avoids dividing by zero; e.g. rowNumPer 30,
        // height 500 and fixHeight 50 give rowCountPerPage 15.
        if (lbhs != 0) {
            url.append("&rowHigh=").append(lbhs).append("&removeHigh=").append(gdgd);
            if(url.indexOf("&rowCountPerPage")==-1){
                int rowCountPerPage = (p.height - gdgd) / lbhs;
                url.append("&rowCountPerPage=").append(rowCountPerPage);
            }else{
                String first = url.substring(0,url.indexOf("&rowCountPerPage"));
                //含有&
                if(!url.substring(url.indexOf("&rowCountPerPage")+1).contains("&")){
                    url=new StringBuffer(first);
                }else{
                    String last = url.substring(url.indexOf("&rowCountPerPage")+1);
                    last = last.substring(last.indexOf("&"));
                    url =new StringBuffer();
                    url.append(first);
                    url.append(last);
                }
                int rowCountPerPage = (p.height - gdgd) / lbhs;
                url.append("&rowCountPerPage=").append(rowCountPerPage);
            }
        }
        return url;
    }
    /**
     * 处理列表页综合页行高等url
     * @param bjInfoMap
     * @return
     */
    public static StringBuffer makeListRowUrlParm(Map<String, String> bjInfoMap,String show,String hide) {
        StringBuffer url = new StringBuffer();
        //行高
        //fixheight
        if (StringUtils.isNotBlank(bjInfoMap.get("rowHigh"))&&!"0".equals(bjInfoMap.get("rowHigh"))&&
                StringUtils.isNotBlank(bjInfoMap.get("removeHigh"))&&!"0".equals(bjInfoMap.get("removeHigh"))) {
            url.append("&rowHigh=").append(bjInfoMap.get("rowHigh")).append("&removeHigh=").append(bjInfoMap.get("removeHigh"));
            // rowCountPerPage is added only when bj_hight is set and the caller passed show or
            // hide. Non-numeric values throw NumberFormatException to the caller.
            if(StringUtils.isNotBlank(bjInfoMap.get("bj_hight"))&&!"0".equals(bjInfoMap.get("bj_hight"))
            		&& (null != show || null != hide)){
                if(url.indexOf("&rowCountPerPage")==-1){
                    // Example: bj_hight 500, removeHigh 50 and rowHigh 30 give (500-50)/30 = 15.
                    int rowCountPerPage = (Integer.parseInt(bjInfoMap.get("bj_hight")) -
                            Integer.parseInt(bjInfoMap.get("removeHigh")))/
                            Integer.parseInt(bjInfoMap.get("rowHigh")) ;
                    url.append("&rowCountPerPage=").append(rowCountPerPage);
                }else{
                    String first = url.substring(0,url.indexOf("&rowCountPerPage"));
                    //含有&
                    if(!url.substring(url.indexOf("&rowCountPerPage")+1).contains("&")){
                        url=new StringBuffer(first);
                    }else{
                        String last = url.substring(url.indexOf("&rowCountPerPage")+1);
                        last = last.substring(last.indexOf("&"));
                        url =new StringBuffer();
                        url.append(first);
                        url.append(last);
                    }
                    int rowCountPerPage = (Integer.parseInt(bjInfoMap.get("bj_hight")) -
                            Integer.parseInt(bjInfoMap.get("removeHigh")))/
                            Integer.parseInt(bjInfoMap.get("rowHigh")) ;
                    url.append("&rowCountPerPage=").append(rowCountPerPage);
                }
            }
        }
        return url;
    }

	/**
	 * 处理获取的json里面的@{}变量
	 * @param json 需要解析的变量
	 *        -- key就是填写的值 比如 "test1" 这个@{json.test1}@ 取得是key为test1的value
	 * @param html 整个页面内的join
	 * @return
	 */
    public static String paseSymbol(Map<String,?>json, String html) {
    	// getEngineByName returns null when no "js" engine is installed, in which case the next
    	// put throws NullPointerException. Each json entry becomes a global variable of the
    	// script.
    	ScriptEngine engine = new ScriptEngineManager().getEngineByName("js");
    	for(Map.Entry<String, ?> entry : json.entrySet()) {
			engine.put(entry.getKey(),entry.getValue());
		}
		Pattern p = Pattern.compile("@\\{(.+?)\\}@");
		Matcher m = p.matcher(html);
		List<String[]> ms = new ArrayList<>();
		// All placeholders are collected before any replacement, so text inserted by one
		// evaluation is never scanned again.
		while(m.find()) ms.add(new String[]{
							m.group(),// @{3223} @{ok!=undefined ? ok : ''}@
							m.group(1)// 3223 ok!=undefined ? ok : ''
						});
		for(String[] strArr : ms) {
			String sp = strArr[1];
			// A bare name made only of letters, '_' or '-' that has no binding is bound to "" so
			// it evaluates to blank instead of raising a script error.
			if(sp.matches("[a-zA-Z_-]+") && engine.get(sp)==null) engine.put(sp,"");
			Object v = null;
			try {
				v = engine.eval(sp);
			} catch (ScriptException e) {
                log4j.error("PageU.paseSymbol( 异常", e);
			}
			// A null or blank result, or a script error, leaves the placeholder in the text; e.g.
			// with {"a":"x"}, "id=@{a}@" becomes "id=x", but an unbound @{b}@ stays as is. replace
			// swaps every occurrence of the same placeholder text.
			if(v != null && !StringUtils.isBlank(v.toString())){// "aaaa" -- false "" -- false "-" -- ture 
				SsLog.print("parseSymbol :"+sp+"---"+v);
				html = html.replace(strArr[0], v.toString());
			}else {
				SsLog.print("PageU.paseSymbol(，parseSymbol null value " + sp);
			}
		}
       return html;
    }

    /**
     * 页面参数属性的MD5加密
     * @param pageName
     * @return
     */
    public static String md5PageName(String pageName){
        // Gives the 32-character lowercase hex MD5 of the name's UTF-8 bytes.
        return DigestUtils.md5Hex(pageName);
    }
}
