/*
 * Builds the menus for users and for the system configuration. rdPmenu reads GRCD rows through Db,
 * taking a user's own rows, a role template or the default rows, and groups them by MenuCatE into
 * ordered groups of members. premakeObjRunMenu and premakeCfgRunMenu build shared menu lists in
 * AppB from the object, menu, business and page definitions. makeObjRunMenu and makeCfgRunMenu
 * copy those lists for each request and fill in the urls, so the premake methods must run first
 * for the copies to hold any menus. isPlay decides, for each request, whether a configured menu is
 * shown by calling a filter method through reflection.
 */
package ss.menu;

import base.SsC;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.PageContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.biz.BizB;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.db.impl.GrcdPo;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.obj.ObjC;
import ss.obj.ObjFuncB;
import ss.obj.ObjPageB;
import ss.obj.ObjU;
import ss.page.FithParmB;
import ss.page.PageB;
import ss.page.PageU;
import ss.token.TokenU;
import ss.user.UserRunB;

/************************************************************************************
 * <B>说明</B>：生成菜单。<br>
 ***********************************************************************************/
public class MenuU {
    private static final Logger log4j = LogManager.getLogger(MenuU.class);

    /**
     * Returns category → (group id → group), or null after logging if any step throws. It runs
     * three queries with the same source filter: root rows become members of the "menuRoot" group,
     * parentless rows with no MENU and no DXM become empty groups keyed by GRCDID, and child rows
     * join the group named by their SJGRCDID. LinkedHashMap keeps the XH order of the queries.
     */
    public static Map<MenuCatE, Map<String, MenuGrpB>> rdPmenu(long yhid, Db gdba, HttpServletRequest request) {
        try {
            Map<String, MenuB> items = AppB.menuMap;
            Map<MenuCatE, Map<String, MenuGrpB>> map = new HashMap<>();
            Long gwmbcdid = (Long) request.getSession().getAttribute("GrcdYhzId");// 用户所属的角色
            // 搜索grcd是否存在
            SqlCmd sqlc = new SqlCmd("select count(*) rowcnt from GRCD where YYRYID=:yhid order by XH asc");
            // The count query is run with doSelByC and its "rowcnt" column is read next; it only
            // decides which rows the later queries use.
            sqlc.wrLongParm("yhid", yhid);
            gdba.doSelByC(sqlc);
            String realQuery;
            // Priority is the user's own rows, then the role template from the session, then rows
            // with neither owner. The "GrcdUse" session value records the choice as "0", "1" or
            // "2", and realQuery is appended to all three queries below so they read the same set.
            if (gdba.rdIntCol("rowcnt") > 0) {// 如果存在用户的独立菜单
                realQuery = "and YYRYID='" + yhid + "' ";
                request.getSession().setAttribute("GrcdUse", "0");
            } else if (gwmbcdid != null) {// 使用角色的菜单定义
                String yhzQuery = " and GRCDMBID=" + gwmbcdid + " ";
                realQuery = yhzQuery;
                request.getSession().setAttribute("GrcdUse", "1");
            } else {// 使用系统的缺省菜单
                realQuery = "and YYRYID is null and GRCDMBID is null ";
                request.getSession().setAttribute("GrcdUse", "2");
            }

            // 根菜单
            String sql = "select GRCDID,MC,CAIDLBM,MENU,DXM,FUNC from GRCD where SJGRCDID is null " + realQuery + " " + "order by XH asc";
            sqlc = new SqlCmd(sql);
            List<GrcdPo> rootList = gdba.doSelPoListByC(sqlc, GrcdPo.class);
            // The index i is kept because it becomes part of each member's map key below.
            for (int i = 0; i < rootList.size(); i++) {
                GrcdPo grcd = rootList.get(i);
                String name = grcd.getMc();
                String groupId = "menuRoot";
                int cdzCode = grcd.getCaidlbm();
                String url, memberId;
                // Navigation rows start with the string "null" as url. Only a MENU value found in
                // AppB.menuMap gets a token link, and if making the token throws, the url stays
                // "null".
                if (cdzCode == MenuCatE.main.code) {// 导航菜单
                    url = "null";
                    memberId = grcd.getMenu();
                    if (StringUtils.isBlank(memberId)) {
                        // With a blank MENU the id is DXM and FUNC joined by "_", e.g. DXM
                        // "order", FUNC "list" gives "order_list".
                        memberId = grcd.getDxm() + "_" + grcd.getFunc();
                    } else {
                        if (items.containsKey(memberId)) {// 查询动态菜单
                            try {
                                String param = "";// 系统预定义参数
                                MenuB menuItem = items.get(memberId);
                                if (StringUtils.isNotBlank(menuItem.parm)) {
                                    // A non-blank parm is added with a leading comma, e.g. parm
                                    // "a:1" gives ",a:1".
                                    param += "," + menuItem.parm;
                                }
                                String service = menuItem.servName;
                                String dest = menuItem.dest;
                                url = "/service?ssToken=" + TokenU.makeToken(yhid, service, param, dest, false);
                            } catch (Exception e) {
                                log4j.error("MenuU.rdPmenu() 异常", e);
                            }
                        }
                    }
                } else {// 平台菜单
                    // Rows of other categories get an empty url and the DXM_FUNC id.
                    url = "";
                    memberId = grcd.getDxm() + "_" + grcd.getFunc();
                }
                // This check runs after both branches, so a row with neither MENU nor DXM always
                // ends with its GRCDID as id and url "null". That id equals the key of the group
                // the next query builds from the same row.
                if (StringUtils.isBlank(grcd.getMenu()) && StringUtils.isBlank(grcd.getDxm())) {// 没有设置对象，则属于菜单链接配置
                    memberId = String.valueOf(grcd.getGrcdid());
                    url = "null";
                }
                // The map key is "#i#memberId", e.g. "#2#order_list", so equal ids at different
                // positions don't overwrite each other. The member itself keeps the unprefixed id.
                MenuMbrB member = new MenuMbrB(memberId, name, url, groupId);

                // 追加菜单根部成员
                map.computeIfAbsent(MenuCatE.toSelf(cdzCode), id -> new LinkedHashMap<>())
                    .computeIfAbsent(groupId, id -> new MenuGrpB(id, "菜单根部")).members
                    .put("#" + i + "#" + memberId, member);// key加入编号，确保唯一性
            }

            // 总菜单
            sql = "select GRCDID,MC,CAIDLBM from GRCD where MENU is null and DXM is null and SJGRCDID is null " + realQuery + "order by XH asc";
            // This selects the same rows handled by the last check above and makes one empty group
            // per row, keyed by GRCDID and titled with MC.
            sqlc = new SqlCmd(sql);
            List<GrcdPo> groupList = gdba.doSelPoListByC(sqlc, GrcdPo.class);
            for (GrcdPo grcd : groupList) {
                // The key is the GRCDID as text, so that it matches String.valueOf(SJGRCDID) of
                // the child rows below.
                String groupId = String.valueOf(grcd.getGrcdid());
                int cdzCode = grcd.getCaidlbm();
                map.computeIfAbsent(MenuCatE.toSelf(cdzCode), id -> new LinkedHashMap<>())
                    .computeIfAbsent(groupId, id -> new MenuGrpB(id, grcd.getMc()));
            }

            // 下级菜单项目
            sql = "select SJGRCDID,MC,CAIDLBM,MENU,DXM,FUNC from GRCD where (MENU is not null or DXM is not null) and SJGRCDID is not null " + realQuery + " order by XH asc ";
            // Child rows must have a parent and a MENU or DXM value.
            sqlc = new SqlCmd(sql);
            List<GrcdPo> cdList = gdba.doSelPoListByC(sqlc, GrcdPo.class);
            for (int i = 0; i < cdList.size(); i++) {
                GrcdPo grcd = cdList.get(i);
                String groupId = String.valueOf(grcd.getSjgrcdid());
                String name = grcd.getMc();
                int cdzCode = grcd.getCaidlbm();
                String url, memberId;
                if (cdzCode == MenuCatE.main.code) {// 导航菜单
                    url = "null";
                    memberId = grcd.getMenu();
                    if (StringUtils.isBlank(memberId)) {
                        memberId = grcd.getDxm() + "_" + grcd.getFunc();
                    } else {
                        if (items.containsKey(memberId)) {// 查询动态菜单
                            try {
                                MenuB menuItem = items.get(memberId);
                                String service = menuItem.servName;
                                String dest = menuItem.dest;
                                // The token for child rows is made with an empty param, even when
                                // the MenuB has a parm.
                                String param = "";// 系统预定义参数
                                url = "/service?ssToken=" + TokenU.makeToken(yhid, service, param, dest, false);
                            } catch (Exception e) {
                                log4j.error("MenuU.rdPmenu( 异常", e);
                            }
                        }
                    }
                } else {// 平台菜单
                    url = "";
                    memberId = grcd.getDxm() + "_" + grcd.getFunc();
                }

                // Here the prefixed key is also used as the member's id.
                String mbId = "#" + i + "#" + memberId;
                MenuMbrB member = new MenuMbrB(mbId, name, url, groupId);
                // computeIfPresent adds the child only if its parent group exists under the same
                // category, so children of other rows are dropped. computeIfAbsent still creates
                // the category map, which can be left empty.
                map.computeIfAbsent(MenuCatE.toSelf(cdzCode), id -> new LinkedHashMap<>())
                    .computeIfPresent(groupId, (k, v) -> {
                        v.members.put(mbId, member);
                        return v;
                    });
            }
            return map;
        } catch (Exception e) {
            log4j.error("MenuU.rdPmenu() 异常", e);
        }
        // Reached only through the catch above, so callers must handle null.
        return null;
    }


    /************************************************************************************
     * 循环所有的菜单配置，生成完整的菜单列表返回
     ***********************************************************************************/
    public static Map<MenuCatE, List<MenuRunB>> makeObjRunMenu(Long yhid) {
        // The Gson round trip gives a deep copy, so the urls written below are this yhid's alone and
        // never reach AppB.objMenuRunMap, which other requests share. When yhid is null, the url
        // is an <ss:serv> tag to be rendered by a JSP rather than a token link.
        Gson gson = new Gson();
        // Enum keys go through JSON by name. If the premake step has not filled objMenuRunMap,
        // this is an empty map.
        Map<MenuCatE, List<MenuRunB>> result = gson.fromJson(gson.toJson(AppB.objMenuRunMap), // 取得原始菜单的副本，注意：预处理时没有注入request，仅仅先生成基础数据
            new TypeToken<Map<MenuCatE, List<MenuRunB>>>() {
            }.getType());

        // 对菜单进行发布处理
        for (Map.Entry<MenuCatE, List<MenuRunB>> en : result.entrySet()) {
            List<MenuRunB> list = en.getValue();
            for (MenuRunB menu : list) {
                String m_service = menu.servName;
                String m_bjid = menu.dest;
                String m_parm = menu.servParm;
                if (yhid == null) {
                    if (StringUtils.isBlank(m_parm)) {// 当前参数为空的处理
                        // e.g. servName "s" and dest "d" give "<ss:serv name='s' dest='d'/>"; the
                        // parm attribute is added only when servParm is not blank.
                        menu.url = "<ss:serv name='" + m_service + "' dest='" + m_bjid + "'/>";
                    } else {
                        menu.url = "<ss:serv name='" + m_service + "' dest='" + m_bjid + "' parm='" + m_parm + "'/>";
                    }

                } else {
                    String url;
                    if (StringUtils.isBlank(m_parm)) {// 当前参数为空的处理
                        // A blank parm is passed to the token as null, not as an empty string.
                        url = "/service?ssToken=" + TokenU.makeToken(yhid, m_service, null, m_bjid, false);
                    } else {
                        url = "/service?ssToken=" + TokenU.makeToken(yhid, m_service, m_parm, m_bjid, false);
                    }

                    // Page size values are added only for menus without a parm, taken from the
                    // page in AppB.pageMap whose key is the menu's dest.
                    if (StringUtils.isBlank(m_parm)) {
                        PageB pageobj = AppB.pageMap.get(m_bjid);
                        if (pageobj != null) {
                            Integer width = pageobj.width;
                            Integer fixedHeight = pageobj.fixHeight;
                            if (width != null) {
                                // e.g. "/service?ssToken=T" with width 800 and fixHeight 40
                                // becomes "/service?ssToken=T&pageWidth=800&removeHigh=40".
                                url = url + "&pageWidth=" + width;
                            }
                            if (fixedHeight != null) {
                                url = url + "&removeHigh=" + fixedHeight;
                            }

                            // The flexible height values come from the menu itself, as set by
                            // premakeMenuByFuncName from makeFuncMap.
                            if (menu.hasFithParm) {
                                Integer minHeight = menu.minHeight;
                                Integer maxHeight = menu.maxHeight;
                                Integer rowHeight = menu.rowHeight;
                                String type = menu.rowType;
                                if (minHeight != null) {
                                    url = url + "&minHeight=" + minHeight;
                                }
                                if (maxHeight != null) {
                                    url = url + "&maxHeight=" + maxHeight;
                                }
                                if (rowHeight != null) {
                                    url = url + "&rowHigh=" + rowHeight;
                                }
                                if (StringUtils.isNotBlank(type)) {
                                    url = url + "&rowType=" + type;
                                }
                            }
                        }
                    }
                    menu.url = url;
                }
            }

        }
        return result;
    }

    public static void premakeObjRunMenu() {
        // Each category gets a list in the build order. bizMenuRunMap then gets menus keyed by
        // name from a second, separate build, so the two maps hold different MenuRunB objects. put
        // replaces a category's list, while putAll keeps bizMenuRunMap entries that have other
        // names.
        AppB.objMenuRunMap.put(MenuCatE.main, new ArrayList<>(premakeMenuByFuncName(MenuCatE.main).values()));
        AppB.objMenuRunMap.put(MenuCatE.phome, new ArrayList<>(premakeMenuByFuncName(MenuCatE.phome).values()));

        AppB.bizMenuRunMap.putAll(premakeMenuByFuncName(MenuCatE.main));
        AppB.bizMenuRunMap.putAll(premakeMenuByFuncName(MenuCatE.phome));
    }

    /**********************************************************************************
     * 搜索各对象中，顶层、平台中的某个菜单项目，主要用来记载到系统配置中使用
     **********************************************************************************/
    public static Map<String, MenuRunB> premakeMenuByFuncName(MenuCatE fnName) {
        // Keyed by menu name in AppB.objMap order, with each object's sub-page menus right after
        // its own menu.
        Map<String, MenuRunB> result = new LinkedHashMap<>();
        // For phome, every object that has the function gets a menu; otherwise only root objects
        // with hasMenu do.
        boolean skipCheck = fnName == MenuCatE.phome;// 平台菜单跳过根对象及菜单标志的检查
        for (ObjB vo : AppB.objMap.values()) {
            try {
                ObjFuncB fn;
                if ("search".equals(fnName.funcName)) {
                    // For "search", an object's "rcpt" function wins and "search" is used only
                    // when no "rcpt" exists.
                    fn = vo.funcMap.get("rcpt");// 搜索查询功能，第一优先级
                    if (fn == null) {
                        fn = vo.funcMap.get(fnName.funcName);
                    }
                } else {
                    fn = vo.funcMap.get(fnName.funcName);
                }
                if (fn != null) {
                    if (skipCheck || (vo.isRoot && vo.hasMenu)) {
                        String objName = vo.name;
                        String desc = vo.desc;
                        String displayDesc = vo.playDesc;
                        // The name is object name + "_" + funcName, e.g. "order_list".
                        MenuRunB menu = new MenuRunB(objName + "_" + fnName.funcName, "", desc, displayDesc);
                        menu.title = fn.playDesc.concat(desc);
                        menu.isDlg = fn.isDlg;
                        // Layout values come from makeFuncMap only when the function has a dest.
                        // Missing dest and service become "", and the casts expect Integer,
                        // Boolean and String values.
                        if (StringUtils.isNotBlank(fn.dest)) {
                            Map<String, Object> wholeMap = new HashMap<>();
                            Map<String, Object> map = ObjU.makeFuncMap(fn, vo, wholeMap, false);
                            if (map != null) {
                                menu.hasFithParm = Optional.ofNullable((Boolean) map.get("hasFithParm")).orElse(false);
                                String m_bjid = Optional.ofNullable((String) map.get("dest")).orElse("");
                                String m_service = Optional.ofNullable((String) map.get("service")).orElse("");
                                menu.dest = m_bjid;
                                menu.servName = m_service;
                                menu.maxHeight = (Integer) map.get("maxHeight");
                                menu.minHeight = (Integer) map.get("minHeight");
                                menu.width = (Integer) map.get("width");
                                menu.height = (Integer) map.get("height");
                                menu.titlePlayable = (Boolean) map.get("showTitle");
                                menu.rowHeight = (Integer) map.get("rowHeight");
                                menu.rowType = (String) map.get("rowType");
                            }
                        }
                        menu.app = SsC.APP_name;
                        menu.isRoot = false;
                        menu.isLeaf = true;
                        // phome menus hang under the category's name; all others hang under
                        // "admin".
                        if (fnName == MenuCatE.phome) {// 增加平台中的业务类目
                            menu.parentName = fnName.name;
                        } else {
                            menu.parentName = "admin";
                        }
                        menu.servName = fn.servName;
                        menu.tplj = "";
                        // The menu is stored before its sub-pages are built, so if a sub-page
                        // throws, this menu and earlier sub-pages stay in the result.
                        result.put(menu.name, menu);
                        // 需要增加子功能
                        if (!vo.pageMap.isEmpty() && ObjC.FUNC_nameListBySubpage.contains(fn.name)) {
                            // Sub-page menus are made only for objects with pages and for
                            // functions listed in FUNC_nameListBySubpage.
                            List<ObjPageB> pluginList = vo.pageMap.values().stream().toList();
                            // This parent marker is later replaced, because makeObjRunMenu writes
                            // a url for every menu.
                            menu.url = "0";// 有子菜单的父菜单标记为 0
                            for (ObjPageB plugin : pluginList) {
                                String p_Name = plugin.name;
                                String p_Desc = plugin.desc;
                                String p_dDesc = plugin.playDesc;
                                // e.g. object "order", func "list", page "p1" gives
                                // "plugin_order_list_p1".
                                MenuRunB pluMenu = new MenuRunB("plugin_" + objName + "_" + fnName.funcName + "_" + p_Name, "", p_Desc, p_dDesc);
                                pluMenu.title = p_Desc;
                                pluMenu.tip = plugin.tip;

                                if (StringUtils.isNotBlank(fn.dest)) {
                                    Map<String, Object> wholeMap = new HashMap<>();
                                    // thisbeanmap maps the sub-page key to this page's key value
                                    // and thisfunction supplies the function, so makeFuncMap
                                    // resolves dest and service for this page.
                                    wholeMap.put("thisbeanmap", Map.of(vo.subpageKeyName, plugin.keyVal));
                                    wholeMap.put("thisfunction", fn);
                                    Map<String, Object> map = ObjU.makeFuncMap(fn, vo, wholeMap, false);
                                    if (map != null) {
                                        String p_bjid = Optional.ofNullable((String) map.get("dest")).orElse("");
                                        String p_service = Optional.ofNullable((String) map.get("service")).orElse("");
                                        // 用菜单模式复写
                                        pluMenu.dest = p_bjid;
                                        pluMenu.servName = p_service;
                                        pluMenu.maxHeight = (Integer) map.get("maxHeight");
                                        pluMenu.minHeight = (Integer) map.get("minHeight");
                                        pluMenu.width = (Integer) map.get("width");
                                        pluMenu.height = (Integer) map.get("height");
                                        pluMenu.titlePlayable = (Boolean) map.get("showTitle");
                                    }
                                }

                                // e.g. subpageKeyName "type" and keyVal "A" give "type:A". Because
                                // servParm is not blank, makeObjRunMenu passes it into the token
                                // and adds no page size values.
                                String p = vo.subpageKeyName + ":" + plugin.keyVal;
                                pluMenu.servParm = p;
                                pluMenu.app = SsC.APP_name;
                                pluMenu.isRoot = false;
                                pluMenu.isLeaf = true;
                                pluMenu.parentName = menu.name;
                                pluMenu.servName = fn.servName;
                                pluMenu.tplj = "";
                                result.put(pluMenu.name, pluMenu);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception for one object is logged and the loop goes on with the next object.
                log4j.error("MenuU.premakeMenuByFuncName( 异常", e);
            }
        }
        return result;
    }


    /************************************************************************************
     * 循环所有的菜单配置，生成完整的菜单列表返回
     ***********************************************************************************/
    public static Map<MenuCatE, List<MenuRunB>> makeCfgRunMenu(Integer client, PageContext pageContext) {
        Gson gson = new Gson();
        // client is a device key, 2 or 3 as written by premakeCfgRunMenu; the JSON round trip
        // gives a copy that can be changed for this request only.
        String jsonString = gson.toJson(AppB.sysMenuRunMap.get(client));// 取得原始菜单的副本
        Map<MenuCatE, List<MenuRunB>> result =
            gson.fromJson(jsonString, new TypeToken<Map<MenuCatE, List<MenuRunB>>>() {
            }.getType());

        // 对菜单进行发布处理
        for (Map.Entry<MenuCatE, List<MenuRunB>> en : result.entrySet()) {
            List<MenuRunB> list = en.getValue();
            // A ListIterator lets hidden menus be removed from the copied list while it is being
            // walked.
            ListIterator<MenuRunB> iterator = list.listIterator();
            while (iterator.hasNext()) {
                MenuRunB menu = iterator.next();
                // 剔除不可运行的菜单
                if (pageContext != null) {
                    if (!isPlay(menu, pageContext)) {
                        iterator.remove();
                        continue;
                    }
                }

                String dest = menu.dest;

                // 重写参数
                if (pageContext != null && !StringUtils.isBlank(dest)) {
                    if (dest.startsWith("javascript")) {
                        // A dest that starts with "javascript" becomes the url itself, and no size
                        // values are added.
                        menu.url = dest;
                        continue;// 这里不需要做其他的操作了
                    } else {
                        if (!StringUtils.isBlank(dest)) {
                            // makeServUrl builds the service url with the current request, session
                            // and page context.
                            String url = TokenU.makeServUrl(menu.servName, menu.servParm, dest, false, (HttpServletRequest) pageContext.getRequest(), pageContext.getSession(), pageContext);
                            // width and fixHeight were copied from the PageB by premakeCfgRunMenu.
                            if (menu.width != null) {
                                url = url + "&pageWidth=" + menu.width;
                            }
                            if (menu.fixHeight != null) {
                                url = url + "&removeHigh=" + menu.fixHeight;
                            }

                            // 有弹性参数，说明是该页面是不定高度页面
                            if (menu.hasFithParm) {
                                // The flexible height values are set only when premakeCfgRunMenu
                                // found them for the page, e.g. minHeight 200 adds
                                // "&minHeight=200".
                                if (menu.minHeight != null) {
                                    url = url + "&minHeight=" + menu.minHeight;
                                }
                                if (menu.maxHeight != null) {
                                    url = url + "&maxHeight=" + menu.maxHeight;
                                }
                                if (menu.rowHeight != null) {
                                    url = url + "&rowHigh=" + menu.rowHeight;
                                }
                                if (StringUtils.isNotBlank(menu.rowType)) {
                                    url = url + "&rowType=" + menu.rowType;
                                }
                            }

                            menu.url = url;
                        }
                    }

                }

            }
        }

        return result;
    }


    /************************************************************************************
     * 过滤取得播放要求 （display）
     * 参数：String json={"clazz":"test","func":"test"}
     ***********************************************************************************/
    private static boolean isPlay(MenuRunB item, PageContext pageContext) {
        // playFilter is blank or "true" (shown), "false" (hidden), or JSON such as
        // {"clazz":"a.B","func":"f"}.
        String display;
        display = item.playFilter;

        // 空的默认播放
        if (StringUtils.isBlank(display)) return true;
        if ("true".equalsIgnoreCase(display)) return true;
        if ("false".equalsIgnoreCase(display)) return false;

        Object result;
        try {
            // A string that is not JSON or not an object, a missing key, a missing class or
            // method, or an exception from the call all end in false, so the menu is hidden.
            JsonElement json = JsonParser.parseString(display);
            // 转为对象
            JsonObject jsonObj = json.getAsJsonObject();
            String className = jsonObj.get("clazz").getAsString();
            String funcName = jsonObj.get("func").getAsString();
            // 结果
            Class<?> clazz = Class.forName(className);
            // The method must be declared on that class itself and take one UserRunB, and the
            // class needs a no-argument constructor; a new instance is made on every call.
            Method method = clazz.getDeclaredMethod(funcName, UserRunB.class);
            Object obj = clazz.getDeclaredConstructor().newInstance();

            // The user passed in is the "ssOrigUser" session value.
            UserRunB wdYh = (UserRunB) pageContext.getSession().getAttribute("ssOrigUser");
            result = method.invoke(obj, wdYh);
            // Only a result whose text is "true" in any case shows the menu, e.g. Boolean.TRUE
            // gives true and null gives "null", which is false.
            return Boolean.parseBoolean(String.valueOf(result));
        } catch (JsonSyntaxException e) {
            SsLog.print("display is not a json: " + display);
            log4j.error("MenuU.isPlay() 异常", e);
        } catch (IllegalStateException e) {
            log4j.error("MenuU.isPlay() 异常", e);
        } catch (Exception e) {
            SsLog.print("exec display err: " + display);
            log4j.error("MenuU.isPlay() 异常", e);
        }

        return false;
    }

    public static void premakeCfgRunMenu() {
        // One MenuRunB is built for each AppB.menuMap entry; an exception for one entry is logged
        // in the catch below and that entry is left out.
        ArrayList<MenuRunB> alist = new ArrayList<>();
        Map<String, MenuB> itemsMap = AppB.menuMap;
        Map<String, BizB> businessMap = AppB.bizMap;
        itemsMap.forEach((name, mItem) -> {
            try {
                MenuRunB dto = new MenuRunB(name, mItem.parentName, mItem.desc, mItem.playDesc);
                String service = mItem.servName;
                String dest = mItem.dest;
                // 业务名称
                String bssName = mItem.bizName;
                // If bizName has no AppB.bizMap entry this line throws, and the entry is left out.
                String bssDesc = businessMap.get(bssName).desc;
                dto.bizName = bssName;
                dto.bizDesc = bssDesc;

                dto.grpE = mItem.grpE;
                dto.dev = mItem.dev;

                dto.servName = service;
                dto.dest = dest;
                dto.playFilter = mItem.playFilter;
                dto.servParm = mItem.parm;

                dto.isDlg = mItem.isDlg;

                // A null dest skips the page data but still adds the menu; a dest with no page in
                // AppB.pageMap leaves the menu out, because return only ends this lambda call.
                if (dest != null && !dest.startsWith("javascript")) {
                    PageB pageobj = AppB.pageMap.get(dest);
                    if (pageobj == null) {
                        return;
                    }

                    String pageId = pageobj.name;
                    // The page values are unboxed into int, so a null one throws and the entry is
                    // left out.
                    int height = pageobj.height;
                    int width = pageobj.width;
                    int fixedHeight = pageobj.fixHeight;
                    dto.width = width;
                    dto.height = height;
                    dto.fixHeight = fixedHeight;

                    // A non-null result marks the page as flexible height; makeCfgRunMenu then
                    // adds these values to the url.
                    FithParmB fhp = PageU.rdFithParmByHtml(pageId, null);
                    if (fhp != null) {
                        dto.hasFithParm = true;
                        int minHeight = fhp.minHeight, maxHeight = fhp.maxHeight, rowHeight = fhp.rowHeight;
                        String type = fhp.rowType;
                        dto.minHeight = minHeight;
                        dto.maxHeight = maxHeight;
                        dto.titlePlayable = fhp.titlePlayable;
                        dto.rowHeight = rowHeight;
                        dto.rowType = type;
                    }
                }

                alist.add(dto);
            } catch (Exception e1) {
                log4j.error("MenuU.premakeCfgRunMenu() 异常", e1);
            }
        });

        // 按设备类型重建菜单表
        AppB.sysMenuRunMap.put(2, new HashMap<>());
        AppB.sysMenuRunMap.put(3, new HashMap<>());

        Map<String, String> businessMcMap = new HashMap<>();
        for (MenuRunB menu : alist) {
            // Menus with no business are not placed in any device map.
            if (null == menu.bizName) continue;// 空的跳过不做处理

            String business = menu.bizName;// 业务代码
            String businessMc = menu.bizDesc;
            MenuCatE grp = menu.grpE;

            menu.tplj = "";

            // env 业务：没有应用名时以业务名作为应用名
            if ("env".equals(business)) {
                if (StringUtils.isBlank(menu.app)) {
                    menu.app = business;
                }

                try {
                    // env menus lose their row type and row height.
                    menu.rowType = null;
                    menu.rowHeight = null;
                } catch (NumberFormatException e) {
                    SsLog.log("NumberFormatException" + menu.toString());
                }
            }
            // 按设备类型写入菜单
            if (menu.dev == 1) {// 同时写入设备 2 和 3
                // Device 1 puts the same MenuRunB object into both lists, so changes made while
                // handling device 2 also show in device 3.
                wrMenuRunMap(2, grp, menu);
                wrMenuRunMap(3, grp, menu);
            } else if (menu.dev == 2) {
                wrMenuRunMap(2, grp, menu);
            } else if (menu.dev == 3) {
                wrMenuRunMap(3, grp, menu);
            } else {// 缺省
                // Any other device value is logged and the menu is left out.
                SsLog.log("设备类型不存在：" + menu);
            }

            // The first description seen for each business is kept.
            businessMcMap.computeIfAbsent(business, bs -> businessMc);
        }

        // Root menus are added only when at least one menu has a business.
        if (!businessMcMap.isEmpty()) {
            wrBizRoot(2, businessMcMap);
            wrBizRoot(3, businessMcMap);
        }


    }

    private static void wrBizRoot(Integer dev, Map<String, String> businessMcMap) {
        // Returns early when the device has no map or no categories.
        Map<MenuCatE, List<MenuRunB>> srcList = AppB.sysMenuRunMap.get(dev);
        if (srcList != null) {// 没有菜单时不需要处理
            if (srcList.isEmpty()) return;
        } else {
            return;
        }

        // Menus with a blank parent are attached to their app: "env" stays "env", and other apps
        // get "_" + app, e.g. "crm" gives "_crm", which is the name of the business root added
        // below. Shared device 1 menus are already set on the device 3 pass.
        AppB.sysMenuRunMap.get(dev).values().stream().flatMap(Collection::stream).forEach(menu1 -> {// 需要重写成业务系统的父节点
            String pid = menu1.parentName;
            if (StringUtils.isBlank(pid)) {
                if (menu1.app != null && menu1.app.equals("env")) {
                    menu1.parentName = menu1.app;// 根部菜单，需要父节点为该业务系统的名称
                } else {
                    menu1.parentName = "_" + menu1.app;// 根部菜单，需要父节点为该业务系统的名称
                }

            }
        });// 修复根节点的问题

        // 为各业务补充根部菜单
        for (Map.Entry<String, String> entry : businessMcMap.entrySet()) {
            String bssName = entry.getKey();
            // The "ss" business gets no root menu.
            if ("ss".equalsIgnoreCase(bssName)) continue;// ss 业务不生成根部菜单
            String bssMc = entry.getValue();

            // The env root goes into the sys list and has no parent.
            if ("env".equalsIgnoreCase(bssName)) {// 环境业务放入系统菜单
                MenuRunB menu = new MenuRunB(bssName, null, bssMc, bssMc);
                menu.dev = dev;
                AppB.sysMenuRunMap.get(dev).get(MenuCatE.sys).add(menu);
            } else {
                // Other businesses get a "_" + name root under "env" only when there is more than
                // one business. With one business no root is added, and its menus keep the "_"
                // parent set above.
                if (1 != businessMcMap.size()) {// 仅有一套业务时无需父级
                    MenuRunB menu = new MenuRunB("_" + bssName, "env", bssMc, bssMc);
                    menu.dev = dev;
                    // add(0) puts each business root at the head of the main list, ahead of the
                    // menus already there.
                    AppB.sysMenuRunMap.get(dev).get(MenuCatE.main).add(0, menu);
                }
            }
        }// 一系列的业务根部菜单（每个业务有一个，这里补充齐）
    }

    /************************************************************************************
     * @param dev 设备类型
     * @param grp 菜单类型
     * @param menu 要写入的菜单
     */
    private static void wrMenuRunMap(Integer dev, MenuCatE grp, MenuRunB menu) {
        // The device map must already exist, which the puts in premakeCfgRunMenu ensure; each
        // category's LinkedList is made on first use and keeps the insertion order.
        if (!AppB.sysMenuRunMap.get(dev).containsKey(grp)) {
            AppB.sysMenuRunMap.get(dev).put(grp, new LinkedList<>());
        }
        AppB.sysMenuRunMap.get(dev).get(grp).add(menu);
    }

}
