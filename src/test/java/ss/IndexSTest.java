/*
 * Checks that an anonymous GET of /initLogin answers 200 with a login form posting to ss.login,
 * and that the page shows SsC.APP_desc, which IndexS puts in the session.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IndexSTest {
	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
	}

	@Test
	void initLoginShowsTheLoginForm() throws Exception {
		HttpResponse<String> resp = new WebApp.Client().get("/initLogin");
		assertEquals(200, resp.statusCode());
		assertTrue(resp.body().contains("name=\"ssServ\" value=\"ss.login\""), resp.body());
		assertTrue(resp.body().contains(base.SsC.APP_desc), "the title from the session set by IndexS");
	}
}
