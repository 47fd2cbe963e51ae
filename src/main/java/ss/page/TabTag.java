/*
 * Renders the tabs for a JSP page that shows one database object. The tab name is combined by
 * TabU, and the object comes from the request through ObjU. The tag reads the object's id from
 * page EL and queries its status code (JLZTM) plus any subpage-key and tab-filter columns. It then
 * passes all of this to TabU.cmptTab, which decides what is shown. The result becomes page
 * attributes: either a function-attribute map or a tab list with enriched params. Any failure is
 * logged and the page gets no attributes.
 */
package ss.page;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

import ss.db.Db;
import ss.obj.ObjB;
import ss.obj.ObjFuncB;
import ss.obj.ObjU;

public class TabTag extends TagSupport {
    private static final long serialVersionUID = 1L;

    /**
     * Set from the tag attribute through setName; when it is blank, doStartTag outputs nothing.
     */
    private String name;
    private static final Logger log4j = LogManager.getLogger(TabTag.class);

    @Override
    public int doStartTag() throws RuntimeException {
        if (StringUtils.isBlank(name))
            return SKIP_BODY;
        try {
            HttpServletRequest request = (HttpServletRequest) super.pageContext.getRequest();
            Map<String, String> tabValue = TabU.combTabVal(name);
            ObjB viewobj = ObjU.rdObjByReq(request);
            if (viewobj == null)
                throw new Exception("ss:tab 查找对象失败");
            Map<String, Object> wholeMap = new HashMap<String, Object>();
            // The id is fetched by evaluating an EL expression built from the object's idName. For
            // example, idName "xmid" evaluates ${xmid} against the page context.
            String dxid = (String) ExpressionEvaluatorManager.evaluate("", "${" + viewobj.idName + "}", String.class, super.pageContext);
            if (StringUtils.isNotBlank(dxid)) {
                request.setAttribute("ssObjId", dxid);
                request.setAttribute("ssObjName", viewobj.name);
            }
            wholeMap.put("request", request);
            // The id is concatenated straight into the SQL below, so a non-digit value such as
            // "12a" aborts here.
            if (dxid != null && !StringUtils.isNumeric(dxid))
                throw new Exception("ss:tab 对象ID无效");
            Map<String, Object> poMap = new HashMap<>();
            poMap.put(viewobj.idName, dxid);
            // JLZTM is always selected, then the optional columns are appended. For example,
            // subpageKeyName "lx" and filter fields {a,b} on table T with id 12 give "select
            // JLZTM,lx,a,b from T where xmid=12".
            String sql = "select JLZTM";
            if (viewobj.subpageKeyName != null)
                sql += "," + viewobj.subpageKeyName;
            // tab过滤用到的字段名也加进sql中
            if (viewobj.tabFilterFieldNameSet != null) {
                sql += ("," + String.join(",", viewobj.tabFilterFieldNameSet));
            }              
            
            sql += (" from " + viewobj.tabName + " where " + viewobj.idName + "=" + dxid);
            int jlztm;
            // The connection closes when the block ends. The subpage key is read as an int and the
            // filter fields as strings, all into poMap, which is exposed as "thisbeanmap".
            try (Db gdba = Db.makeConn()) {
                gdba.doSel(sql);
                jlztm = gdba.rdIntCol("jlztm"); // 结论状态码
                if (viewobj.subpageKeyName != null)
                    poMap.put(viewobj.subpageKeyName, gdba.rdIntCol(viewobj.subpageKeyName));
                
                if (viewobj.tabFilterFieldNameSet != null) {
                    for (String fieldName : viewobj.tabFilterFieldNameSet) {
                        poMap.put(fieldName, gdba.rdStrCol(fieldName));
                    }
                }
                
            }
            wholeMap.put("thisbeanmap", poMap);

            Map<String, String> tokenParam = TabU.makeTokenParm(viewobj, viewobj.idName, dxid,
                    super.pageContext, request);
            wholeMap.put("token", tokenParam);
            Map<String, Object> permission = new HashMap<String, Object>();
            permission.put("jlztm", jlztm);
            permission.put("request", request);
            // cmptTab receives the status code under "jlztm" in the permission map, and its result
            // selects one of the branches below.
            TabRunB ct = TabU.cmptTab(viewobj, tabValue, wholeMap, permission, false);
            // Without authorization, only a red notice is written and no page attributes are set.
            if (ct.noAuth) {
                super.pageContext.getOut().write("<span style=\"color: red;\">*** 没有服务授权 ***</span>");
                return SKIP_BODY;
            }

            // When cmptTab names a request attribute, only its function map is published, and only
            // if it is non-empty.
            if (ct.reqName != null) {
                if (!ct.funcAtrMap.isEmpty()) {
                    super.pageContext.setAttribute(ct.reqName, ct.funcAtrMap);
                }
            } else {
                super.pageContext.setAttribute("tabHeight", "{minHeight:" + ct.minHeight + ",maxHeight:" + ct.maxHeight + "}");
                String bdlbm = (String) ExpressionEvaluatorManager.evaluate("", "${bdlbm}", String.class, super.pageContext);
                String encode_shid = (String) ExpressionEvaluatorManager.evaluate("", "${encode_shid}", String.class, super.pageContext);
                for (Map<String, Object> map : ct.tabList) {
                    for ( Map.Entry<String, Object> e : map.entrySet()) {
                        if ( !"param".equals(e.getKey()))  continue;
                        String paramStr = (String) e.getValue();
                        // Only the first "param" entry is rewritten by reopening its closing
                        // brace. For example, "{a:1}" with bdlbm "X" becomes "{a:1,bdlbm:X}".
                        paramStr = StringUtils.substringBeforeLast(paramStr, "}");
                        if ( StringUtils.isNotBlank(bdlbm) )  paramStr += (",bdlbm:"+bdlbm);
                        if ( StringUtils.isNotBlank(encode_shid) )  paramStr += (",encode_shid:"+encode_shid);
                        paramStr += "}";
                        map.put("param", paramStr);
                        break;
                    }
                    // chgBaseInfo与editBaseInfo使用baseInfo方法对象的描述
                    String funcName = (String) map.get("name");
                    if ( "chgBaseInfo".equals(funcName) || "editBaseInfo".equals(funcName)) {
            			ObjFuncB baseInfoFunc = viewobj.funcMap.get( "baseInfo" );
            			// If the object has no baseInfo function, the entry keeps its own desc.
            			if ( baseInfoFunc != null )  map.put("desc",baseInfoFunc.playDesc);
                    }
                }
                super.pageContext.setAttribute("tabList", ct.tabList);
            }
        } catch (Exception e) {
            log4j.error("TabTag.doStartTag() 异常", e);
        }
        return SKIP_BODY;
    }

    /**
     * Called by the JSP container with the tag's name attribute before doStartTag.
     */
    public void setName(String value) {
        this.name = value;
    }

}
