/*
 * Drives processes end to end over HTTP against one started webapp and checks the outcome by
 * reading tables such as SQ, SH, RYSB and BPM_EXECUTION directly. Each test creates its own
 * department, users and device under names no other test uses, and deletes none of them. The
 * helpers chain: dept, user and device make rows, login opens a client per account, run posts a
 * service, sq finds a device's request in a given state, and task finds one handler's open step,
 * whose id is then posted to ss.agrTask, ss.rejTask and similar services.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Running processes (ss.bpm.BpmServ) on the demo object yhsb (a device, table RYSB), through the services
 * CfgDgn configures with obj/bpm: process yhsb (n1 the device's person, then by device class n2 the
 * submitter's department or n3 a joint review), yhsbTy (suspend), yhsbQy (resume).
 */
class BpmServTest {
	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
		// All three models are published before any test runs; a failed publish stops the class
		// here instead of surfacing as unrelated failures in each test.
		for (String name : new String[] {"yhsb", "yhsbTy", "yhsbQy"}) {
			assertTrue(publish(name).startsWith("发布成功，版本："));
		}
	}

	/** Publishes a model's jPDL, as CfgDgn wrote it, through the designer (ss.rlsBpm). */
	static String publish(String name) throws Exception {
		// A relative path, so the tests must run with the project root as working directory.
		String xml = Files.readString(Path.of("src/main/webapp/WEB-INF/cfg/bpm/" + name + ".jpdl.xml"));
		// A fresh client that never logged in posts the file, and the raw answer is returned for
		// the caller to check.
		return new WebApp.Client().post("/service", Map.of("ssServ", "ss.rlsBpm", "fileName", name, "jpdlXML", xml)).body();
	}

	static long dept(String mc) throws Exception {
		// MenuServTest.id gets the insert and the query for its id; max(BMID) picks the newest
		// department of that name if earlier runs left one behind.
		return MenuServTest.id("insert into BM(MC,JLZTM) values('" + mc + "',51)", "select max(BMID) from BM where MC='" + mc + "'");
	}

	/** A user of its own (password Good1234) in department bmid (null: none). */
	static long user(String zh, Long bmid) throws Exception {
		long id = UserServTest.addUser(zh, "Good1234");
		// A null bmid prints as the word null in the string, so the statement sets BMID to SQL
		// NULL; for example user("x", null) runs update RY set BMID=null where RYID=... with the
		// new id.
		WebApp.sql("update RY set BMID=" + bmid + " where RYID=" + id);
		return id;
	}

	static WebApp.Client login(String zh) throws Exception {
		WebApp.Client c = new WebApp.Client();
		c.login(zh, "Good1234");
		return c;
	}

	/** A device of person ryid (its first handler), of class fwsblbm. */
	static long device(long ryid, String mc, int fwsblbm, int jlztm) throws Exception {
		return MenuServTest.id("insert into RYSB(RYID,MC,FWSBLBM,JLZTM) values(" + ryid + ",'" + mc + "'," + fwsblbm + "," + jlztm + ")",
				"select max(RYSBID) from RYSB where MC='" + mc + "'");
	}

	static String run(WebApp.Client c, String serv, String... parms) throws Exception {
		// Map.of is immutable, so it is copied into a HashMap before the extra fields go in;
		// ssDest is always info here, and callers needing another destination build their own
		// form.
		Map<String, String> form = new HashMap<>(Map.of("ssServ", serv, "ssDest", "info"));
		// parms alternate name and value: run(c, "ss.agrTask", "shid", "5") adds shid=5; an odd
		// count makes parms[i + 1] run past the end and throw.
		for (int i = 0; i < parms.length; i += 2) {
			form.put(parms[i], parms[i + 1]);
		}
		return c.post("/service", form).body();
	}

	static Object sql(String sql) throws Exception {
		return WebApp.sql(sql);
	}

	static long num(String sql) throws Exception {
		Object v = WebApp.sql(sql);
		// A null result becomes -1, so a test can assert that no row was found, as
		// aModelWithKeysPicksTheVersionByTheObject does with sq.
		return v == null ? -1 : ((Number) v).longValue();
	}

	/** The request of the device that is in the flow (or, lcztm given, in that state). */
	static long sq(long rysb, int lcztm) throws Exception {
		return num("select max(SQID) from SQ where DXM='yhsb' and DXID=" + rysb + " and LCZTM=" + lcztm);
	}

	/** The step person ryid has to handle for request sqid. */
	static long task(long sqid, long ryid) throws Exception {
		// Only steps with SHYJM 1 are found; the tests see that value become 51 after agreeing, or
		// 61, 56 or 57 on other outcomes, after which the step is no longer returned.
		return num("select SHID from SH where SQID=" + sqid + " and SHRYID=" + ryid + " and SHYJM=1");
	}

	@Test
	void submitRejectResubmitAndApproveToTheEnd() throws Exception {
		long bm = dept("bpm_dept1");
		// a and c share the department bm while b, whose device it is, has none; b gets n1 and the
		// department step goes to both a and c.
		long a = user("bpm_a1", bm), b = user("bpm_b1", null), c = user("bpm_c1", bm);
		// Class 1 sends the process on to the department step n2, not the joint review that class
		// 61 takes.
		long rysb = device(b, "bpm手机1", 1, 1);
		WebApp.Client ca = login("bpm_a1"), cb = login("bpm_b1"), cc = login("bpm_c1");

		String page = ca.get("/service?ssServ=yhsb_submPage&ssDest=yhsb_subm&rysbid=" + rysb).body();
		assertTrue(page.contains("value=\"设备申报\"") && page.contains("设备：bpm手机1") && page.contains("value=\"yhsb_subm\""), page);
		assertTrue(run(ca, "yhsb_subm", "rysbid", "" + rysb).contains("申报成功"));
		long sqid = sq(rysb, 11);
		// Right after submitting, LBM is 1, ZBS 2 and DQB 0; DQB reaches 2 once both steps agree,
		// in line with the 1/2 step count the handling page shows.
		assertEquals("1,2,0", sql("select concat(LBM,',',ZBS,',',DQB) from SQ where SQID=" + sqid));
		long n1 = task(sqid, b);
		assertEquals("n1", sql("select JDID from SH where SHID=" + n1));

		// the device's person agrees: the department (a and c) gets the next step
		assertTrue(run(cb, "ss.agrTask", "shid", "" + n1, "shsm", "可以").contains("操作成功"));
		assertEquals("51,可以", sql("select concat(SHYJM,',',SM) from SH where SHID=" + n1));
		assertEquals(1L, num("select count(*) from XX x join XXJSRY j on j.XXID=x.XXID where x.DXM='sh' and x.DXID=" + n1 + " and j.BLSJ is not null"),
				"the message about the handled step is marked done (BtcU.refreshByBpm)");
		long n2 = task(sqid, c);
		// SJSHID of the department step points back to n1, the step that led to it.
		assertEquals(n1, num("select SJSHID from SH where SHID=" + n2));
		assertTrue(task(sqid, a) > 0);
		page = cc.get("/service?ssServ=yhsb_sh&ssDest=yhsb_sh&sqid=" + sqid + "&shid=" + n2).body();
		assertTrue(page.contains("流程状态 11，第 1/2 步") && page.contains("value=\"ss.rejTask\""), page);

		// c rejects: the request is rejected, a's copy of the step is handled by another, a draft is left
		assertTrue(run(cc, "ss.rejTask", "shid", "" + n2, "shsm", "不行").contains("操作成功"));
		assertEquals(55L, num("select LCZTM from SQ where SQID=" + sqid));
		assertEquals(61L, num("select SHYJM from SH where SQID=" + sqid + " and SHRYID=" + a));
		long draft = sq(rysb, 1);
		assertTrue(draft > sqid, "a rejected submission leaves a draft copy");
		// The device state is left at the 1 it was created with.
		assertEquals(1L, num("select JLZTM from RYSB where RYSBID=" + rysb));

		// a submits again (the draft becomes the request), then both steps agree
		assertTrue(run(ca, "yhsb_subm", "rysbid", "" + rysb).contains("申报成功"));
		// The resubmission reuses the draft's SQID and moves it to 11, so the rest of the test
		// follows draft, not sqid.
		assertEquals(11L, num("select LCZTM from SQ where SQID=" + draft));
		assertTrue(run(cb, "ss.agrTask", "shid", "" + task(draft, b)).contains("操作成功"));
		long last = task(draft, c);
		assertTrue(run(cc, "ss.agrTask", "shid", "" + last).contains("操作成功"));
		assertEquals("51,2", sql("select concat(LCZTM,',',DQB) from SQ where SQID=" + draft));
		assertEquals(51L, num("select JLZTM from RYSB where RYSBID=" + rysb));

		// a finished step can't be handled again
		assertTrue(run(cc, "ss.agrTask", "shid", "" + last).contains("页面执行时错误"));
		assertEquals(51L, num("select SHYJM from SH where SHID=" + last));
	}

	@Test
	void terminateEndsTheInstance() throws Exception {
		long a = user("bpm_a2", null), b = user("bpm_b2", null);
		long rysb = device(b, "bpm手机2", 1, 1);
		WebApp.Client ca = login("bpm_a2");
		run(ca, "yhsb_subm", "rysbid", "" + rysb);
		long sqid = sq(rysb, 11);
		long n1 = task(sqid, b);
		// bpmId comes from the JSON in the request's CSC column and is the ID of its BPM_EXECUTION
		// row, which counts 1 before terminating and 0 after.
		String bpmId = (String) sql("select json_value(CSC,'$.bpmId') from SQ where SQID=" + sqid);
		assertEquals(1L, num("select count(*) from BPM_EXECUTION where ID='" + bpmId + "'"));

		assertTrue(run(ca, "ss.forceClBpm", "sqid", "" + sqid, "sm", "不要了").contains("终止整个流程成功"));
		// Termination writes 59 with the given reason to both the request (THSM) and its open step
		// (SM).
		assertEquals("59,不要了", sql("select concat(LCZTM,',',THSM) from SQ where SQID=" + sqid));
		assertEquals("59,不要了", sql("select concat(SHYJM,',',SM) from SH where SHID=" + n1));
		assertEquals(0L, num("select count(*) from BPM_EXECUTION where ID='" + bpmId + "'"));
		assertTrue(run(login("bpm_b2"), "ss.agrTask", "shid", "" + n1).contains("页面执行时错误"));
		assertEquals(a, num("select SQRYID from SQ where SQID=" + sqid));
	}

	@Test
	void homeWidgetsShowTheRealSteps() throws Exception {
		long a = user("bpm_a3", null), b = user("bpm_b3", null);
		long rysb = device(b, "bpm手机3", 1, 1);
		run(login("bpm_a3"), "yhsb_subm", "rysbid", "" + rysb);
		long n1 = task(sq(rysb, 11), b);
		WebApp.Client cb = login("bpm_b3");
		String page = cb.get("/service?ssServ=ss.taskHomep_load&ssDest=taskHomep").body();
		assertTrue(page.contains("<li>设备人员审核 bpm手机3"), page);
		// its link opens the step's page with agree / reject
		String link = page.replaceAll("(?s).*<a href=\"([^\"]*)\" target=\"_blank\">办理</a>.*", "$1");
		page = cb.get(link).body();
		assertTrue(page.contains("name=\"shid\" value=\"" + n1 + "\"") && page.contains("<h1>设备申报</h1>"), page);
		page = login("bpm_a3").get("/service?ssServ=ss.urgeHomep_load&ssDest=urgeHomep").body();
		// The submitter's urge widget lists the request with 0/2, no step of two passed yet.
		assertTrue(page.contains("设备申报") && page.contains("0/2"), page);
		assertEquals(a, num("select SQRYID from SQ where SQID=" + sq(rysb, 11)));
	}

	/** Devices of class 61 go to a joint review of the people the first handler picks; it ends when all agree. */
	@Test
	void decisionLeadsToAJointReviewThatJoinsWhenAllAgree() throws Exception {
		user("bpm_a4", null);
		long b = user("bpm_b4", null), d = user("bpm_d4", null), e = user("bpm_e4", null);
		// Class 61 takes the decision to the joint review n3.
		long rysb = device(b, "bpm手机4", 61, 1);
		run(login("bpm_a4"), "yhsb_subm", "rysbid", "" + rysb);
		long sqid = sq(rysb, 11);
		// ryidList, comma-separated, names the reviewers b picks for the joint review: here d and
		// e.
		assertTrue(run(login("bpm_b4"), "ss.agrTask", "shid", "" + task(sqid, b), "ryidList", d + "," + e).contains("操作成功"));
		long nd = task(sqid, d), ne = task(sqid, e);
		assertEquals("n3,51", sql("select concat(JDID,',',SHLBM) from SH where SHID=" + nd));
		assertEquals("n3,51", sql("select concat(JDID,',',SHLBM) from SH where SHID=" + ne));

		run(login("bpm_d4"), "ss.agrTask", "shid", "" + nd);
		assertEquals(11L, num("select LCZTM from SQ where SQID=" + sqid), "the join waits for the other branch");
		String bpmId = (String) sql("select json_value(CSC,'$.bpmId') from SQ where SQID=" + sqid);
		// After d agrees exactly one BPM_TASK remains on the instance, the one of e's branch.
		assertEquals(1L, num("select count(*) from BPM_TASK t join BPM_EXECUTION x on x.DBID=t.INSTANCE_DBID where x.ID='" + bpmId + "'"));
		run(login("bpm_e4"), "ss.agrTask", "shid", "" + ne);
		assertEquals(51L, num("select LCZTM from SQ where SQID=" + sqid));
		assertEquals(51L, num("select JLZTM from RYSB where RYSBID=" + rysb));
	}

	@Test
	void oneVetoRejectsTheJointReview() throws Exception {
		user("bpm_a5", null);
		long b = user("bpm_b5", null), d = user("bpm_d5", null), e = user("bpm_e5", null);
		long rysb = device(b, "bpm手机5", 61, 1);
		run(login("bpm_a5"), "yhsb_subm", "rysbid", "" + rysb);
		long sqid = sq(rysb, 11);
		run(login("bpm_b5"), "ss.agrTask", "shid", "" + task(sqid, b), "ryidList", d + "," + e);
		long ne = task(sqid, e);
		assertTrue(run(login("bpm_d5"), "ss.rejTask", "shid", "" + task(sqid, d)).contains("操作成功"));
		// d's rejection alone ends it: e's untouched step is closed with 56 and the request goes
		// to 55.
		assertEquals(56L, num("select SHYJM from SH where SHID=" + ne), "the other branch is vetoed (ss.vetoEach)");
		assertEquals(55L, num("select LCZTM from SQ where SQID=" + sqid));
	}

	/** Record states: suspending 51 → 25 → 55 when agreed; resuming 55 → 22 → back to 55 when rejected, 51 when agreed. */
	@Test
	void suspendAndResumeMoveTheRecordState() throws Exception {
		long b = user("bpm_b6", null);
		user("bpm_a6", null);
		// Created in JLZTM 51, the state the suspend path starts from.
		long rysb = device(b, "bpm手机6", 1, 51);
		WebApp.Client ca = login("bpm_a6"), cb = login("bpm_b6");
		assertTrue(run(ca, "yhsb_sus", "rysbid", "" + rysb).contains("停用成功"));
		long sqid = sq(rysb, 11);
		assertEquals(51L, num("select LBM from SQ where SQID=" + sqid));
		assertEquals(25L, num("select JLZTM from RYSB where RYSBID=" + rysb));
		run(cb, "ss.agrTask", "shid", "" + task(sqid, b));
		assertEquals(55L, num("select JLZTM from RYSB where RYSBID=" + rysb));

		assertTrue(run(ca, "yhsb_res", "rysbid", "" + rysb).contains("启用成功"));
		// sqid is looked up again, now for the resume request.
		sqid = sq(rysb, 11);
		assertEquals(22L, num("select JLZTM from RYSB where RYSBID=" + rysb));
		run(cb, "ss.rejTask", "shid", "" + task(sqid, b));
		// A rejected resume puts the device back to 55, from where it is resumed again below.
		assertEquals(55L, num("select JLZTM from RYSB where RYSBID=" + rysb));
		run(ca, "yhsb_res", "rysbid", "" + rysb);
		run(cb, "ss.agrTask", "shid", "" + task(sq(rysb, 11), b));
		assertEquals(51L, num("select JLZTM from RYSB where RYSBID=" + rysb));
	}

	/** yhsbTy has a key (the device class): a device whose class no version names finds no process. */
	@Test
	void aModelWithKeysPicksTheVersionByTheObject() throws Exception {
		long b = user("bpm_b7", null);
		user("bpm_a7", null);
		long rysb = device(b, "bpm手机7", 99, 51);
		assertTrue(run(login("bpm_a7"), "yhsb_sus", "rysbid", "" + rysb).contains("页面执行时错误"));
		// No request row is made, num turns the missing SQID into -1, and the device keeps JLZTM
		// 51.
		assertEquals(-1L, sq(rysb, 11));
		assertEquals(51L, num("select JLZTM from RYSB where RYSBID=" + rysb));
	}

	/** A change: the name applies at once, the device class (a key field) only when the change is approved. */
	@Test
	void changeGoesThroughApprovalForKeyFields() throws Exception {
		long bm = dept("bpm_dept8");
		user("bpm_a8", bm);
		long b = user("bpm_b8", null), c = user("bpm_c8", bm);
		long rysb = device(b, "bpm手机8", 1, 51);
		WebApp.Client ca = login("bpm_a8");
		// Kept as an array so the same fields go to run as its varargs and, later, into the
		// hand-built form.
		String[] fields = {"rysbid", "" + rysb, "mc", "bpm新手机8", "fwsblbm", "51"};
		assertTrue(run(ca, "yhsb_saveChg", fields).contains("保存成功"));
		long draft = sq(rysb, 1);
		assertEquals(11L, num("select LBM from SQ where SQID=" + draft));
		// Built by hand because run always sets ssDest to info and the change summary needs
		// bpmChg.
		Map<String, String> form = new HashMap<>(Map.of("ssServ", "yhsb_submChg", "ssDest", "bpmChg"));
		for (int i = 0; i < fields.length; i += 2) form.put(fields[i], fields[i + 1]);
		String page = ca.post("/service", form).body();
		assertTrue(page.contains("<td>设备名称</td><td>bpm手机8</td><td>bpm新手机8</td>") && page.contains("<td>设备类别</td><td>1</td><td>51</td>"), page);
		page = ca.get("/service?ssServ=ss.selChgInfo&ssDest=bpmChg&sqid=" + draft).body();
		assertTrue(page.contains("<td>设备类别</td><td>1</td><td>51</td>"), page);

		assertTrue(run(ca, "yhsb_sureChg", "rysbid", "" + rysb).contains("变动成功"));
		// After yhsb_sureChg the draft is in flow (LCZTM 11) and keeps LBM 11; the device already
		// has the new name but keeps class 1.
		assertEquals("11,11", sql("select concat(LCZTM,',',LBM) from SQ where SQID=" + draft));
		assertEquals("bpm新手机8,1", sql("select concat(MC,',',FWSBLBM) from RYSB where RYSBID=" + rysb));
		run(login("bpm_b8"), "ss.agrTask", "shid", "" + task(draft, b));
		run(login("bpm_c8"), "ss.agrTask", "shid", "" + task(draft, c));
		// Only once both steps agree does FWSBLBM become 51, with JLZTM 51 as well.
		assertEquals("51,51", sql("select concat(FWSBLBM,',',JLZTM) from RYSB where RYSBID=" + rysb));
	}

	@Test
	void aDraftChangeIsShownAndDeleted() throws Exception {
		user("bpm_a9", null);
		long b = user("bpm_b9", null);
		long rysb = device(b, "bpm手机9", 1, 51);
		WebApp.Client ca = login("bpm_a9");
		run(ca, "yhsb_saveChg", "rysbid", "" + rysb, "mc", "bpm新手机9");
		long draft = sq(rysb, 1);
		String page = ca.get("/service?ssServ=ss.delChildChg&ssDest=yhsb_delChg&sqid=" + draft).body();
		// The delete page shows change type 11 for object yhsb and the device's current name.
		assertTrue(page.contains("变动类别 11，对象 yhsb") && page.contains("bpm手机9"), page);
		assertTrue(run(ca, "ss.sureChildChgDel", "sqid", "" + draft).contains("删除变动成功"));
		assertEquals(0L, num("select count(*) from SQ where SQID=" + draft));

		run(ca, "yhsb_subm", "rysbid", "" + rysb);
		assertTrue(run(ca, "ss.sureChildChgDel", "sqid", "" + sq(rysb, 11)).contains("只有草稿才能删除"));
	}

	@Test
	void aStepIsWithdrawn() throws Exception {
		user("bpm_a10", null);
		long b = user("bpm_b10", null);
		long rysb = device(b, "bpm手机10", 1, 1);
		WebApp.Client ca = login("bpm_a10");
		run(ca, "yhsb_subm", "rysbid", "" + rysb);
		long sqid = sq(rysb, 11), n1 = task(sqid, b);
		// ss.forceRejTask takes a list of step ids and a list of handler ids, one of each here;
		// the step closes with 57 and the request goes to 55.
		assertTrue(run(ca, "ss.forceRejTask", "shidList", "" + n1, "shryidList", "" + b).contains("收回成功"));
		assertEquals(57L, num("select SHYJM from SH where SHID=" + n1));
		assertEquals(55L, num("select LCZTM from SQ where SQID=" + sqid));
	}

	@Test
	void aDelegateHandlesTheStep() throws Exception {
		user("bpm_a11", null);
		long b = user("bpm_b11", null), e = user("bpm_e11", null);
		long rysb = device(b, "bpm手机11", 1, 1);
		run(login("bpm_a11"), "yhsb_subm", "rysbid", "" + rysb);
		long n1 = task(sq(rysb, 11), b);
		// b hands the step to e with ss.surePp; DLRYID records e and still names e after e agrees.
		run(login("bpm_b11"), "ss.surePp", "ryid", "" + e, "shid", "" + n1);
		assertEquals(e, num("select DLRYID from SH where SHID=" + n1));
		assertTrue(run(login("bpm_e11"), "ss.agrTask", "shid", "" + n1).contains("操作成功"));
		assertEquals("51," + e, sql("select concat(SHYJM,',',DLRYID) from SH where SHID=" + n1));
	}

	@Test
	void theHandlerEditsTheDeviceThenAgrees() throws Exception {
		long bm = dept("bpm_dept12");
		user("bpm_a12", bm);
		long b = user("bpm_b12", null);
		long rysb = device(b, "bpm手机12", 1, 1);
		run(login("bpm_a12"), "yhsb_subm", "rysbid", "" + rysb);
		long sqid = sq(rysb, 11), n1 = task(sqid, b);
		// yhsb_updSubm saves the edited name and closes the step as agreed in one post, keeping
		// shsm as the step's remark.
		assertTrue(run(login("bpm_b12"), "yhsb_updSubm", "shid", "" + n1, "rysbid", "" + rysb, "mc", "bpm改过12", "shsm", "名称改了").contains("办结成功"));
		assertEquals("bpm改过12", sql("select MC from RYSB where RYSBID=" + rysb));
		assertEquals(51L, num("select SHYJM from SH where SHID=" + n1));

		// the next step may be redone: its page shows the remark of the step before
		long n2 = num("select max(SHID) from SH where SQID=" + sqid);
		String page = login("bpm_a12").get("/service?ssServ=ss.initRedo&ssDest=yhsb_redo&shid=" + n2 + "&sqid=" + sqid).body();
		assertTrue(page.contains("名称改了") && page.contains("bpm改过12"), page);
	}

	@Test
	void aChildObjectIsSubmittedWithItsParent() throws Exception {
		user("bpm_a13", null);
		long b = user("bpm_b13", null);
		long rysb = device(b, "bpm手机13", 1, 1);
		assertTrue(run(login("bpm_a13"), "rysb_subm", "rysbid", "" + rysb).contains("申报成功"));
		// rysb_subm fills the parent fields of the request: SJDXM ry and SJDXID b, the device's
		// person.
		assertEquals("ry," + b + ",11", sql("select concat(SJDXM,',',SJDXID,',',LCZTM) from SQ where DXM='rysb' and DXID=" + rysb));
	}

	@Test
	void theRequestsOfADevice() throws Exception {
		long a = user("bpm_a14", null), b = user("bpm_b14", null);
		long rysb = device(b, "bpm手机14", 1, 1);
		WebApp.Client ca = login("bpm_a14");
		run(ca, "yhsb_subm", "rysbid", "" + rysb, "sqmc", "第一次申报");
		long sqid = sq(rysb, 11);
		// Filtered by a fragment of the name, the submitter and today's date as yyyy-MM-dd from
		// LocalDate.now(); exactly the one request matches.
		String page = ca.get("/service?ssServ=ss.selSq&ssDest=bpmSq&ssObjId=" + rysb + "&mc=第一次&sqryid=" + a + "&sqsj="
				+ java.time.LocalDate.now()).body();
		assertTrue(page.contains("<td>" + sqid + "</td><td>第一次申报</td>") && page.contains("共 1 条"), page);
		assertTrue(ca.get("/service?ssServ=ss.selSq&ssDest=bpmSq&ssObjId=" + rysb + "&mc=没有").body().contains("共 0 条"));
		assertTrue(ca.get("/service?ssServ=ss.sureJoin&ssDest=info&sqid=" + sqid).body().contains("操作成功"));
	}

	/** Without a process a submission is kept as a draft of its type; submitting later turns that draft into the request. */
	@Test
	void aDraftIsKeptThenSubmitted() throws Exception {
		user("bpm_a15", null);
		long b = user("bpm_b15", null);
		long rysb = device(b, "bpm手机15", 1, 1);
		WebApp.Client ca = login("bpm_a15");
		assertTrue(run(ca, "yhsb_draft", "rysbid", "" + rysb, "sqmc", "草稿申报15").contains("申报成功"));
		long draft = sq(rysb, 1);
		// The draft keeps LBM 1 and state 1 until yhsb_subm turns it into the request under the
		// same SQID, with its saved name.
		assertEquals(1L, num("select LBM from SQ where SQID=" + draft));
		String page = ca.get("/service?ssServ=yhsb_draftPage&ssDest=yhsb_subm&rysbid=" + rysb).body();
		assertTrue(page.contains("value=\"草稿申报15\""), page);
		run(ca, "yhsb_subm", "rysbid", "" + rysb);
		assertEquals("11,草稿申报15", sql("select concat(LCZTM,',',MC) from SQ where SQID=" + draft));
		assertTrue(task(draft, b) > 0);
	}
}
