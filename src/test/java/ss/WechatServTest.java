/*
 * Sends the WeChat template notice and the WeCom copy notice through /service, then uses the
 * requests WechatStub recorded to check what reached the WeChat API and what it answered. The sq
 * helper seeds an FKDJ record and an SQ row that points at it. The copy test adds an SH row and
 * follows the link in the sent card back into the webapp.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wxstub.WechatStub;

/** The notices ss.sendWechatNotice and ss.sendWecomCcNotice (ss.co.wechat.WechatServ) to the WeChat stand-in. */
class WechatServTest {
	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
		WechatStub.start(18090);
	}

	static String run(String serv, String... parms) throws Exception {
		// A mutable copy of Map.of so that the pairs can be added; a pair named ssServ or ssDest
		// would replace the default.
		Map<String, String> form = new HashMap<>(Map.of("ssServ", serv, "ssDest", "info"));
		for (int i = 0; i < parms.length; i += 2) {
			form.put(parms[i], parms[i + 1]);
		}
		return new WebApp.Client().post("/service", form).body();
	}

	static JsonObject last(String path) {
		List<WechatStub.Req> l = WechatStub.reqList(path);
		// The newest request recorded on the path, parsed as JSON; if none is recorded, get(-1)
		// throws.
		return l.get(l.size() - 1).json();
	}

	/** A request (SQ, with token wblp) about a new visit record of visitor xm with openid wbid (null: none). */
	static Object sq(String xm, String wbid, String wblp) throws Exception {
		// The FKDJ row carries the visitor name, SY, and the openid in WBID, or SQL null when wbid
		// is null.
		WebApp.sql("insert into FKDJ(XM,SY,BFRYID,WBID) values('" + xm + "','开会',1," + (wbid == null ? "null" : "'" + wbid + "'") + ")");
		// The SQ row points at the newest FKDJ row with that name through DXM fkdj and DXID, takes
		// its id from SQ_SEQ, and stores wblp as WBLP.
		WebApp.sql("insert into SQ(SQID,MC,WBLP,DXM,DXID,LCZTM,CSC) select next value for SQ_SEQ,'" + xm + "的登记','" + wblp
				+ "','fkdj',max(FKDJID),11,'{}' from FKDJ where XM='" + xm + "'");
		// Looked up by WBLP, so each call needs a token that no other SQ row has.
		return WebApp.sql("select SQID from SQ where WBLP='" + wblp + "'");
	}

	@Test
	void wechatNoticeSendsTheTemplateToTheRecordsOpenid() throws Exception {
		Object sqid = sq("通知甲", "wx_n1", "lp_n1");
		assertTrue(run("ss.sendWechatNotice", "sqid", "" + sqid, "def", "fkdjTh").contains("发送成功！"));
		JsonObject msg = last("/cgi-bin/message/template/send");
		assertEquals("wx_n1", msg.get("touser").getAsString());
		// The def fkdjTh selects template tpl_fkdj_th, whose fields thing1 and thing2 take the
		// visitor name and SY.
		assertEquals("tpl_fkdj_th", msg.get("template_id").getAsString());
		assertEquals("{\"thing1\":{\"value\":\"通知甲\"},\"thing2\":{\"value\":\"开会\"}}", msg.get("data").toString());
		// The link carries type 18, the SQ row's token and the def name.
		assertEquals("http://127.0.0.1:8080/extRoot?type=18&token=lp_n1&def=fkdjTh", msg.get("url").getAsString());

		// The stub answers this openid with error 43004, which the service shows after its failure
		// text.
		WechatStub.unsubSet.add("wx_n2");
		assertTrue(run("ss.sendWechatNotice", "sqid", "" + sq("通知乙", "wx_n2", "lp_n2"), "def", "fkdjTh").contains("发送失败：43004 require subscribe"));
		// A record whose WBID is null gets the no-openid message.
		assertTrue(run("ss.sendWechatNotice", "sqid", "" + sq("通知丙", null, "lp_n3"), "def", "fkdjTh").contains("没有微信OpenID，不能发送微信消息"));
		// Without def no template is chosen, and the notice is refused.
		assertTrue(run("ss.sendWechatNotice", "sqid", "" + sqid).contains("没有指定消息模板"));
	}

	@Test
	void wecomCcNoticeLinksTheCopyView() throws Exception {
		long cc = UserServTest.addUser("wx_cc1", "Good1234");
		// WBID on the copied person's RY row is the WeCom user id that the card is sent to.
		WebApp.sql("update RY set WBID='wc_cc1' where RYID=" + cc);
		Object sqid = sq("抄送甲", "wx_c1", "lp_c1");
		// The SH row names the copied person as SHRYID, and its CSC holds the step data as JSON.
		WebApp.sql("insert into SH(SQID,SHRYID,SHYJM,CSC) values(" + sqid + "," + cc
				+ ",1,'{\"jdmc\":\"抄送\",\"jdid\":\"n1\",\"sfRun\":\"0\",\"sfRedo\":\"0\"}')");
		Object shid = WebApp.sql("select SHID from SH where SQID=" + sqid);

		assertTrue(run("ss.sendWecomCcNotice", "shid", "" + shid).contains("发送成功！"));
		// The token is read after the first send, since that notice is what gives the SH row its
		// WBLP.
		String lp = (String) WebApp.sql("select WBLP from SH where SHID=" + shid);
		JsonObject card = last("/cgi-bin/message/send");
		assertEquals("wc_cc1", card.get("touser").getAsString());
		assertEquals("textcard", card.get("msgtype").getAsString());
		JsonObject tc = card.getAsJsonObject("textcard");
		assertEquals("抄送通知", tc.get("title").getAsString());
		assertEquals("抄送甲的登记", tc.get("description").getAsString());
		String url = tc.get("url").getAsString();
		// The card links type 8 with the SH row's token.
		assertEquals("http://127.0.0.1:8080/extRoot?type=8&token=" + lp, url);
		// Only the path from /extRoot on is requested, since the link names port 8080 while the
		// test server listens on its own port.
		String page = new WebApp.Client().get(url.substring(url.indexOf("/extRoot"))).body();
		// A fresh client that never logged in opens the linked view, which shows the SQ name and
		// the visitor.
		assertTrue(page.contains("<h1>抄送甲的登记</h1>") && page.contains("访客 抄送甲"), page);

		assertTrue(run("ss.sendWecomCcNotice", "shid", "" + shid).contains("发送成功！"));
		assertEquals(lp, WebApp.sql("select WBLP from SH where SHID=" + shid), "a second notice keeps the step's token");
		WebApp.sql("update RY set WBID=null where RYID=" + cc);
		// With WBID cleared, the copy notice is refused.
		assertTrue(run("ss.sendWecomCcNotice", "shid", "" + shid).contains("没有企业微信用户ID，不能发送企业微信消息"));
	}
}
