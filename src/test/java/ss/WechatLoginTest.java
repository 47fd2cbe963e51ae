/*
 * Signs in through ss.login with the mini program's User-Agent against WechatStub on port 18090,
 * and checks how an openid gets bound and is later used. The login helper builds the form body by
 * hand and adds the platform header only when asked. The tests then read RY back through
 * WebApp.sql to see what was stored.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wxstub.WechatStub;

/**
 * WeChat sign-in in UserServ.login, from the mini program (its User-Agent), against the WeChat stand-in.
 * The sign-in by a known openid alone (header platform: wechat, no password) runs the schema's REGEXP_LIKE.
 */
class WechatLoginTest {
	/**
	 * Sent on every request so that UserServ.login treats the caller as the mini program.
	 */
	static final String UA = "Mozilla/5.0 (iPhone) MicroMessenger/8.0.40 miniProgram";

	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
		WechatStub.start(18090);
	}

	/** ss.login as the mini program sends it; platform is the header's value, or null for none. */
	static String login(String platform, String... parms) throws Exception {
		StringBuilder body = new StringBuilder("ssServ=ss.login");
		// Takes pairs of name and value: login(null, "yhm", "a", "mm", "b") posts
		// ssServ=ss.login&yhm=a&mm=b. Only the values are URL-encoded, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parms.length; i += 2) {
			body.append('&').append(parms[i]).append('=').append(URLEncoder.encode(parms[i + 1], StandardCharsets.UTF_8));
		}
		return new WebApp.Client().send("/service", b -> {
			b.header("User-Agent", UA).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
			// With platform null no header is added, which is the plain mini-program path; wechat
			// selects the openid path.
			return platform == null ? b : b.header("platform", platform);
		}, HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void aCodeWithThePasswordSignsInAndBindsTheOpenid() throws Exception {
		long id = UserServTest.addUser("wx_u1", "Good1234");
		String resp = login(null, "yhm", "wx_u1", "mm", "Good1234", "wechatCode", "wxlogin1", "sbbs", "wxdev1", "sbmc", "手机");
		assertTrue(resp.contains("\"yhid\":" + id) && resp.contains("\"xm\":\"wx_u1名\""), resp);
		List<WechatStub.Req> asked = WechatStub.reqList("/sns/jscode2session");
		// The code from the login form is the js_code the server passed to jscode2session, read
		// from the stub's newest recorded request.
		assertEquals("wxlogin1", asked.get(asked.size() - 1).query.get("js_code"));
		// For code wxlogin1 the stored WBID is wx_wxlogin1, the openid the stub answered with.
		assertEquals("wx_wxlogin1", WebApp.sql("select WBID from RY where RYID=" + id));
		assertTrue(login(null, "yhm", "wx_u1", "mm", "bad1234", "wechatCode", "wxlogin2").contains("密码错误"));
		// A wrong password with a new code leaves WBID at the first openid.
		assertEquals("wx_wxlogin1", WebApp.sql("select WBID from RY where RYID=" + id), "a failed login binds nothing");
	}

	@Test
	void theWechatPlatformKeepsTheOpenidThatThenSignsIn() throws Exception {
		long id = UserServTest.addUser("wx_u2", "Good1234");
		assertTrue(login("wechat", "yhm", "wx_u2", "mm", "Good1234", "openid", "owx2").contains("\"yhid\":" + id));
		// CSC holds the platform name, a colon, and the openid as JSON.
		assertEquals("wechat:{\"openid\":\"owx2\"}", WebApp.sql("select CSC from RY where RYID=" + id));
		String again = login("wechat", "openid", "owx2");
		assertTrue(again.contains("\"yhid\":" + id), again);
		// owx is a prefix of owx2 but does not sign in, because the match covers the whole openid.
		assertTrue(login("wechat", "openid", "owx").contains("\"msg\":\"自动登录失败，请重新登录\""), "an openid is matched whole");
		// An account name with no openid on this platform is refused as never having signed in.
		assertTrue(login("wechat", "yhm", "wx_u2").contains("\"msg\":\"未登录过，请先登录\""));
	}
}
