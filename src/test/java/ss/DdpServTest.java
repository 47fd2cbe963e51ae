/*
 * Exercises drag-and-drop picking through the bmsb_editDdp and bmsb_sortSeq pages: edit and sort
 * fetch HTML, items scrapes list entries by class (opt offered, sel chosen, seq ordered), and the
 * form's save URL found by ObjT.url is posted with a JSON array built by ids. After each save the
 * tests read the BMSB link table and SQ requests directly to check order, status and creator. The
 * client c and user me come from start and are shared by every test.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

/**
 * Drag-and-drop selection and ordering (ss.ddp.DdpServ) through the link object bmsb that CfgDgn
 * configures: a department (bm) picks devices in use (yhsb) and puts them in order.
 */
class DdpServTest {
	/**
	 * Id of the logged-in user, expected in CJRYID of the links it creates.
	 */
	static long me;
	static WebApp.Client c;

	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
		me = ObjT.user("u_ddp", ObjT.dept("拖选本部"), null);
		c = ObjT.login("u_ddp");
	}

	/** The choice of department bm among the devices whose name has kw. */
	static String edit(long bm, String kw, String more) throws Exception {
		// The query names the parent view bm, its id and the source object yhsb; kw is URL-encoded
		// but more is appended raw, so it must begin with & when not empty.
		return c.get("/service?ssServ=bmsb_editDdp&ssDest=bmsb_editDdp&requestParentViewObject=bm&bmid=" + bm + "&ddpSrcObjName=yhsb&ssKeyword="
				+ URLEncoder.encode(kw, StandardCharsets.UTF_8) + more).body();
	}

	static String sort(long bm) throws Exception {
		return c.get("/service?ssServ=bmsb_sortSeq&ssDest=bmsb_sortSeq&requestParentViewObject=bm&bmid=" + bm).body();
	}

	/** The names of the list items of class cls, in page order. */
	static List<String> items(String page, String cls) {
		List<String> l = new ArrayList<>();
		// Only items with a numeric data-id and no markup inside the li match; the captured name
		// is the text up to the first <.
		Matcher m = Pattern.compile("<li class=\"" + cls + "\" data-id=\"\\d+\">([^<]*)</li>").matcher(page);
		while (m.find()) {
			l.add(m.group(1));
		}
		return l;
	}

	static String ids(long... ids) {
		StringBuilder s = new StringBuilder("[");
		for (long id : ids) {
			// A comma goes in once the builder holds more than the opening bracket, so ids(3, 5)
			// gives [{"ID":3},{"ID":5}] and no ids give [].
			s.append(s.length() > 1 ? "," : "").append("{\"ID\":").append(id).append('}');
		}
		return s.append(']').toString();
	}

	static long link(long bm, long rysb) throws Exception {
		// Looks up the BMSB row linking department bm to device rysb; the pair identifies one link
		// in these tests.
		return ObjT.id("select BMSBID from BMSB where BMID=" + bm + " and RYSBID=" + rysb);
	}

	@Test
	void linkDevicesToADepartmentAndReorderThem() throws Exception {
		long bm = ObjT.dept("拖选部一");
		long p = ObjT.person("p_ddp1", 51);
		long a = ObjT.device(p, "拖选一甲", 51, 1), b = ObjT.device(p, "拖选一乙", 51, 1);
		// Passing 1 instead of 51 makes this third device match the keyword yet stay out of the
		// offered list.
		ObjT.device(p, "拖选一丙", 1, 1);
		String page = edit(bm, "拖选一", "");
		assertEquals(List.of("拖选一甲", "拖选一乙"), items(page, "opt"), "devices in use are offered");
		assertEquals(List.of(), items(page, "sel"));

		// Posting b before a makes the order visible: XH follows the posted order, not the order
		// the devices were created in.
		assertTrue(c.post(ObjT.url(page, "save", "action"), Map.of("ddpSelectedId", ids(b, a))).body().contains("保存成功"));
		assertEquals(b + "," + a, WebApp.sql("select group_concat(RYSBID order by XH) from BMSB where BMID=" + bm), "in the order chosen");
		// A new link starts with JLZTM 1 and records me as its creator.
		assertEquals("1," + me, WebApp.sql("select concat_ws(',',JLZTM,CJRYID) from BMSB where BMSBID=" + link(bm, a)));
		assertEquals(2L, ObjT.id("select count(*) from SQ where DXM='bmsb' and SJDXM='bm' and SJDXID=" + bm + " and LBM=1 and LCZTM=1"),
				"each new link is a draft request");
		page = edit(bm, "拖选一", "");
		assertEquals(List.of(), items(page, "opt"));
		assertEquals(List.of("拖选一乙", "拖选一甲"), items(page, "sel"));

		page = sort(bm);
		assertEquals(List.of("拖选一乙", "拖选一甲"), items(page, "seq"), "named through codebook sb");
		// seqSelectedId carries BMSB link ids, not device ids; posting a's link first reverses the
		// earlier order.
		assertTrue(c.post(ObjT.url(page, "save", "action"), Map.of("seqSelectedId", ids(link(bm, a), link(bm, b)))).body().contains("保存成功"));
		assertEquals(List.of("拖选一甲", "拖选一乙"), items(sort(bm), "seq"));
	}

	@Test
	void devicesNarrowedByTheirPerson() throws Exception {
		long bm = ObjT.dept("拖选部二");
		long p1 = ObjT.person("p_ddp2", 51), p2 = ObjT.person("p_ddp3", 51);
		ObjT.device(p1, "拖选二丁", 51, 1);
		long d = ObjT.device(p2, "拖选二戊", 51, 1);
		// the link keeps the id of the target object (rysb, the person's device: its id name is its name + "id")
		String page = edit(bm, "拖选二", "&ddpSrcPobjName=ry&ddpSrcPobjIdName=ryid&ddpTgtObjName=rysb&ddpSelPobjId=" + p2);
		assertEquals(List.of("拖选二戊"), items(page, "opt"));
		assertTrue(c.post(ObjT.url(page, "save", "action"), Map.of("ddpSelectedId", ids(d))).body().contains("保存成功"));
		assertEquals(1L, ObjT.id("select count(*) from BMSB where BMID=" + bm + " and RYSBID=" + d));

		String parm = "{\"ddpSrcPobjName\":\"ry\",\"ddpSrcPobjIdName\":\"ryid\",\"requestParentViewObject\":\"bm\",\"bmid\":\"" + bm + "\"}";
		// searchDdpPobj takes the page context as a JSON parm and the keyword as JSON in
		// pobjSearchKey, and answers JSON with ssCode and a data list of ddpid and ddpdesc.
		String r = c.get("/service?ssServ=ss.searchDdpPobj&parm=" + URLEncoder.encode(parm, StandardCharsets.UTF_8) + "&pobjSearchKey="
				+ URLEncoder.encode("{\"ssKeyword\":\"p_ddp3\"}", StandardCharsets.UTF_8)).body();
		Map<?, ?> m = new Gson().fromJson(r, Map.class);
		// Gson reads untyped numbers as doubles, hence 0.0 here and the cast of p2 below.
		assertEquals(0.0, m.get("ssCode"), r);
		assertEquals(List.of(Map.of("ddpid", (double) p2, "ddpdesc", "p_ddp3")), m.get("data"), "people in use, by account");
	}

	@Test
	void aLinkInUseIsTakenOffThroughARequest() throws Exception {
		long bm = ObjT.dept("拖选部三");
		long a = ObjT.device(ObjT.person("p_ddp4", 51), "拖选三己", 51, 1);
		String page = edit(bm, "拖选三", "");
		assertTrue(c.post(ObjT.url(page, "save", "action"), Map.of("ddpSelectedId", ids(a))).body().contains("保存成功"));
		long l = link(bm, a);
		// With JLZTM 51 the link is in use, so saving an empty selection must open a request of
		// LBM 51 and keep the row.
		WebApp.sql("update BMSB set JLZTM=51 where BMSBID=" + l);
		assertTrue(c.post(ObjT.url(edit(bm, "拖选三", ""), "save", "action"), Map.of("ddpSelectedId", "[]")).body().contains("保存成功"));
		assertEquals(51L, ObjT.id("select JLZTM from BMSB where BMSBID=" + l), "the link stays until the request is approved");
		assertEquals(1L, ObjT.id("select count(*) from SQ where DXM='bmsb' and DXID=" + l + " and LBM=51 and LCZTM=1"));
	}

	@Test
	void withoutItsObjectOrRecords() throws Exception {
		// Without requestParentViewObject the edit service reports a missing thisObj; save called
		// with no prior edit context reports missing DDP parameters.
		assertTrue(c.get("/service?ssServ=ss.editDdp&ssDest=info&ddpSrcObjName=yhsb").body().contains("没找到 thisObj 参数"));
		assertTrue(c.get("/service?ssServ=ss.saveDdp&ssDest=info&ddpSelectedId=%5B%5D").body().contains("没找到 DDP 参数"));
		assertTrue(sort(ObjT.dept("拖选部四")).contains("没有记录"));
	}
}
