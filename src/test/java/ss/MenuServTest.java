/*
 * Checks the menu list service, the menu written into the home page, and saving a menu definition.
 * The helpers build fixtures with direct SQL: id inserts and reads back the new key, addUserOfPost
 * gives a fresh user a post of its own, and addMenuTemplate makes a template with one group
 * holding the device-list shortcut. Every test uses its own login and names, so tests sharing the
 * one application don't see each other's menus.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MenuServTest {
	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
	}

	static long id(String insert, String select) throws Exception {
		WebApp.sql(insert);
		// select must return one number; max over the row's own name or owner gives the row just
		// inserted.
		return ((Number) WebApp.sql(select)).longValue();
	}

	/** A user of its own on a post of its own; postCol/postVal name the post's menu or desktop template. */
	static long addUserOfPost(String zh, String postCol, Long postVal) throws Exception {
		long ry = UserServTest.addUser(zh, "Good1234");
		// postCol is put into the column list and postVal into the values, so a null postVal is
		// written as SQL NULL.
		long gw = id("insert into GW(GWH,MC,GWLBM,JLZTM," + postCol + ") values('" + zh + "','" + zh + "岗',1,51," + postVal + ")",
				"select max(GWID) from GW where GWH='" + zh + "'");
		// Moving the user onto the post is what brings the post's menu template into the user's
		// list.
		WebApp.sql("update RY set GWID=" + gw + " where RYID=" + ry);
		return ry;
	}

	/** A menu template with one group (category 1, the main menu) holding the shortcut to the device list. */
	static long addMenuTemplate(String group) throws Exception {
		long mb = id("insert into GRCDMB(MC) values('" + group + "')", "select max(GRCDMBID) from GRCDMB where MC='" + group + "'");
		long grp = id("insert into GRCD(GRCDMBID,CAIDLBM,MC) values(" + mb + ",1,'" + group + "')",
				"select max(GRCDID) from GRCD where GRCDMBID=" + mb);
		// SJGRCDID puts the shortcut under the group; DXM yhsb and FUNC search make the id
		// yhsb_search seen in the lists.
		WebApp.sql("insert into GRCD(GRCDMBID,SJGRCDID,CAIDLBM,MC,DXM,FUNC) values(" + mb + "," + grp + ",1,'设备查询','yhsb','search')");
		return mb;
	}

	@Test
	void menuListHasTheSystemMenuAndThePostsShortcuts() throws Exception {
		addUserOfPost("u_menu1", "GRCDMBID", addMenuTemplate("常用甲"));
		WebApp.Client c = new WebApp.Client();
		c.login("u_menu1", "Good1234");
		String list = c.ajax("/service?ssServ=ss.wrMenuList").body();
		assertTrue(list.startsWith("{\"8\":[{\"id\":\"menuDef\",\"pid\":\"sys\",\"desc\":\"菜单定义\",\"type\":\"2\""), list);
		assertTrue(list.contains("{\"id\":\"about\",\"pid\":\"sys\",\"desc\":\"关于\",\"type\":\"2\",\"url\":\"/service?ssToken\\u003d"), list);
		assertTrue(list.contains("{\"id\":\"sys\",\"pid\":\"\",\"desc\":\"平台\",\"type\":\"1\",\"url\":\"\"}"), list);
		assertTrue(list.contains("\"desc\":\"常用甲\",\"type\":\"1\""), list);
		assertTrue(list.contains("{\"id\":\"yhsb_search\","), list);
	}

	@Test
	void ownShortcutsComeBeforeThePosts() throws Exception {
		long ry = addUserOfPost("u_menu2", "GRCDMBID", addMenuTemplate("常用乙"));
		WebApp.Client c = new WebApp.Client();
		c.login("u_menu2", "Good1234");
		assertTrue(c.ajax("/service?ssServ=ss.wrMenuList").body().contains("常用乙"));

		// A group owned by the user (YYRYID) replaces the post's template entirely, as the next
		// assertions show.
		WebApp.sql("insert into GRCD(YYRYID,CAIDLBM,MC) values(" + ry + ",1,'我的常用')");
		String list = c.ajax("/service?ssServ=ss.wrMenuList").body();
		assertTrue(list.contains("我的常用"), list);
		assertFalse(list.contains("常用乙"), list);
	}

	@Test
	void menuTagWritesTheMenuIntoTheHomePage() throws Exception {
		WebApp.Client c = new WebApp.Client();
		c.login("admin", "Admin123");
		String home = c.get("/home.jsp").body();
		assertTrue(home.contains("var menuRootName='env';"), home);
		assertTrue(home.contains("\"name\":\"关于\",\"url\":\"/service?ssToken\\u003d"), home);
		assertTrue(home.contains("var MenuSetting={\"bjId\":\"menu\",\"IconsPath\":\"/skin/site/icon/\""), home);
	}

	@Test
	void savedMenuDefinitionIsTheNextMenuList() throws Exception {
		long mb = id("insert into GRCDMB(MC) values('模板丙')", "select max(GRCDMBID) from GRCDMB where MC='模板丙'");
		addUserOfPost("u_menu3", "GRCDMBID", mb);
		WebApp.Client c = new WebApp.Client();
		c.login("admin", "Admin123");
		String def = c.get("/service?ssServ=ss.editMenuDef&ssDest=menuDef&cdz=1").body();
		// Quotes in the page are HTML-escaped as &#039;.
		assertTrue(def.contains("[&#039;yhsb_search&#039;,&#039;设备&#039;,&#039;admin&#039;"), "the device list is on offer: " + def);

		// g1 holds the shortcut and menuRoot holds g1; member ids carry the #0# prefix.
		String info = "{\"g1\":{\"groupId\":\"g1\",\"name\":\"常用丙\",\"members\":{\"#0#yhsb_search\":{\"memberId\":\"#0#yhsb_search\",\"name\":\"设备查询\"}}},"
				+ "\"menuRoot\":{\"groupId\":\"menuRoot\",\"name\":\"菜单根部\",\"members\":{\"#0#g1\":{\"memberId\":\"#0#g1\",\"name\":\"常用丙\"}}}}";
		assertTrue(c.post("/service", Map.of("ssServ", "ss.saveMenuDef", "ssDest", "menuDef", "cdz", "1", "grcdmbid", String.valueOf(mb),
				"shortcutMenuInfo", info, "shortcutGroup", "g1")).body().contains("保存成功"));

		// Saving replaces the client group id g1 with a database GRCDID, which the definition page
		// and the menu list then use.
		long grp = ((Number) WebApp.sql("select GRCDID from GRCD where GRCDMBID=" + mb + " and MC='常用丙'")).longValue();
		def = c.get("/service?ssServ=ss.editMenuDef&ssDest=menuDef&cdz=1").body();
		assertTrue(def.contains("&#034;groupId&#034;:&#034;" + grp + "&#034;,&#034;memberId&#034;:&#034;#0#yhsb_search&#034;"), def);

		WebApp.Client u = new WebApp.Client();
		u.login("u_menu3", "Good1234");
		String list = u.ajax("/service?ssServ=ss.wrMenuList").body();
		assertTrue(list.contains("{\"id\":\"" + grp + "\",\"pid\":\"\",\"desc\":\"常用丙\",\"type\":\"1\",\"url\":\"\"}"), list);
		assertTrue(list.contains("{\"id\":\"yhsb_search\",\"pid\":\"" + grp + "\",\"desc\":\"设备查询\",\"type\":\"2\",\"url\":\"/service?ssToken\\u003d"), list);

		// the home page's menu: the shortcut (url "null") and the function's entry whose url the page's script gives it
		String home = u.get("/home.jsp").body();
		assertTrue(home.contains("{\"id\":\"sub#0#yhsb_search\",\"pid\":\"" + grp + "\",\"name\":\"设备查询\",\"url\":\"null\""), home);
		String url = home.replaceAll("(?s).*\\{\"id\":\"yhsb_search\",\"pid\":\"admin\",\"name\":\"设备\",\"url\":\"([^\"]+)\".*", "$1");
		assertTrue(u.get(url.replace("\\u003d", "=").replace("\\u0026", "&")).body().contains("<title>设备列表</title>"), url);
	}
}
