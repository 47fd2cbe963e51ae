/*
 * Runs the about pages against a started webapp; each test inserts its own BB version row, dated
 * after the rows already there so it comes first, and deletes it in finally so the next test sees
 * the table as before.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

class AboutServTest {
	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
	}

	@Test
	void aboutListsTheVersionsNewestFirstWithTheirNotes() throws Exception {
		WebApp.sql("insert into BB(BBLBM,BBH,GXSM,GXSJ) values(10000,'t8.0','about/none.html','2098-01-01 00:00:00')");
		try {
			WebApp.Client c = new WebApp.Client();
			c.login("admin", "Admin123");
			String page = c.get("/service?ssServ=ss.loadAbout&ssDest=about").body();
			// The list arrives as the data-json attribute with quotes escaped as &#034;: the regex
			// keeps only the attribute value, and the quotes are restored before Gson reads it.
			List<Map<String, String>> list = new Gson().fromJson(page.replaceAll("(?s).*data-json=\"([^\"]*)\".*", "$1").replace("&#034;", "\""),
					new TypeToken<List<Map<String, String>>>() {}.getType());
			// about/none.html yields the not-found text as aboutContent, while the row's other
			// fields come back as inserted.
			assertEquals(Map.of("bbh", "t8.0", "gxsj", "2098-01-01 00:00:00", "aboutContent", "更新说明文件不存在！"), list.get(0));
			assertEquals("1.0", list.get(1).get("bbh"));
			assertTrue(list.get(1).get("aboutContent").startsWith("<p>1.0：首个版本"), list.get(1).get("aboutContent"));
		} finally {
			WebApp.sql("delete from BB where BBH='t8.0'");
		}
	}

	@Test
	void versionIsTheNewest() throws Exception {
		WebApp.sql("insert into BB(BBLBM,BBH,GXSM,GXSJ) values(10000,'t9.0','about/none.html','2099-01-01 00:00:00')");
		try {
			WebApp.Client c = new WebApp.Client();
			assertEquals("\"t9.0\"", c.ajax("/service?ssServ=ss.rdVer").body());
			assertTrue(c.get("/service?ssServ=ss.rdVer&ssDest=about").body().contains("版本 <span class=\"bbh\">t9.0</span>"));
		} finally {
			WebApp.sql("delete from BB where BBH='t9.0'");
		}
	}
}
