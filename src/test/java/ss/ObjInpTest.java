/*
 * Checks the yhsb input page and its save, delete and save-then-submit actions, a pending change
 * shown on the page, the generic object services, and deleting a person with its devices. Shared
 * state: department bmid, inputter me logged in as client c, and owner, the person the devices
 * belong to. fields builds the form values that pass the checks run before yhsb_save.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The demo object's input page, its save, and the object services of DbServ. */
class ObjInpTest {
	/**
	 * me is the user behind client c; owner is a person in state 51.
	 */
	static long bmid, me, owner;
	static WebApp.Client c;

	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
		bmid = ObjT.dept("录入部");
		me = ObjT.user("u_inp", bmid, null);
		owner = ObjT.person("p_inp", 51);
		c = ObjT.login("u_inp");
	}

	/** A device's fields, with the values the checks before yhsb_save ask for (IchkServTest) */
	static Map<String, String> fields(String mc, String... more) {
		// Copied into a HashMap because Map.of is immutable and extra fields are put afterwards.
		Map<String, String> f = new HashMap<>(Map.of("ryid", String.valueOf(owner), "mc", mc, "sfzh", "440301199003071230",
				"csrq", "1990-03-07", "xbm", "1", "zl", "0.15", "jg", "1999.50"));
		// more is read as key/value pairs; an odd count throws on the last key.
		for (int i = 0; i < more.length; i += 2) {
			f.put(more[i], more[i + 1]);
		}
		return f;
	}

	@Test
	void addOpenChangeAndDeleteDevices() throws Exception {
		String page = c.get("/service?ssServ=yhsb_lr&ssDest=yhsb_inp&ryid=" + owner).body();
		assertTrue(page.contains("<option value='51'>首台设备</option>") && page.contains("wd.edit.objectPicker.createObjectPicker(") && page.contains("'object':'ry'"), page);
		assertFalse(page.contains("class=\"del\""), "a new record has nothing to delete");
		// The form's action url; posting it a second time is refused, as the resubmit check below
		// shows.
		String save = ObjT.action(page);
		assertTrue(c.post(save, fields("录入甲", "bs", "bs-录入甲", "fwsblbm", "51")).body().contains("设备保存成功"));
		assertTrue(c.post(ObjT.action(c.get("/service?ssServ=yhsb_lr&ssDest=yhsb_inp&ryid=" + owner).body()), fields("录入乙")).body()
				.contains("设备保存成功"));
		long a = ObjT.id("select RYSBID from RYSB where MC='录入甲'");
		long b = ObjT.id("select RYSBID from RYSB where MC='录入乙'");
		// CJRYID and GLBMID come from the login and its department, JLZTM starts at 1, and FWSBLBM
		// 51 comes from the form.
		assertEquals(owner + "," + me + "," + bmid + ",1,51", WebApp.sql("select concat_ws(',',RYID,CJRYID,GLBMID,JLZTM,FWSBLBM) from RYSB where RYSBID=" + a));

		page = c.get("/service?ssServ=yhsb_lr&ssDest=yhsb_inp&rysbid=" + a).body();
		assertTrue(page.contains("value=\"录入甲\"") && page.contains("<option value='51' selected='selected'>首台设备</option>"), page);
		save = ObjT.action(page);
		assertTrue(c.post(save, fields("录入甲改")).body().contains("设备保存成功"));
		// The second save sent neither bs nor fwsblbm, yet both keep their values.
		assertEquals("录入甲改,bs-录入甲,51", WebApp.sql("select concat_ws(',',MC,BS,FWSBLBM) from RYSB where RYSBID=" + a), "only the fields sent change");
		// Reposting the used action url is refused, and the row keeps its name.
		assertTrue(c.post(save, fields("再改")).body().contains("请不要反复提交表单"));
		assertEquals("录入甲改", WebApp.sql("select MC from RYSB where RYSBID=" + a));

		page = c.get("/service?ssServ=yhsb_lr&ssDest=yhsb_inp&rysbid=" + b).body();
		// The delete link exists only for a saved record.
		assertTrue(c.get(ObjT.url(page, "del", "href")).body().contains("设备删除成功！"));
		assertNull(WebApp.sql("select RYSBID from RYSB where RYSBID=" + b));
	}

	/**
	 * BpmU.selSqByInEdit: a pending change request (SQ in state 1) shows its new values on the input
	 * page; opened from a review step (shid), the page names the step's inputter (ss:inper).
	 */
	@Test
	void inputPageShowsThePendingChange() throws Exception {
		long id = ObjT.device(owner, "变更前", 1, 1);
		// The change request holds mc as an [old, new] pair, and the page shows the new value.
		WebApp.sql("insert into SQ(SQID,DXM,DXID,LCZTM,LBM,CSC) values(nextval(SQ_SEQ),'yhsb'," + id + ",1,11,json_object('wdObject','{\"mc\":[\"变更前\",\"变更后\"]}'))");
		WebApp.sql("insert into SH(SQID,YNRID) values(0," + me + ")");
		long shid = ObjT.id("select max(SHID) from SH where YNRID=" + me);
		String page = c.get("/service?ssServ=yhsb_lr&ssDest=yhsb_inp&rysbid=" + id + "&shid=" + shid).body();
		assertTrue(page.contains("value=\"变更后\"") && page.contains("申请人：" + me), page);
	}

	/** saveThenSubmAdd saves, then hands the page the pending request's name. */
	@Test
	void saveThenSubmitShowsTheRequest() throws Exception {
		long id = ObjT.device(owner, "待提交", 1, 1);
		WebApp.sql("insert into SQ(SQID,DXM,DXID,LCZTM,LBM,MC) values(nextval(SQ_SEQ),'yhsb'," + id + ",1,1,'新增设备申请')");
		String page = c.get("/service?ssServ=yhsb_lr&ssDest=yhsb_inp&rysbid=" + id).body();
		// The submit button's formaction, which saves and then submits.
		String subm = ObjT.url(page, "subm", "formaction");
		page = c.post(subm, fields("已提交")).body();
		assertTrue(page.contains("申请：新增设备申请") && page.contains("已提交"), page);
		assertEquals("已提交", WebApp.sql("select MC from RYSB where RYSBID=" + id));
	}

	/** ss.ins, ss.updById, ss.selById, ss.selRefById, ss.delById through configured services (obj or po). */
	@Test
	void objectServicesWriteReadAndDelete() throws Exception {
		String page = c.post("/service", Map.of("ssServ", "yhsb_ins", "ssDest", "yhsb_play", "ryid", String.valueOf(owner), "mc", "服务甲", "bs", "s1")).body();
		assertTrue(page.contains("设备添加成功！") && page.contains("服务甲"), page);
		long id = ObjT.id("select RYSBID from RYSB where MC='服务甲'");
		assertEquals(me, ObjT.id("select CJRYID from RYSB where RYSBID=" + id));

		// Only bs is sent, so mc stays as it was.
		page = c.post("/service", Map.of("ssServ", "yhsb_upd", "ssDest", "yhsb_play", "rysbid", String.valueOf(id), "bs", "s2")).body();
		assertTrue(page.contains("修改成功"), page);
		assertEquals("服务甲,s2", WebApp.sql("select concat_ws(',',MC,BS) from RYSB where RYSBID=" + id));

		assertTrue(c.get("/service?ssServ=yhsb_sel&ssDest=yhsb_play&rysbid=" + id).body().contains("服务甲，标识 s2"));
		assertTrue(c.get("/service?ssServ=rysb_selPo&ssDest=rysb_play&rysbid=" + id).body().contains("rysb：" + id + " 服务甲"));
		assertTrue(c.get("/service?ssServ=rysb_selRef&ssDest=ry_play&rysbid=" + id).body().contains("人员 " + owner + "：p_inp"), "the person the device refers to");
		// A Po has no reference, so the row itself is shown.
		assertTrue(c.get("/service?ssServ=rysb_selRefPo&ssDest=rysb_play&rysbid=" + id).body().contains("rysb：" + id + " 服务甲"), "a Po has no reference: the row itself");

		assertTrue(c.get("/service?ssServ=yhsb_del&ssDest=info&rysbid=" + id).body().contains("设备删除成功！"));
		assertNull(WebApp.sql("select RYSBID from RYSB where RYSBID=" + id));
	}

	/**
	 * ry_del removes a person with the person's devices (ObjB.childMap), for a post that FWC grants it;
	 * the page offers it only in state 1 (UserU.chkSauthByLogin), and the 设备 tab in any case.
	 */
	@Test
	void personDeletedWithItsDevicesOnlyByWhoMay() throws Exception {
		// u_del's post grants ry_del; c's user has no such grant.
		ObjT.user("u_del", bmid, "{\"env\":[\"ry_del\"]}");
		WebApp.Client may = ObjT.login("u_del");
		// p in state 1 may be deleted; q in state 51 counts as in use.
		long p = ObjT.person("p_del", 1), q = ObjT.person("p_keep", 51);
		long inUse = ObjT.device(p, "删甲", 51, 1);
		ObjT.device(p, "删乙", 1, 1);
		long kept = ObjT.device(q, "留丙", 51, 1);

		String denied = c.get("/service?ssServ=ry_sel&ssDest=ry_play&ryid=" + p).body();
		assertTrue(denied.contains("*** 没有服务授权 ***") && denied.contains(">设备</a>") && !denied.contains(">删除</a>"), denied);
		// The notice must appear after <body, inside the page.
		assertTrue(denied.indexOf("*** 没有服务授权 ***") > denied.indexOf("<body"), "the notice stands in the page, where the tab is");
		assertTrue(c.get(ObjT.url(denied, "tab", "href")).body().contains("data-id=\"" + inUse + "\""), "the 设备 tab stays: the person's devices");
		assertTrue(c.get("/service?ssServ=ry_del&ssDest=info&ryid=" + p).body().contains("没有服务授权：ry_del"));

		assertTrue(may.get("/service?ssServ=ry_sel&ssDest=ry_play&ryid=" + q).body().contains("*** 没有服务授权 ***"), "a person in use is not deleted");

		String page = may.get("/service?ssServ=ry_sel&ssDest=ry_play&ryid=" + p).body();
		assertTrue(page.contains(">设备</a>"), page);
		// The page from the first tab after the 设备 link on, so ObjT.url picks that tab's link,
		// which deletes.
		String del = page.substring(page.indexOf("class=\"tab\"", page.indexOf(">设备</a>")));
		assertTrue(may.get(ObjT.url(del, "tab", "href")).body().contains("人员删除成功！"));
		// A sum of zero means the person and every device of the person are gone, while q's device
		// stays.
		assertEquals(0L, ObjT.id("select count(*) from RY where RYID=" + p) + ObjT.id("select count(*) from RYSB where RYID=" + p));
		assertEquals(1L, ObjT.id("select count(*) from RYSB where RYSBID=" + kept));
	}
}
