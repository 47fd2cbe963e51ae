/*
 * Checks that ss.playMsg shows its result parameter HTML-escaped, and shows a fallback text when
 * no result is given.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MsgServTest {
	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
	}

	@Test
	void playMsgShowsTheGivenTextOrItsFallback() throws Exception {
		WebApp.Client c = new WebApp.Client();
		c.login("admin", "Admin123");
		// The result is URL-encoded, since it holds Chinese characters and "<".
		String page = c.get("/service?ssServ=ss.playMsg&ssDest=info&result=" + URLEncoder.encode("保存成功<b>", StandardCharsets.UTF_8)).body();
		assertTrue(page.contains("保存成功"), page);
		assertFalse(page.contains("<b>"), "escaped");
		assertTrue(c.get("/service?ssServ=ss.playMsg&ssDest=info").body().contains("找不到提示信息"));
	}
}
