/*
 * Checks codebook lookups over HTTP: each test seeds people, devices, departments or table rows
 * through ObjT and WebApp.sql, then calls a codebook through the shared logged-in client c and
 * compares the returned code-to-name map. Type 1 lists options for a keyword or an upper value,
 * and type 2 translates the single code given as objectpickervalue. The client is built once in
 * start, so every test relies on it having run first.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Codebooks whose options come from a code-book service (EnvCbServ through CbB.serv: ryByKey, objByBiz,
 * ppRy), and how CbU translates a code to its name, through the object picker (ss.loadObjpOpt).
 */
class CbTest {
	static WebApp.Client c;

	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
		ObjT.user("u_cb", null, null);
		c = ObjT.login("u_cb");
	}

	/**
	 * Passes the shared client to ObjpServTest.cb; parms alternate parameter name and value, as
	 * every call below does.
	 */
	static Map<String, String> cb(String cb, int type, String... parms) throws Exception {
		return ObjpServTest.cb(c, cb, type, parms);
	}

	static Map<String, String> map(String... kv) {
		return ObjpServTest.map(kv);
	}

	@Test
	void pickAPersonByKeywordAndTranslateTheCode() throws Exception {
		// Both people get category 51 and cb_p3 gets 55; only the two 51 people come back for the
		// keyword, which shows that a person not in use is left out even when the name matches.
		long a = ObjT.person("cb_p1", 51), b = ObjT.person("cb_p2", 51);
		WebApp.sql("update RY set XM='码本王五',RYH='cbh01' where RYID=" + a);
		WebApp.sql("update RY set XM='码本赵六',RYH='cbh02' where RYID=" + b);
		ObjT.person("cb_p3", 55);
		WebApp.sql("update RY set XM='码本停用' where ZH='cb_p3'");
		assertEquals(map("" + a, "码本王五", "" + b, "码本赵六"), cb("ryByKey", 1, "objectpickerinput", "码本"), "by name, people in use");
		assertEquals(map("" + b, "码本赵六"), cb("ryByKey", 1, "objectpickerinput", "cbh02"), "by number");
		assertEquals(map(), cb("ryByKey", 1), "no keyword, no options");
		assertEquals(map("" + a, "码本王五"), cb("ryByKey", 2, "objectpickervalue", "" + a));
		// Code 0 gives an empty name, while an unknown code such as -9 comes back as itself
		// wrapped in the not-found text rather than being dropped.
		assertEquals(map("0", ""), cb("ryByKey", 2, "objectpickervalue", "0"), "code 0 is no one");
		assertEquals(map("-9", "(没找到 -9 )"), cb("ryByKey", 2, "objectpickervalue", "-9"));
	}

	@Test
	void objectsOfABusiness() throws Exception {
		Map<String, String> env = cb("objByBiz", 1, "upperValue", "env");
		assertEquals("设备", env.get("yhsb"));
		assertEquals("人员", env.get("ry"));
		assertEquals("部门", env.get("bm"));
		assertEquals(map(), cb("objByBiz", 1), "no business picked above, no objects");
		assertEquals(map(), cb("objByBiz", 1, "upperValue", "sbgl"));
		assertEquals(map("yhsb", "用户设备"), cb("objByBiz", 2, "objectpickervalue", "yhsb"), "by the static map objMap");
		assertEquals(map("cb_none", "(没找到 cb_none )"), cb("objByBiz", 2, "objectpickervalue", "cb_none"));
	}

	@Test
	void peopleWhoMayTakeOverAStep() throws Exception {
		long bm = ObjT.dept("码本部");
		String fwc = "{\"sbgl\":[\"yhsb_sh\"]}";
		// Four users share fwc, which names service yhsb_sh under business sbgl; cb_z is in the
		// department without it, and d is in no department, yet neither id is expected below.
		long h = ObjT.user("cb_h", bm, fwc), x = ObjT.user("cb_x", bm, fwc), y = ObjT.user("cb_y", bm, fwc), d = ObjT.user("cb_d", null, fwc);
		ObjT.user("cb_z", bm, null);
		// y has a delegate, d, who is offered in y's place
		WebApp.sql("update RY set SFYZRY=1,DLRYID=" + d + " where RYID=" + y);
		// The step row belongs to h and names yhsb_sh in its CSC JSON; ppRy offers the others of
		// h's department, and d appears only in y's place under y's name, never as itself.
		WebApp.sql("insert into SH(SQID,SHRYID,CSC) values(0," + h + ",'{\"service_url\":\"/service?ssServ=yhsb_sh&ssDest=yhsb_sh\"}')");
		long shid = ObjT.id("select max(SHID) from SH where SHRYID=" + h);
		assertEquals(map("" + x, "cb_x名", "" + d, "cb_y名"), cb("ppRy", 1, "shid", "" + shid, "ryid", "" + h),
				"the others of the department who may handle the step's service");
		// Changing only h's category empties the list, so ppRy depends on the category of the
		// person whose step it is.
		WebApp.sql("update RY set RYLBM=1100 where RYID=" + h);
		assertEquals(map(), cb("ppRy", 1, "shid", "" + shid, "ryid", "" + h), "no one for a person of category 1100");
	}

	@Test
	void translateByObjectAndByTable() throws Exception {
		long d = ObjT.device(ObjT.person("cb_p4", 51), "码本设备", 1, 1);
		assertEquals(map("" + d, "码本设备"), cb("sb", 2, "objectpickervalue", "" + d), "the name field of object yhsb");
		// Deleting first lets the insert succeed when the database already holds this row from an
		// earlier run.
		WebApp.sql("delete from NRLB where NRLBM=990001");
		WebApp.sql("insert into NRLB(NRLBM,MC) values(990001,'码本类别')");
		assertEquals(map("990001", "码本类别"), cb("nrlb", 2, "objectpickervalue", "990001"), "column MC of table NRLB by NRLBM");
		assertEquals(map("990002", "(没找到 990002 )"), cb("nrlb", 2, "objectpickervalue", "990002"));
	}
}
