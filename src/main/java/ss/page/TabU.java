/*
 * Builds the tab strip for an object view page. cmptTab walks a comma-separated list of function
 * names from tabParam and turns each into a tab attribute map; the pseudo-names child and prtDef
 * expand into one tab per child object and into the print tabs from translatePrintTemplates. Along
 * the way it keeps the largest width and heights seen. When a servlet request is available, tabs
 * are checked with UserU.chkSauthByLogin and denied ones are dropped. rdJlztm and makeTokenParm
 * gather the record state code and the token parameters from the page context and request. Most
 * methods log their exceptions and return null instead of throwing.
 */
package ss.page;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.PageContext;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

import ss.db.Db;
import ss.db.Po;
import ss.db.SqlCmd;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.obj.ObjChildB;
import ss.obj.ObjFuncB;
import ss.obj.ObjU;
import ss.user.UserU;

public class TabU {
    private static final Logger log4j = LogManager.getLogger(TabU.class);

    /**
     * Returns a TabRunB whose tabList keeps the build order and whose first tab becomes
     * funcAtrMap. tabParam must not be null, because a failed lookup on it is caught by the outer
     * handler and gives null. Diagnostic text collected in logStr is written by the finally block
     * on success and on failure.
     */
    public static TabRunB cmptTab(ObjB viewobj, Map<String, String> tabParam, Map<String, Object> wholeMap, Map<String, Object> permissionParam, Boolean isMobile) {
        StringBuilder logStr = new StringBuilder();
        Gson gson = new Gson();
        try {
            // A null wholeMap is replaced locally so later reads and the thisfunction puts still
            // work, but a caller that passed null never sees those puts.
            if (wholeMap == null) {
                wholeMap = new HashMap<>();
            }

            // Token parameters default to an empty map and are copied into every tab's param
            // below.
            Map<String, String> tokenParam = new HashMap<>();
            if (wholeMap.get("token") != null) {
                tokenParam = (Map<String, String>) wholeMap.get("token");
            }

            if (permissionParam == null) {
                permissionParam = new HashMap<>();
            }

            // With no request under permissionParam, every permission check is skipped and each
            // built tab is added directly.
            HttpServletRequest request = (HttpServletRequest) permissionParam.get("request");
            Map<String, Object> thisBean = (Map<String, Object>) wholeMap.get("thisbeanmap");

            TabRunB ct = new TabRunB();
            List<Map<String, Object>> tabList = new LinkedList<>();
            int minHeight = 0;
            int maxHeight = 0;

            String order = tabParam.get("name");
            String dest = tabParam.get("dest");
            // dataType is "normal" when there are no token parameters and null when a token map
            // lacks the key. A null dataType lets every child tab through the type check further
            // down.
            String dataType = tokenParam != null && !tokenParam.isEmpty() ? tokenParam.get("dataType") : "normal";
            // Example: toTabType("prtDef,baseUpdate") finds the substring at index 7, so the token
            // gains management=1. A name that starts with "baseUpdate" gives index 0 and stays
            // "play".
            if (order != null && "update".equals(toTabType(order))) {
                tokenParam.put("management", String.valueOf(1));
            }

            // The filter text is wrapped as #{...} and evaluated against viewobj, and only "1" or
            // "true" keeps enable on. Example: a filter that evaluates to "0" suppresses the dest
            // tab entirely. The same flag is consulted again for named functions.
            boolean enable=true;
            String enablestr=tabParam.get("filter");
            if(StringUtils.isNotBlank(enablestr)){
                String filterVal= PageU.paseSymbol(Map.of("viewobject",viewobj),"#{"+enablestr+"}");
                enable = "1".equals(filterVal) || "true".equals(filterVal);
                logStr.append("printenable:").append(enablestr).append("-").append(filterVal).append(",\r\n");
            }

            // width, minHeight and maxHeight are running maxima over all built tabs. Example: tabs
            // of width 600 and 800 give ct.width 800.
            int width = 0;
            String ReqName = null;
            // The dest tab is built before the named list, so when it is added it becomes
            // funcAtrMap. The whole name value is used as one key, so with a comma list it matches
            // only if funcMap holds that full string.
            if (dest != null) {
                try {
                    ReqName = dest;
                    String from = tabParam.get("name");
                    ObjFuncB f = viewobj.funcMap.get(from);
                    if (f != null&&enable) {
                        // dest is written to the object returned by clone, not to the entry held
                        // in viewobj.funcMap.
                        f = f.clone();
                        f.dest = dest;
                        Map<String, Object> temp = ObjU.makeFuncMap(f, viewobj, wholeMap, isMobile);
                        if(!tokenParam.isEmpty()){
                            temp.put("parm", isMobile?tokenParam:gson.toJson(tokenParam));
                        }
                        temp.put("name", f.name);
                        temp.put("desc", f.playDesc);


                        // Sizes are taken before the permission check, so a tab denied below still
                        // widens the result.
                        if (temp.get("width") != null && Integer.parseInt(temp.get("width").toString()) > width) {
                            width = Integer.parseInt(temp.get("width").toString());
                        }
                        if (temp.get("minHeight") != null && Integer.parseInt(temp.get("minHeight").toString()) > minHeight) {
                            minHeight = Integer.parseInt(temp.get("minHeight").toString());
                        }
                        if (temp.get("maxHeight") != null && Integer.parseInt(temp.get("maxHeight").toString()) > maxHeight) {
                            maxHeight = Integer.parseInt(temp.get("maxHeight").toString());
                        }

                        if (request != null) {
                            if (StringUtils.isNotBlank(f.servName)) {
                                try {
                                    Integer jlztm = permissionParam.get("jlztm") == null ? null : (Integer) permissionParam.get("jlztm");
                                    if (UserU.chkSauthByLogin(f.servName, f.name, jlztm, request)) {
                                        tabList.add(temp);
                                    } else {
                                        logStr.append("no permission:").append(f.servName).append(",\r\n");
                                    }
                                } catch (Exception e) {
                                    log4j.error("TabU.cmptTab( 异常", e);
                                }
                            } else {
                                tabList.add(temp);
                            }
                        } else {
                            tabList.add(temp);
                        }
                    }
                } catch (Exception e) {
                    log4j.error("TabU.cmptTab( 异常", e);
                }
            }

            // A single name other than prtDef replaces dest as reqName. With two or more names,
            // reqName stays dest or null.
            if (order != null && order.split(",").length == 1 && !"prtDef".equals(order)) {
                ReqName = order;
            }

            if (order != null) {
                for (String o : order.split(",")) {
                    // The swap to robj persists for the rest of the loop, so names after baseInfo
                    // are also looked up on robj.
                    if ("baseInfo".equals(o) && viewobj.robj != null) {
                        viewobj = viewobj.robj;
                    }
                    ObjFuncB f = viewobj.funcMap.get(o);

                    // Each entry gets its own copy, so request values added here never leak into
                    // tokenParam or into other tabs.
                    Map<String, String> normalParam = new HashMap<>(tokenParam);
                    if (request != null && request.getParameter("requestParentViewObject") != null) {
                        normalParam.put("requestParentViewObject", request.getParameter("requestParentViewObject"));
                    }

                    if (f == null) {
                        // child and prtDef are not functions but expand into several tabs. Any
                        // other unknown name is silently ignored.
                        if ("child".equals(o)) {
                            for (ObjChildB vc : viewobj.childMap.values()) {
                                Map<String, String> childParam = new HashMap<>(tokenParam);
                                if (request != null && request.getParameter("requestParentViewObject") != null) {
                                    String pName = request.getParameter("requestParentViewObject");
                                    childParam.put("requestParentViewObject", pName);
                                    if (vc.obj != null) {
                                        // rdPobjIdName gives the child's field that holds the
                                        // parent's id, and its value is copied from the request
                                        // when present.
                                        String pfName = ObjU.rdPobjIdName(vc.obj, pName);
                                        if (pfName != null && request.getParameter(pfName) != null) {
                                            childParam.put(pfName, request.getParameter(pfName));
                                        }
                                    }
                                }
                                // The child is linked through its key. It uses the bean's
                                // parentKey value unless that is null or the string "null", in
                                // which case dxid is used. Example: parentKey ddid=42 puts key=42.
                                if (vc.key != null && thisBean != null) {
                                    if (thisBean.get(vc.parentKey) != null && !thisBean.get(vc.parentKey).equals("null")) {
                                        String dxid = String.valueOf(thisBean.get(vc.parentKey));
                                        childParam.put(vc.key, dxid);
                                    } else {
                                        childParam.put(vc.key, String.valueOf(thisBean.get("dxid")));
                                    }
                                }
                                // Every filter key's bean value must be in its allowed list, and
                                // the loop stops at the first failure. A null bean value keeps the
                                // previous result, so a null on the first entry fails the child.
                                // Example: {zt:[1,2]} with bean zt=3 skips the child.
                                if (vc.filterMap != null && !vc.filterMap.isEmpty() && thisBean != null) {
                                    boolean allMatch = false;
                                    for (Map.Entry<String, List<String>> ent : vc.filterMap.entrySet()) {
                                        Object v = thisBean.get(ent.getKey());
                                        if (v != null) {
                                            allMatch = ent.getValue().contains(v.toString());
                                        }
                                        if (!allMatch) {
                                            break;
                                        }
                                    }
                                    if (!allMatch) {
                                        continue;
                                    }
                                }
                                // Root objects marked without a menu never get a child tab.
                                if (vc.obj != null && vc.obj.isRoot && !vc.obj.hasMenu) {
                                    logStr.append("menu=\"false\"：").append(vc.obj.name).append("\r\n");
                                    continue;
                                }
                                // The parent's function named like the child wins. Otherwise the
                                // child object's search function is used with a composite tab
                                // name. Example: parent order, child item gives order_item_search.
                                ObjFuncB search = viewobj.funcMap.get(vc.name);
                                ObjB objB = viewobj;
                                String tabLiName;
                                String tabLiDesc;
                                if (search == null) {
                                    if (vc.obj == null) {
                                        logStr.append(viewobj.name).append(".children fail:").append(vc.name).append("\r\n");
                                        continue;
                                    }
                                    search = vc.obj.funcMap.get("search");
                                    objB = vc.obj;
                                    if (search == null) {
                                        logStr.append(viewobj.name).append(".children fail:").append(vc.name).append(",\r\n");
                                        continue;
                                    }
                                    // When the child's own search function is used, the parent
                                    // name replaces any requestParentViewObject taken from the
                                    // request.
                                    childParam.put("requestParentViewObject", viewobj.name);

                                    tabLiName = viewobj.name + "_" + vc.obj.name + "_" + search.name;
                                    tabLiDesc = vc.obj.playDesc;
                                } else {
                                    tabLiName = viewobj.name + "_" + search.name;
                                    tabLiDesc = search.playDesc;
                                }
                                // The same wholeMap is passed to makeFuncMap, and this entry is
                                // overwritten for each tab, including children later skipped by
                                // the type check.
                                wholeMap.put("thisfunction", search);

                                // A child is kept when its types include normal or the current
                                // dataType, or when dataType is null.
                                if (!(vc.typeList.contains("normal") || vc.typeList.contains(dataType) || dataType == null)) {
                                    logStr.append(viewobj.name).append(".children fail: name=").append(vc.name).append("，dataType=").append(dataType).append(",\r\n");
                                    continue;
                                }

                                Map<String, Object> temp = ObjU.makeFuncMap(search, objB, wholeMap, isMobile);

                                temp.put("name", tabLiName);
                                temp.put("desc", tabLiDesc);
                                // Mobile callers get the map itself. Others get it as a JSON
                                // string.
                                temp.put("param", isMobile ? childParam : gson.toJson(childParam));

                                try {
                                    if (request != null) {
                                        // jlztm goes through String.valueOf here, so both Integer
                                        // and string values parse.
                                        if (UserU.chkSauthByLogin(search.servName, null, permissionParam.get("jlztm") == null ? null : Integer.valueOf(String.valueOf(permissionParam.get("jlztm"))), request)) {
                                            tabList.add(temp);
                                        } else {
                                            logStr.append("no permission:").append(search.servName).append(",");
                                        }
                                    } else {
                                        tabList.add(temp);
                                    }
                                } catch (Exception e) {
                                    log4j.error("TabU.cmptTab( 异常", e);
                                }

                                // These sizes are merged even when the permission check above
                                // rejected the tab.
                                if (temp.get("width") != null && Integer.parseInt(temp.get("width").toString()) > width) {
                                    width = Integer.parseInt(temp.get("width").toString());
                                }
                                if (temp.get("minHeight") != null && Integer.parseInt(temp.get("minHeight").toString()) > minHeight) {
                                    minHeight = Integer.parseInt(temp.get("minHeight").toString());
                                }
                                if (temp.get("maxHeight") != null && Long.parseLong(temp.get("maxHeight").toString()) > maxHeight) {
                                    maxHeight = Integer.parseInt(temp.get("maxHeight").toString());
                                }
                            }
                        } else if ("prtDef".equals(o)) {
                            // Print templates add their tabs and sizes. A null result, which comes
                            // from a failure inside translatePrintTemplates, adds nothing.
                            Map<String, Object> printTemplates = translatePrintTemplates(viewobj, wholeMap, false);
                            if (printTemplates != null) {
                                if (printTemplates.get("minHeight") != null && Integer.parseInt(printTemplates.get("minHeight").toString()) > minHeight) {
                                    minHeight = Integer.parseInt(printTemplates.get("minHeight").toString());
                                }
                                if (printTemplates.get("maxHeight") != null && Integer.parseInt(printTemplates.get("maxHeight").toString()) > maxHeight) {
                                    maxHeight = Integer.parseInt(printTemplates.get("maxHeight").toString());
                                }
                                if (printTemplates.get("width") != null && Integer.parseInt(printTemplates.get("width").toString()) > width) {
                                    width = Integer.parseInt(printTemplates.get("width").toString());
                                }
                                if (printTemplates.get("tabList") != null) {
                                    tabList.addAll((List<Map<String, Object>>) printTemplates.get("tabList"));
                                }
                            }
                        }
                    } else {
                        // A real function named o builds one tab from the shared normalParam.
                        wholeMap.put("thisfunction", f);
                        Map<String, Object> temp = ObjU.makeFuncMap(f, viewobj, wholeMap, isMobile);
                        // An empty param is omitted rather than sent as {}.
                        if (!normalParam.isEmpty()) {
                            temp.put("param", isMobile ? normalParam : gson.toJson(normalParam));
                        }
                        temp.put("name", f.name);
                        temp.put("desc", f.playDesc);

                        if (temp.get("width") != null && Integer.parseInt(temp.get("width").toString()) > width) {
                            width = Integer.parseInt(temp.get("width").toString());
                        }
                        if (temp.get("minHeight") != null && Integer.parseInt(temp.get("minHeight").toString()) > minHeight) {
                            minHeight = Integer.parseInt(temp.get("minHeight").toString());
                        }
                        if (temp.get("maxHeight") != null && Integer.parseInt(temp.get("maxHeight").toString()) > maxHeight) {
                            maxHeight = Integer.parseInt(temp.get("maxHeight").toString());
                        }


                        if (request != null) {
                            if (StringUtils.isNotBlank(f.servName)&&enable) {
                                try {
                                    Integer jlztm = permissionParam.get("jlztm") == null ? null : Integer.valueOf(permissionParam.get("jlztm").toString());
                                    if (UserU.chkSauthByLogin(f.servName, f.name, jlztm, request)) {
                                        tabList.add(temp);
                                    } else {
                                        // noAuth is raised only by this branch, not by dest or
                                        // child denials.
                                        logStr.append("？？？，no permission:").append(f.servName).append("\r\n");
                                        ct.noAuth = true;
                                    }
                                } catch (Exception e) {
                                    log4j.error("TabU.cmptTab( 异常", e);
                                }
                            } else {
                                tabList.add(temp);
                            }
                        } else {
                            tabList.add(temp);
                        }
                    }
                }
            }

            // reqName and funcAtrMap stay unset when no tab survived. The sizes are set in every
            // case.
            if (!tabList.isEmpty()) {
                ct.funcAtrMap = tabList.get(0);
                ct.reqName = ReqName;
            }
            ct.width = width;
            ct.tabList = tabList;
            ct.maxHeight = maxHeight;
            ct.minHeight = minHeight;

            return ct;

        } catch (Exception e) {
            log4j.error("TabU.cmptTab( 异常", e);
        } finally {
            String l = logStr.toString();
            if (StringUtils.isNotBlank(l)) {
                SsLog.log("????????，calculateTab error:" + l);
            }
        }

        return null;
    }

    /**
     * Returns maxHeight, width, tabList and a minHeight that is always 0. It returns null if any
     * step throws, and the connection is closed by try-with-resources. wholeMap must not be null,
     * since it is printed first.
     */
    public static Map<String, Object> translatePrintTemplates(ObjB vo, Map<String, Object> wholeMap, boolean ismobile) {
        SsLog.print("translatePrintTemplates：" + vo.name);
        SsLog.print(wholeMap.toString());
        Map<String, Object> beanMap = (Map<String, Object>) wholeMap.get("thisbeanmap");

        try (Db gdba = Db.makeConn()) {
            List<Map<String, Object>> tabList = new LinkedList<>();
            // Lists the templates of category 41 for this object, excluding state codes 55 and 26.
            // The object name is bound as a parameter.
            String sql = "select BGMBID,MC,SERV from BGMB where BGMBLBM=41 and DXM=:dxm and JLZTM not in(55,26)";
            SqlCmd sqlCmd = new SqlCmd(sql);
            sqlCmd.wrStrParm("dxm", vo.name);
            List<Map<String, Object>> dymblist = gdba.doSelMapListByC(sqlCmd);
            // No templates is only logged, and the print functions below are still added.
            if (dymblist.isEmpty()) {
                SsLog.print("IIII，没找到打印模板：" + vo.name);
            }

            int minHeight = 0;
            int maxHeight = 0;
            int width = 0;
            // One aggregate row gives the template extent, scaled by 16. Example: max YZB+GD of 15
            // gives height 240.
            sql = "select max(YZB+GD)*16 height,max(XZB+KD)*16 width from BGBJ where BGMBID in(select BGMBID from BGMB where JLZTM not in(55,26) and DXM='" + vo.name + "')";
            for (Map<String, Object> m : gdba.doSelMapList(sql)) {
                // A null aggregate, meaning no cells, stops the loop and leaves both sizes at 0.
                if (m.get("width") == null || m.get("height") == null) {
                    SsLog.print("表格模板未设置!");
                    break;
                }
                width = Integer.parseInt(m.get("width").toString());
                maxHeight = Integer.parseInt(m.get("height").toString());
            }

            // The request here comes from wholeMap, not from permissionParam as in cmptTab.
            HttpServletRequest request = (HttpServletRequest) wholeMap.get("request");
            for (Map<String, Object> dymb : dymblist) {

                SsLog.print(dymb.toString());

                // A row whose MC is null throws here, so the whole method returns null.
                dymb.put("desc", dymb.get("mc").toString());
                // The query selects SERV, which is read here under the lower-case key "serv".
                String service = dymb.get("serv") == null ? null : dymb.get("serv").toString();
                if (StringUtils.isNotBlank(service)) {
                    if (UserU.chkSauthByLogin(service, null, null, request)) {
                        tabList.add(dymb);
                    } else {
                        SsLog.print("没有权限：" + service);
                    }
                } else {
                    tabList.add(dymb);
                }
            }

            // Each print function of the object becomes a tab when its service is blank or
            // permitted.
            List<ObjFuncB> funs = vo.prtFuncList;
            for (ObjFuncB objFunc : funs) {
                boolean flag = StringUtils.isBlank(objFunc.servName) || UserU.chkSauthByLogin(objFunc.servName, null, null, request);
                if (flag) {
                    Map<String, Object> dymb = new HashMap<String, Object>();
                    dymb.put("desc", objFunc.playDesc);
                    dymb.put("dymbfunction", objFunc.name);
                    SsLog.print(dymb.toString());

                    // param is copied before makeFuncMap output is merged, so it holds desc,
                    // dymbfunction and the bean values, and bean keys override the first two.
                    Map<String, Object> param = new HashMap<String, Object>(dymb);
                    if (beanMap != null) {
                        param.putAll(beanMap);
                    }
                    Map<String, Object> m = ObjU.makeFuncMap(objFunc, vo, wholeMap, ismobile);
                    dymb.putAll(m);
                    dymb.put("param", new Gson().toJson(param));
                    try {
                        // Missing or non-numeric width or height is logged and the tab is still
                        // added. Example: current width 800 and pBWidth 900 give 900.
                        int pBWidth = Integer.parseInt(dymb.get("width").toString());
                        int pBHeight = Integer.parseInt(dymb.get("height").toString());
                        if (width < pBWidth) {
                            width = pBWidth;
                        }
                        if (maxHeight < pBHeight) {
                            maxHeight = pBHeight;
                        }

                    } catch (Exception e) {
                        SsLog.print("部件宽高没设置");
                        log4j.error("TabU.translatePrintTemplates( 异常", e);
                    }
                    tabList.add(dymb);
                } else {
                    SsLog.print("没权限:" + objFunc.servName);
                }
            }
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("maxHeight", maxHeight);
            result.put("minHeight", minHeight);
            result.put("width", width);
            result.put("tabList", tabList);
            SsLog.print(result.toString());
            return result;
        } catch (Exception e) {
            log4j.error("TabU.translatePrintTemplates( 异常", e);
            SsLog.print("dymb :" + e.getMessage());
        }
        return null;
    }

    /**
     * Returns "update" only when "baseUpdate" occurs after the first character of v, and otherwise
     * "play". A null v throws.
     */
    private static String toTabType(String v) {
        String result = "play";
        if (v.indexOf("baseUpdate") > 0)
            result = "update";
        return result;
    }

    /**
     * Builds a minimal tabParam for cmptTab. A blank name gives an empty map, which yields no
     * named tabs.
     */
    public static Map<String, String> combTabVal(String name) {
        Map<String, String> result = new HashMap<>();
        if (StringUtils.isBlank(name))
            return result;
        result.put("name", name);
        return result;
    }

    /**
     * Returns the record state code as a String or null. It tries page and request attributes
     * first and falls back to a database lookup by the object's id.
     */
    public static Object rdJlztm(ObjB obj, PageContext pageContext) {
        String jlztm = null;
        Db gdba = null;
        try {
            // itemKey names the attribute that holds the current bean, and a request attribute
            // wins over a page attribute.
            Object k = pageContext.getAttribute("itemKey");
            if (pageContext.getRequest().getAttribute("itemKey") != null) {
                k = pageContext.getRequest().getAttribute("itemKey");
            }
            if (k != null) {
                Object o = pageContext.getAttribute(k.toString());
                if (pageContext.getRequest().getAttribute(k.toString()) != null) {
                    o = pageContext.getRequest().getAttribute(k.toString());
                }
                // A Map bean must contain jlztm. Otherwise the exception is caught and null comes
                // back. Other beans are read through ObjU.rdClazzAtr.
                if (o instanceof Map) {
                    jlztm = ((Map<String, Object>) o).get("jlztm").toString();
                } else {
                    Object jlztmO = ObjU.rdClazzAtr("jlztm", o);
                    jlztm = jlztmO == null ? null : jlztmO.toString();
                }
            }

            // The second attempt reads the attribute named after the object itself.
            if (StringUtils.isBlank(jlztm) && obj != null) {
                k = obj.name;
                if (k != null) {
                    Object o = pageContext.getAttribute(k.toString());
                    if (pageContext.getRequest().getAttribute(k.toString()) != null) {
                        o = pageContext.getRequest().getAttribute(k.toString());
                    }
                    if (o instanceof Map) {
                        jlztm = ((Map<String, Object>) o).get("jlztm").toString();
                    } else if (o != null) {
                        Object jlztmO = ObjU.rdClazzAtr("jlztm", o);
                        jlztm = jlztmO == null ? null : jlztmO.toString();
                    }
                }
            }
            if (!StringUtils.isBlank(jlztm)) {
                return jlztm;
            }
            // The Po instance is built only to read its field map and table name.
            Po bean = (Po) obj.poClazz.getDeclaredConstructor().newInstance();
            if (bean.fieldTypeMap.containsKey("jlztm")) {
                String objectIdName = obj.idName;
                // The id value is resolved by evaluating an EL expression named after the id field
                // in the page context.
                String objectIdValue = (String) ExpressionEvaluatorManager.evaluate("", "${" + objectIdName + "}", String.class, pageContext);
                if (StringUtils.isNotBlank(objectIdValue)) {
                    // the id value is bound as a parameter instead of being concatenated into the SQL
                    String sql = "select JLZTM from " + bean.tabName + " where " + objectIdName + "=:id";
                    SqlCmd sqlCmd = new SqlCmd(sql);
                    sqlCmd.wrStrParm("id", objectIdValue);
                    gdba = Db.makeConn();
                    List<Map<String, Object>> rows = gdba.doSelMapListByC(sqlCmd);
                    if (!rows.isEmpty() && rows.get(0).get("jlztm") != null) {
                        jlztm = rows.get(0).get("jlztm").toString();
                    }
                }
                // The result is null when the id is blank or no row matches.
                return jlztm;
            }
            // Objects whose class has no jlztm field have no state code.
            return null;
        } catch (Exception e) {
            log4j.error("TabU.rdJlztm( 异常", e);
        } finally {
            if (gdba != null) {
                gdba.close();
            }
        }
        // After an exception, whatever was found before the failure is returned.
        return jlztm;
    }

    /**
     * Builds the token map: the record id under both idName and ssObjId, the object name, the
     * related object's id from the request, and the sqid, shid and dataType page values. cmptTab
     * reads dataType from such a map. It returns null if an EL evaluation fails.
     */
    public static Map<String, String> makeTokenParm(ObjB viewobj, String idName, String dxid, PageContext pageContext, HttpServletRequest request) {
        Map<String, String> tokenParam = new HashMap<>();
        tokenParam.put(idName, dxid);
        tokenParam.put("ssObjId", dxid);
        tokenParam.put("ssObjName", viewobj.name);
        // The related object's id may be null when the request lacks that parameter.
        if (viewobj.robj != null) {
            tokenParam.put(viewobj.robj.idName, request.getParameter(viewobj.robj.idName));
        }
        try {
            tokenParam.put("sqid", (String) ExpressionEvaluatorManager.evaluate("", "${sqid}", String.class, pageContext));
            tokenParam.put("shid", (String) ExpressionEvaluatorManager.evaluate("", "${shid}", String.class, pageContext));
            tokenParam.put("dataType", (String) ExpressionEvaluatorManager.evaluate("", "${dataType}", String.class, pageContext));
        } catch (JspException e) {
            log4j.error("TabU.makeTokenParm( 异常", e);
            return null;
        }
        // The parent view object name and the parent id field's value are forwarded so that opened
        // tabs keep their parent link.
        String pName = request.getParameter("requestParentViewObject");
        if (pName != null) {
            tokenParam.put("requestParentViewObject", pName);
            String pfName = ObjU.rdPobjIdName(viewobj, pName);
            if (pfName != null && request.getParameter(pfName) != null) {
                tokenParam.put(pfName, request.getParameter(pfName));
            }
        }
        return tokenParam;
    }
}
