/*
 * Calls the personal-statistics services over HTTP and checks their effects straight in the tables
 * GRTJ (charts and tables), GRTJMX (their rows) and TJZB (indicators). Helpers build rows either
 * by SQL (ind, form) or through the services themselves (chart through ss.savePcht, savePform),
 * and find them again by max id within their DXM. One test reaches StatU's private
 * refreshIndByTjzb by reflection, because the service that would call it stops early. All tests
 * share one logged-in client and one database.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ss.db.Db;
import ss.stat.StatU;

/**
 * Personal statistics (ss.stat.PstatServ): charts over indicators (TJZB) and table statistics over
 * table forms (BGMB), the user's own (GRTJ.YYRYID) or templates. Each test keeps its rows apart by
 * an object name (DXM) of its own; admin (RYID 1) is the user.
 */
class PstatServTest {
	/**
	 * Logged in once in start; every service call below runs as RYID 1, which the YYRYID checks
	 * rely on.
	 */
	private static WebApp.Client c;

	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
		c = new WebApp.Client();
		c.login("admin", "Admin123");
	}

	/**
	 * Reads one numeric value from WebApp.sql; a null result becomes -1 instead of failing on the
	 * cast.
	 */
	static long num(String sql) throws Exception {
		Object o = WebApp.sql(sql);
		return o == null ? -1 : ((Number) o).longValue();
	}

	/**
	 * Gson reads every JSON number into this untyped map as a Double, which is why ssCode is
	 * compared with 0.0 and counts print as 2.0.
	 */
	static Map<String, Object> json(String s) {
		return new Gson().fromJson(s, new TypeToken<Map<String, Object>>() {}.getType());
	}

	/** An indicator of object dxm under sj (null: first level); jsgs: "sum", blank or a formula of sqlMap. */
	static long ind(String dxm, Long sj, String mc, String jsgs) throws Exception {
		// A null sj is concatenated as the text null, which makes a first-level indicator; the id
		// is read back as the max within dxm and name, so a repeated name returns the newest row.
		WebApp.sql("insert into TJZB(SJTJZBM,MC,XH,JSGS,DXM) values(" + sj + ",'" + mc + "',0," + (jsgs == null ? "null" : "'" + jsgs + "'") + ",'" + dxm + "')");
		return num("select max(TJZBM) from TJZB where DXM='" + dxm + "' and MC='" + mc + "'");
	}

	static String savePcht(Map<String, String> parms) throws Exception {
		// Copies parms so that immutable Map.of maps can be passed in, then adds the service name.
		Map<String, String> form = new HashMap<>(parms);
		form.put("ssServ", "ss.savePcht");
		return c.post("/service", form).body();
	}

	/** A chart of dxm over the indicators ids under first-level r, saved by ss.savePcht (grtjmbid "0": the default template). */
	static long chart(String dxm, long r, String mc, String ids, String grtjmbid) throws Exception {
		// ids is comma-separated, and its order is the one inds later reads back by XH.
		Map<String, String> form = new HashMap<>(Map.of("dxm", dxm, "tjzbm", "" + r, "tjtlbm", "1", "mc", mc, "ids", ids));
		if (grtjmbid != null) {
			// Without grtjmbid the chart is the user's own; with one it is saved to that template
			// with no YYRYID, as the template tests show.
			form.put("grtjmbid", grtjmbid);
		}
		// Stops the test at once if the save failed, so that the max GRTJID read next belongs to
		// this chart.
		assertEquals(0.0, json(savePcht(form)).get("ssCode"));
		return num("select max(GRTJID) from GRTJ where DXM='" + dxm + "' and MC='" + mc + "'");
	}

	/** The indicators of a chart's rows, in their order. */
	static Object inds(long grtjid) throws Exception {
		// group_concat joins the TJZBM values in XH order with commas, so the result compares
		// directly with an ids string.
		return WebApp.sql("select group_concat(TJZBM order by XH) from GRTJMX where GRTJID=" + grtjid);
	}

	/** The names (and the field more of each) of a JSON list of indicators. */
	static String names(Object list, String... more) {
		// Each element is a Gson map; when a field name is given in more, its value follows after
		// a space, for example [甲 2.0, 乙 3.0] with more = sl.
		return ((List<?>) list).stream().map(m -> ((Map<?, ?>) m).get("mc") + (more.length > 0 ? " " + ((Map<?, ?>) m).get(more[0]) : ""))
				.collect(Collectors.toList()).toString();
	}

	/** A table form of dxm run by service serv. */
	static long form(String dxm, String mc, String serv) throws Exception {
		// Every form gets the same category, state and page; only serv differs, and the form
		// served by tj_noServ is the one addPform leaves out.
		WebApp.sql("insert into BGMB(MC,BGMBLBM,DXM,SERV,PAGE,JLZTM) values('" + mc + "',51,'" + dxm + "','" + serv + "','yhsb_cx',51)");
		return num("select max(BGMBID) from BGMB where DXM='" + dxm + "' and MC='" + mc + "'");
	}

	static String savePform(String dxm, String grtjid, String grtjmbid, long... bgmbids) throws Exception {
		// Builds ddpSelectedId as a JSON array of {"ID":"n"} objects in the given order; with no
		// ids it is [] and the save clears the table's rows.
		String sel = java.util.Arrays.stream(bgmbids).mapToObj(id -> "{\"ID\":\"" + id + "\"}").collect(Collectors.joining(",", "[", "]"));
		// An empty grtjid makes a new table; grtjmbid "0" saves it to the default template, while
		// an empty one saves it to the user.
		return c.post("/service", Map.of("ssServ", "ss.savePform", "ssDest", "info", "dxm", dxm, "mc", dxm + "表", "grtjid", grtjid,
				"grtjmbid", grtjmbid, "ddpSelectedId", sel)).body();
	}

	@Test
	void savePchtSavesAChartOverItsIndicatorsInTheirOrder() throws Exception {
		String dxm = "tj_save";
		long r = ind(dxm, null, "设备", "sum"), a = ind(dxm, r, "甲", "yhsbPt"), b = ind(dxm, r, "乙", "yhsbQt");
		long id = chart(dxm, r, "设备图", b + "," + a, null);
		// A fresh chart belongs to admin (YYRYID 1), keeps the first-level indicator r and has
		// GRTJLBM 1.
		assertEquals("1 " + r + " 1", WebApp.sql("select concat(YYRYID,' ',YJTJZBM,' ',GRTJLBM) from GRTJ where GRTJID=" + id));
		// The rows follow the order of ids, b before a, not the order the indicators were created
		// in.
		assertEquals(b + "," + a, inds(id));

		// A semicolon in the id list and a missing tjtlbm are each refused with their own message.
		assertTrue(savePcht(Map.of("grtjid", "" + id, "ids", a + ";1", "tjtlbm", "1")).contains("参数不合法"));
		assertTrue(savePcht(Map.of("grtjid", "" + id, "ids", "" + a)).contains("没有选择统计图类别"));
		// Saving by grtjid changes name and type in place and replaces the rows with the new list.
		assertEquals(0.0, json(savePcht(Map.of("grtjid", "" + id, "ids", "" + a, "tjtlbm", "2", "mc", "改名"))).get("ssCode"));
		assertEquals("改名 2", WebApp.sql("select concat(MC,' ',TJTLBM) from GRTJ where GRTJID=" + id));
		assertEquals("" + a, inds(id));
	}

	@Test
	void wrPchtPlayAnswersTheChartsIndicatorsWithTheirNumbers() throws Exception {
		String dxm = "tj_play";
		long r = ind(dxm, null, "设备", "sum"), a = ind(dxm, r, "甲", "yhsbPt"), b = ind(dxm, r, "乙", "yhsbQt");
		// Sets the stored counts by hand (甲 2, 乙 3), so the play answer can be checked without a
		// refresh.
		WebApp.sql("update TJZB set SL=case when TJZBM=" + a + " then 2 else 3 end where TJZBM in(" + a + "," + b + ")");
		long id = chart(dxm, r, "设备图", a + "," + b, null);
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) json(c.ajax("/service?ssServ=ss.wrPchtPlay&grtjid=" + id).body()).get("data");
		assertEquals("设备图", ((Map<?, ?>) data.get("grtj")).get("mc"));
		assertEquals("[甲 2.0, 乙 3.0]", names(data.get("dataArray"), "sl"));

		// A chart inserted without YJTJZBM has no first-level indicator, and wrPchtPlay reports
		// that instead of data.
		WebApp.sql("insert into GRTJ(MC,DXM,GRTJLBM,YYRYID) values('空图','" + dxm + "',1,1)");
		long empty = num("select GRTJID from GRTJ where MC='空图' and DXM='" + dxm + "'");
		assertTrue(c.ajax("/service?ssServ=ss.wrPchtPlay&grtjid=" + empty).body().contains("统计图未选择一级指标"));
	}

	@Test
	void initPchtSetShowsTheChosenAndTheOfferedIndicators() throws Exception {
		String dxm = "tj_init";
		long r = ind(dxm, null, "设备", "sum"), a = ind(dxm, r, "甲", "yhsbPt"), b = ind(dxm, r, "乙", "yhsbQt");
		// A chart with no rows yet: the set page still names r as first level, with no indicator
		// chosen, and offers both children.
		WebApp.sql("insert into GRTJ(MC,DXM,GRTJLBM,TJTLBM,YYRYID) values('新图','" + dxm + "',1,1,1)");
		long id = num("select GRTJID from GRTJ where MC='新图' and DXM='" + dxm + "'");
		String set = "/service?ssServ=ss.initPchtSet&ssDest=pchtSet&dxm=" + dxm + "&grtjid=" + id;
		String page = c.get(set).body();
		assertTrue(page.contains("<span class=\"yjtjzbm\">" + r + "</span>（未选指标）"), page);
		assertTrue(page.contains("<li data-id=\"" + a + "\">甲") && page.contains("<li data-id=\"" + b + "\">乙"), page);

		// After a is saved into the chart it moves to the chosen list (yx) while b stays offered
		// (kx); the (?s) flag lets . cross the page's line breaks.
		savePcht(Map.of("dxm", dxm, "grtjid", "" + id, "tjtlbm", "1", "mc", "新图", "ids", "" + a));
		page = c.get(set).body();
		assertTrue(page.matches("(?s).*class=\"yx\">\\s*<li data-id=\"" + a + "\">甲.*class=\"kx\">\\s*<li data-id=\"" + b + "\">乙.*"), page);
	}

	@Test
	void wrPchtSetAnswersTheChosenAndTheOfferedIndicators() throws Exception {
		String dxm = "tj_set";
		long r = ind(dxm, null, "设备", "sum"), a = ind(dxm, r, "甲", "yhsbPt");
		ind(dxm, r, "乙", "yhsbQt");
		long id = chart(dxm, r, "设备图", "" + a, null);
		// yxList holds the chart's indicators under yjtjzbm and kxList the rest; without yjtjzbm
		// the service refuses.
		Map<String, Object> data = json(c.ajax("/service?ssServ=ss.wrPchtSet&dxm=" + dxm + "&grtjid=" + id + "&yjtjzbm=" + r).body());
		assertEquals("[甲]", names(((Map<?, ?>) data.get("data")).get("yxList")));
		assertEquals("[乙]", names(((Map<?, ?>) data.get("data")).get("kxList")));
		assertTrue(c.ajax("/service?ssServ=ss.wrPchtSet&grtjid=" + id).body().contains("一级指标ID不能为空"));
	}

	@Test
	void savePstatSizeSavesTheChartsSizesUnlessATemplateIsOnlyShown() throws Exception {
		String dxm = "tj_size";
		long r = ind(dxm, null, "设备", "sum"), a = ind(dxm, r, "甲", "yhsbPt");
		long id = chart(dxm, r, "设备图", "" + a, null);
		// grtjSize is a JSON list giving each chart's width, height and order.
		String size = "[{\"grtjid\":\"" + id + "\",\"kd\":\"400\",\"gd\":\"200\",\"xh\":\"3\"}]";
		// With use_grtjmbid present the sizes are not written and the answer is {}; the row keeps
		// the 300 300 0 it was saved with.
		assertEquals("{}", c.post("/service", Map.of("ssServ", "ss.savePstatSize", "use_grtjmbid", "0", "grtjSize", size)).body());
		assertEquals("300 300 0", WebApp.sql("select concat(KD,' ',GD,' ',XH) from GRTJ where GRTJID=" + id));
		// Without use_grtjmbid the sizes are written and a success message is returned.
		assertEquals("{\"msg\":\"保存成功\"}", c.post("/service", Map.of("ssServ", "ss.savePstatSize", "grtjSize", size)).body());
		assertEquals("400 200 3", WebApp.sql("select concat(KD,' ',GD,' ',XH) from GRTJ where GRTJID=" + id));
	}

	/** Its indicator tree is read with connect by, which MariaDB can't run (README): the job stops there. */
	@Test
	void refreshIndStopsAtTheIndicatorTree() throws Exception {
		String dxm = "tj_ref";
		long r = ind(dxm, null, "设备", "sum"), a = ind(dxm, r, "甲", "yhsbPt");
		long id = chart(dxm, r, "设备图", "" + a, null);
		// The error page comes back and SL stays null, so nothing was counted.
		assertTrue(c.ajax("/service?ssServ=ss.refreshInd&grtjid=" + id).body().contains("页面执行时错误"));
		assertNull(WebApp.sql("select SL from TJZB where TJZBM=" + a));
	}

	@Test
	void delPstatDeletesTheChartWithItsRows() throws Exception {
		String dxm = "tj_del";
		long r = ind(dxm, null, "设备", "sum"), a = ind(dxm, r, "甲", "yhsbPt");
		long id = chart(dxm, r, "设备图", "" + a, null);
		// delPstat is a plain GET; the sum of both counts shows that the chart and its rows are
		// gone together.
		c.get("/service?ssServ=ss.delPstat&ssDest=info&dxm=" + dxm + "&grtjid=" + id);
		assertEquals(0, num("select count(*) from GRTJ where GRTJID=" + id) + num("select count(*) from GRTJMX where GRTJID=" + id));
	}

	@Test
	void addPchtCopiesTheDefaultTemplatesChartsToTheUser() throws Exception {
		String dxm = "tj_add";
		long r = ind(dxm, null, "设备", "sum"), a = ind(dxm, r, "甲", "yhsbPt"), b = ind(dxm, r, "乙", "yhsbQt");
		// grtjmbid 0 makes a chart of the default template, which has no YYRYID.
		long tpl = chart(dxm, r, "设备图", a + "," + b, "0");
		assertNull(WebApp.sql("select YYRYID from GRTJ where GRTJID=" + tpl));
		// use_grtjmbid=0 copies that template's charts to admin; the copy keeps name, first level
		// and row order, and the template's rows stay as they were.
		c.get("/service?ssServ=ss.addPcht&ssDest=info&dxm=" + dxm + "&use_grtjmbid=0");
		long own = num("select GRTJID from GRTJ where YYRYID=1 and DXM='" + dxm + "'");
		assertEquals("设备图 " + r, WebApp.sql("select concat(MC,' ',YJTJZBM) from GRTJ where GRTJID=" + own));
		assertEquals(a + "," + b, inds(own));
		assertEquals(a + "," + b, inds(tpl));
	}

	@Test
	void addPformCopiesTheDefaultTemplatesTablesAndOffersTheFormsTheUserMayRun() throws Exception {
		String dxm = "tj_addf";
		// Two forms: one run by yhsb_cx and one by tj_noServ, which addPform must not offer.
		long f = form(dxm, "设备表", "yhsb_cx");
		form(dxm, "无服务表", "tj_noServ");
		// Saves a default-template table (grtjmbid 0) over f, which addPform then copies to admin
		// as a GRTJLBM 51 table.
		assertTrue(savePform(dxm, "", "0", f).contains("保存成功"));
		String page = c.get("/service?ssServ=ss.addPform&ssDest=pformSet&dxm=" + dxm + "&use_grtjmbid=0").body();
		assertTrue(page.contains("增加成功") && page.contains("<li data-id=\"" + f + "\">设备表</li>"), page);
		assertTrue(!page.contains("无服务表"), page);
		long own = num("select GRTJID from GRTJ where YYRYID=1 and GRTJLBM=51 and DXM='" + dxm + "'");
		assertEquals(f, num("select BGMBID from GRTJMX where GRTJID=" + own));
	}

	@Test
	void initPformSetShowsTheChosenAndTheOtherForms() throws Exception {
		String dxm = "tj_initf";
		long f = form(dxm, "设备表", "yhsb_cx"), g = form(dxm, "设备表二", "yhsb_cx");
		// Saving to the user with an empty grtjid makes the only GRTJ of this dxm, so it is found
		// without filtering by owner.
		savePform(dxm, "", "", f);
		long id = num("select GRTJID from GRTJ where DXM='" + dxm + "'");
		String page = c.get("/service?ssServ=ss.initPformSet&ssDest=pformSet&dxm=" + dxm + "&grtjid=" + id).body();
		assertTrue(page.contains("class=\"yx\"><li data-id=\"" + f + "\">设备表</li></ul>"), page);
		assertTrue(page.contains("class=\"kx\"><li data-id=\"" + g + "\">设备表二</li></ul>"), page);
	}

	@Test
	void savePformSavesTheUsersTableOverTheChosenForms() throws Exception {
		String dxm = "tj_savef";
		long f = form(dxm, "设备表", "yhsb_cx"), g = form(dxm, "设备表二", "yhsb_cx");
		// The forms are passed as g then f, but the rows are compared sorted by BGMBID, so the
		// check doesn't depend on the saved order.
		assertTrue(savePform(dxm, "", "", g, f).contains("保存成功"));
		long id = num("select GRTJID from GRTJ where DXM='" + dxm + "'");
		// A table gets GRTJLBM 51 and a size of 500 by 300, unlike a chart's 300 by 300.
		assertEquals("1 51 500 300", WebApp.sql("select concat(YYRYID,' ',GRTJLBM,' ',KD,' ',GD) from GRTJ where GRTJID=" + id));
		assertEquals(f + "," + g, WebApp.sql("select group_concat(BGMBID order by BGMBID) from GRTJMX where GRTJID=" + id));
		// Saving by grtjid with no forms selected removes all of its rows.
		savePform(dxm, "" + id, "");
		assertEquals(0, num("select count(*) from GRTJMX where GRTJID=" + id));
	}

	/**
	 * StatU's refresh of the indicators the chart's tree query gives (as refreshInd would, were it not
	 * for connect by): a formula indicator counts by its sqlMap statement (an unknown one gives 0), a sum
	 * or blank one adds up its children, three levels deep; an indicator refreshed within 10 minutes is
	 * left as it is.
	 */
	@Test
	void indicatorsSumTheirChildrenAndCountByTheirFormulas() throws Exception {
		String dxm = "tj_rule";
		// Tree: r (sum) over m (blank) and b (yhsbQt); m over a (yhsbPt) and x (tj_noSql, no such
		// statement).
		long r = ind(dxm, null, "设备", "sum"), m = ind(dxm, r, "分组", null), a = ind(dxm, m, "普通", "yhsbPt"),
				x = ind(dxm, m, "未知", "tj_noSql"), b = ind(dxm, r, "其他", "yhsbQt");
		// SL of all five in TJZBM order, which is their creation order r, m, a, x, b.
		String sl = "select group_concat(SL order by TJZBM) from TJZB where DXM='" + dxm + "'";
		refresh(dxm);
		// Expected counts come from all RYSB rows: yhsbPt counts FWSBLBM 1 and yhsbQt the rest.
		// With pt 4 and qt 2, for example, the result is 6,4,4,0,2, since m sums a and x and r
		// sums m and b.
		long pt = num("select count(*) from RYSB where FWSBLBM=1"), qt = num("select count(*) from RYSB where FWSBLBM<>1");
		String was = (pt + qt) + "," + pt + "," + pt + ",0," + qt;
		assertEquals(was, WebApp.sql(sl));

		long owner = ObjT.person("p_tj", 51);
		// Two devices, one of each class, are added while GXSJ is still recent, so the second
		// refresh must leave SL unchanged.
		ObjT.device(owner, "统计一", 81, 1);
		ObjT.device(owner, "统计二", 81, 61);
		refresh(dxm);
		assertEquals(was, WebApp.sql(sl), "refreshed within 10 minutes");

		// Moving GXSJ back far past 10 minutes makes the next refresh recount: each class rises by
		// one and the total by two.
		WebApp.sql("update TJZB set GXSJ='2000-01-01 00:00:00' where DXM='" + dxm + "'");
		refresh(dxm);
		assertEquals((pt + qt + 2) + "," + (pt + 1) + "," + (pt + 1) + ",0," + (qt + 1), WebApp.sql(sl));
	}

	/** StatU.refreshIndByTjzb over the indicators of dxm, on a connection of its own as a request has. */
	static void refresh(String dxm) throws Exception {
		// refreshIndByTjzb is private, so it is reached by reflection and invoked with a null
		// target as a static method, taking the row list and the connection.
		Method refresh = StatU.class.getDeclaredMethod("refreshIndByTjzb", List.class, Db.class);
		refresh.setAccessible(true);
		try (Db db = Db.makeConn()) {
			refresh.invoke(null, db.doSelMapList("select TJZBM,SJTJZBM,JSGS,GXSJ,SL from TJZB where DXM='" + dxm + "'"), db);
		}
	}

	/** savePcht links each chosen indicator to the row of its chosen parent. */
	@Test
	void savePchtLinksEachIndicatorToItsParentsRow() throws Exception {
		String dxm = "tj_link";
		long r = ind(dxm, null, "设备", "sum"), a = ind(dxm, r, "甲", "sum"), b = ind(dxm, r, "乙", "sum");
		long a1 = ind(dxm, a, "甲一", "yhsbPt"), b1 = ind(dxm, b, "乙一", "yhsbQt");
		// Chosen a, a1, b, b1: a1's row points at a's row through SJGRTJMXID and b1's at b's,
		// while a, whose parent r is not among the rows, links to nothing.
		long id = chart(dxm, r, "设备图", a + "," + a1 + "," + b + "," + b1, null);
		String link = "select SJGRTJMXID from GRTJMX where GRTJID=" + id + " and TJZBM=";
		String row = "select GRTJMXID from GRTJMX where GRTJID=" + id + " and TJZBM=";
		assertEquals(num(row + a), num(link + a1));
		assertEquals(num(row + b), num(link + b1));
		assertNull(WebApp.sql(link + a));
	}

	/**
	 * Deleting a chart of a post's template (GRTJMBID) without naming the template first gives the
	 * user copies of all that template's charts, their rows linked as in the template, and deletes
	 * the copy; the template stays.
	 */
	@Test
	void deletingATemplatesChartCopiesTheTemplateToTheUserFirst() throws Exception {
		String dxm = "tj_tpl";
		long r = ind(dxm, null, "设备", "sum"), a = ind(dxm, r, "甲", "sum"), a1 = ind(dxm, a, "甲一", "yhsbPt"), b = ind(dxm, r, "乙", "yhsbQt");
		// Both charts belong to template 7; deleting t2 without naming the template first copies
		// both charts to admin, then deletes the copy of 图二.
		chart(dxm, r, "图一", a + "," + a1, "7");
		long t2 = chart(dxm, r, "图二", "" + b, "7");
		c.get("/service?ssServ=ss.delPstat&ssDest=info&dxm=" + dxm + "&grtjid=" + t2);

		assertEquals(2, num("select count(*) from GRTJ where GRTJMBID=7 and DXM='" + dxm + "'"), "the template stays");
		// Only 图一 is left among admin's charts; its copy drops GRTJMBID and links its own new
		// rows, a1's to a's.
		assertEquals("图一", WebApp.sql("select group_concat(MC) from GRTJ where YYRYID=1 and DXM='" + dxm + "'"));
		long own = num("select GRTJID from GRTJ where YYRYID=1 and DXM='" + dxm + "'");
		assertNull(WebApp.sql("select GRTJMBID from GRTJ where GRTJID=" + own));
		assertEquals(a + "," + a1, inds(own));
		assertEquals(num("select GRTJMXID from GRTJMX where GRTJID=" + own + " and TJZBM=" + a),
				num("select SJGRTJMXID from GRTJMX where GRTJID=" + own + " and TJZBM=" + a1));
	}
}
