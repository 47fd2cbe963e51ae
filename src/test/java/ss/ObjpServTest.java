/*
 * Drives the object picker through a client logged in once, in start, as a user created for this
 * class; each JSON reply is decoded with Gson, and its result member holds code-to-description
 * pairs. opt builds the request: objectpickerparam carries the picker's JSON, and the remaining
 * arguments come as name/value pairs, all URL-encoded. cb wraps opt for a codebook with a given
 * type. Tests seed rows with raw SQL or ObjT, then compare maps, and where order matters they
 * compare key lists through keys. One test instead binds a named parameter twice through SqlCmd
 * and Db directly.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ss.db.Db;
import ss.db.SqlCmd;

/**
 * The object picker (ss.loadObjpOpt, ObjpServ.loadOptByA): options listed and searched (type 1) and a
 * code translated (type 2), from an object and from the codebooks CfgDgn configures (SQL, a configured
 * map, the cached list fwsblb, SQL named through another codebook), cascading levels.
 */
class ObjpServTest {
	/**
	 * The logged-in client that every helper without a client argument uses.
	 */
	static WebApp.Client c;

	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
		ObjT.user("u_objp", null, null);
		c = ObjT.login("u_objp");
	}

	/** The picker's answer {result:{code:desc}, visiable, invisiable} (null for an empty reply). */
	static Map<String, Object> opt(String url, String param, String... parms) throws Exception {
		return opt(c, url, param, parms);
	}

	static Map<String, Object> opt(WebApp.Client c, String url, String param, String... parms) throws Exception {
		// Joins with & when the URL already has a query and with ? otherwise, for example
		// "/service?ssServ=ss.loadObjpOpt&objectpickertype=1&objectpickerparam=...".
		StringBuilder u = new StringBuilder(url).append(url.contains("?") ? "&" : "?").append("objectpickerparam=")
				.append(URLEncoder.encode(param, StandardCharsets.UTF_8));
		// parms are read as name/value pairs; an odd count makes parms[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parms.length; i += 2) {
			u.append('&').append(parms[i]).append('=').append(URLEncoder.encode(parms[i + 1], StandardCharsets.UTF_8));
		}
		String body = c.ajax(u.toString()).body();
		// An empty reply is returned as null without parsing, which is how an unknown codebook
		// shows.
		return body.isEmpty() ? null : new Gson().fromJson(body, new TypeToken<Map<String, Object>>() {}.getType());
	}

	static List<String> keys(Map<String, Object> r) {
		return new ArrayList<>(result(r).keySet());
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> result(Map<String, Object> r) {
		return (Map<String, String>) r.get("result");
	}

	static Map<String, String> cb(String cb, int type, String... parms) throws Exception {
		return cb(c, cb, type, parms);
	}

	static Map<String, String> cb(WebApp.Client c, String cb, int type, String... parms) throws Exception {
		// The codebook name is put into the JSON without escaping, so it must not contain a quote.
		return result(opt(c, "/service?ssServ=ss.loadObjpOpt&objectpickertype=" + type, "{\"codebook\":\"" + cb + "\"}", parms));
	}

	static Map<String, String> map(String... kv) {
		// Map equality ignores order, so this map only fixes the order of failure messages; keys
		// checks order.
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	void pickAPersonOnTheInputPage() throws Exception {
		long a = ObjT.person("objp_wangB", 51), b = ObjT.person("objp_wangA", 51);
		ObjT.person("objp_li", 51);
		String page = c.get("/service?ssServ=yhsb_lr&ssDest=yhsb_inp").body();
		// Captures the sixth and seventh arguments of the picker created for field ryid: its
		// parameter JSON and its service URL.
		Matcher m = Pattern.compile("createObjectPicker\\(\\s*\"ryid\",\\s*\"ryid\",\\s*\"ry\",\\s*\"[^\"]*\",\\s*\"[^\"]*\",\\s*\"([^\"]*)\",\\s*\"([^\"]*)\"")
				.matcher(page);
		assertTrue(m.find(), page);
		assertTrue(c.get("/ss/js/objectPicker.js").body().contains("createObjectPicker: function (name, field, object, input, defaultValue, param, sservice,"),
				"the script the tag names is shipped");
		// the picker's own parameters (its JSON written with ' for ") and its token URL of loadObjpOpt
		String param = m.group(1).replace('\'', '"'), url = m.group(2);
		assertTrue(url.startsWith("/service?ssToken="), url);

		Map<String, Object> r = opt(url, param, "objectpickertype", "1", "objectpickerinput", "objp_wang");
		// wangA comes first although created second, because results are ordered by account;
		// objp_li is filtered out by the typed text.
		assertEquals(List.of("" + b, "" + a), keys(r), "people by the object's name field (account), ordered by it");
		assertEquals(map("" + b, "objp_wangA", "" + a, "objp_wangB"), result(r));
		assertEquals("ryid", r.get("invisiable"));
		assertEquals("zh", r.get("visiable"));
		// Type 2 translates one code into its description.
		assertEquals(map("" + a, "objp_wangB"), result(opt(url, param, "objectpickertype", "2", "objectpickervalue", "" + a)));
		assertTrue(result(opt(url, param, "objectpickertype", "1")).keySet().containsAll(List.of("" + a, "" + b)),
				"a drop-down lists every option before anything is typed");
		// Without the token URL and with objectpickerdropdown=0, nothing is listed until text is
		// typed.
		assertEquals(map(), result(opt("/service?ssServ=ss.loadObjpOpt&objectpickertype=1&objectpickerdropdown=0", param)),
				"otherwise nothing until something is typed");
	}

	@Test
	void anObjectIsReadFromItsTable() throws Exception {
		long d = ObjT.device(ObjT.person("objp_p1", 51), "objp手机", 1, 1);
		assertEquals(map("" + d, "objp手机"),
				result(opt("/service?ssServ=ss.loadObjpOpt&objectpickertype=1", "{\"object\":\"yhsb\"}", "objectpickerinput", "objp手")));
	}

	@Test
	void sqlCodebookSearchesByKeywordInOrderAndTranslates() throws Exception {
		// Unit C carries a different JLZTM and is left out; A is listed before B although inserted
		// after it.
		WebApp.sql("insert into DW(MC,DWLBM,JLZTM) values('objp单位B',1,51),('objp单位A',1,51),('objp单位C',1,55)");
		String a = "" + ObjT.id("select DWID from DW where MC='objp单位A'"), b = "" + ObjT.id("select DWID from DW where MC='objp单位B'");
		assertEquals(List.of(a, b), new ArrayList<>(cb("dw", 1, "objectpickerinput", "objp单位").keySet()), "units in use, ordered by name");
		assertEquals(map(b, "objp单位B"), cb("dw", 1, "objectpickerinput", "objp单位B"));
		assertEquals(map(a, "objp单位A"), cb("dw", 2, "objectpickervalue", a));
	}

	@Test
	void aParameterNamedTwiceIsBoundAtBoth() throws Exception {
		WebApp.sql("insert into DW(MC,DWLBM,JLZTM) values('objp单位E',1,51)");
		// :mc appears twice, so the count is 1 only if both places are bound; concat(MC,'') makes
		// the second comparison a separate expression.
		SqlCmd cmd = new SqlCmd("select count(*) n from DW where MC=:mc and concat(MC,'')=:mc");
		cmd.wrStrParm("mc", "objp单位E");
		// try-with-resources closes the connection even when the assertion fails.
		try (Db db = Db.makeConn()) {
			db.doSelByC(cmd);
			assertEquals(1L, db.rdLongCol("n"));
		}
	}

	@Test
	void cascadingLevelTakesTheUpperValue() throws Exception {
		WebApp.sql("insert into DW(MC,DWLBM,JLZTM) values('objp单位D',1,51)");
		long dw = ObjT.id("select DWID from DW where MC='objp单位D'");
		// One department belongs to the new unit; the other has no unit and is what the top level
		// lists.
		WebApp.sql("insert into BM(MC,DWID,JLZTM) values('objp部门D1'," + dw + ",51),('objp部门0',null,51)");
		String d1 = "" + ObjT.id("select BMID from BM where MC='objp部门D1'"), d0 = "" + ObjT.id("select BMID from BM where MC='objp部门0'");
		String param = "{\"codebook\":\"bmByDw\",\"cascadingLevel\":\"dwid\"}";
		// upperValue is the value of the level above, here the unit id, and limits the departments
		// to that unit.
		assertEquals(map(d1, "objp部门D1"), result(opt("/service?ssServ=ss.loadObjpOpt&objectpickertype=1", param, "upperValue", "" + dw)));
		Map<String, String> top = result(opt("/service?ssServ=ss.loadObjpOpt&objectpickertype=1", param));
		assertTrue(top.containsKey(d0) && !top.containsKey(d1), "with no upper value, the departments of no unit: " + top);
		assertEquals(map(d0, "objp部门0"), result(opt("/service?ssServ=ss.loadObjpOpt&objectpickertype=1", param, "objectpickerinput", "objp部门0")), "and a typed text");
		// Translating a code ignores the cascade and needs no upper value.
		assertEquals(map(d1, "objp部门D1"), cb("bmByDw", 2, "objectpickervalue", d1));
	}

	@Test
	void configuredMapAndCachedList() throws Exception {
		Map<String, String> biz = cb("biz", 1);
		assertEquals("平台", biz.get("env"));
		assertEquals("设备管理", biz.get("sbgl"));
		assertEquals(map("sbgl", "设备管理"), cb("biz", 2, "objectpickervalue", "sbgl"));
		// Every option of the cached list, compared as a set of pairs.
		assertEquals(map("1", "普通设备", "51", "首台设备", "61", "其他设备"), cb("fwsblb", 1));
		assertEquals(map("61", "其他设备"), cb("fwsblb", 2, "objectpickervalue", "61"));
	}

	@Test
	void codesNamedByAnotherCodebook() throws Exception {
		long p = ObjT.person("objp_p2", 51);
		ObjT.device(p, "objp设备1", 1, 61);
		ObjT.device(p, "objp设备2", 1, 51);
		ObjT.device(p, "objp设备3", 1, 61);
		// Three devices share two category codes, so the answer has two entries, one per code,
		// each named through fwsblb.
		Map<String, String> r = cb("ryFwsblb", 1, "ryid", "" + p);
		assertEquals(2, r.size(), "" + r);
		assertEquals("首台设备", r.get("51"));
		assertEquals("其他设备", r.get("61"));
	}

	@Test
	void anUnknownCodebookAnswersNothing() throws Exception {
		// An unknown codebook gives an empty reply, so opt returns null.
		assertEquals(null, opt("/service?ssServ=ss.loadObjpOpt&objectpickertype=1", "{\"codebook\":\"objp_none\"}"));
		// Without the ss. prefix the service is still found and answers the same way.
		assertEquals(null, opt("/service?ssServ=loadObjpOpt&objectpickertype=2", "{\"codebook\":\"objp_none\"}", "objectpickervalue", "1"),
				"the bare name reaches the same service");
	}
}
