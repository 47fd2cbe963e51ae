/*
 * Follows a session through the web app: links found in pages by their text, token URLs and form
 * actions, the filters' header and escaping, device state checks, child-account switching and
 * default-password reset. Each test makes its own user through UserServTest.addUser and its own
 * Client, so sessions do not cross between tests. One test hooks an appender onto the Log4j root
 * logger for the time of the switch and removes it in finally, so logged errors can be asserted.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

/** The session's way through the filters and tokens, devices, child accounts. */
class SessionPathTest {
	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
	}

	static String href(String page, String text) {
		// Matches an href or action attribute followed, after the tag's remaining attributes and
		// the closing >, by the given text; that text is used as regex, so its metacharacters
		// count. &amp; is decoded so the URL can be requested.
		Matcher m = Pattern.compile("(?:href|action)=\"([^\"]*)\"[^>]*>\\s*" + text).matcher(page);
		assertTrue(m.find(), page);
		return m.group(1).replace("&amp;", "&");
	}

	@Test
	void tokenLinkLeadsToThePageAndItsFormToken() throws Exception {
		UserServTest.addUser("u_tok", "Good1234");
		WebApp.Client c = new WebApp.Client();
		c.login("u_tok", "Good1234");
		// Home page, then its password link, then the form it opens: the link's token leads to a
		// form whose own action carries another token.
		String form = c.get(href(c.get("/home.jsp").body(), "修改密码")).body();
		Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(form);
		assertTrue(action.find(), form);
		String url = action.group(1);
		assertTrue(url.startsWith("/service?ssToken="), url);
		assertTrue(c.post(url, Map.of("newPassword", "Newer5678")).body().contains("密码修改成功"));
		// A 302 on login with the new password shows the change took effect.
		assertEquals(302, new WebApp.Client().login("u_tok", "Newer5678").statusCode());
	}

	@Test
	void clearedPageTokenIsRefused() throws Exception {
		UserServTest.addUser("u_clr", "Good1234");
		WebApp.Client c = new WebApp.Client();
		c.login("u_clr", "Good1234");
		String url = href(c.get("/home.jsp").body(), "修改密码");
		// Keeps only the ssToken value from the link.
		String token = url.replaceAll(".*ssToken=([^&]*).*", "$1");
		c.post("/service", Map.of("ssServ", "ss.clearPageToken", "tokenList", token));
		// Polls up to 50 times, 20 ms apart, about one second in all; the assertion runs even if
		// the token is still there.
		for (int i = 0; i < 50 && ss.token.TokenU.rdServTag(token) != null; i++) {
			Thread.sleep(20); // the service clears in a thread of its own
		}
		// With a session, a cleared token is treated as a repeated submission; a new client
		// without a session is sent to log in instead.
		assertTrue(c.get(url).body().contains("请不要反复提交表单"));
		assertTrue(new WebApp.Client().get(url).body().contains("登录已失效，请重新登录"), "without a session the same token asks for a login");
	}

	@Test
	void filtersSetTheHeaderCopyParametersAndCleanScripts() throws Exception {
		// %3Ci%3E decodes to <i>, which must come back escaped.
		HttpResponse<String> page = new WebApp.Client().get("/initLogin?msg=%3Ci%3Ehi");
		assertEquals(base.SsC.csp, page.headers().firstValue("Content-Security-Policy").orElse(null));
		assertTrue(page.body().contains("&lt;i&gt;hi"), "a parameter arrives as a request attribute");

		// An unknown service name is echoed in msg with < and > escaped.
		String json = new WebApp.Client().ajax("/service?ssServ=ss.%3Cscript%3Ex").body();
		String msg = JsonParser.parseString(json).getAsJsonObject().get("msg").getAsString();
		assertEquals("服务不存在：ss.&lt;script&gt;x", msg);
		json = new WebApp.Client().ajax("/service?ssServ=%7B%22a%22:%22%5Cu003cscript%5Cu003ex%22%7D").body();
		msg = JsonParser.parseString(json).getAsJsonObject().get("msg").getAsString();
		assertEquals("服务不存在：{\"a\":\"&lt;script&gt;x\"}", msg, "a JSON value too, however its text is escaped");
	}

	@Test
	void deviceState() throws Exception {
		long id = UserServTest.addUser("u_ds", "Good1234");
		WebApp.sql("insert into RYSB(RYID,BS,RYSBZTM) values(" + id + ",'ds-ok',1),(" + id + ",'ds-lost',5)");
		WebApp.Client c = new WebApp.Client();
		String chk = "/service?ssServ=ss.chkDevState&zh=u_ds&bs=";
		assertEquals("{\"status\":true}", c.ajax(chk + "ds-ok").body());
		assertEquals("{\"status\":false}", c.ajax(chk + "ds-lost").body());
		assertEquals("{\"status\":false}", c.ajax(chk + "ds-none").body());
		WebApp.sql("insert into RYSB(RYID,BS,RYSBZTM) values(" + id + ",'ds-bound',2)");
		// Once a device in state 2 exists for the account, the earlier state-1 device is refused.
		assertEquals("{\"status\":false}", c.ajax(chk + "ds-ok").body(), "a bound device lets only itself in");
		assertEquals("{\"status\":true}", c.ajax(chk + "ds-bound").body());
	}

	@Test
	void parentSwitchesToAChildAccountAndBack() throws Exception {
		long parent = UserServTest.addUser("u_jz", "Good1234");
		WebApp.Client c = new WebApp.Client();
		c.login("u_jz", "Good1234");
		assertTrue(c.get("/service?ssServ=ss.initChildAcct").body().contains("找不到您的子女用户"));

		UserServTest.addUser("u_zn", "Good1234");
		// Setting JZID to the parent's id is what makes u_zn that parent's child.
		WebApp.sql("update RY set JZID=" + parent + " where ZH='u_zn'");
		String list = c.get("/service?ssServ=ss.initChildAcct&ssDest=childAcct").body();
		assertTrue(list.contains("u_zn名"), list);
		// the page's links: each switch logs in again and answers with the redirect to the home page, and nothing else
		List<LogEvent> errors = new CopyOnWriteArrayList<>();
		// Collects ERROR events from loggers under ss.; toImmutable keeps a copy because Log4j may
		// reuse event objects.
		AbstractAppender app = new AbstractAppender("childAcct", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent e) {
				if (e.getLoggerName().startsWith("ss.") && e.getLevel() == Level.ERROR) {
					errors.add(e.toImmutable());
				}
			}
		};
		app.start();
		LoggerConfig root = LoggerContext.getContext(false).getConfiguration().getRootLogger();
		root.addAppender(app, null, null);
		try {
			// The switch link answers with a redirect to the home page, which then shows the
			// child.
			assertEquals("/home.jsp", c.get(href(list, "切换")).headers().firstValue("Location").orElse(null));
			assertTrue(c.get("/home.jsp").body().contains("u_zn名"), "the child is the current user");
			list = c.get("/service?ssServ=ss.initChildAcct&ssDest=childAcct").body();
			assertEquals("/home.jsp", c.get(href(list, "回到本人账号")).headers().firstValue("Location").orElse(null));
			assertFalse(c.get("/home.jsp").body().contains("u_zn名"));
		} finally {
			// Removed in finally so the appender does not outlive this test.
			root.removeAppender(app.getName());
		}
		// Mapping each event to its message and throwable makes any failure list what was logged.
		assertEquals(List.of(), errors.stream().map(e -> e.getMessage().getFormattedMessage() + " " + e.getThrown()).toList());
	}

	@Test
	void defaultPasswordResetAndGateExit() throws Exception {
		long id = UserServTest.addUser("u_def", "Good1234");
		WebApp.sql("update RY set SFZH='110105194912310021' where RYID=" + id);
		WebApp.Client c = new WebApp.Client();
		assertTrue(c.get("/service?ssServ=ss.sureDefPwdSet&ssDest=info&yhid=" + id).body().contains("重置成功"));
		// The SFZH set above ends in 310021, and those last six characters are the new password.
		assertEquals(302, c.login("u_def", "310021").statusCode(), "the default is the ID number's last six");
		HttpResponse<String> exit = c.get("/service?ssServ=ss.gateExit");
		// Leaving through the gate redirects to gateHome.jsp and ends the login, as the home page
		// no longer shows the user.
		assertTrue(exit.headers().firstValue("Location").orElse("").endsWith("/gateHome.jsp"));
		assertFalse(c.get("/home.jsp").body().contains("u_def名"));
	}
}
