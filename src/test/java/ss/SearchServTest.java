/*
 * Tests the demo object's search in two ways: over HTTP against rows made in start, and by calling
 * SearchU, ObjU and Db on hand-built ObjB and SearchItemCacheB objects whose SQL text and
 * parameters are compared exactly. start makes one department, two users in it and six devices of
 * one owner, each with a chosen state, class, creator and managing department; the scope
 * assertions count on exactly these. Every name begins with 检索 so list() can narrow to them. The
 * rules test writes a serialized rule file under AppB.appRoot and ZG rows, and removes both in
 * finally.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ss.auth.RauthB;
import ss.auth.RauthDetB;
import ss.cmn.ser.SerU;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.obj.ObjB;
import ss.obj.ObjFieldB;
import ss.obj.ObjFieldOrderB;
import ss.obj.ObjU;
import ss.search.PagingB;
import ss.search.SearchItemCacheB;
import ss.search.SearchU;
import ss.user.UserRunB;

/** The demo object's list (SearchServ.searchObj over the database) and the rules it is built on. */
class SearchServTest {
	/**
	 * Filled once by start: the department, the logged-in user u_cx, a second user in the same
	 * department, and the owner of the devices.
	 */
	static long bmid, me, other, owner;
	static WebApp.Client c;

	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
		bmid = ObjT.dept("检索部");
		me = ObjT.user("u_cx", bmid, null);
		other = ObjT.user("u_cx2", bmid, null);
		owner = ObjT.person("p_cx", 51);
		c = ObjT.login("u_cx");
		// name, state, class, creator, managing department
		Object[][] rows = { { "检索一", 1, 51, me, bmid }, { "检索二", 1, 61, me, null }, { "检索三", 1, 61, other, null },
				{ "检索四", 51, 1, me, bmid }, { "检索五", 51, 1, other, bmid }, { "检索六", 55, 1, me, null } };
		// ObjT.device sets only state and class, so creator and managing department are set by an
		// update after each insert.
		for (Object[] r : rows) {
			long id = ObjT.device(owner, (String) r[0], (Integer) r[1], (Integer) r[2]);
			WebApp.sql("update RYSB set CJRYID=" + r[3] + ",GLBMID=" + r[4] + " where RYSBID=" + id);
		}
	}

	/** The names listed, in page order. */
	static List<String> names(String page) {
		List<String> l = new ArrayList<>();
		// Takes the first run of non-space text after each item's opening tag, which is the device
		// name.
		Matcher m = Pattern.compile("<li class=\"item\"[^>]*>(\\S+)").matcher(page);
		while (m.find()) {
			l.add(m.group(1));
		}
		return l;
	}

	static List<String> list(String query) throws Exception {
		// Every query keeps the 检索 keyword; query may add more words (as %20二) or further
		// parameters after &.
		return names(c.get("/service?ssServ=yhsb_cx&ssDest=yhsb_cx&isReady=1&ssKeyword=检索" + query).body());
	}

	@Test
	void searchPagesAndScopes() throws Exception {
		// Of the six rows, only the three in state 1 are listed by default.
		assertEquals(List.of("检索一", "检索二", "检索三"), list(""), "a box object lists its records in state 1");
		assertEquals(List.of("检索二"), list("%20二"), "every word of the keyword");
		assertEquals(List.of("检索二", "检索三"), list("&fwsblbm=61"));
		assertEquals(List.of("检索三"), list("&mc=三"));

		// rowNumPer=2 splits the three rows into pages of two, and the next-page button carries
		// pageNo 2.
		String page = c.get("/service?ssServ=yhsb_cx&ssDest=yhsb_cx&isReady=1&ssKeyword=检索&rowNumPer=2").body();
		assertEquals(List.of("检索一", "检索二"), names(page));
		assertTrue(page.contains("共3条，第1页"), page);
		assertTrue(page.contains("name=\"pageNo\" value=\"2\">下一页"), page);
		// The keyword and page size are posted to the form's action again together with pageNo.
		page = c.post(ObjT.action(page), Map.of("ssKeyword", "检索", "rowNumPer", "2", "pageNo", "2")).body();
		assertEquals(List.of("检索三"), names(page));
		assertTrue(page.contains("共3条，第2页"), page);

		// Traced on start's rows: scope 1 is u_cx's rows in state 51 (四), 2 the department's in
		// state 51 (四, 五), 4 those in state 1, and 55 those in state 55.
		assertEquals(List.of("检索四"), list("&management=1"), "own, in use");
		assertEquals(List.of("检索四", "检索五"), list("&management=2"), "the department's, in use");
		assertEquals(List.of("检索一", "检索二", "检索三"), list("&management=4"), "drafts");
		assertEquals(List.of("检索六"), list("&management=55"), "suspended");
	}

	/** The list shows a coded field by its codebook (ss:cbTrans) and offers its options to search by (ss:cbRpt). */
	@Test
	void listShowsCodesByTheirCodebook() throws Exception {
		String page = c.get("/service?ssServ=yhsb_cx&ssDest=yhsb_cx&isReady=1&ssKeyword=检索一").body();
		// FWSBLBM 51 is shown by its codebook as 首台设备, and the row carries data-state 2.
		assertTrue(page.contains("<span class=\"cell\">设备类别：首台设备</span>") && page.contains("data-state=\"2\""), page);
		assertTrue(page.contains("<option value=\"61\">其他设备</option>"), "the search field's options");
	}

	/**
	 * RauthU: rules of table ZG, for one record or for the records that meet a condition of the
	 * object's rule file appRoot/data/auth/yhsb, make a record read-only (state 1: 查看 only) or
	 * hidden from its functions (state 0).
	 */
	@Test
	void rulesFromTheAppRootDecideTheRights() throws Exception {
		long p = ObjT.person("p_rule", 51);
		long seen = ObjT.device(p, "规则甲", 1, 1), denied = ObjT.device(p, "规则乙", 1, 1);
		RauthDetB cond = new RauthDetB();
		// The condition holds for records whose ryid is p, and it is stored under rule index 5.
		cond.attribute.put("ryid", new HashMap<>(Map.of(p, true)));
		RauthB rules = new RauthB();
		rules.index.put(5L, cond);
		File f = new File(AppB.appRoot + "data/auth/yhsb");
		f.getParentFile().mkdirs();
		// Serialized to appRoot/data/auth/yhsb after its parent directory is made.
		SerU.doSer(rules, f.getPath());
		// The first ZG row applies rule 5 to yhsb with SFYX 1; the second names the denied record
		// directly with SFYX 0.
		WebApp.sql("insert into ZG(DXM,SY,SFYX,ZGFWM,SFKBD) values('yhsb',5,1,1,0)");
		WebApp.sql("insert into ZG(DXM,DXID,SFYX,ZGFWM) values('yhsb'," + denied + ",0,1)");
		try {
			String page = c.get("/service?ssServ=yhsb_cx&ssDest=yhsb_cx&isReady=1&ssKeyword=规则").body();
			// Cuts each row's markup from its data-id to the next </li>, so the two rows are
			// checked apart.
			String a = page.substring(page.indexOf("data-id=\"" + seen + "\""), page.indexOf("</li>", page.indexOf("data-id=\"" + seen + "\"")));
			String b = page.substring(page.indexOf("data-id=\"" + denied + "\""), page.indexOf("</li>", page.indexOf("data-id=\"" + denied + "\"")));
			// The seen row is in state 1 with a play link, and the denied one in state 0 without
			// it.
			assertTrue(a.contains("data-state=\"1\"") && a.contains("class=\"play\""), a);
			assertTrue(b.contains("data-state=\"0\"") && !b.contains("class=\"play\""), b);
		} finally {
			// The rule file and ZG rows are removed even when an assertion fails, so later lists
			// don't pick them up.
			f.delete();
			WebApp.sql("delete from ZG where DXM='yhsb' and (SY=5 or DXID=" + denied + ")");
		}
	}

	/**
	 * A search context with no conditions, AND joining all fields, user 7 and department 3, which
	 * appear in the scope SQL as CJRYID=7 and GLBMID =3.
	 */
	static SearchItemCacheB cache(ObjB o, Map<String, String> req) {
		SearchItemCacheB s = new SearchItemCacheB();
		s.obj = o;
		s.reqParmMap = req;
		s.isAnd = new HashMap<>();
		s.isAnd_all = true;
		s.nullFieldNameList = new ArrayList<>();
		s.notNullFieldNameList = new ArrayList<>();
		s.notInMap = new HashMap<>();
		s.inMap = new HashMap<>();
		s.ry = new UserRunB();
		s.ry.ryid = 7;
		s.bmid = 3L;
		return s;
	}

	/**
	 * A box object on table T: the keywords search a and b, and the search fields are a (type 1,
	 * matched by like) and n (type 2, matched by =).
	 */
	static ObjB obj() {
		ObjB o = new ObjB();
		o.name = "demo";
		o.tabName = "T";
		o.idName = "tid";
		o.isBox = true;
		o.searchCobjSql = "select * from T where ";
		ObjFieldB a = fld("a", 1), b = fld("b", 1), n = fld("n", 2);
		o.keywordFieldList.addAll(List.of(a, b));
		o.searchFieldList.addAll(List.of(a, n));
		return o;
	}

	static ObjFieldB fld(String name, int type) {
		ObjFieldB f = new ObjFieldB();
		f.name = name;
		f.type = type;
		return f;
	}

	static String sql(SearchItemCacheB s) {
		// Collapses runs of whitespace, so the SQL compares as one line.
		SqlCmd cmd = SearchU.makeSqlCmd(s);
		return cmd.doCmd.replaceAll("\\s+", " ").trim();
	}

	@Test
	void searchSqlJoinsKeywordsAndFields() {
		SearchItemCacheB s = cache(obj(), new HashMap<>(Map.of("ssKeyword", "x y", "a", "p q", "n", "5")));
		// Keyword x y: every word must occur in one keyword field, and either field may match.
		// Field a's words p q join with or by default, n is compared by =, and all groups join
		// with and because isAnd_all is true.
		assertEquals("select * from T where T.JLZTM=1 and ( ((T.a like '%'||?||'%' and T.a like '%'||?||'%') or "
				+ "(T.b like '%'||?||'%' and T.b like '%'||?||'%')) and (T.a like '%'||?||'%' or T.a like '%'||?||'%') and (T.n=?))", sql(s));
		Map<String, Object> vals = new TreeMap<>();
		// Shown as name@index: keyword parameters take the kw_ prefix and come first (1 to 4), a's
		// words come next and n comes last.
		SearchU.makeSqlCmd(s).parmMap.forEach((k, v) -> vals.put(k + "@" + v.idx, v.val));
		assertEquals("{a0@5=p, a1@6=q, kw_a0@1=x, kw_a1@2=y, kw_b0@3=x, kw_b1@4=y, n@7=5}", vals.toString(), "a keyword and a field search don't share a name");

		s = cache(obj(), new HashMap<>(Map.of("a", "p q", "n", "2.5")));
		// isAnd a=1 makes a's words join with and; isAnd_all false joins a's group and n's with
		// or.
		s.isAnd = Map.of("a", "1");
		s.isAnd_all = false;
		assertEquals("select * from T where T.JLZTM=1 and ((T.a like '%'||?||'%' and T.a like '%'||?||'%') or (T.n=?))", sql(s),
				"isAnd joins one field's words, isAnd all=0 the fields");
		assertEquals(Float.valueOf(2.5f), SearchU.makeSqlCmd(s).parmMap.get("n").val, "a number with a point is a float");
	}

	@Test
	void searchScopesAndConditions() {
		// Scope type to condition: 0 and 4 give state 1, 1 creator 7, 2 department 3, and 55
		// states 55 and 26.
		Map<Integer, String> scope = Map.of(0, "T.JLZTM=1", 1, "(T.CJRYID=7 ) and T.JLZTM in(51,22,25)", 2,
				"(T.GLBMID =3 ) and T.JLZTM in(51,22,25)", 4, "T.JLZTM=1", 55, "(T.JLZTM in(55,26) )");
		scope.forEach((k, v) -> {
			SearchItemCacheB s = cache(obj(), new HashMap<>());
			s.scopeType = k;
			assertEquals("select * from T where " + v, sql(s), "management=" + k);
		});

		ObjB o = obj();
		o.isBox = false;
		// Not a box, with dataType change: records in states 51, 22 or 25 that have no SQ request
		// with LCZTM 1.
		SearchItemCacheB s = cache(o, new HashMap<>(Map.of("dataType", "change")));
		assertEquals("select * from T where T.JLZTM in(51,22,25) and tid not in (select DXID from SQ where DXM='demo' and LCZTM=1)", sql(s),
				"in use, without the records a request is open for");
		// hasScope false leaves (1=1); the name a;x and the not-in values are dropped, and a
		// not-in list with nothing left adds no clause.
		s.hasScope = false;
		s.nullFieldNameList = List.of("a", "a;x");
		s.notNullFieldNameList = List.of("b");
		s.inMap = Map.of("n", "1 2");
		s.notInMap = Map.of("n", "'x' y");
		assertEquals("select * from T where (1=1) and (T.a is null ) and (T.b is not null ) and (T.n in (1,2) ) "
				+ "and tid not in (select DXID from SQ where DXM='demo' and LCZTM=1)", sql(s), "unsafe names and values are dropped");

		// A non-root child with pid 9 adds pid=9 and takes every state except 1 and 21.
		o.isRoot = false;
		o.fieldMap.put("pid", fld("pid", 2));
		s = cache(o, new HashMap<>(Map.of("dataType", "change", "pid", "9")));
		s.pobjIdName = "pid";
		assertEquals("select * from T where T.JLZTM not in(1,21) and pid=9 and tid not in (select DXID from SQ where DXM='demo' and LCZTM=1)",
				sql(s), "a child's list: its parent's, past editing");
	}

	@Test
	void orderAndPaging() throws Exception {
		ObjB o = obj();
		SearchItemCacheB s = cache(o, new HashMap<>());
		s.orderField = List.of(new ObjFieldOrderB(fld("b", 1), 2, false), new ObjFieldOrderB(fld("a", 1), 1, true));
		// Fields are placed by their order number: a (1) before b (2).
		assertEquals(" order by T.a asc nulls last ,T.b desc nulls last ", SearchU.makeOrderSql(s), "by no");
		s.orderField = List.of(new ObjFieldOrderB(fld("b", 1), 2, false), new ObjFieldOrderB(fld("a", 1), 2, true));
		// Both fields take number 2, and the later one, a, fills that slot; the empty slot 1 is
		// skipped.
		assertEquals(" order by T.a asc nulls last ", SearchU.makeOrderSql(s), "the last of one no; an empty slot is skipped");
		s.orderField = List.of(new ObjFieldOrderB(fld("b", 1), 3, false));
		// Number 3 with a single field lies past the slot array's end.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> SearchU.makeOrderSql(s), "no counts from 1 up to the list's size");
		s.orderField = List.of();
		assertEquals("", SearchU.makeOrderSql(s));

		PagingB p = new PagingB();
		p.pageNo = 3;
		p.rowNumPer = 10;
		try (Db db = new Db()) {
			// Page 3 of 10 rows skips 20 rows, offset (pageNo - 1) * rowNumPer; page 0 gives
			// offset 0, not a negative one.
			assertEquals(" (select 1) limit 20 , 10", db.makePagingSql("select 1", p));
			p.pageNo = 0;
			assertEquals(" (select 1) limit 0 , 10", db.makePagingSql("select 1", p));
		}
	}

	@Test
	void fieldFormats() throws Exception {
		ObjFieldB d = fld("d", 11);
		d.fmt = "yyyy年MM月dd日";
		// Type 11 is formatted by fmt, from a Date or from a yyyy-MM-dd string alike.
		assertEquals("2024年03月05日", ObjU.toPlayDescByFieldVal(Date.valueOf("2024-03-05"), d));
		assertEquals("2024年03月05日", ObjU.toPlayDescByFieldVal("2024-03-05", d));
		d.isDate39 = true;
		// With isDate39 only the year and half are shown: March gives 春季 and August 秋季.
		assertEquals("2024年(春季)", ObjU.toPlayDescByFieldVal("2024-03-05", d));
		assertEquals("2024年(秋季)", ObjU.toPlayDescByFieldVal("2024-08-01", d));
		ObjFieldB t = fld("t", 3);
		t.fmt = "MM-dd HH:mm";
		assertEquals("03-05 08:30", ObjU.toPlayDescByFieldVal(Timestamp.valueOf("2024-03-05 08:30:00"), t));
		ObjFieldB opt = fld("o", 4);
		opt.optMap.put(1, "是");
		// optMap turns 1 into its label; a field with cbName fwsblb turns 61 into 其他设备 through its
		// codebook.
		assertEquals("是", ObjU.toPlayDescByFieldVal(1, opt));
		ObjFieldB cb = fld("fwsblbm", 2);
		cb.cbName = "fwsblb";
		assertEquals("其他设备", ObjU.toPlayDescByFieldVal(61, cb));
		// The line break and the space after it become one space, and null gives an empty string.
		assertEquals("a b", ObjU.toPlayDescByFieldVal("a\r\n b", fld("x", 1)), "one line");
		assertEquals("", ObjU.toPlayDescByFieldVal(null, d));
	}
}
