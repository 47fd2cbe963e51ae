/*
 * Writes the current user's menus into the JSP page as three empty container divs followed by one
 * script block of JavaScript variables. It reads the user stored in the session and opens a
 * database connection. For each MenuCatE category it merges configured menus with object menus,
 * reorders the sys category into tree order with MenuTree, keeps only entries the login may use,
 * and turns them into JSON arrays. After those arrays come the user's shortcut groups, a tips
 * flag, the user's saved menu preference object and a fixed MenuSetting object. Any exception is
 * logged, and whatever was already written stays in the page.
 */
package ss.menu;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.db.Db;
import ss.user.PvalAtrB;
import ss.user.PvalB;
import ss.user.PvalU;
import ss.user.UserRunB;
import ss.user.UserU;

/**
 * 取用户对象树,放到树菜单参数
 */
public class MenuTag extends TagSupport {
	private static final long serialVersionUID = 1L;
	private static final Logger log4j = LogManager.getLogger(MenuTag.class);

	@Override
	public int doStartTag() throws JspException {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		HttpSession session = pageContext.getSession();
		// The connection is closed when this try block ends; among the shown calls, only the
		// shortcut lookup in printMenuInfos uses it.
		try (Db wdGdba = Db.makeConn()) {
			JspWriter writer = pageContext.getOut();
			// If this session attribute is missing, wdUser is null and the first field access
			// throws; the catch below logs it after the divs and the start of the script have
			// already been written.
			UserRunB wdUser = (UserRunB) session.getAttribute("ssOrigUser");
			printMenuDiv(writer);
			writer.append("<script type=\"text/javascript\">\r\n");
			printMenuRootName(writer);
			printMenuInfos(wdUser, wdGdba, request, writer);
			String tmpl_tip = "var Menu_has_plugin_tips='%1$s';\r\n";
			// The boolean tipPlayable is written as the JS string '1' or '0'.
			writer.append(String.format(tmpl_tip, (wdUser.tipPlayable ? "1" : "0")));
			// 输出用户前台自定义内容
			printWdRecore(wdUser.ryid, request, writer);
			printMenuSetting(wdUser, writer);
			writer.append("</script>\r\n");
		} catch (Exception e) {
			// Errors are only logged, so a failure partway through leaves a partial script in the
			// page.
			log4j.error("MenuTag.doStartTag() 异常", e);
		}
		// The tag body is never evaluated; all output comes from this method.
		return SKIP_BODY;
	}

	private void printMenuSetting(UserRunB wdUser, JspWriter jspWrite) throws IOException {
		// The icon and image paths are relative to the user's skin directory, e.g. skinDir
		// "skin/a/" gives "skin/a/icon/" and "skin/a/image/".
		JsonObject setting = new JsonObject();
		setting.addProperty("bjId", "menu");
		setting.addProperty("IconsPath", wdUser.skinDir + "icon/");
		setting.addProperty("imagePath", wdUser.skinDir + "image/");
		setting.addProperty("ParentTitleObject", "");
		setting.addProperty("target", "win2");
		setting.addProperty("maxTopMenuCount", 12);
		setting.addProperty("needEditMenu", true);
		jspWrite.append("var MenuSetting=").append(String.valueOf(setting)).append(";\r\n");
	}

	// 输出用户前台自定义内容
	private void printWdRecore(long yhid, HttpServletRequest request, JspWriter jspWrite) throws IOException {
		String value = null;
		try {
			// Reads the user's "menu" preference, picks its attributes for this request's device
			// id, then re-parses the "menu" attribute's val as a JSON object and writes it back
			// out as JSON text.
			PvalB z = PvalU.rdPvalByKey(yhid, "menu");
			String devId = UserU.rdDevId(request);
			Map<String, PvalAtrB> item = PvalU.rdPvalAtrByDev(z, devId);
			value = Optional.ofNullable(item).map(e -> e.get("menu")).map(e -> JsonParser.parseString(e.val).getAsJsonObject().toString()).orElse(null);
		} catch (Exception e) {
			log4j.error("MenuTag.printWdRecore() 异常", e);
		}
		// A missing preference, a missing attribute or a val that is not a JSON object all end
		// here with "{}".
		value = value == null ? "{}" : value;
		// %1$s is used twice, so the output is "var wdRecordValmenu={};try{
		// wdRecordValmenu=...;}catch(e){}"; the variable holds {} even if the assignment fails in
		// the browser.
		String wdRecore = "var wdRecordVal%1$s={};\ntry{ \n wdRecordVal%1$s=%2$s;}catch(e){}\n ";
		jspWrite.append(String.format(wdRecore, "menu", value));
	}

	private void printMenuInfos(UserRunB wdUser, Db wdGdba, HttpServletRequest request, JspWriter jspWriter) throws Exception {
		long yhid = wdUser.ryid;
		Map<MenuCatE, List<MenuRunB>> menuFromMenuXml = MenuU.makeCfgRunMenu(2, super.pageContext);
		Map<MenuCatE, List<MenuRunB>> menuFromObjectXml = MenuU.makeObjRunMenu(yhid);
		// Shortcuts are keyed by category, then by group id.
		Map<MenuCatE, Map<String, MenuGrpB>> shortCutAll = MenuU.rdPmenu(yhid, wdGdba, request);
		// With no shortcuts at all, a single "menuRoot" group is put under main, so at least one
		// shortcut variable is still printed.
		if (shortCutAll == null || shortCutAll.isEmpty()) {
			// 如果组连个成员都没有，则给一个默认组
			if (shortCutAll == null) {
				shortCutAll = new HashMap<>();
			}
			MenuGrpB tempGrp = new MenuGrpB("menuRoot", "菜单根部");
			Map<String, MenuGrpB> tempMap = new HashMap<>();
			tempMap.put("menuRoot", tempGrp);
			shortCutAll.put(MenuCatE.main, tempMap);
		}
		String pfm = wdUser.skinDir;
		// Insertion order keeps the printed variables in enum order, each category giving its
		// Tree, Info and InfoAll in turn.
		Map<String, JsonArray> arrays = new LinkedHashMap<>();
		// Each category starts with configured menus, then object menus; a category absent from
		// either map adds nothing.
		for (MenuCatE cdz : MenuCatE.values()) {
			List<MenuRunB> menuList = new ArrayList<>();
			// 补充应用菜单
			menuList.addAll(Optional.ofNullable(menuFromMenuXml.get(cdz)).orElseGet(ArrayList::new));
			// 取对象管理的当前用户菜单
			menuList.addAll(Optional.ofNullable(menuFromObjectXml.get(cdz)).orElseGet(ArrayList::new));
			// 后台系统菜单需要转成树型
			if (cdz == MenuCatE.sys) {
				// make removes entries from menuList as it places them, and returns only those it
				// could reach from a root.
				menuList = MenuTree.make(menuList);
			}

			String menuPrefix = cdz.name;
			// A category whose name is "x" produces the variables xTree, xInfo and xInfoAll.
			JsonArray tree = arrays.computeIfAbsent(menuPrefix + "Tree", k -> new JsonArray());
			JsonArray info = arrays.computeIfAbsent(menuPrefix + "Info", k -> new JsonArray());
			JsonArray infoAll = arrays.computeIfAbsent(menuPrefix + "InfoAll", k -> new JsonArray());
			// 输出默认菜单项的js字符串
			setMenuInfos(menuList, pfm, request, tree, info, infoAll);
			// 如果此分类没有数据，给一个默认值
			Map<String, MenuGrpB> shortCut = Optional.ofNullable(shortCutAll.get(cdz)).orElseGet(HashMap::new);
			// 补充用户自定义快捷菜单
			setShortcutInfo(shortCut, cdz == MenuCatE.main || cdz == MenuCatE.sys, info);
		}
		// Each array becomes a line such as "var xTree=[...];".
		for (Map.Entry<String, JsonArray> en : arrays.entrySet()) {
			jspWriter.append("var ").append(en.getKey()).append("=").append(new Gson().toJson(en.getValue())).append(";\r\n");
		}
		// Only categories present in shortCutAll get a shortcut variable.
		for (Map.Entry<MenuCatE, Map<String, MenuGrpB>> en : shortCutAll.entrySet()) {
			String name = en.getKey().name;
			// The first letter is upper-cased, so a category named "main" gives
			// "shortcutMainInfo".
			name = name.toUpperCase().charAt(0) + name.substring(1);
			String shortCurName = "shortcut" + name + "Info";
			jspWriter.append("var ").append(shortCurName).append("=").append(new Gson().toJson(en.getValue())).append(";\r\n");
		}
	}

	// 补充用户自定义快捷菜单
	private void setShortcutInfo(Map<String, MenuGrpB> groups, boolean isManage, JsonArray info) {
		// 如果都没有,就不用设置了
		if (groups == null) {
			return;
		}
		for (Map.Entry<String, MenuGrpB> en : groups.entrySet()) {
			String groupId = en.getKey();// 快捷菜单组英文名
			MenuGrpB group = en.getValue();
			Map<String, MenuMbrB> members = group.members;
			for (Map.Entry<String, MenuMbrB> subEntry : members.entrySet()) {
				MenuMbrB member = subEntry.getValue();

				// bean转js代码 id：快捷项标识程序用，需保留
				String url;
				// A blank url becomes the literal text "null", which the leaf test on the next
				// lines depends on.
				if (StringUtils.isBlank(member.url)) {
					url = "null";
				} else {
					url = member.url;
				}
				String id = member.memberId;
				String name = member.name;
				// In main and sys, a member without a url counts as a folder ("0"); elsewhere
				// every member is a leaf.
				String isLeaf = isManage ? (url.equals("null") ? "0" : "1") : "1";// 只有管理下快捷菜单需要判断是不是叶子

				// 根root,特殊处理,其余子root
				String pid, isRoot;
				// Members of the "menuRoot" group are top-level nodes. Members of any other group
				// get the prefix "sub" and the group id as parent, e.g. member "m1" in group "g1"
				// becomes id "subm1" with pid "g1", and they are always leaves.
				if ("menuRoot".equals(groupId)) {
					pid = "";
					isRoot = "1";
				} else {
					id = "sub" + id;
					pid = groupId;
					isRoot = "0";
					isLeaf = "1";
				}

				// Unlike setMenuInfos, isRoot and isLeaf are written here as the strings "0" and
				// "1".
				JsonObject item = new JsonObject();
				item.addProperty("id", id);
				item.addProperty("pid", pid);
				item.addProperty("name", name);
				item.addProperty("url", url);
				item.addProperty("isRoot", isRoot);
				item.addProperty("isLeaf", isLeaf);
				info.add(item);
			}
		}
	}

	/**
	 * 输出菜单列表信息
	 * 
	 * @param menus
	 *            菜单列表
	 */
	private void setMenuInfos(List<MenuRunB> menus, String pfm, HttpServletRequest request, JsonArray tree, JsonArray info, JsonArray infoAll) {
		if (menus == null) {
			return;
		}
		pfm = pfm == null ? "" : pfm;
		for (MenuRunB menu : menus) {
			String tplj = "";
			// servName is the permission code; a non-blank code makes the entry depend on the
			// login's rights.
			String menuCode = menu.servName;
			// 判断权限
			// 有应用工程名，则表示此菜单有用户权限配置
			if (StringUtils.isNotBlank(menuCode)) {
				if (!UserU.chkSauthByLogin(menuCode, null, null, request)) {
					// A denied entry is skipped entirely, so it appears in none of tree, info or
					// infoAll.
					continue;
				}
			}
			// String.valueOf turns a null name or playDesc into the text "null".
			String menuId = String.valueOf(menu.name);
			String parentId = menu.parentName;
			String menuUrl = menu.url;
			String menuTips = menu.tip;
			String menuTplj = menu.tplj;
			String menuName = String.valueOf(menu.playDesc);

			boolean isDlg = menu.isDlg;
			boolean isRoot = menu.isRoot;
			boolean isLeaf = menu.isLeaf;

			// 全部菜单临时变量
			boolean p_isAdd = (parentId != null && parentId.endsWith("_add")) || "add".equals(parentId);// 标准菜单_add结束的新增菜单
			boolean p_isSearch = (parentId != null && parentId.endsWith("_search")) || "search".equals(parentId);// 查询分类下的菜单
			boolean p_isAdmin = (parentId != null && parentId.endsWith("_admin")) || "admin".equals(parentId);// 后台管理分类下的菜单
			boolean p_isRoot = "env".equals(parentId);// 根菜单下的菜单
			// A null tplj also takes this branch and is written as "null"; the url is passed
			// through unchanged.
			if (!"".equals(menuTplj)) {
				JsonObject item = new JsonObject();
				item.addProperty("id", menuId);
				item.addProperty("pid", String.valueOf(parentId));
				item.addProperty("name", menuName);
				item.addProperty("url", String.valueOf(menuUrl));
				item.addProperty("isRoot", isRoot ? 1 : 0);
				item.addProperty("isLeaf", isLeaf ? 1 : 0);
				item.addProperty("tplj", String.valueOf(menuTplj));
				if (menuTips != null) {
					item.addProperty("tips", menuTips);
				}
				info.add(item);
			} else if (p_isRoot || p_isAdd || p_isSearch || p_isAdmin) {
				// 菜单图标处理模式
				// 1.自己设置图标：菜单树XML中属性tplj设置了名称，从图标目录中取
				// 2.定义默认图标：顶级菜单设置默认图标名并从图标目录中取
				// 3.否则直接从文字

				if (p_isRoot) {
					// 使用默认约定图片名
					tplj = menuId + ".png";
					// The default icon is the menu id plus ".png", looked for under webRoot, the
					// skin directory and "image/icon/", e.g. id "report" checks webRoot +
					// "skin/a/image/icon/report.png"; if the file is not there, tplj stays empty.
					try {
						File file = new File(AppB.webRoot + pfm + "image/icon/" + tplj);
						if (!file.exists()) {
							tplj = "";
						}
					} catch (Exception e) {
						tplj = "";
					}
				}
				// 菜单的链接，
				if (StringUtils.isNotBlank(menuUrl)) {
					// "0" becomes "javascript:void(0);"; urls starting with "javascript", and all
					// urls of non-dialog entries, are kept as they are.
					String thisurl = "javascript:";
					if ("0".equals(menuUrl)) {
						thisurl += "void(0);";
					} else if (menuUrl.startsWith("javascript")) {
						thisurl = menuUrl;
					} else if (!isDlg) {
						thisurl = menuUrl;
					} else {

						String title = menu.title;
						// The dialog title falls back to the display text.
						title = title == null ? menu.playDesc : title;

						JsonObject param = new JsonObject();

						param.addProperty("show", "wdDialog");
						param.add("hide", new JsonArray());
						param.addProperty("url", menuUrl);
						param.addProperty("title", title);
						param.addProperty("width", menu.width);
						param.addProperty("height", menu.height);
						param.addProperty("minHeight", menu.minHeight);
						param.addProperty("maxHeight", menu.maxHeight);
						param.addProperty("showTitle", String.valueOf(menu.titlePlayable));

						// The JSON object is inlined as the call argument, giving
						// "javascript:wd.display.showComponent({...})".
						thisurl += "wd.display.showComponent(" + param + ")";
					}
					JsonObject item = new JsonObject();
					item.addProperty("id", menuId);
					item.addProperty("pid", String.valueOf(parentId));
					item.addProperty("name", menuName);
					item.addProperty("url", thisurl);
					item.addProperty("isRoot", isRoot ? 1 : 0);
					item.addProperty("isLeaf", isLeaf ? 1 : 0);
					item.addProperty("tplj", tplj);
					if (menuTips != null) {
						item.addProperty("tips", menuTips);
					}
					info.add(item);
				} else {
					// A blank or null url is written as it stands, with null becoming "null", and
					// no javascript wrapping.
					JsonObject item = new JsonObject();
					item.addProperty("id", menuId);
					item.addProperty("pid", String.valueOf(parentId));
					item.addProperty("name", menuName);
					item.addProperty("url", String.valueOf(menuUrl));
					item.addProperty("isRoot", isRoot ? 1 : 0);
					item.addProperty("isLeaf", isLeaf ? 1 : 0);
					item.addProperty("tplj", tplj);
					if (menuTips != null) {
						item.addProperty("tips", menuTips);
					}
					info.add(item);
				}
			}
			// 放入全部菜单列表
			if (!"".equals(menuTplj)) {
				JsonObject item = new JsonObject();
				item.addProperty("id", menuId);
				item.addProperty("pid", String.valueOf(parentId));
				item.addProperty("name", menuName);
				item.addProperty("url", String.valueOf(menuUrl));
				item.addProperty("isRoot", isRoot ? 1 : 0);
				item.addProperty("isLeaf", isLeaf ? 1 : 0);
				item.addProperty("tplj", String.valueOf(menuTplj));
				infoAll.add(item);
			} else {
				String menuApp = menu.app;
				JsonObject item = new JsonObject();
				item.addProperty("id", menuId);
				item.addProperty("pid", String.valueOf(parentId));
				item.addProperty("name", menuName);
				item.addProperty("app", menuApp);
				item.addProperty("code", menuCode);
				item.addProperty("url", String.valueOf(menuUrl));
				item.addProperty("isRoot", isRoot ? 1 : 0);
				item.addProperty("isLeaf", isLeaf ? 1 : 0);
				item.addProperty("tplj", menuTplj);
				infoAll.add(item);
			}
			// 生成树
			parentId = parentId == null ? "" : parentId;
			JsonArray arr = new JsonArray();
			arr.add(new JsonPrimitive(String.valueOf(menuId)));
			arr.add(new JsonPrimitive(String.valueOf(menuName)));
			arr.add(new JsonPrimitive(parentId));
			arr.add(new JsonPrimitive(String.valueOf(menuUrl)));
			tree.add(arr);
		} // 每个菜单项处理结束
	}

	// 菜单根部
	private void printMenuRootName(JspWriter writer) throws IOException {
		String tmpl = "var menuRootName='%1$s';\n";
		// "env" is the same parent name that setMenuInfos treats as the menu root.
		writer.append(String.format(tmpl, "env"));
	}

	// 输出菜单容器div
	private void printMenuDiv(JspWriter writer) throws IOException {
		// With the "menu" suffix, the div ids are menuObjmenu, startMenumenu and searchMenumenu.
		String div = "<div id='%1$s%2$s'></div>\r\n";
		writer.append(String.format(div, "menuObj", "menu"));
		writer.append(String.format(div, "startMenu", "menu"));
		writer.append(String.format(div, "searchMenu", "menu"));
	}
}
