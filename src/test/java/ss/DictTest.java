/*
 * Runs process yhsbHs end to end: start publishes its definition through ss.rlsBpm, then the test
 * submits a device, finds in SH the step row expected for each handler, and agrees it with that
 * handler's own client. run posts a form with ssDest info, and num reads one number from SQL, -1
 * when the result is null.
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
 * Dictionaries (ss.dict.impl.EnvDict, reached through DictU from dictMap) that tell the workflow who
 * handles a step: process yhsbHs, whose step n1 goes to the department the model names (zdbm, the
 * seeded department 8001) and n2 back to the submitter (sqry).
 */
class DictTest {
	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
		String xml = Files.readString(Path.of("src/main/webapp/WEB-INF/cfg/bpm/yhsbHs.jpdl.xml"));
		assertTrue(new WebApp.Client().post("/service", Map.of("ssServ", "ss.rlsBpm", "fileName", "yhsbHs", "jpdlXML", xml)).body()
				.startsWith("发布成功"));
	}

	static String run(WebApp.Client c, String serv, String... parms) throws Exception {
		Map<String, String> form = new HashMap<>(Map.of("ssServ", serv, "ssDest", "info"));
		// parms alternate name and value; an odd count fails on parms[i + 1].
		for (int i = 0; i < parms.length; i += 2) {
			form.put(parms[i], parms[i + 1]);
		}
		return c.post("/service", form).body();
	}

	static long num(String sql) throws Exception {
		Object v = WebApp.sql(sql);
		return v == null ? -1 : ((Number) v).longValue();
	}

	@Test
	void theNamedDepartmentThenTheSubmitterHandleTheSteps() throws Exception {
		// a sits in department 8001, o in another department and s in none, so only a should
		// receive step n1.
		long a = ObjT.user("dict_a", 8001L, null), o = ObjT.user("dict_o", ObjT.dept("字典部"), null), s = ObjT.user("dict_s", null, null);
		long rysb = ObjT.device(ObjT.person("p_dict", 51), "字典设备", 1, 1);
		WebApp.Client cs = ObjT.login("dict_s"), ca = ObjT.login("dict_a");

		assertTrue(run(cs, "yhsb_submHs", "rysbid", "" + rysb).contains("申报成功"));
		// max(SQID) takes the latest request for this device in status 11, the one just submitted.
		long sqid = num("select max(SQID) from SQ where DXM='yhsb' and DXID=" + rysb + " and LCZTM=11");
		long n1 = num("select SHID from SH where SQID=" + sqid + " and SHRYID=" + a + " and SHYJM=1");
		assertEquals("n1", WebApp.sql("select JDID from SH where SHID=" + n1), "zdbm: the members of department 8001");
		// Neither o nor s has a step on this request, so n1 went only to the members of department
		// 8001.
		assertEquals(0L, num("select count(*) from SH where SQID=" + sqid + " and SHRYID in(" + o + "," + s + ")"));

		assertTrue(run(ca, "ss.agrTask", "shid", "" + n1).contains("操作成功"));
		long n2 = num("select SHID from SH where SQID=" + sqid + " and SHRYID=" + s + " and SHYJM=1");
		assertEquals("n2", WebApp.sql("select JDID from SH where SHID=" + n2), "sqry: the submitter");
		assertTrue(run(cs, "ss.agrTask", "shid", "" + n2).contains("操作成功"));
		// Once both steps are agreed the request's LCZTM is 51.
		assertEquals(51L, num("select LCZTM from SQ where SQID=" + sqid));
	}
}
