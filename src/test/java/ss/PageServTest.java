/*
 * Drives the page services of the demo objects through one logged-in HTTP client. Tokens are
 * scraped from list and record pages, or made by ss.makeFuncParm, and then fed back to
 * ss.loadPageParm and to the pages they lead to. The shared client c is logged in once in start,
 * so every test runs as u_pg. Each test makes its own person and devices under names of its own,
 * so no test reads another's rows. Pages are checked by substring and by ObjT's regular
 * expressions, not parsed.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pages, tabs and functions of the demo objects: ss.loadPageParm, ss.makeFuncParm, ss.wrTabState, ss.playMsg, the page tags. */
class PageServTest {
	/**
	 * Logged in as u_pg by start and shared by all tests; its session carries the rights the pages
	 * are built for.
	 */
	static WebApp.Client c;

	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
		// u_pg gets a department of its own and a post whose FWC grants the env service ry_del.
		ObjT.user("u_pg", ObjT.dept("页面部"), "{\"env\":[\"ry_del\"]}");
		c = ObjT.login("u_pg");
	}

	/**
	 * Pulls the hexadecimal ssToken value out of a URL; when no ssToken is present the pattern
	 * doesn't match and replaceAll returns the whole URL unchanged.
	 */
	static String token(String url) {
		return url.replaceAll(".*ssToken=([0-9a-f]+).*", "$1");
	}

	@Test
	void pageParmOfAToken() throws Exception {
		// The device has to exist before the list is read, so that its update link, and the token
		// in it, appear on the page.
		long d = ObjT.device(ObjT.person("p_pg1", 51), "页参甲", 1, 1);
		String list = c.get("/service?ssServ=yhsb_cx&ssDest=yhsb_cx&isReady=1&ssKeyword=页参甲").body();
		// The token of the row's update link names the edit page, whose parameters come back as
		// JSON: size 600 by 400 and a title holding the device name; an unknown token gives an
		// empty body.
		String json = c.ajax("/service?ssServ=ss.loadPageParm&tokenstring=" + token(ObjT.url(list, "update", "href"))).body();
		assertTrue(json.contains("\"width\":600") && json.contains("\"height\":400") && json.contains("设备(页参甲)\""), json);
		assertEquals("", c.ajax("/service?ssServ=ss.loadPageParm&tokenstring=nope").body());
		assertTrue(d > 0);
	}

	@Test
	void funcParmGivesATokenForTheFunction() throws Exception {
		long d = ObjT.device(ObjT.person("p_pg2", 51), "函参甲", 1, 1);
		String json = c.ajax("/service?ssServ=ss.makeFuncParm&objName=yhsb&funcName=edit").body();
		assertTrue(json.contains("\"title\":\"编辑设备\"") && json.contains("\"width\":600"), json);
		String url = json.replaceAll(".*\"url\":\"([^\"]*)\".*", "$1").replace("\\u003d", "=");
		// The function's url carries no record id; appending rysbid opens the edit form filled
		// with that device.
		assertTrue(c.get(url + "&rysbid=" + d).body().contains("value=\"函参甲\""));
		// An unknown funcName surfaces as the runtime-error page text rather than as an empty
		// answer.
		assertTrue(c.ajax("/service?ssServ=ss.makeFuncParm&objName=yhsb&funcName=nope").body().contains("页面执行时错误"), "no such function");
	}

	/** A person's page: its devices' tab leads to their list, whose 新增 shows only while there are none (ss.noCobjRow). */
	@Test
	void childTabAndItsAddButton() throws Exception {
		long p = ObjT.person("p_pg3", 1);
		String page = c.get("/service?ssServ=ry_sel&ssDest=ry_play&ryid=" + p).body();
		// The first element of class tab gives the child list's address; the same address is read
		// again after the device is added, so it must show the new row.
		String child = ObjT.url(page, "tab", "href");
		String list = c.get(child).body();
		assertTrue(list.contains(">新增</a>") && !list.contains("class=\"item\""), list);
		// One device in state 51 makes the list non-empty, which hides 新增 and lists the row by its
		// id.
		long d = ObjT.device(p, "子表甲", 51, 1);
		list = c.get(child).body();
		assertFalse(list.contains(">新增</a>"), list);
		assertTrue(list.contains("data-id=\"" + d + "\""), list);
	}

	@Test
	void tabStateTellsWhatEachChildListHolds() throws Exception {
		long p = ObjT.person("p_pg4", 1);
		String json = c.ajax("/service?ssServ=ss.makeFuncParm&objName=rysb&funcName=search").body();
		// tokenList is a URL-encoded JSON array of the search token from makeFuncParm and the
		// unknown token other; the answer has one entry per token, null for the unknown one.
		String tokens = URLEncoder.encode("[\"" + json.replaceAll(".*\"token\":\"([^\"]*)\".*", "$1") + "\",\"other\"]", StandardCharsets.UTF_8);
		String state = "/service?ssServ=ss.wrTabState&ssObjName=ry&ssObjId=" + p + "&tokenList=" + tokens + "&dataType=";
		// With dataType change, an empty child list gives objectList false, and one device turns
		// it true.
		assertEquals("[{\"objectList\":false},null]", c.ajax(state + "change").body());
		ObjT.device(p, "状态甲", 51, 1);
		assertEquals("[{\"objectList\":true},null]", c.ajax(state + "change").body());
		// An SQ row for object rysb under this person with LCZTM 1 switches change's answer to
		// cgxList, while play still reports objectList.
		WebApp.sql("insert into SQ(SQID,DXM,SJDXM,SJDXID,LCZTM,LBM) values(nextval(SQ_SEQ),'rysb','ry'," + p + ",1,1)");
		assertEquals("[{\"cgxList\":true},null]", c.ajax(state + "change").body(), "a child's draft request");
		assertEquals("[{\"objectList\":true},null]", c.ajax(state + "play").body());
	}

	/** The record page: its state (ss:data miniInfo), its tabs (ss:tab) and a function link (ss:func). */
	@Test
	void recordPageLeadsToItsFunctions() throws Exception {
		// FWSBLBM 61 is shown on the page as 其他设备, which the check of the record's summary text
		// relies on.
		long d = ObjT.device(ObjT.person("p_pg5", 51), "记录甲", 1, 61);
		String page = c.get("/service?ssServ=yhsb_sel&ssDest=yhsb_play&rysbid=" + d).body();
		assertTrue(page.contains("记录甲，标识 bs-记录甲，类别 其他设备") && page.contains("权限：2"), page);
		// The function links sit in tab list items: 编辑 is followed by another tab item, and 删除
		// closes one.
		assertTrue(page.contains(">编辑</a></li><li><a class=\"tab\"") && page.contains(">删除</a></li>"), page);
		// The element of class edit links to the edit form of this same device.
		assertTrue(c.get(ObjT.url(page, "edit", "href")).body().contains("value=\"记录甲\""));
	}

	@Test
	void playMsg() throws Exception {
		// The result parameter is shown in a msg paragraph; without it the page says that no
		// message was found.
		assertTrue(c.get("/service?ssServ=ss.playMsg&ssDest=info&result=" + URLEncoder.encode("已办完", StandardCharsets.UTF_8)).body()
				.contains("<p class=\"msg\">已办完</p>"));
		assertTrue(c.get("/service?ssServ=ss.playMsg&ssDest=info").body().contains("找不到提示信息"));
	}
}
