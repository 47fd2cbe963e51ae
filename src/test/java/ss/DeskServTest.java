/*
 * Covers the screen lock: ss.wrLockStat locks the session, home.jsp then shows the lock text
 * instead of the menu, and ss.unlockByPwd, reached through unlock, clears it with the right
 * password. Wrong passwords count down the remaining tries and finally lock the account, which
 * shows in RY.DLCWCS and at a fresh login.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeskServTest {
	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
	}

	static String unlock(WebApp.Client c, String mm) throws Exception {
		// Posts the password as mm; callers check the reply body for its JSON code or message
		// text.
		return c.post("/service", Map.of("ssServ", "ss.unlockByPwd", "mm", mm)).body();
	}

	@Test
	void deskLocksAndUnlocksWithThePassword() throws Exception {
		UserServTest.addUser("u_lock1", "Good1234");
		WebApp.Client c = new WebApp.Client();
		c.login("u_lock1", "Good1234");
		assertTrue(c.get("/home.jsp").body().contains("menuRootName"));

		c.get("/service?ssServ=ss.wrLockStat");
		String home = c.get("/home.jsp").body();
		assertTrue(home.contains("已锁屏"), home);
		assertFalse(home.contains("menuRootName"), "no menu while locked");

		// The first wrong try leaves four chances and the page stays locked.
		assertTrue(unlock(c, "Bad12345").contains("\"msg\":\"密码错误,剩余4次机会\""));
		assertTrue(c.get("/home.jsp").body().contains("已锁屏"), "a wrong password is refused");
		assertTrue(unlock(c, "Good1234").contains("\"code\":0"));
		assertFalse(c.get("/home.jsp").body().contains("已锁屏"));
	}

	@Test
	void wrongUnlockPasswordsCountDownToTheLock() throws Exception {
		long ry = UserServTest.addUser("u_lock2", "Good1234");
		WebApp.Client c = new WebApp.Client();
		c.login("u_lock2", "Good1234");
		c.get("/service?ssServ=ss.wrLockStat");
		// Each wrong try lowers the remaining count by one; the fourth warns and the fifth locks
		// the user.
		assertTrue(unlock(c, "bad").contains("剩余4次机会"));
		assertTrue(unlock(c, "bad").contains("剩余3次机会"));
		assertTrue(unlock(c, "bad").contains("剩余2次机会"));
		assertTrue(unlock(c, "bad").contains("密码错误。再次错误将会锁定用户！"));
		assertTrue(unlock(c, "bad").contains("用户已被锁定。请联系系统管理员。"));
		assertTrue(unlock(c, "Good1234").contains("用户已被锁定。请联系系统管理员。"), "locked even with the right password");
		// After five wrong tries DLCWCS holds 5, and even a new login with the right password is
		// refused.
		assertEquals(5, ((Number) WebApp.sql("select DLCWCS from RY where RYID=" + ry)).intValue());
		assertTrue(new WebApp.Client().login("u_lock2", "Good1234").body().contains("u_lock2用户已被锁定"));
	}

	@Test
	void unlockNeedsAPasswordAndASession() throws Exception {
		// A client that never logged in gets the expired-login message before any password check
		// is made.
		assertTrue(unlock(new WebApp.Client(), "Good1234").contains("登录已经过时"));
		WebApp.Client c = new WebApp.Client();
		c.login("admin", "Admin123");
		// Omitting mm entirely gives the empty-password message.
		assertTrue(c.post("/service", Map.of("ssServ", "ss.unlockByPwd")).body().contains("密码不能为空"));
	}
}
