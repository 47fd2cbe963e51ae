package ss;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SysServTest {
	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
	}

	@Test
	void configuredServiceGivesTheSystemDate() throws Exception {
		WebApp.Client c = new WebApp.Client();
		c.login("admin", "Admin123");
		// The menu service answers in JSON, so a configured service shows up as its desc string.
		assertTrue(c.ajax("/service?ssServ=ss.wrMenuList").body().contains("\"desc\":\"系统日期\""), "it is on the menu");
		// LocalDate.now() prints yyyy-MM-dd, so a run that crosses midnight can fail here.
		assertTrue(c.get("/service?ssServ=rdSysDate&ssDest=sysDate").body().contains("<span class=\"date\">" + LocalDate.now() + "</span>"));
	}

	/** The sys person (the first one of RYLBM 9998, the seeded admin) has created nobody, so there is nobody to hand over to. */
	@Test
	void sysUserStaysWhenItCreatedNobody() throws Exception {
		WebApp.Client c = new WebApp.Client();
		c.login("admin", "Admin123");
		// With nobody to hand over to, the service answers with a message and the admin keeps
		// working.
		assertTrue(c.post("/service", Map.of("ssServ", "ss.destSysUser", "ssDest", "destSysUser")).body().contains("没有找到 sys 用户创建的 初始人员"));
		assertTrue(c.get("/home.jsp").body().contains("管理员"));
	}
}
