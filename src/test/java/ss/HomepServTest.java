/*
 * Checks the three home-page widgets and the widget list of a home type. Each test makes its own
 * user and rows through direct SQL, then reads the rendered page as that user. addSq adds a device
 * and an application for it; LCZTM 1 is treated as a draft and 11 as in flow, as the assertions
 * show.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HomepServTest {
	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
	}

	/** A device of the user's (object yhsb) and an application for it, in flow state lcztm. */
	static long addSq(long ry, String device, int lcztm) throws Exception {
		// MenuServTest.id inserts, then reads back the newest id of this user, so each test needs
		// a user of its own.
		long rysb = MenuServTest.id("insert into RYSB(RYID,MC) values(" + ry + ",'" + device + "')",
				"select max(RYSBID) from RYSB where RYID=" + ry);
		// ZBS 4 and DQB 1 give the "1/4 (25.0%)" progress the urge widget shows.
		return MenuServTest.id("insert into SQ(SQRYID,LCZTM,DXM,DXID,MC,ZBS,DQB,CSC) values(" + ry + "," + lcztm + ",'yhsb'," + rysb
				+ ",'设备申请',4,1,'{\"bpmKey\":\"yhsb.1\"}')", "select max(SQID) from SQ where SQRYID=" + ry);
	}

	@Test
	void infoWidgetListsTheNoticeFunctionsAndItsHelp() throws Exception {
		UserServTest.addUser("u_homep1", "Good1234");
		WebApp.Client c = new WebApp.Client();
		c.login("u_homep1", "Good1234");
		c.get("/initDesktop");
		c.post("/desktop", Map.of("serviceType", "0"));
		String url = c.post("/desktop", Map.of("serviceType", "2", "sybjsyId", "infoHomep", "sybjsjLb", "infoHomep")).body()
				.replaceAll(".*\"serviceUrl\":\"([^\"]*)\".*", "$1").replace("\\u003d", "=");
		String page = c.get(url).body();
		assertTrue(page.contains("新增设备</a>"), page);
		assertTrue(page.contains("<xmp id=\"helpcontent1f450884f93627cd6a8274719f460786\" style=\"display:none\"><p>通知部件列出"), page);
		// The help block's id and the icon setup call carry the same key.
		assertTrue(page.contains("setupWdHelpIcon('通知','400,300','1f450884f93627cd6a8274719f460786');"), page);
	}

	@Test
	void taskWidgetListsMyPendingReviewsAndMyDrafts() throws Exception {
		long ry = UserServTest.addUser("u_homep2", "Good1234");
		long other = UserServTest.addUser("u_homep2b", "Good1234");
		// Four reviews: a pending one of mine, a done one (SHYJM 51), someone else's, and a
		// pending one with FSSJ null.
		WebApp.sql("insert into SH(SHRYID,SHYJM,SHH,CSC) values(" + ry + ",1,'h1','{\"lcmc\":\"请假审批\"}')");
		WebApp.sql("insert into SH(SHRYID,SHYJM,SHH,CSC) values(" + ry + ",51,'h2','{\"lcmc\":\"已办审批\"}')");
		WebApp.sql("insert into SH(SHRYID,SHYJM,SHH,CSC) values(" + other + ",1,'h3','{\"lcmc\":\"别人的审批\"}')");
		WebApp.sql("insert into SH(SHRYID,SHYJM,SHH,CSC,FSSJ) values(" + ry + ",1,'h4','{\"lcmc\":\"未发送审批\"}',null)");
		addSq(ry, "我的手机", 1);
		WebApp.Client c = new WebApp.Client();
		c.login("u_homep2", "Good1234");
		String page = c.get("/service?ssServ=ss.taskHomep_load&ssDest=taskHomep").body();
		assertTrue(page.contains("<li>请假审批"), page);
		assertTrue(page.contains("<li>未发送审批"), "a review without FSSJ is listed too");
		assertFalse(page.contains("已办审批"), "done reviews are not pending");
		assertFalse(page.contains("别人的审批"), "only my reviews");
		// The draft is addSq's application in state 1.
		assertTrue(page.contains("<li>草稿 (1)"), page);
		assertTrue(page.contains("<li>我的手机"), page);
	}

	@Test
	void urgeWidgetShowsMyApplicationsAndTheirReviews() throws Exception {
		long ry = UserServTest.addUser("u_homep3", "Good1234");
		long sq = addSq(ry, "我的平板", 11);
		addSq(ry, "草稿平板", 1);
		WebApp.sql("insert into SH(SQID,SHRYID,SHYJM,JDID,CSC) values(" + sq + "," + ry + ",1,'n1','{\"jdmc\":\"部门审核\",\"taskid\":\"9\"}')");
		// A done review at n0, beside the pending n1, must not count as the current step.
		WebApp.sql("insert into SH(SQID,SHRYID,SHYJM,JDID) values(" + sq + "," + ry + ",51,'n0')");
		WebApp.Client c = new WebApp.Client();
		c.login("u_homep3", "Good1234");
		String page = c.get("/service?ssServ=ss.urgeHomep_load&ssDest=urgeHomep").body();
		assertTrue(page.contains(">设备申请(我的平板)</a>"), page);
		// 1/4 is DQB 1 of ZBS 4, 25.0%.
		assertTrue(page.contains("1/4 (25.0%)"), page);
		assertFalse(page.contains("草稿平板"), "drafts are not in flow");

		// The task page of one application, reached by its sqid.
		page = c.get("/service?ssServ=ss.urgeHomep_searchTask&ssDest=urgeHomepTask&sqid=" + sq).body();
		assertTrue(page.contains("<h1>设备申请 <small>版本 1</small></h1>"), page);
		assertTrue(page.contains("设备名称 我的平板"), page);
		assertTrue(page.contains("<tr><td>部门审核</td><td>u_homep3名</td>"), page);
		assertTrue(page.contains(">查看</a>"), page);
	}

	@Test
	void widgetsOfAHomeType() throws Exception {
		WebApp.Client c = new WebApp.Client();
		c.login("admin", "Admin123");
		String list = c.ajax("/service?ssServ=ss.homepByType&type=cmn").body();
		// The list is a JSON array that must name infoHomep, taskHomep and urgeHomep in that
		// order.
		assertTrue(list.matches("\\[\\{.*\"name\":\"infoHomep\".*\"name\":\"taskHomep\".*\"name\":\"urgeHomep\".*}]"), list);
		// An unknown type gives an empty array rather than an error.
		assertEquals("[]", c.ajax("/service?ssServ=ss.homepByType&type=none").body());
	}
}
