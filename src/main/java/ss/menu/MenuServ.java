/*
 * Builds the JSON menu list for the logged-in user and writes it to the servlet response.
 * wrMenuListByA drives the work. It copies the shared system menu configuration and drops entries
 * the user may not see. It gives each kept entry a request-specific url, then reads the user's
 * personal shortcut groups from the GRCD table. Both sources are turned into JSON arrays keyed by
 * category code. Shared state is read from static maps on AppB, and the session must already hold
 * a UserRunB under "ssOrigUser". rdPmenu also stores its choice of menu source in the session
 * attribute "GrcdUse".
 */
package ss.menu;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.JspFactory;
import jakarta.servlet.jsp.PageContext;

import java.io.File;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.db.impl.GrcdPo;
import ss.page.PageB;
import ss.serv.Serv;
import ss.token.TokenU;
import ss.user.UserRunB;
import ss.user.UserU;

/**
 * Works on the request, response and servlet fields inherited from Serv, so each method assumes a
 * live request is being served.
 */
public class MenuServ extends Serv {
    private static final Logger log4j = LogManager.getLogger(MenuServ.class);

    /**
     * Writes one JSON object whose keys are category codes and whose values are arrays of menu
     * items, for the sys and main categories only.
     */
    public void wrMenuListByA() throws Exception {
        HttpServletRequest request = this.req;
        HttpServletResponse response = this.resp;
        HttpSession session = request.getSession();
        Db wdGdba = super.fetchDba();
        PageContext pageContext = JspFactory.getDefaultFactory().getPageContext(this.servlet, request, response,
                null, false, 8192, true);
        // The id of the original user from the session drives both visibility filtering and token
        // creation, so a missing "ssOrigUser" attribute stops the method before anything is
        // written.
        UserRunB wdUser = (UserRunB) session.getAttribute("ssOrigUser");
        long yhid = wdUser.ryid;
        // Client key 2 selects which entry of AppB.sysMenuRunMap is copied and filtered.
        Map<MenuCatE, List<MenuRunB>> menuFromMenuXml = makeCfgRunMenu(2, yhid, request, session, pageContext);
        // Personal shortcut groups are read before the loop so both categories can be filled in
        // one pass over MenuCatE.
        Map<MenuCatE, Map<String, MenuGrpB>> shortCutAll = rdPmenu(yhid, wdGdba, session);
        String pfm = wdUser.skinDir;
        Map<String, JsonArray> arrays = new LinkedHashMap<>();
        // Arrays are created in MenuCatE declaration order, and the LinkedHashMap keeps that order
        // in the output; categories other than sys and main get no key at all.
        for (MenuCatE cdz : MenuCatE.values()) {
            String menuPrefix = String.valueOf(cdz.code);
            if (cdz == MenuCatE.sys || cdz == MenuCatE.main) {
                JsonArray info = arrays.computeIfAbsent(menuPrefix, k -> new JsonArray());
                if (cdz == MenuCatE.sys) {
                    // A missing category yields an empty list instead of null, so setMenuInfos
                    // simply adds nothing.
                    List<MenuRunB> menuList = new ArrayList<>(
                            Optional.ofNullable((List<MenuRunB>) menuFromMenuXml.get(cdz)).orElseGet(ArrayList::new));
                    setMenuInfos(menuList, pfm, request, info);
                } else {
                    Map<String, MenuGrpB> shortCut = Optional
                            .ofNullable((Map<String, MenuGrpB>) shortCutAll.get(cdz)).orElseGet(HashMap::new);
                    // Inside this branch cdz is always main, so isManage is passed as true.
                    setShortcutInfo(shortCut, cdz == MenuCatE.main, info, yhid, request);
                }
            }
        }
        // The content type is set before the writer is fetched, and the writer is closed after the
        // single write.
        response.setContentType("text/application");
        Writer writer = super.fetchWriter();
        writer.write(new Gson().toJson(arrays));
        writer.close();
    }

    /**
     * Returns this request's copy of the configured menus, with hidden entries removed and each
     * kept entry given a url built from its dest.
     */
    private Map<MenuCatE, List<MenuRunB>> makeCfgRunMenu(Integer client, long yhid, HttpServletRequest request,
            HttpSession session, PageContext pageContext) {
        // The Gson round trip gives a deep copy, so the urls written below stay with this request
        // and never reach AppB.sysMenuRunMap, which other requests share.
        Gson gson = new Gson();
        Map<MenuCatE, List<MenuRunB>> result = gson.fromJson(gson.toJson(AppB.sysMenuRunMap.get(client)),
                new TypeToken<Map<MenuCatE, List<MenuRunB>>>() {}.getType());
        for (Map.Entry<MenuCatE, List<MenuRunB>> en : result.entrySet()) {
            // work on a per-request copy so hidden menus are not removed from the shared configuration
            List<MenuRunB> list = new ArrayList<>(en.getValue());
            en.setValue(list);
            for (Iterator<MenuRunB> it = list.iterator(); it.hasNext();) {
                MenuRunB menu = it.next();
                // Entries whose playFilter rejects this user are removed from the copy only.
                if (!isPlay(menu, yhid)) {
                    it.remove();
                } else {
                    String dest = menu.dest;
                    if (StringUtils.isBlank(dest))
                        continue;
                    // A dest that is already script code is used verbatim and no token url is
                    // built for it.
                    if (dest.startsWith("javascript")) {
                        menu.url = dest;
                        continue;
                    }
                    if (StringUtils.isBlank(dest))
                        continue;
                    // The token url comes from the service name, parameter and dest; the size
                    // options below are appended as query parameters.
                    String url = TokenU.makeServUrl(menu.servName, menu.servParm, dest, false, request, session, pageContext);
                    // For example width 800 and fixHeight 40 turn url into url +
                    // "&pageWidth=800&removeHigh=40".
                    if (menu.width != null)
                        url = url + "&pageWidth=" + menu.width;
                    if (menu.fixHeight != null)
                        url = url + "&removeHigh=" + menu.fixHeight;
                    // The min, max and row height options and rowType are appended only when
                    // hasFithParm is set.
                    if (menu.hasFithParm) {
                        if (menu.minHeight != null)
                            url = url + "&minHeight=" + menu.minHeight;
                        if (menu.maxHeight != null)
                            url = url + "&maxHeight=" + menu.maxHeight;
                        if (menu.rowHeight != null)
                            url = url + "&rowHigh=" + menu.rowHeight;
                        if (StringUtils.isNotBlank(menu.rowType))
                            url = url + "&rowType=" + menu.rowType;
                    }
                    // Dialog entries keep the built url inside a JSON parameter object and replace
                    // menu.url with a script call that opens it; the title falls back to playDesc
                    // when no title is set.
                    if (menu.isDlg) {
                        String title = menu.title;
                        if (title == null)
                            title = menu.playDesc;
                        JsonObject param = new JsonObject();
                        param.addProperty("show", "wdDialog");
                        param.add("hide", new JsonArray());
                        param.addProperty("url", url);
                        param.addProperty("title", title);
                        param.addProperty("width", menu.width);
                        param.addProperty("height", menu.height);
                        param.addProperty("minHeight", menu.minHeight);
                        param.addProperty("maxHeight", menu.maxHeight);
                        param.addProperty("showTitle", String.valueOf(menu.titlePlayable));
                        url = "javascript:wd.display.showComponent(" + (new Gson()).toJson(param) + ")";
                    }
                    menu.url = url;
                }
            }
        }
        return result;
    }

    /**
     * Same deep copy as makeCfgRunMenu but over AppB.objMenuRunMap, with no playFilter check, so
     * every entry is kept.
     */
    private Map<MenuCatE, List<MenuRunB>> makeObjRunMenu(Long yhid) {
        Gson gson = new Gson();// 深拷贝，各请求的url不写进共享的菜单
        Map<MenuCatE, List<MenuRunB>> result = gson.fromJson(gson.toJson(AppB.objMenuRunMap),
                new TypeToken<Map<MenuCatE, List<MenuRunB>>>() {}.getType());
        for (Map.Entry<MenuCatE, List<MenuRunB>> en : result.entrySet()) {
            List<MenuRunB> list = en.getValue();
            for (MenuRunB menu : list) {
                String m_service = menu.servName;
                String m_bjid = menu.dest;
                String m_parm = menu.servParm;
                // Without a user id no token can be made, so the url becomes an ss:serv tag text
                // carrying service, dest and, if present, parm.
                if (yhid == null) {
                    if (StringUtils.isBlank(m_parm)) {
                        menu.url = "<ss:serv name='" + m_service + "' dest='" + m_bjid + "'/>";
                        continue;
                    }
                    menu.url = "<ss:serv name='" + m_service + "' dest='" + m_bjid + "' parm='" + m_parm + "'/>";
                    continue;
                }
                String url;
                if (StringUtils.isBlank(m_parm)) {
                    url = "/service?ssToken=" + TokenU.makeToken(yhid.longValue(), m_service, (String) null, m_bjid, false);
                } else {
                    url = "/service?ssToken=" + TokenU.makeToken(yhid.longValue(), m_service, m_parm, m_bjid, false);
                }
                // Page size options are looked up in AppB.pageMap by dest, and only when there is
                // no service parameter; dests with no page entry get the bare token url.
                if (StringUtils.isBlank(m_parm)) {
                    PageB pageobj = AppB.pageMap.get(m_bjid);
                    if (pageobj != null) {
                        Integer width = pageobj.width;
                        Integer fixedHeight = pageobj.fixHeight;
                        if (width != null)
                            url = url + "&pageWidth=" + width;
                        if (fixedHeight != null)
                            url = url + "&removeHigh=" + fixedHeight;
                        if (menu.hasFithParm) {
                            Integer minHeight = menu.minHeight;
                            Integer maxHeight = menu.maxHeight;
                            Integer rowHeight = menu.rowHeight;
                            String type = menu.rowType;
                            if (minHeight != null)
                                url = url + "&minHeight=" + minHeight;
                            if (maxHeight != null)
                                url = url + "&maxHeight=" + maxHeight;
                            if (rowHeight != null)
                                url = url + "&rowHigh=" + rowHeight;
                            if (StringUtils.isNotBlank(type))
                                url = url + "&rowType=" + type;
                        }
                    }
                }
                menu.url = url;
            }
        }
        return result;
    }

    /**
     * Appends one JSON item per visible menu to info; pfm is the user's skin directory and is used
     * only to find icon files.
     */
    private void setMenuInfos(List<MenuRunB> menus, String pfm, HttpServletRequest request, JsonArray info) {
        if (menus == null)
            return;
        pfm = (pfm == null) ? "" : pfm;
        for (MenuRunB menu : menus) {
            String tplj = "";
            String menuCode = menu.servName;
            // Menus with a service name are skipped when the login permission check fails; menus
            // without one are always kept.
            if (StringUtils.isNotBlank(menuCode) && !UserU.chkSauthByLogin(menuCode, null, null, request))
                continue;
            String menuId = String.valueOf(menu.name);
            String parentId = menu.parentName;
            String menuUrl = menu.url;
            String menuTips = menu.tip;
            String menuTplj = menu.tplj;
            String menuName = String.valueOf(menu.playDesc);
            boolean isRoot = menu.isRoot;
            boolean isLeaf = menu.isLeaf;
            // A parent counts as add, search or admin if it equals that word or ends with "_" plus
            // it, e.g. "order_add" passes and "orderadd" does not.
            boolean p_isAdd = ((parentId != null && parentId.endsWith("_add")) || "add".equals(parentId));
            boolean p_isSearch = ((parentId != null && parentId.endsWith("_search")) || "search".equals(parentId));
            boolean p_isAdmin = ((parentId != null && parentId.endsWith("_admin")) || "admin".equals(parentId));
            boolean p_isRoot = "env".equals(parentId);
            // Only an empty tplj enters this branch; a null or non-empty tplj falls through to the
            // group header item at the end.
            if ("".equals(menuTplj)) {
                if (!p_isRoot && !p_isAdd && !p_isSearch && !p_isAdmin)
                    continue;
                // Only children of "env" get an icon, named after the menu id, e.g. id "user"
                // looks for image/icon/user.png under webRoot plus the skin directory, and the
                // name is cleared if the file is absent.
                if (p_isRoot) {
                    tplj = menuId + ".png";
                    try {
                        File file = new File(AppB.webRoot + pfm + "image/icon/" + tplj);
                        if (!file.exists())
                            tplj = "";
                    } catch (Exception e) {
                        tplj = "";
                    }
                }
                // Entries with a url become leaf items under "sys" with type "2"; the icon name is
                // not sent for them.
                if (StringUtils.isNotBlank(menuUrl)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", menuId);
                    item.addProperty("pid", "sys");
                    item.addProperty("desc", menuName);
                    item.addProperty("type", "2");
                    if (menuUrl.startsWith("javascript:")) {
                        // Eleven characters strip the "javascript:" prefix, so "javascript:foo()"
                        // is sent as js "foo()".
                        item.addProperty("js", menuUrl.substring(11));
                    } else {
                        item.addProperty("url", menuUrl);
                    }
                    info.add(item);
                    continue;
                }
                // Entries without a url keep their own parent id and carry name, root and leaf
                // flags, icon and tips; a null url is sent as the text "null".
                JsonObject item = new JsonObject();
                item.addProperty("id", menuId);
                item.addProperty("pid", parentId);
                item.addProperty("name", menuName);
                item.addProperty("url", String.valueOf(menuUrl));
                item.addProperty("isRoot", Integer.valueOf(isRoot ? 1 : 0));
                item.addProperty("isLeaf", Integer.valueOf(isLeaf ? 1 : 0));
                item.addProperty("tplj", tplj);
                if (menuTips != null)
                    item.addProperty("tips", menuTips);
                info.add(item);
                continue;
            }
            // Each menu with a null or non-empty tplj adds its own header item with id "sys" and
            // type "1".
            JsonObject item = new JsonObject();
            item.addProperty("id", "sys");
            item.addProperty("pid", "");
            item.addProperty("desc", menuName);
            item.addProperty("type", "1");
            item.addProperty("url", "");
            info.add(item);
        }
    }

    /**
     * For each shortcut group appends a type "1" header, then one type "2" item per member whose
     * service the user may use.
     */
    private void setShortcutInfo(Map<String, MenuGrpB> groups, boolean isManage, JsonArray info, Long yhid,
            HttpServletRequest request) {
        if (groups == null)
            return;
        for (Map.Entry<String, MenuGrpB> en : groups.entrySet()) {
            String groupId = en.getKey();
            MenuGrpB group = en.getValue();
            Map<String, MenuMbrB> members = group.members;
            // The header id comes from the group object, while member items below use the map key
            // as their parent id.
            JsonObject item = new JsonObject();
            item.addProperty("id", group.groupId);
            item.addProperty("pid", "");
            item.addProperty("desc", group.name);
            item.addProperty("type", "1");
            item.addProperty("url", "");
            info.add(item);
            for (Map.Entry<String, MenuMbrB> subEntry : members.entrySet()) {
                MenuMbrB member = subEntry.getValue();
                // Member ids have the form "#index#key", so the text after the last "#" is the key
                // into AppB.bizMenuRunMap, e.g. "#3#orderList" looks up "orderList".
                MenuRunB menu = AppB.bizMenuRunMap.get(StringUtils.substringAfterLast(member.memberId, "#"));
                String m_service = menu.servName;
                String m_bjid = menu.dest;
                String m_parm = menu.servParm;
                // Permission is checked on the looked-up menu's service, and members that fail it
                // are left out without affecting the rest of the group.
                if (!UserU.chkSauthByLogin(m_service, null, null, request))
                    continue;
                String url;
                // The url is rebuilt from the bizMenuRunMap entry, as in makeObjRunMenu, rather
                // than taken from the member read by rdPmenu.
                if (yhid == null) {
                    if (StringUtils.isBlank(m_parm)) {
                        url = "<ss:serv name='" + m_service + "' dest='" + m_bjid + "'/>";
                    } else {
                        url = "<ss:serv name='" + m_service + "' dest='" + m_bjid + "' parm='" + m_parm + "'/>";
                    }
                } else {
                    if (StringUtils.isBlank(m_parm)) {
                        url = "/service?ssToken=" + TokenU.makeToken(yhid.longValue(), m_service, (String) null, m_bjid,
                                false);
                    } else {
                        url = "/service?ssToken=" + TokenU.makeToken(yhid.longValue(), m_service, m_parm, m_bjid, false);
                    }
                    if (StringUtils.isBlank(m_parm)) {
                        PageB pageobj = AppB.pageMap.get(m_bjid);
                        if (pageobj != null) {
                            Integer width = pageobj.width;
                            Integer fixedHeight = pageobj.fixHeight;
                            if (width != null)
                                url = url + "&pageWidth=" + width;
                            if (fixedHeight != null)
                                url = url + "&removeHigh=" + fixedHeight;
                            if (menu.hasFithParm) {
                                Integer minHeight = menu.minHeight;
                                Integer maxHeight = menu.maxHeight;
                                Integer rowHeight = menu.rowHeight;
                                String type = menu.rowType;
                                if (minHeight != null)
                                    url = url + "&minHeight=" + minHeight;
                                if (maxHeight != null)
                                    url = url + "&maxHeight=" + maxHeight;
                                if (rowHeight != null)
                                    url = url + "&rowHigh=" + rowHeight;
                                if (StringUtils.isNotBlank(type))
                                    url = url + "&rowType=" + type;
                            }
                        }
                    }
                }
                // The url is also stored on the entry taken from AppB.bizMenuRunMap.
                menu.url = url;
                String id = member.memberId;
                String name = member.name;
                String isLeaf = !isManage ? "1" : ("null".equals(url) ? "0" : "1");
                String pid;
                // Members of the "menuRoot" group have an empty parent id; other members point to
                // their group key.
                if ("menuRoot".equals(groupId)) {
                    pid = "";
                    String isRoot = "1";
                } else {

                    id = "sub" + id;
                    pid = groupId;
                    String isRoot = "0";
                    isLeaf = "1";
                }
                item = new JsonObject();
                // Taking the text after the last "#" removes both the "sub" prefix and the index,
                // so "sub#3#orderList" is sent as "orderList".
                item.addProperty("id", StringUtils.substringAfterLast(id, "#"));
                item.addProperty("pid", pid);
                item.addProperty("desc", name);
                item.addProperty("type", "2");
                item.addProperty("url", url);
                info.add(item);
            }
        }
    }

    // playFilter is JSON naming a class and a method that decides, per user id, whether the menu is shown
    private boolean isPlay(MenuRunB item, long yhid) {
        // A blank filter means the menu is shown to everyone.
        String className, funcName, display = item.playFilter;
        if (StringUtils.isBlank(display))
            return true;
        try {
            JsonElement json = JsonParser.parseString(display);
            JsonObject jsonObj = json.getAsJsonObject();
            className = jsonObj.get("clazz").getAsString();
            funcName = jsonObj.get("func").getAsString();
            Class<?> clazz = Class.forName(className);
            Method method = rdMethod(funcName, clazz);
            // The filter class needs a public no-argument constructor; a new instance is made on
            // every call.
            Object obj = clazz.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
            // A boxed Long is passed, which matches a parameter of either Long or long.
            Object result = method.invoke(obj, new Object[] { Long.valueOf(yhid) });
            // Only a result whose text is "true", ignoring case, shows the menu; a null or any
            // other result hides it.
            return Boolean.parseBoolean(String.valueOf(result));
        } catch (Exception e) {
            // Any failure, such as a missing key, class or method, is logged and hides the menu.
            log4j.error("MenuServ.isPlay( 异常", e);
            return false;
        }
    }

    /**
     * Looks only at methods declared on the class itself, trying a Long parameter first and then
     * long; if neither exists the exception reaches isPlay.
     */
    private Method rdMethod(String funcName, Class<?> clazz) throws NoSuchMethodException {
        try {
            return clazz.getDeclaredMethod(funcName, new Class[] { Long.class });
        } catch (NoSuchMethodException e) {
            return clazz.getDeclaredMethod(funcName, new Class[] { long.class });
        }
    }

    /**
     * Returns the personal menu groups by category and group id, in XH order. Returns an empty map
     * if any step throws.
     */
    private Map<MenuCatE, Map<String, MenuGrpB>> rdPmenu(long yhid, Db gdba, HttpSession session) {
        try {
            Map<String, MenuB> items = AppB.menuMap;
            Map<MenuCatE, Map<String, MenuGrpB>> map = new HashMap<>();
            // Holds the id of the menu template for the user's group; it is used only when the
            // user has no personal rows.
            Long gwmbcdid = (Long) session.getAttribute("GrcdYhzId");
            String yhQuery = "and YYRYID='" + yhid + "' ";
            String genQuery = "and YYRYID is null and GRCDMBID is null ";
            // Counts the user's own GRCD rows to choose the menu source.
            String havaGrcdsql = "select count(*) rowcnt from GRCD where YYRYID=:yhid";
            SqlCmd sqlc = new SqlCmd(havaGrcdsql);
            sqlc.wrLongParm("yhid", yhid);
            gdba.doSelByC(sqlc);
            // personal menus first, then the template of the user's group, then the general menus
            String realQuery;
            // The row number is checked before the count column is read, e.g. zero personal rows
            // with GrcdYhzId 5 selects " and grcdmbid=5 " and sets GrcdUse to "1".
            if (gdba.rowNum > 0 && gdba.rdIntCol("rowcnt").intValue() > 0) {
                realQuery = yhQuery;
                session.setAttribute("GrcdUse", "0");
            } else if (gwmbcdid != null) {
                realQuery = " and grcdmbid=" + gwmbcdid + " ";
                session.setAttribute("GrcdUse", "1");
            } else {
                realQuery = genQuery;
                session.setAttribute("GrcdUse", "2");
            }
            // Rows with no MENU, DXM or parent id are groups.
            String sql = "select GRCDID,CAIDLBM,MC from GRCD where MENU is null and DXM is null and SJGRCDID is null "
                    + realQuery + "order by XH asc";
            sqlc = new SqlCmd(sql);
            List<GrcdPo> groupList = gdba.doSelPoListByC(sqlc, GrcdPo.class);
            for (GrcdPo grcd : groupList) {
                String groupId = String.valueOf(grcd.getGrcdid());
                int cdzCode = grcd.getCaidlbm();
                // Groups are keyed by category and then by group id, keeping XH order; a repeated
                // group id keeps the first name read.
                map.computeIfAbsent(MenuCatE.toSelf(cdzCode), id -> new LinkedHashMap<>())
                        .computeIfAbsent(groupId, id -> new MenuGrpB(id, grcd.getMc()));
            }
            // Rows with a parent id and a MENU or DXM value are members of the group named by
            // SJGRCDID.
            sql = "select SJGRCDID,CAIDLBM,MC,MENU,DXM,FUNC from GRCD where (MENU is not null or DXM is not null) and SJGRCDID is not null "
                    + realQuery + " order by XH asc ";
            sqlc = new SqlCmd(sql);
            List<GrcdPo> cdList = gdba.doSelPoListByC(sqlc, GrcdPo.class);
            for (int i = 0; i < cdList.size(); i++) {
                GrcdPo grcd = cdList.get(i);
                String groupId = String.valueOf(grcd.getSjgrcdid());
                String name = grcd.getMc();
                int cdzCode = grcd.getCaidlbm();
                String url;
                String memberId;
                // For main-category members the url starts as the text "null" and keeps it unless
                // MENU names an entry in AppB.menuMap.
                if (cdzCode == MenuCatE.main.code) {
                    url = "null";
                    memberId = grcd.getMenu();
                    if (StringUtils.isBlank(memberId)) {
                        memberId = grcd.getDxm() + "_" + grcd.getFunc();
                    } else if (items.containsKey(memberId)) {
                        try {
                            MenuB menuItem = items.get(memberId);
                            String service = menuItem.servName;
                            String dest = menuItem.dest;
                            String param = "";
                            url = "/service?ssToken="
                                    + TokenU.makeToken(yhid, service, param, dest, false);
                        } catch (Exception e) {
                            log4j.error("MenuServ.rdPmenu( 异常", e);
                        }
                    }
                } else {
                    // Members of other categories get an empty url and a DXM_FUNC id.
                    url = "";
                    memberId = grcd.getDxm() + "_" + grcd.getFunc();
                }
                // The list index makes each member key unique, e.g. the same menu at rows 2 and 5
                // gives "#2#m" and "#5#m".
                String mbId = "#" + i + "#" + memberId;
                MenuMbrB member = new MenuMbrB(mbId, name, url, groupId);
                // computeIfPresent drops members whose parent group was not read for the same
                // category, though the category map is still created.
                map.computeIfAbsent(MenuCatE.toSelf(cdzCode), id -> new LinkedHashMap<>())
                        .computeIfPresent(groupId, (k, v) -> {
                            v.members.put(mbId, member);
                            return v;
                        });
            }
            return map;
        } catch (Exception e) {
            log4j.error("MenuServ.rdPmenu( 异常", e);
            return new HashMap<>();
        }
    }
}
