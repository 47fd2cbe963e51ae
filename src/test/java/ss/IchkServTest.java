/*
 * Exercises the server-side input checks over HTTP against a running WebApp: the ajax checkers
 * chkNotDup and chkNotMatch, the region-code lookup selNewDqm, and the device save that runs its
 * configured field checks before writing. Helpers seed rows with raw SQL (addBm) and register a
 * check configuration in AppB.ichkMap (cfgChk). save compares RYSB's largest id before and after a
 * post, so every save reports whether a row was added. Each dup and match test calls cfgChk before
 * its ajax calls, because the service only looks in the tables and fields a configured check
 * names.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ss.ichk.IchkB;
import ss.ichk.IchkFieldB;

class IchkServTest {
	@BeforeAll
	static void start() throws Exception {
		// Starts the application once for the whole class, since every helper and test talks to
		// it.
		WebApp.start();
	}

	static WebApp.Client admin() throws Exception {
		// Each call makes a new client and so a new logged-in session; tests never share one.
		WebApp.Client c = new WebApp.Client();
		c.login("admin", "Admin123");
		return c;
	}

	static String ajax(String query) throws Exception {
		// A fresh client with no login is used on every call, so these checks must answer without
		// a session; the query is appended as it stands, so callers encode spaces and signs
		// themselves (for example %20).
		return new WebApp.Client().ajax("/service?" + query).body();
	}

	static long addBm(String bmh, String mc) throws Exception {
		// Deleting first keeps BMH unique across reruns, so the select below finds exactly one
		// BMID.
		WebApp.sql("delete from BM where BMH='" + bmh + "'");
		WebApp.sql("insert into BM(BMH,MC) values('" + bmh + "','" + mc + "')");
		// Cast through Number so the id reads the same whatever integer type the driver returns.
		return ((Number) WebApp.sql("select BMID from BM where BMH='" + bmh + "'")).longValue();
	}

	/** A page's check as the configuration names it: the checker with its table and field (and idName). */
	static void cfgChk(String chker, String table, String field, String idName) {
		IchkFieldB f = new IchkFieldB();
		// The checker is looked up by its bare name, while the ajax calls address it as ss.<name>.
		f.chker = AppB.ichkerSsMap.get(chker);
		// A mutable copy, because idName may be added after the required table and field.
		f.parmMap = new HashMap<>(Map.of("table", table, "field", field));
		if (idName != null)
			f.parmMap.put("idName", idName);
		IchkB b = new IchkB();
		// The name depends only on the checker, so a later cfgChk for the same checker replaces
		// the earlier entry.
		b.name = "test_" + chker;
		b.fieldList = List.of(f);
		AppB.ichkMap.put(b.name, b);
	}

	@Test
	void dupValueFoundAndNotFound() throws Exception {
		cfgChk("chkNotDup", "BM", "BMH", "BMID");
		long id = addBm("ichk-dup", "查重");
		String chk = "ssServ=ss.chkNotDup&table=BM&field=BMH&value=";
		assertEquals("{\"isFind\":\"true\"}", ajax(chk + "ichk-dup"));
		assertEquals("{\"isFind\":\"false\"}", ajax(chk + "ichk-none"));
		// With idName and the row's own id, that row is left out of the search, so a record is
		// never a duplicate of itself.
		assertEquals("{\"isFind\":\"false\"}", ajax(chk + "ichk-dup&idName=BMID&id=" + id), "the record itself is no duplicate");
		// RY.ZH holds the admin account, yet the answer is false because no configured check names
		// that table and field.
		assertEquals("{\"isFind\":\"false\"}", ajax("ssServ=ss.chkNotDup&table=RY&field=ZH&value=admin"), "only what a check names is looked in");
	}

	@Test
	void matchIsExactlyOneRowOnAllFields() throws Exception {
		// Fields are given as a comma-separated list, and the value is split the same way and
		// compared position by position.
		cfgChk("chkNotMatch", "BM", "BMH,MC", null);
		addBm("ichk-match", "匹配");
		String chk = "ssServ=ss.chkNotMatch&table=BM&field=BMH,MC&value=";
		assertEquals("{\"isMatch\":\"true\"}", ajax(chk + "ichk-match,匹配"));
		// One differing field is enough for false: a match needs one row equal on every listed
		// field.
		assertEquals("{\"isMatch\":\"false\"}", ajax(chk + "ichk-match,别的"));
		assertEquals("{\"isMatch\":\"false\"}", ajax("ssServ=ss.chkNotMatch&table=RY&field=ZH&value=admin"), "only what a check names is looked in");
	}

	@Test
	void tableAndFieldNamesMustBeNames() throws Exception {
		addBm("ichk-name", "名称");
		// Each query puts SQL text into table, field or idName. The expected false shows such a
		// value is not taken as a name, although row ichk-name exists and plain SQL would find it.
		assertEquals("{\"isFind\":\"false\"}", ajax("ssServ=ss.chkNotDup&table=BM%20where%201=1%20or%20BMH&field=BMH&value=ichk-name"));
		assertEquals("{\"isFind\":\"false\"}", ajax("ssServ=ss.chkNotDup&table=BM&field=BMH%20is%20not%20null%20or%20BMH&value=x"));
		assertEquals("{\"isFind\":\"false\"}", ajax("ssServ=ss.chkNotDup&table=BM&field=BMH&value=ichk-name&id=1&idName=1%3D1%20or%20BMID"));
		assertEquals("{\"isMatch\":\"false\"}", ajax("ssServ=ss.chkNotMatch&table=BM&field=BMH,MC%3D'名称'%20or%20MC&value=ichk-name,x"));
		// A subquery in place of the table is refused the same way.
		assertEquals("{\"isMatch\":\"false\"}", ajax("ssServ=ss.chkNotMatch&table=(select%20*%20from%20BM)&field=BMH&value=ichk-name"));
	}

	@Test
	void newRegionCodeIsTheMostPreciseKnown() throws Exception {
		// Removing every code starting with 98 lets the test decide exactly which candidates
		// exist.
		WebApp.sql("delete from DQ where DQM like '98%'");
		WebApp.sql("insert into DQ(DQM) values('980000'),('981200')");
		// 981234 has no row of its own, and 981200 is preferred to 980000 because it keeps more
		// leading digits of the input.
		assertEquals("981200", ajax("ssServ=ss.selNewDqm&dqm=981234"));
		// 985500 is absent, so the lookup falls back to 980000.
		assertEquals("980000", ajax("ssServ=ss.selNewDqm&dqm=985501"));
		WebApp.sql("insert into DQ(DQM) values('981234')");
		assertEquals("981234", ajax("ssServ=ss.selNewDqm&dqm=981234"));
		// When no matching code is known, the body is empty rather than an error.
		assertEquals("", ajax("ssServ=ss.selNewDqm&dqm=970101"));
	}

	/** A device whose checked fields are all right; the tests change one field at a time. */
	static Map<String, String> device(String mc) {
		// The sfzh number, csrq and xbm agree with one another, so the checks pass; bs is built
		// from mc, giving each device name its own bs. A HashMap copy lets the tests change or
		// remove keys.
		Map<String, String> f = new HashMap<>(Map.of("ssServ", "yhsb_save", "ssDest", "yhsb_inp", "mc", mc, "bs", "ichk-" + mc,
				"ryid", "0", "zl", "0.15", "jg", "1999.50"));
		f.putAll(Map.of("sfzh", "440301199003071230", "csrq", "1990-03-07", "xbm", "1"));
		return f;
	}

	/** The save's answer after "1:" when it added a device, after "0:" when not. */
	static String save(WebApp.Client c, Map<String, String> f) throws Exception {
		return save(c, "/service", f);
	}

	static String save(WebApp.Client c, String path, Map<String, String> f) throws Exception {
		// Reads the largest RYSBID before the post. An unchanged value means nothing was inserted
		// and the answer gets "0:". Objects.equals also covers an empty table, where both reads
		// are null.
		Object last = WebApp.sql("select max(RYSBID) from RYSB");
		String body = c.post(path, f).body();
		return (Objects.equals(last, WebApp.sql("select max(RYSBID) from RYSB")) ? "0:" : "1:") + body;
	}

	@Test
	void saveRunsOnlyWhenTheChecksPass() throws Exception {
		WebApp.Client c = admin();
		assertTrue(save(c, device("ichk-ok")).startsWith("1:"));

		Map<String, String> f = device("ichk-bad");
		// Only the last character changes, from 0 to 1, so the check character no longer fits.
		f.put("sfzh", "440301199003071231");
		assertTrue(save(c, f).matches("(?s)0:.*身份证号：输入的身份证号有误，请重新输入！.*"));
		f = device("ichk-bad");
		f.put("ryid", "x1");
		assertTrue(save(c, f).matches("(?s)0:.*人员ID必需为整数！.*"));
		// An empty name leaves bs as "ichk-", so only the name check fails.
		f = device("");
		assertTrue(save(c, f).matches("(?s)0:.*设备名称不能为空！.*"));
	}

	/** The server-side checkers' messages, through the save's checks. */
	@Test
	void checkerRules() throws Exception {
		WebApp.Client c = admin();
		Map<String, String> f = device("");
		// bs of one space and an empty name fail the either-or rule together; -1 still draws the
		// integer message, "1." the float message, and 1.234 has three decimals where two are
		// allowed.
		f.putAll(Map.of("bs", " ", "ryid", "-1", "zl", "1.", "jg", "1.234"));
		String body = save(c, f);
		assertTrue(body.contains("设备名称、设备标识 不能全为空"), body);
		assertTrue(body.contains("人员ID必需为整数！"));
		assertTrue(body.contains("重量必需为浮点数！"));
		assertTrue(body.contains("价格校验值小数部分长度必需小于或等于2！"));

		f = device("ichk-rule");
		f.putAll(Map.of("bs", "", "zl", "3", "jg", "2.5"));
		// A variant that passes: the name stands in for the empty bs, and 3 and 2.5 meet the
		// number rules.
		assertTrue(save(c, f).startsWith("1:"), "one of name and id, an integer weight, one decimal of a price");
		// Emptying weight and price draws the required-value messages, so an empty number is not
		// taken as passing.
		f.putAll(Map.of("zl", "", "jg", ""));
		body = save(c, f);
		assertTrue(body.contains("重量不能为空！") && body.contains("价格不能为空！"), body);
	}

	/** IdcardU's rules (length, birth date, sex, check character) as chkIdcardNo applies them before the save. */
	@Test
	void idcardRules() throws Exception {
		WebApp.Client c = admin();
		// Each row holds sfzh, csrq, xbm and the expected message after the prefix; an empty
		// message means the save must add a row.
		String[][] cases = {
				{ "440301199003071230", "1990-03-07", "1", "" }, // 18 digits
				{ "11010519491231002x", "19491231", "2", "" }, // check character X, in either case; the date also without '-'
				{ "440301900307123", "1990-03-07", "1", "" }, // 15 digits: born 19xx, no check character
				{ " 440301199003071230 ", "1990-03-07", "1", "" },
				{ "", "1990-03-07", "1", "不能为空！" },
				{ "44030119900307123", "1990-03-07", "1", "请输入15位或者18位的身份证号码！" },
				{ "440301199003071230", "1990-03-08", "1", "出生日期与身份证号不符！" },
				{ "440301199003071230", "1990-03-07", "2", "性别与身份证号不符！" },
				{ "440301199003071231", "1990-03-07", "1", "输入的身份证号有误，请重新输入！" }, // check character
				{ "440301199002301233", "1990-02-30", "1", "输入的身份证号有误，请重新输入！" }, // no such day
				{ "110105209912310010", "2099-12-31", "1", "输入的身份证号有误，请重新输入！" }, // born in the future
				{ "44030119900307123A", "1990-03-07", "1", "输入的身份证号有误，请重新输入！" },
		};
		for (String[] k : cases) {
			Map<String, String> f = device("ichk-idcard");
			f.putAll(Map.of("sfzh", k[0], "csrq", k[1], "xbm", k[2]));
			String body = save(c, f);
			if (k[3].isEmpty()) {
				assertTrue(body.startsWith("1:"), k[0] + " " + body);
			} else {
				// The prefix is the msgPrefix the page configures for the idCard check.
				assertTrue(body.startsWith("0:") && body.contains("身份证号：" + k[3]), k[0] + " " + body);
			}
		}
	}

	/**
	 * From the input page: the form carries the record's id, so its own unchanged bs is no duplicate; a save
	 * the checks refuse comes back on a working input page (wdInputURL), and the corrected form saves.
	 * 确定 (yhsb_saveSubm) runs the same checks, and its token once.
	 */
	@Test
	void inputPageSavesAfterARefusalAndSubmitIsChecked() throws Exception {
		WebApp.Client c = admin();
		// ObjT.device returns the new device's id, which the input page is then opened with.
		long id = ObjT.device(1, "ichk-page", 1, 1);
		String page = c.get("/service?ssServ=yhsb_lr&ssDest=yhsb_inp&rysbid=" + id).body();
		assertTrue(page.contains("name=\"rysbid\" value=\"" + id + "\""), page);
		// With idName=rysbid and the record's id, its own unchanged bs is not reported as a
		// duplicate.
		assertEquals("{\"isFind\":\"false\"}", ajax("ssServ=ss.chkNotDup&table=rysb&field=bs&value=bs-ichk-page&idName=rysbid&id=" + id));
		Map<String, String> f = device("ichk-page2");
		// ssServ and ssDest come out because the post goes to the form's own action URL, which
		// names the service.
		f.keySet().removeAll(Set.of("ssServ", "ssDest"));
		f.putAll(Map.of("rysbid", String.valueOf(id), "zl", "x",
				"wdInputURL", page.replaceAll("(?s).*name=\"wdInputURL\" value=\"([^\"]*)\".*", "$1").replace("&amp;", "&")));
		page = c.post(ObjT.action(page), f).body();
		// The refusal answers with the input page, showing the message and still carrying the save
		// button, so the corrected form can be posted from it.
		assertTrue(page.contains("重量必需为浮点数！") && page.contains("value=\"save\">保存</button>"), page);
		f.put("zl", "1");
		assertTrue(c.post(ObjT.action(page), f).body().contains("设备保存成功"));
		// The MC read by this id shows the save updated the existing record instead of adding one.
		assertEquals("ichk-page2", WebApp.sql("select MC from RYSB where RYSBID=" + id));

		// The subm button's formaction URL carries the 确定 token, read from a newly loaded input
		// page.
		String subm = ObjT.url(c.get("/service?ssServ=yhsb_lr&ssDest=yhsb_inp").body(), "subm", "formaction");
		f = device("");
		// ssServ is dropped because the subm URL names the service.
		f.remove("ssServ");
		assertTrue(save(c, subm, f).matches("(?s)0:.*设备名称不能为空！.*"));
		// A new page supplies a new subm URL for the next try.
		subm = ObjT.url(c.get("/service?ssServ=yhsb_lr&ssDest=yhsb_inp").body(), "subm", "formaction");
		f.put("mc", "ichk-subm");
		assertTrue(save(c, subm, f).startsWith("1:"));
		// Posting again with the same URL is refused, since the token is spent by the first save.
		assertTrue(save(c, subm, f).matches("(?s)0:.*请不要反复提交表单.*"));
	}

	@Test
	void inputPageCarriesTheChecks() throws Exception {
		WebApp.Client c = admin();
		String page = c.get("/service?ssServ=yhsb_lr&ssDest=yhsb_inp").body();
		assertTrue(page.contains("<script type=\"text/javascript\" src=\"/ss/validator/commonValidator.js\"></script>"), page);
		// The idCard check lists its fields in the order sfzh, csrq, xbm with the prefix that
		// server messages also carry.
		assertTrue(page.contains("wdVm.add('wd.commonValidator.idCard',['sfzh','csrq','xbm'],{'msgPrefix':'身份证号：'},1);"), page);
		assertTrue(page.contains("wdVm.add('wd.commonValidator.exists',['bs'],{"), page);
		assertFalse(c.get("/ss/validation/validation.js").body().isEmpty());
	}
}
