/*
 * Drives login, logout, the wrong-password lock, the password rules, password change and device
 * login over HTTP against the webapp that WebApp.start runs. Each test that needs an account of
 * its own makes one with addUser, which writes the RY row directly through WebApp.sql; other test
 * classes call addUser for the same purpose.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserServTest {
	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
	}

	/** A user of its own for each test, so that wrong passwords and changes don't touch the others. */
	static long addUser(String zh, String mm) throws Exception {
		// Deleting the account first lets a rerun start from a fresh row instead of whatever a
		// previous run left behind, such as a lock.
		WebApp.sql("delete from RY where ZH='" + zh + "'");
		// MM is stored as the MD5 hex of the password, so login has to match that form; DLCWCS
		// starts at 0.
		WebApp.sql("insert into RY(XM,ZH,MM,SFQY,DLCWCS,RYLBM,GWID,JLZTM) values('" + zh + "名','" + zh + "','" + DigestUtils.md5Hex(mm) + "',1,0,9998,1,51)");
		// Reads RYID back by account because the insert returns no key; the driver may hand back
		// any Number type, hence the cast through Number.
		return ((Number) WebApp.sql("select RYID from RY where ZH='" + zh + "'")).longValue();
	}

	@Test
	void seededUserLogsInSeesHomeAndLeaves() throws Exception {
		WebApp.Client c = new WebApp.Client();
		HttpResponse<String> resp = c.login("admin", "Admin123");
		// A successful login answers 302 rather than a page, and the redirect target ends with
		// /home.jsp.
		assertEquals(302, resp.statusCode());
		assertTrue(resp.headers().firstValue("Location").orElse("").endsWith("/home.jsp"));
		assertTrue(c.get("/home.jsp").body().contains("管理员"));

		// The exit service answers the AJAX call with JSON naming the login path instead of
		// redirecting.
		assertEquals("{\"path\":\"/initLogin?\"}", c.ajax("/service?ssServ=ss.exit").body());
		assertFalse(c.get("/home.jsp").body().contains("管理员"), "leaving ends the session");
	}

	@Test
	void wrongPasswordsCountDownToTheLock() throws Exception {
		addUser("u_wrong", "Good1234");
		WebApp.Client c = new WebApp.Client();
		// An unknown account gets the same generic message as a bad password, so the two cases
		// cannot be told apart.
		assertTrue(c.login("u_nobody", "Good1234").body().contains("用户名称或密码错误"));
		// First wrong password for u_wrong; the message carries the number of chances left, 4
		// after one failure.
		assertTrue(c.login("u_wrong", "bad").body().contains("密码错误。剩余4次机会"));
		c.login("u_wrong", "bad");
		c.login("u_wrong", "bad");
		// The fourth wrong password gets the last warning and the fifth locks the account, so five
		// failures in all lead to the lock.
		assertTrue(c.login("u_wrong", "bad").body().contains("密码错误。再错将被锁定"));
		assertTrue(c.login("u_wrong", "bad").body().contains("u_wrong用户已被锁定"));
		assertTrue(c.login("u_wrong", "Good1234").body().contains("u_wrong用户已被锁定"), "locked even with the right password");
	}

	@Test
	void passwordRules() throws Exception {
		long id = addUser("u_rule", "Good1234");
		WebApp.Client c = new WebApp.Client();
		String chk = "/service?ssServ=ss.chkPwd&yhid=" + id + "&mm=";
		// Four characters fall under the six-character minimum.
		assertTrue(c.ajax(chk + "a1b2").body().contains("密码最小6个字符,最大20个字符"));
		// Refused because it contains the account name u_rule.
		assertTrue(c.ajax(chk + "xu_rule12").body().contains("密码不能包含账号"));
		// Letters alone, and on the next line digits alone, give result 0; a mix of letters and
		// digits within the length range gives exactly result 1.
		assertTrue(c.ajax(chk + "abcdefg").body().contains("\"result\":\"0\""));
		assertTrue(c.ajax(chk + "1234567").body().contains("\"result\":\"0\""));
		assertEquals("{\"result\":\"1\"}", c.ajax(chk + "abc12345").body());
	}

	@Test
	void changedPasswordIsTheOneThatLogsIn() throws Exception {
		addUser("u_chg", "Good1234");
		WebApp.Client c = new WebApp.Client();
		c.login("u_chg", "Good1234");
		// The new password goes through the same minimum-length rule that chkPwd applies.
		assertTrue(c.post("/service", Map.of("ssServ", "ss.updPwd", "newPassword", "short")).body().contains("密码最小6个字符"));
		assertTrue(c.post("/service", Map.of("ssServ", "ss.updPwd", "newPassword", "Newer5678")).body().contains("密码修改成功，请重新登录"));
		// Fresh clients carry no session over from the change: the new password logs in with 302
		// and the old one is refused.
		assertEquals(302, new WebApp.Client().login("u_chg", "Newer5678").statusCode());
		assertTrue(new WebApp.Client().login("u_chg", "Good1234").body().contains("密码错误"));
	}

	@Test
	void knownDeviceGetsTheDeviceLoginPage() throws Exception {
		long id = addUser("u_dev", "Good1234");
		// Ties device dev-1 and token tok-1 to the user through a row in RYSB.
		WebApp.sql("insert into RYSB(RYID,BS,LP,FWSBLBM,SFZCSPB) values(" + id + ",'dev-1','tok-1',1,0)");
		String page = new WebApp.Client().get("/initLogin?loginToken=tok-1&sbbs=dev-1").body();
		assertTrue(page.contains("name=\"sbbs\" value=\"dev-1\""), page);
		// A token that does not match the device's row gets the ordinary login page, without the
		// sbbs field.
		assertFalse(new WebApp.Client().get("/initLogin?loginToken=other&sbbs=dev-1").body().contains("name=\"sbbs\""));
	}
}
