/*
 * Checks the personal desktop through the /initDesktop page and the /desktop and /desktopDef form
 * endpoints, where serviceType chooses the action. The tests use 0 to enter edit mode, 2 to add a
 * widget, 4 to save a layout and 5 to leave editing; 9, 10 and 12 work on templates. call reads
 * each JSON reply as a string map. The GRSY table, which holds widget rows, is counted directly to
 * check what was stored. Each test makes its own user or logs in as admin, so one test's desktop
 * rows do not affect another's user.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

class DesktopTest {
	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> call(WebApp.Client c, String url, Map<String, String> form) throws Exception {
		// The raw Map from Gson is cast unchecked so callers can read reply fields as strings and
		// compare them with text such as "1".
		return new Gson().fromJson(c.post(url, form).body(), Map.class);
	}

	static String count(String where) throws Exception {
		// WebApp.sql returns the single value of the query; String.valueOf lets callers compare
		// counts as text, e.g. "0".
		return String.valueOf(WebApp.sql("select count(*) from GRSY where " + where));
	}

	@Test
	void widgetAddedAndLaidOutIsThereAfterReload() throws Exception {
		long ry = UserServTest.addUser("u_desk1", "Good1234");
		WebApp.Client c = new WebApp.Client();
		c.login("u_desk1", "Good1234");
		assertTrue(c.get("/initDesktop").body().contains("data-json=\"[]\""), "an empty desktop to start with");

		// needFlush "1" means the page must reload; the next page load shows the edit-mode button.
		assertEquals("1", call(c, "/desktop", Map.of("serviceType", "0")).get("needFlush"));
		assertTrue(c.get("/initDesktop").body().contains("保存布局"), "edit mode");
		Map<String, String> w = call(c, "/desktop", Map.of("serviceType", "2", "sybjsyId", "infoHomep", "sybjsjLb", "infoHomep"));
		// infoHomep is added at its default size, 2 wide and 1 high; bjId is the new widget's row
		// id.
		assertEquals("2", w.get("size_x"));
		assertEquals("1", w.get("size_y"));
		assertTrue(c.get(w.get("serviceUrl")).body().contains("新增设备"), "the widget loads through its built-in ss.infoHomep_load");

		// The layout puts the widget at column 3, row 2, and saving stores those in GRSY as XZB
		// and YZB.
		String layout = "[{\"id\":" + w.get("bjId") + ",\"col\":3,\"row\":2,\"size_x\":2,\"size_y\":1}]";
		assertEquals("保存布局成功!", call(c, "/desktop", Map.of("serviceType", "4", "json", layout)).get("msg"));
		assertEquals("1", count("YYRYID=" + ry + " and PAGE='infoHomep' and XZB=3 and YZB=2"));

		String page = c.get("/initDesktop").body();
		assertFalse(page.contains("保存布局"), "back in play mode");
		// Back in play mode, the page renders the stored layout as HTML-escaped JSON, with col and
		// row first and the id last.
		assertTrue(page.contains("{&#034;col&#034;:3,&#034;row&#034;:2,&#034;size_x&#034;:2,&#034;size_y&#034;:1,&#034;id&#034;:" + w.get("bjId")), page);
		assertEquals("2", call(c, "/desktop", Map.of("serviceType", "20", "sybjsyId", w.get("bjId"))).get("size_x"));

		call(c, "/desktop", Map.of("serviceType", "0"));
		// Saving an empty layout leaves the user with no widget rows.
		assertEquals("保存布局成功!", call(c, "/desktop", Map.of("serviceType", "4", "json", "[]")).get("msg"));
		assertEquals("0", count("YYRYID=" + ry), "a widget left out of the saved layout is removed");
	}

	@Test
	void leavingEditModeGoesBackToPlayMode() throws Exception {
		long ry = UserServTest.addUser("u_desk2", "Good1234");
		WebApp.Client c = new WebApp.Client();
		c.login("u_desk2", "Good1234");
		c.get("/initDesktop");
		call(c, "/desktop", Map.of("serviceType", "0"));
		assertTrue(c.get("/initDesktop").body().contains("退出编辑"));
		// serviceType 5 leaves edit mode; the json list names the widgets to consider dropping.
		call(c, "/desktop", Map.of("serviceType", "5", "json", "[]"));
		assertFalse(c.get("/initDesktop").body().contains("退出编辑"));

		// leaving drops the widgets added while editing, and only the user's own
		WebApp.sql("insert into GRSY(YYRYID,PAGE,KD,GD,XZB,YZB) values(999999,'taskHomep',2,2,1,1)");
		// This row belongs to user 999999; its id is sent in the leave request together with the
		// newly added widget, but only the current user's row is deleted.
		String others = String.valueOf(WebApp.sql("select max(GRSYID) from GRSY where YYRYID=999999"));
		call(c, "/desktop", Map.of("serviceType", "0"));
		String added = call(c, "/desktop", Map.of("serviceType", "2", "sybjsyId", "infoHomep", "sybjsjLb", "infoHomep")).get("bjId");
		call(c, "/desktop", Map.of("serviceType", "5", "json", "[{\"id\":" + added + "},{\"id\":" + others + "}]"));
		assertEquals("0", count("YYRYID=" + ry));
		assertEquals("1", count("GRSYID=" + others), "another user's widget stays");
	}

	@Test
	void aNewUsersDesktopStartsFromThePostsTemplate() throws Exception {
		// The template gets one 2 by 2 taskHomep widget, and the new user is created on a post
		// whose GRSYMBID points at it.
		long mb = MenuServTest.id("insert into GRSYMB(MC) values('模板丁')", "select max(GRSYMBID) from GRSYMB where MC='模板丁'");
		WebApp.sql("insert into GRSY(GRSYMBID,PAGE,KD,GD,XZB,YZB) values(" + mb + ",'taskHomep',2,2,1,1)");
		long ry = MenuServTest.addUserOfPost("u_desk3", "GRSYMBID", mb);
		WebApp.Client c = new WebApp.Client();
		c.login("u_desk3", "Good1234");
		assertTrue(c.get("/initDesktop").body().contains("&#034;size_y&#034;:2,&#034;id&#034;:"), "the template's widget is shown");
		// Until editing starts, the template's widget is shown but no row is copied for the user.
		assertEquals("0", count("YYRYID=" + ry));

		assertEquals("1", call(c, "/desktop", Map.of("serviceType", "0")).get("needFlush"));
		// Entering edit mode copies the template widget as the user's own row with a null
		// GRSYMBID. A second entry finds the copy in place and reports needFlush 0.
		assertEquals("1", count("YYRYID=" + ry + " and PAGE='taskHomep' and GRSYMBID is null"));
		assertEquals("0", call(c, "/desktop", Map.of("serviceType", "0")).get("needFlush"), "copied once");
	}

	@Test
	void templatesAreEditedSavedAsAndLoaded() throws Exception {
		WebApp.Client c = new WebApp.Client();
		c.login("admin", "Admin123");
		c.get("/initDesktop");
		// As admin, /desktopDef edits templates; the page then shows the current template's id in
		// gfymid, starting with the base template.
		assertEquals("1", call(c, "/desktopDef", Map.of("serviceType", "0")).get("needFlush"));
		String base = String.valueOf(WebApp.sql("select GRSYMBID from GRSYMB where MC='#基础模板#'"));
		String page = c.get("/initDesktop").body();
		assertTrue(page.contains("<span id=\"gfymid\">" + base + "</span>"), page);
		assertEquals("2", count("GRSYMBID=" + base + " and PAGE in ('infoHomep','taskHomep')"), "the base template's widgets");

		// Save-as, serviceType 12, copies the current template's two widgets into a new template
		// named by newMc. newValue is its id, and that template becomes the one shown.
		Map<String, String> saved = call(c, "/desktopDef", Map.of("serviceType", "12", "bjjson", "[]", "grsymbh", "t5", "newMc", "模板戊", "ms", "测试"));
		String copy = saved.get("newValue");
		assertEquals("模板戊", saved.get("newMc"));
		assertEquals("2", count("GRSYMBID=" + copy));
		assertTrue(c.get("/initDesktop").body().contains("<span id=\"gfymid\">" + copy + "</span>"));

		// Widgets added and laid out through /desktopDef are stored on the template, here at
		// column 5.
		Map<String, String> w = call(c, "/desktopDef", Map.of("serviceType", "2", "sybjsyId", "urgeHomep", "sybjsjLb", "urgeHomep"));
		String layout = "[{\"id\":" + w.get("bjId") + ",\"col\":5,\"row\":1,\"size_x\":2,\"size_y\":2}]";
		call(c, "/desktopDef", Map.of("serviceType", "4", "json", layout));
		assertEquals("1", count("GRSYMBID=" + copy + " and PAGE='urgeHomep' and XZB=5"));

		call(c, "/desktopDef", Map.of("serviceType", "0"));
		// serviceType 9 loads the template whose id is passed as select, and 10 leaves template
		// editing.
		call(c, "/desktopDef", Map.of("serviceType", "9", "select", copy));
		assertTrue(c.get("/initDesktop").body().contains("<span id=\"gfymid\">" + copy + "</span>"), "loaded");
		assertEquals("1", call(c, "/desktopDef", Map.of("serviceType", "10", "json", "[]")).get("needFlush"));
		assertTrue(c.get("/initDesktop").body().contains("编辑桌面模板"), "left the template");
	}
}
