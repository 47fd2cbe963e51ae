/*
 * Edits per-category shortcut menu templates, kept as GRCD rows (parent id SJGRCDID, order XH)
 * under GRCDMB template rows. editMenuDef can delete a template. It then puts the category's menu
 * tree and every saved template on the request. selShortCutMenu rebuilds those templates as
 * template id → group id → group. saveMenuDef takes that structure back as JSON with its '#n#'
 * prefixes removed. It clears or creates the template, inserts groups before the root members that
 * point at them, and commits once. The reads and the clearing step only touch GRCD rows whose
 * YYRYID is null.
 */
package ss.sys.menu;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.cmn.lambda.LambdaFunction;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.db.impl.GrcdPo;
import ss.db.impl.GrcdmbPo;
import ss.log.SsLog;
import ss.menu.MenuCatE;
import ss.menu.MenuGrpB;
import ss.menu.MenuMbrB;
import ss.menu.MenuRunB;
import ss.menu.MenuU;
import ss.serv.Serv;

public class MenuServ extends Serv {

    private static final Logger log4j = LogManager.getLogger(MenuServ.class);

    /**
     * 配置菜单
     * 
     * @return
     * @throws Exception
     */
    public String editMenuDef() throws Exception {
        final HttpServletRequest request = this.req;
        String param_cdz = request.getParameter("cdz");// 菜单种类
        String del = request.getParameter("del");
        String reset = request.getParameter("reset");
        // With none of cdz, del or reset present, the page is forwarded without loading anything;
        // reset plays no other part here.
        if (StringUtils.isBlank(param_cdz) && StringUtils.isBlank(del) && StringUtils.isBlank(reset)) {
            return "default_forward";
        }

        Db gdba = super.fetchDba();
        // 删除
        if (del != null) {
            // delMenuDef commits on its own, so the deletion persists even if building the page
            // below fails.
            this.delMenuDef(Long.valueOf(del), gdba, request);
        }
        // A delete request without a category stops here, after the commit.
        if (param_cdz == null) {
            return "default_forward";
        }

        // Integer.parseInt throws on a non-numeric cdz, and the exception leaves the method
        // because it declares throws Exception.
        MenuCatE cdz = MenuCatE.toSelf(Integer.parseInt(param_cdz));

        // 获取菜单
        Map<MenuCatE, List<MenuRunB>> menuMap = MenuU.makeCfgRunMenu(2,null);

        // 当前种类菜单
        List<MenuRunB> menus = menuMap.get(cdz);
        // A category with no configured menus starts from an empty list, so the tree attribute
        // becomes "[]".
        if (menus == null) {
            menus = new ArrayList<MenuRunB>();
        }

        // 当前大类
        List<MenuRunB> menus2 = null;
        // Only main and phome get the extra menus from premakeMenuByFuncName appended; when the
        // list came from menuMap, that map's own list is extended.
        if (cdz == MenuCatE.main) {
            menus2 = new ArrayList(MenuU.premakeMenuByFuncName(MenuCatE.main).values());
            menus.addAll(menus2);
        } else if (cdz == MenuCatE.phome) {
            menus2 = new ArrayList(MenuU.premakeMenuByFuncName(MenuCatE.phome).values());
            menus.addAll(menus2);
        }

        // 菜单树设置
        String treeName = cdz.name + "Tree";
        // The attribute name depends on the category, e.g. a category whose name is "main" is
        // exposed as "mainTree".
        request.setAttribute(treeName, toStr(menus));

        // 快捷菜单树设置
        Map<String, Map<String, MenuGrpB>> groupMap = selShortCutMenu(cdz, gdba, request);
        String json = new Gson().toJson(groupMap);
        request.setAttribute("mbdata", json);
        // 菜单树根结点 ID
        request.setAttribute("menuRootGroupId", "menuRoot");
        SsLog.print("GfCdAction.request.mbdata[模板数据]: " + json);

        return "default_forward";
    }

    /**
     * 保存菜单定义
     * 
     * @return
     */
    public String saveMenuDef() {

        final HttpServletRequest request = this.req;
        try {
            Db gdba = super.fetchDba();
            // A missing or non-numeric cdz throws here and is reported as a failed save.
            int cdzId = Integer.parseInt(request.getParameter("cdz"));
            MenuCatE cdz = MenuCatE.toSelf(cdzId);
            Long grcdmbid = null;// 模板id
            if (StringUtils.isNotBlank(request.getParameter("grcdmbid"))) {
                grcdmbid = Long.valueOf(request.getParameter("grcdmbid"));
            }
            String shortcutMenuInfo = request.getParameter("shortcutMenuInfo");
            String shortcutGroup = request.getParameter("shortcutGroup");
            String newMc = request.getParameter("newMc");// 保存为新模板

            // The pattern is applied to the whole JSON text, stripping the "#i#" prefixes added by
            // selShortCutMenu from keys and member ids alike. For example, "#3#order_view" becomes
            // "order_view".
            String json = shortcutMenuInfo.replaceAll("#[0-9]{0,2}#", "");
            // A LinkedHashMap keeps the submitted order, which becomes the XH sequence below.
            Map<String, MenuGrpB> shortcutMenuMap = new Gson().fromJson(json,
                    new TypeToken<LinkedHashMap<String, MenuGrpB>>() {
                    }.getType());

            // Save-as inserts a GRCDMB row holding only the name; the id read back from the object
            // after the insert is used for every GRCD row written below.
            if (StringUtils.isNotBlank(newMc)) {
                // 另存为
                GrcdmbPo grcdmb = new GrcdmbPo();
                grcdmb.setMc(newMc);
                gdba.doInsPo(grcdmb, Collections.singleton("mc"));
                grcdmbid = grcdmb.getGrcdmbid();
            } else {
                // 清空当前模板
                SqlCmd deleteSqlc = new SqlCmd();
                String delete;
                // 如果当前模板id时0,说明是之间操作菜单树，未选择模板，故grcdmbid当null处理
                if (Long.valueOf(0).equals(grcdmbid)) {
                    delete = "delete from GRCD where GRCDMBID is null and YYRYID is null and CAIDLBM=:cdz";
                    grcdmbid = null;
                } else {
                    delete = "delete from GRCD where GRCDMBID=:grcdmbid and YYRYID is null and CAIDLBM=:cdz";
                    deleteSqlc.wrLongParm("grcdmbid", grcdmbid);
                }
                deleteSqlc.init(delete);
                deleteSqlc.wrIntParm("cdz", cdz.code);
                gdba.doModByC(deleteSqlc);
            }

            Map<String, Long> groupIdMap = new HashMap<>();
            // Entries are split into the "menuRoot" entry (true) and ordinary groups (false).
            Map<Boolean, List<Map.Entry<String, MenuGrpB>>> menusMap = shortcutMenuMap.entrySet().stream()
                    .collect(Collectors
                            .partitioningBy(LambdaFunction.equals("menuRoot", Map.Entry<String, MenuGrpB>::getKey)));
            // Groups are inserted first so that groupIdMap holds their new ids before the root
            // loop looks them up.
            for (Map.Entry<String, MenuGrpB> entry : menusMap.get(false)) {
                String groupId = entry.getKey();
                MenuGrpB group = entry.getValue();
                String groupName = group.name;
                GrcdPo grcd = new GrcdPo();
                grcd.setGrcdmbid(grcdmbid);
                grcd.setCaidlbm(cdz.code);
                grcd.setMc(groupName);
                // Only the listed columns are written; the group's XH is set later, and only if
                // the root entry lists the group among its members.
                gdba.doInsPo(grcd, Set.of("grcdmbid", "caidlbm", "mc"));
                Long sjid = grcd.getGrcdid();
                groupIdMap.put(groupId, sjid);
                int index = 0;
                Map<String, MenuMbrB> memberMap = group.members;
                for (MenuMbrB member : memberMap.values()) {
                    // Member XH restarts at 0 within each group, following map order.
                    insMenuDef(sjid, grcdmbid, index, cdz, member, gdba);
                    index++;
                }
            }
            for (Map.Entry<String, MenuGrpB> entry : menusMap.get(true)) {
                MenuGrpB group = entry.getValue();
                int index = 0;
                Map<String, MenuMbrB> rootMembers = group.members;
                for (MenuMbrB member : rootMembers.values()) {
                    String menberId = member.memberId;
                    // 如果此成员是组
                    if (menberId != null && shortcutGroup.contains(menberId)) {
                        Long newGrcdid = groupIdMap.get(menberId);
                        GrcdPo grcd = new GrcdPo();
                        grcd.setXh(index);
                        grcd.setGrcdid(newGrcdid);
                        // Updates only XH on the just-inserted group row, placing it among root
                        // items at the same index as its position in the root list.
                        gdba.doUpdPo(grcd, Collections.singleton("xh"));
                    }
                    // 此成员是菜单项
                    else {
                        insMenuDef(null, grcdmbid, index, cdz, member, gdba);
                    }
                    index++;
                }
            }

            // Nothing is committed until every insert and update above has run; an exception skips
            // the commit and sets the failure message.
            super.commit();
            request.setAttribute("msg", "保存成功");
        } catch (Exception e) {
            log4j.error("MenuServ.saveMenuDef() 异常", e);
            request.setAttribute("msg", "保存失败");
        }

        return "default_forward";

    }

    /**
     * 删除模板
     * 
     * @param grcdmbid
     * @param gdba
     * @param request
     * @throws SQLException
     */
    private void delMenuDef(Long grcdmbid, Db gdba, HttpServletRequest request) throws SQLException {
        // GRCD rows go before the GRCDMB row they belong to. The GRCD delete matches every row of
        // the template, whatever its YYRYID.
        String grcd_delsql = "delete GRCD where GRCDMBID=:grcdmbid";
        SqlCmd sqlc = new SqlCmd(grcd_delsql);
        sqlc.wrLongParm("grcdmbid", grcdmbid);
        int modify = gdba.doModByC(sqlc);
        SsLog.print("grcd表中grcdmbid为[" + grcdmbid + "]" + (modify > 0));

        String grcdmb_delsql = "delete GRCDMB where GRCDMBID=:grcdmbid";
        sqlc = new SqlCmd(grcdmb_delsql);
        sqlc.wrLongParm("grcdmbid", grcdmbid);
        modify = gdba.doModByC(sqlc);
        SsLog.print("grcdmb表中grcdmbid为[" + grcdmbid + "]" + (modify > 0));
        // Commits the deletion at once, independent of any later commit in the same request.
        gdba.commit();
        request.setAttribute("msg", "删除成功");
    }

    /**
     * Builds template id → (group id → group) for one category. Root-level items go under the key
     * "menuRoot", and groups go under their GRCDID. The list of all templates, with a root
     * pseudo-entry of id 0 first, is placed on the request as gfmbList.
     */
    private static Map<String, Map<String, MenuGrpB>> selShortCutMenu(MenuCatE cdz, Db gdba, HttpServletRequest request)
            throws Exception {

        // 所有模板
        Map<String, Map<String, MenuGrpB>> map = new HashMap<>();

        // 根模板
        Map<String, Object> root = new HashMap<>();
        root.put("grcdmbid", 0);
        root.put("mc", "根模板");
        root.put("ms", null);

        // 查询每个模板的所有菜单
        List<Object> yhzmbList = gdba
                .doSelList("select distinct GRCDMBID from GRCD where YYRYID is null and CAIDLBM=" + cdz.code);
        List<Map<String, Object>> grcdmbList = new ArrayList<>();

        grcdmbList.add(root);
        // Lists every GRCDMB row, not only templates that have rows in this category.
        grcdmbList.addAll(gdba.doSelMapList("select GRCDMBID,MC,MS from GRCDMB"));
        for (Object mbMap : yhzmbList) {
            String grcdmbid = String.valueOf(mbMap);
            List<GrcdPo> rootList = selRootList(grcdmbid, cdz, gdba);
            for (int i = 0; i < rootList.size(); i++) {
                GrcdPo grcd = rootList.get(i);
                String mc = grcd.getMc();
                String menu = grcd.getMenu();
                String object = grcd.getDxm();
                String function = grcd.getFunc();
                String memberId, url;
                // A root item with a DXM is a menu entry keyed "DXM_FUNC". One without is a group
                // reference keyed by its GRCDID, with url "null".
                if (StringUtils.isNotBlank(object)) {
                    memberId = object + "_" + function;
                    url = "";
                } else {
                    memberId = String.valueOf(grcd.getGrcdid());
                    url = "null";
                }
                String groupId = "menuRoot";
                if (menu == null && object == null) {
                    memberId = String.valueOf(grcd.getGrcdid());
                    url = "null";
                }
                MenuMbrB member = new MenuMbrB(memberId, mc, url, groupId);
                // 菜单模板
                map.computeIfAbsent(grcdmbid, id -> new LinkedHashMap<>())
                        .computeIfAbsent(groupId, id -> new MenuGrpB(id, "菜单根部")).members.put("#" + i + "#" + memberId,
                                member);
            }

            // Groups come back in descending XH order and are created empty, in that order, before
            // any member is attached.
            List<GrcdPo> groups = selItemList(grcdmbid, cdz, gdba);
            for (GrcdPo grcd : groups) {
                String groupId = String.valueOf(grcd.getGrcdid());
                map.computeIfAbsent(grcdmbid, id -> new LinkedHashMap<>()).computeIfAbsent(groupId,
                        id -> new MenuGrpB(id, grcd.getMc()));
            }

            List<GrcdPo> menus = selGrpList(grcdmbid, cdz, gdba);
            // i runs over all members of the template, not per group, so every key within the
            // template is distinct.
            for (int i = 0; i < menus.size(); i++) {
                GrcdPo grcd = menus.get(i);
                String object = grcd.getDxm();
                String function = grcd.getFunc();
                String url = "";
                String memberId = object + "_" + function;
                String groupId = String.valueOf(grcd.getSjgrcdid());
                String mc = grcd.getMc();
                // ID加序号是为了唯一，解析的时候要去掉
                String key = "#" + i + "#" + memberId;
                MenuMbrB member = new MenuMbrB(key, mc, url, groupId);

                // computeIfPresent drops any member whose SJGRCDID matches no group created above.
                map.computeIfAbsent(grcdmbid, id -> new LinkedHashMap<>()).computeIfPresent(groupId, (k, v) -> {
                    v.members.put(key, member);
                    return v;
                });
            }
        }

        request.setAttribute("gfmbList", grcdmbList);

        return map;
    }

    private static List<GrcdPo> selRootList(String grcdmbid, MenuCatE cdz, Db gdba) throws SQLException {

        SqlCmd sqlCmd = new SqlCmd();
        String sql;
        // A blank grcdmbid or the text "null" selects the rows with no template.
        if (StringUtils.isBlank(grcdmbid) || "null".equals(grcdmbid)) {
            sql = "select GRCDID,MC,MENU,DXM,FUNC from GRCD where SJGRCDID is null and GRCDMBID is null and YYRYID is null and CAIDLBM=:cdz order by XH";
        } else {
            sql = "select GRCDID,MC,MENU,DXM,FUNC from GRCD where SJGRCDID is null and GRCDMBID=:grcdmbid and YYRYID is null and CAIDLBM=:cdz order by XH";
            sqlCmd.wrStrParm("grcdmbid", grcdmbid);
        }
        sqlCmd.wrIntParm("cdz", cdz.code);
        sqlCmd.init(sql);
        // Only GRCDID, MC, MENU, DXM and FUNC are selected, so other fields of the returned
        // objects are not filled from this query.
        List<GrcdPo> grcdList = gdba.doSelPoListByC(sqlCmd, GrcdPo.class);

        return grcdList;

    }

    /**
     * Child rows (SJGRCDID set) that carry a MENU or a DXM, in ascending XH order.
     */
    private static List<GrcdPo> selGrpList(String grcdmbid, MenuCatE cdz, Db gdba) throws SQLException {
        SqlCmd sqlCmd = new SqlCmd();
        String sql;
        if (StringUtils.isNotBlank(grcdmbid) && !"null".equals(grcdmbid)) {
            sql = "select SJGRCDID,MC,DXM,FUNC from GRCD where ( MENU is not null or DXM is not null) and SJGRCDID is not null and GRCDMBID=:grcdmbid and YYRYID is null and CAIDLBM=:cdz order by XH asc";
            sqlCmd.wrStrParm("grcdmbid", grcdmbid);
        } else {
            sql = "select SJGRCDID,MC,DXM,FUNC from GRCD where ( MENU is not null or DXM is not null) and SJGRCDID is not null and GRCDMBID is null and YYRYID is null and CAIDLBM=:cdz order by XH asc";
        }
        sqlCmd.wrIntParm("cdz", cdz.code);
        sqlCmd.init(sql);
        List<GrcdPo> grpList = gdba.doSelPoListByC(sqlCmd, GrcdPo.class);
        return grpList;
    }

    /**
     * Top-level rows where MENU or DXM is null, used as groups, in descending XH order.
     */
    private static List<GrcdPo> selItemList(String grcdmbid, MenuCatE cdz, Db gdba) throws SQLException {
        SqlCmd sqlCmd = new SqlCmd();
        String sql;
        if (StringUtils.isNotBlank(grcdmbid) && !"null".equals(grcdmbid)) {
            sql = "select GRCDID,MC from GRCD where (MENU is null or DXM is null) and SJGRCDID is null and GRCDMBID=:grcdmbid and YYRYID is null and CAIDLBM=:cdz order by XH desc";
            sqlCmd.wrStrParm("grcdmbid", grcdmbid);
        } else {
            sql = "select GRCDID,MC from GRCD where (MENU is null or DXM is null) and SJGRCDID is null and GRCDMBID is null and YYRYID is null and CAIDLBM=:cdz order by XH desc";
        }
        sqlCmd.wrIntParm("cdz", cdz.code);
        sqlCmd.init(sql);
        List<GrcdPo> menuList = gdba.doSelPoListByC(sqlCmd, GrcdPo.class);

        return menuList;
    }

    private void insMenuDef(Long sjid, Long grcdmbid, int index, MenuCatE cdz, MenuMbrB member, Db gdba)
            throws Exception {
        String memberName = member.name;
        GrcdPo grcd = new GrcdPo();
        grcd.setSjgrcdid(sjid);
        grcd.setGrcdmbid(grcdmbid);
        grcd.setMc(memberName);
        grcd.setXh(index);
        grcd.setCaidlbm(cdz.code);
        String memberId = member.memberId;
        // FUNC is always the category's funcName. DXM is the member id with "_" + funcName
        // removed, e.g. "order_view" with funcName "view" gives DXM "order".
        String function = cdz.funcName;
        String object = memberId.replace("_" + function, "");
        grcd.setDxm(object);
        grcd.setFunc(function);
        gdba.doInsPo(grcd, Set.of("sjgrcdid", "grcdmbid", "mc", "xh", "caidlbm", "dxm", "func"));

    }

    /**
     * Renders the menus as a bracketed list of array literals. Each entry carries the same fixed
     * permission string. For example, name "sys", playDesc "System" and a null parentName give
     * "['sys','System','','1111111111111111111']", and an empty list gives "[]".
     */
    private String toStr(List<MenuRunB> collection) {
        // 每个菜单输出为 ['id','名称','父id','权限位']
        String tmpl = "['%1$s','%2$s','%3$s','1111111111111111111']";
        return collection.stream().map(menu -> {
            String pid = Optional.ofNullable(menu.parentName).orElse("");
            String name = menu.playDesc;
            String id = menu.name;
            return String.format(tmpl, id, name, pid);
        }).collect(Collectors.joining(",", "[", "]"));
    }
}
