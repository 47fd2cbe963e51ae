/*
 * Checks full-text search end to end: records become searchable only by being driven through the
 * yhsb approval process, then are found through the object-search page, the mixed search service
 * and Fts itself. indexed creates and approves a record, listed scrapes id=name pairs from a
 * result page, and ids runs raw queries against a private index fts_rule. Static state set in
 * start is shared by every test: the server handle, the owner and user ids, and their logged-in
 * clients. The server-down test replaces es, so stop closes whichever server is current at the
 * end.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import base.SsC;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import ftsstub.FtsStub;
import ss.btc.BtcU;
import ss.db.Db;
import ss.fts.Fts;
import ss.fts.FtsKeyB;
import ss.fts.FtsResultB;

/**
 * Full-text search (ss.fts) against the search-server stand-in stubs/ftsstub/FtsStub, started here at
 * the port of SsC.FTS_node with the keys stubs/ftsstub/mkkeys.sh made (target/fts); FtsPool connects
 * over HTTPS with its client key, as the program does.
 */
class FtsTest {
	/**
	 * Reassigned when the server-down test restarts the server, so stop always closes the instance
	 * running last.
	 */
	static FtsStub es;
	/**
	 * owner holds the devices and approves step n1; user submits and, through its department,
	 * approves step n2.
	 */
	static long owner, user;
	static WebApp.Client c, co;

	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
		es = startEs();
		// The yhsb process must be published before indexed can start a flow with yhsb_subm.
		assertTrue(BpmServTest.publish("yhsb").startsWith("发布成功"));
		owner = ObjT.user("p_fts", null, null);
		// user gets a department of its own, so step n2, addressed to u_fts's department, lands on
		// user's task list.
		user = ObjT.user("u_fts", ObjT.dept("全文部"), null);
		c = ObjT.login("u_fts");
		co = ObjT.login("p_fts");
	}

	@AfterAll
	static void stop() {
		es.stop();
	}

	static FtsStub startEs() throws Exception {
		// Only the port of the first comma-separated host:port entry is used; for example
		// "h:9200,h2:9201" gives 9200.
		return FtsStub.start(Integer.parseInt(SsC.FTS_node.split(",")[0].split(":")[1]), "target/fts", SsC.FTS_dcertPwd);
	}

	/**
	 * A demo record (object yhsb) submitted by u_fts and approved to the end of its process yhsb (n1 its
	 * person p_fts, n2 u_fts's department), whose end (BpmListener, end command in use) indexes it.
	 */
	static long indexed(String mc) throws Exception {
		long id = ObjT.device(owner, mc, 1, 51);
		assertTrue(BpmServTest.run(c, "yhsb_subm", "rysbid", "" + id).contains("申报成功"));
		// The record's application id, needed to look up each reviewer's task.
		long sqid = BpmServTest.sq(id, 11);
		// Tasks are approved in process order: owner's n1 first, then user's n2.
		assertTrue(BpmServTest.run(co, "ss.agrTask", "shid", "" + BpmServTest.task(sqid, owner)).contains("操作成功"));
		assertTrue(BpmServTest.run(c, "ss.agrTask", "shid", "" + BpmServTest.task(sqid, user)).contains("操作成功"));
		// State 51 shows the flow reached its end, whose end command did the indexing.
		assertEquals(51L, BpmServTest.num("select JLZTM from RYSB where RYSBID=" + id));
		return id;
	}

	/** The records listed on the page, as id=name. */
	static List<String> listed(String query) throws Exception {
		String page = c.get("/service?ssDest=yhsb_cx&isReady=1&" + query).body();
		List<String> l = new ArrayList<>();
		// Captures the numeric data-id and the first run of non-space characters after the tag, so
		// a name is cut at its first space; `<li class="item" data-id="42" x>全文索引机` gives
		// "42=全文索引机".
		Matcher m = Pattern.compile("<li class=\"item\" data-id=\"(\\d+)\"[^>]*>(\\S+)").matcher(page);
		while (m.find()) {
			l.add(m.group(1) + "=" + m.group(2));
		}
		return l;
	}

	static List<String> objSearch(String query) throws Exception {
		// Uses the object's own search service yhsb_cx, whereas mixed search passes ss.searchObj
		// to the same page.
		return listed("ssServ=yhsb_cx&management=99&" + query);
	}

	@Test
	void approvedRecordAndMessageAreIndexed() throws Exception {
		long id = indexed("全文索引机");
		assertEquals(List.of(id + "=全文索引机"), objSearch("mc=索引"));
		// a record rejected at its first step is not indexed (the reject end has no end command)
		long rej = ObjT.device(owner, "全文退回机", 1, 51);
		BpmServTest.run(c, "yhsb_subm", "rysbid", "" + rej);
		assertTrue(BpmServTest.run(co, "ss.rejTask", "shid", "" + BpmServTest.task(BpmServTest.sq(rej, 11), owner)).contains("操作成功"));
		// The rejected record never reached the index, so its name finds nothing.
		assertEquals(List.of(), objSearch("mc=退回"));
		try (Fts f = Fts.makeConn()) {
			Map<String, Object> doc = f.doSelById(String.valueOf(id), "yhsb").resultList.get(0);
			// mc and wdKeyword1 both hold the name, and wdKeyword2 holds the record's bs value;
			// the id is compared as an int because the stored number comes back as an Integer.
			assertEquals(List.of("全文索引机", "全文索引机", "bs-全文索引机", (int) id), Stream.of("mc", "wdKeyword1", "wdKeyword2", "rysbid").map(doc::get).toList(),
					"search fields by name, keyword fields by number, the id");

			long u = ObjT.person("p_fts_msg", 51);
			try (Db db = Db.makeConn()) {
				BtcU.sendMsg(new ArrayList<>(List.of(u)), null, "全文通知", "已同意", "sq", 7L, 1, null, false, false, db);
				db.commit();
			}
			// The message id is the newest message delivered to person u.
			long xxid = ObjT.id("select max(XX.XXID) from XX,XXJSRY where XX.XXID=XXJSRY.XXID and XXJSRY.RYID=" + u);
			// Message documents in index xshyxx keep the title and the content joined by "|".
			assertEquals("全文通知|已同意", f.doSelById(String.valueOf(xxid), "xshyxx").resultList.get(0).get("nr"));
		}
	}

	@Test
	void objectSearchFindsByFieldAndKeywordAndReadsTheRecord() throws Exception {
		long a = indexed("全文打印机"), b = indexed("全文扫描仪");
		assertEquals(List.of(a + "=全文打印机"), objSearch("mc=打印"));
		assertEquals(List.of(b + "=全文扫描仪"), objSearch("ssKeyword=扫描"));
		WebApp.sql("update RYSB set MC='改名扫描仪' where RYSBID=" + b);
		// Only the database row was renamed, so the hit still comes from the old indexed name,
		// while the listed name is the new one.
		assertEquals(List.of(b + "=改名扫描仪"), objSearch("ssKeyword=扫描"), "the hit is read back from the database");
	}

	@Test
	void mixedSearchFindsAcrossIndexes() throws Exception {
		long a = indexed("混合甲路由"), b = indexed("混合乙交换");
		List<String> l = listed("ssServ=ss.searchObj&ssKeyword=路由");
		assertTrue(l.contains(a + "=混合甲路由"), l.toString());
		// b has no 路由 in its name, so mixed search must not list it.
		assertFalse(l.contains(b + "=混合乙交换"), l.toString());
	}

	@Test
	void serverDownSearchLogsAndListsNothingThenThePoolReconnects() throws Exception {
		long a = indexed("停运探针");
		assertEquals(List.of(a + "=停运探针"), objSearch("mc=停运"));
		es.stop();
		try {
			// With the server down, both search paths list nothing instead of failing.
			assertEquals(List.of(), objSearch("mc=停运"));
			assertEquals(List.of(), listed("ssServ=ss.searchObj&ssKeyword=停运"));
			try (Fts f = Fts.makeConn()) {
				assertFalse(f.hasFts(), "no client passes the check at borrow");
			}
		} finally {
			// Restarted in finally so the later tests still have a server even if an assertion
			// above failed.
			es = startEs();
		}
		indexed("停运探针");
		try (Fts f = Fts.makeConn()) {
			assertTrue(f.hasFts());
		}
		// A fresh record indexed after the restart must be found, which needs a client connected
		// to the new server.
		assertEquals(1, objSearch("mc=停运").size(), "the clients of the stopped server are dropped at borrow");
	}

	static Date day(String d) {
		// Midnight of that day in the JVM's zone, so the rq range checks below depend on whole
		// days.
		return Date.from(LocalDate.parse(d).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	static FtsKeyB key(String val, boolean isAnd) {
		FtsKeyB k = new FtsKeyB();
		k.val = val;
		k.isAnd = isAnd;
		return k;
	}

	static List<Object> ids(Fts f, Map<String, FtsKeyB> must, Map<String, FtsKeyB> should, Map<String, FtsKeyB> mustNot) throws Exception {
		FtsResultB r = f.doSel("fts_rule", must, should, mustNot, 1, 10);
		// Ids are sorted so assertions don't depend on score order; page 1 of size 10 holds all
		// three documents.
		return r.resultList.stream().map(m -> m.get("id")).sorted().toList();
	}

	@Test
	void queryRules() throws Exception {
		try (Fts f = Fts.makeConn()) {
			// Dropped and recreated so each run starts from exactly the three documents below; nr
			// is text, rq a date, lb a keyword and id a long.
			f.doDelIdx("fts_rule");
			f.doMakeIdx("fts_rule", Map.of("nr", Property.of(p -> p.text(t -> t)), "rq", Property.of(p -> p.date(d -> d)),
					"lb", Property.of(p -> p.keyword(k -> k)), "id", Property.of(p -> p.long_(l -> l))));
			f.doIns("1", Map.of("id", 1, "nr", "春季设备检修记录", "rq", day("2024-03-15"), "lb", "A"), "fts_rule");
			f.doIns("2", Map.of("id", 2, "nr", "秋季设备更换", "rq", day("2024-10-02"), "lb", "B"), "fts_rule");
			// Document 3 has neither rq nor lb, which the blank-value checks rely on.
			f.doIns("3", Map.of("id", 3, "nr", "冬季巡查"), "fts_rule");
			Map<String, FtsKeyB> none = Map.of();

			// a date: year, month or day, as a range [from, to)
			assertEquals(List.of(1, 2), ids(f, Map.of("rq", key("2024", false)), none, none));
			// "2024-3" is the range [2024-03-01, 2024-04-01), which holds document 1's March 15
			// and not document 2's October 2.
			assertEquals(List.of(1), ids(f, Map.of("rq", key("2024-3", false)), none, none));
			assertEquals(List.of(2), ids(f, Map.of("rq", key("2024-10-02", false)), none, none));
			// A day is a one-day range, so the next day misses document 2.
			assertEquals(List.of(), ids(f, Map.of("rq", key("2024-10-03", false)), none, none));
			// must_not on March drops document 1; document 3, having no rq, is kept.
			assertEquals(List.of(2, 3), ids(f, none, none, Map.of("rq", key("2024-03", false))));
			// text: any word or every word; other fields: one value, or any of several
			assertEquals(List.of(1, 2), ids(f, Map.of("nr", key("检修设备", false)), none, none));
			// Every term required: only document 1 holds both 检修 and 设备.
			assertEquals(List.of(1), ids(f, Map.of("nr", key("检修设备", true)), none, none));
			assertEquals(List.of(2), ids(f, Map.of("lb", key("B", false)), none, none));
			assertEquals(List.of(1, 2), ids(f, Map.of("lb", key("A B", false)), none, none));
			// blank: the field is there (must) or not (must_not); should: at least one
			assertEquals(List.of(1, 2), ids(f, Map.of("rq", key("", false)), none, none));
			assertEquals(List.of(3), ids(f, none, none, Map.of("lb", key("", false))));
			// 冬 matches document 3 and 春 document 1; lb C matches nothing, and one should clause
			// is enough.
			assertEquals(List.of(1, 3), ids(f, none, Map.of("nr", key("冬春", false), "lb", key("C", false)), none));
			// a field the index doesn't have adds no condition
			assertEquals(List.of(1, 2, 3), ids(f, Map.of("xx", key("1", false)), none, none));

			FtsKeyB hl = key("检修", false);
			hl.isHighlight = true;
			FtsResultB r = f.doSel("fts_rule", Map.of("nr", hl), none, none, 1, 10);
			// Each matched term is wrapped in its own red span, and nr now holds the list of
			// fragments instead of the stored text.
			assertEquals(List.of("春季设备<span style=\"color:red\">检</span><span style=\"color:red\">修</span>记录"), r.resultList.get(0).get("nr"),
					"a highlighted field holds its fragments");
		}
	}
}
