/*
 * Drives the process-designer services of a started WebApp over HTTP and checks their replies
 * along with what they leave in the database and in the bpm config folder. Each test uses a fresh
 * WebApp.Client, so no session is shared between tests. The running application and its database
 * are shared, though, so rows and files one test writes stay visible to the others. BpmServTest
 * supplies the helpers that publish a model and read back a single number. Most tests read the
 * sbgl business and its yhsb models as their fixture.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ss.bpm.BpmB;

/** The process designer (ss.sys.bpm.BpmDiagServ) on the models CfgDgn writes for business sbgl. */
class BpmDiagServTest {
	/**
	 * The path is relative, so it resolves against the working directory; the file checks only
	 * find the saved models when the tests run from the project root.
	 */
	static final Path DIR = Path.of("src/main/webapp/WEB-INF/cfg/bpm/");

	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
	}

	/**
	 * The query is appended exactly as given, so callers must encode their own parameters (the
	 * codebook calls pass %7B and %22); only the response body is returned.
	 */
	static String get(String query) throws Exception {
		return new WebApp.Client().get("/service?" + query).body();
	}

	@Test
	void publishingDeploysANewVersion() throws Exception {
		// The first publish reports whatever version the database has already reached. Stripping
		// the success prefix gives that number, so the test can expect exactly one more: a reply
		// ending 3 means the second reply must end 4 and max(VERSION) for yhsbQy.1 must be 4.
		String first = BpmServTest.publish("yhsbQy");
		int v = Integer.parseInt(first.replace("发布成功，版本：", ""));
		assertEquals("发布成功，版本：" + (v + 1), BpmServTest.publish("yhsbQy"));
		assertEquals(v + 1L, BpmServTest.num("select max(VERSION) from BPM_DEPLOYMENT where PROCDEF_KEY='yhsbQy.1'"));
		// The stored model must have a newline and a tab before the start element, which is the
		// layout the publish service writes.
		assertTrue(Files.readString(DIR.resolve("yhsbQy.jpdl.xml")).contains("\n\t<start name=\"start\">"), "saved as formatted XML");

		// The start transition leads to a state with no way out; the reply must begin with the
		// failure text and no deployment row may exist for bpmt_bad.1.
		String bad = "<process key=\"bpmt_bad.1\" xmlns=\"http://jbpm.org/4.4/jpdl\"><start name=\"s\"><transition to=\"x\"/></start><state name=\"x\"/></process>";
		assertTrue(new WebApp.Client().post("/service", Map.of("ssServ", "ss.rlsBpm", "fileName", "bpmt_bad", "jpdlXML", bad)).body()
				.startsWith("发布失败,工作流文件出错"));
		assertEquals(0L, BpmServTest.num("select count(*) from BPM_DEPLOYMENT where PROCDEF_KEY='bpmt_bad.1'"));
	}

	/** SsListener.bpmRunOnce deploys the start-up processes once and removes their files. */
	@Test
	void startUpProcessesAreDeployedAndTheirFilesRemoved() throws Exception {
		// The literal name "null" is checked like the other six: each needs exactly one deployment
		// of its .1 key and no leftover .1.jpdl.xml file.
		for (String name : new String[] {"csbm_zj", "csgw_zj", "csry_zj", "csbm_bd", "csgw_bd", "csry_bd", "null"}) {
			assertEquals(1L, BpmServTest.num("select count(*) from BPM_DEPLOYMENT where PROCDEF_KEY='" + name + ".1'"), name);
			assertFalse(Files.exists(DIR.resolve(name + ".1.jpdl.xml")), name);
		}
	}

	@Test
	void modelsOfABusinessAndTheirVersions() throws Exception {
		String page = get("ssServ=ss.initBpmDiag&ssDest=bpmDiag&biz=sbgl");
		assertTrue(page.contains("<li>sbgl 设备管理</li>"), page);
		// (?s) lets .* cross line breaks, so the regex checks only the relative order yhsbTy, then
		// yhsbQy, then yhsb somewhere later.
		assertTrue(page.matches("(?s).*<li>yhsbTy 设备停用 1</li><li>yhsbQy 设备启用 1</li>.*<li>yhsb 设备申报 1</li>.*"), "sorted by name: " + page);
		assertFalse(get("ssServ=ss.initBpmDiag&ssDest=bpmDiag").contains("<li>yhsb "), "no business, no models");

		// the same as code books: published versions, and the models that can still get versions (keys)
		String cb = get("ssServ=ss.loadObjpOpt&objectpickertype=1&objectpickerparam=%7B%22codebook%22:%22bpmByBiz%22%7D&upperValue=sbgl");
		assertTrue(cb.contains("\"\\u0026fileName\\u003dyhsb\\u0026version\\u003d1\":\"设备申报\""), cb);
		cb = get("ssServ=ss.loadObjpOpt&objectpickertype=1&objectpickerparam=%7B%22codebook%22:%22usableBpm%22%7D&biz=sbgl");
		assertTrue(cb.contains("\"yhsbTy\":\"设备停用\"") && !cb.contains("\"yhsb\":"), "a model with keys, not one without: " + cb);

		// Only biz, name and keyList are set on this model, and it is put straight into the shared
		// AppB.bpmMap; the finally removes it so later tests see the map as it was.
		BpmB noDesc = new BpmB();
		noDesc.biz = "sbgl";
		noDesc.name = "noDesc";
		noDesc.keyList = List.of();
		AppB.bpmMap.put(noDesc.name, noDesc);
		try {
			cb = get("ssServ=ss.loadObjpOpt&objectpickertype=1&objectpickerparam=%7B%22codebook%22:%22usableBpm%22%7D&biz=sbgl");
			assertTrue(cb.contains("\"yhsbTy\":\"设备停用\""), "a model without a description does not stop the list: " + cb);
		} finally {
			AppB.bpmMap.remove(noDesc.name);
		}
	}

	@Test
	void aModelForTheEditor() throws Exception {
		String page = get("ssServ=ss.initJsonBpm&ssDest=bpmJson&fileName=yhsb");
		// The page embeds its JSON HTML-escaped, so every quote shows up as &#034;.
		assertTrue(page.contains("&#034;submitName&#034;:&#034;设备申报&#034;"), page);
		assertTrue(page.contains("&#034;assignee&#034;:&#034;szbm&#034;") && page.contains("&#034;service_name&#034;:&#034;ss.begBpm&#034;"), page);

		// Adds a unit and a department under it, both with JLZTM 51, so that ss.initTaskAtr has
		// bpm科室 to list; the insert-select takes the newest DWID with that name.
		WebApp.sql("insert into DW(DWLBM,MC,JLZTM) values(1,'bpm单位',51)");
		WebApp.sql("insert into BM(DWID,MC,JLZTM) select max(DWID),'bpm科室',51 from DW where MC='bpm单位'");
		String json = new WebApp.Client().ajax("/service?ssServ=ss.initTaskAtr&fileName=yhsb").body();
		assertTrue(json.contains("{\"name\":\"yhsbRy\",\"desc\":\"设备的人员\",\"playDesc\":\"设备的人员\",\"type\":2}") && json.contains("\"name\":\"bmn\"") && json.contains("\"mc\":\"bpm科室\""), json);
		json = new WebApp.Client().ajax("/service?ssServ=ss.initDecAtr&fileName=yhsb").body();
		// The decision attributes are compared as a whole string: one entry whose forkValList
		// holds n2 and n3.
		assertEquals("[{\"name\":\"yhsbLb\",\"desc\":\"按设备类别\",\"playDesc\":\"按设备类别\",\"forkValList\":[\"n2\",\"n3\"]}]", json);
		// The service and dest become ssServ and ssDest, and each param entry is appended as a
		// query pair: sqid 7 gives &sqid=7.
		String url = new WebApp.Client().post("/service", Map.of("ssServ", "ss.transServStr", "data",
				"{\"service\":\"yhsb_sh\",\"dest\":\"yhsb_sh\",\"param\":{\"sqid\":\"7\"}}")).body();
		assertEquals("/service?ssServ=yhsb_sh&ssDest=yhsb_sh&sqid=7", url);
	}

	@Test
	void keysOfAModel() throws Exception {
		assertTrue(get("ssServ=ss.initBpmKey&ssDest=bpmKey").contains("请先选择 业务"));
		String page = get("ssServ=ss.initBpmKey&ssDest=bpmKey&biz=sbgl&fileName=yhsbTy");
		assertTrue(page.contains("<li>fwsblbm 设备类别 fwsblb</li>"), page);
		page = get("ssServ=ss.editBpmKey&ssDest=bpmKeyEdit&fileName=yhsbTy&version=1");
		assertTrue(page.contains("<p>yhsbTy：设备停用") && page.contains("<li>fwsblbm 设备类别: 1 51 61</li>"), page);
	}

	/** The editor saves a model's JSON, and its keys into it, in WEB-INF/cfg/bpm/&lt;fileName&gt;.bpm.json. */
	@Test
	void savingAModelAndItsKeys() throws Exception {
		WebApp.Client c = new WebApp.Client();
		// The model JSON must be saved first, because the key save puts objectKey into that same
		// file; the expected text has attribute first and objectKey after it.
		assertEquals("保存成功", c.post("/service", Map.of("ssServ", "ss.saveJsonBpm", "fileName", "bpmt_save",
				"jsonData", "{\"attribute\":{\"1\":{\"name\":\"试存\"}}}")).body());
		assertEquals("保存成功", c.post("/service", Map.of("ssServ", "ss.saveBpmKey", "fileName", "bpmt_save",
				"objectKey", "{\"1\":[[{\"name\":\"fwsblbm\",\"value\":\"51\"}]]}")).body());
		assertEquals("{\"attribute\":{\"1\":{\"name\":\"试存\"}},\"objectKey\":{\"1\":[[{\"name\":\"fwsblbm\",\"value\":\"51\"}]]}}",
				Files.readString(DIR.resolve("bpmt_save.bpm.json")));
		// When no fileName is sent, nothing is written and the reply says so.
		assertEquals("没有保存", c.post("/service", Map.of("ssServ", "ss.saveBpmKey", "objectKey", "{}")).body());
	}

	@Test
	void formTemplatesByTheirIds() throws Exception {
		// MenuServTest.id runs the insert, then the select, and returns the new BGMBID.
		long id = MenuServTest.id("insert into BGMB(MC) values('bpm表单')", "select max(BGMBID) from BGMB where MC='bpm表单'");
		// bgmbidList is comma separated; alongside the real id it carries 0, and the result map
		// must begin with the real template's id and name.
		String cb = get("ssServ=ss.loadObjpOpt&objectpickertype=1&objectpickerparam=%7B%22codebook%22:%22bpmForm%22%7D&bgmbidList=" + id + ",0");
		assertTrue(cb.contains("{\"result\":{\"" + id + "\":\"bpm表单\"}"), cb);
	}
}
