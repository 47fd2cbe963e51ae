/*
 * Drives the /extRoot interface with fresh clients, choosing each page by its type parameter and
 * chaining pages by a 32-hex token read back with token. WechatStub, started on port 18090,
 * records what the server sends, so tests read cards and template messages through reqList and
 * steer code lookups through codeMap and unsubSet. record writes a visit record and its child row
 * with SQL and points a new token at it, letting later tests skip registration. Tests share the
 * database and stub state, so each uses its own names and codes.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wxstub.WechatStub;

/**
 * The external interface /extRoot (ss.ext.ExtServS) on CfgDgn's visitor object 访客登记 (fkdj, with its
 * child 随行人员 fksx): its businesses fkdj and fkdjDb, message fkdjTh and process fkdj, against the WeChat
 * stand-in. A code maps to the openid/userid "wx_" + code unless WechatStub.codeMap says otherwise.
 */
class ExtServSTest {
	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
		WechatStub.start(18090);
		// Process fkdj must be published before any test submits a record into it.
		String xml = Files.readString(Path.of("src/main/webapp/WEB-INF/cfg/bpm/fkdj.jpdl.xml"));
		assertTrue(new WebApp.Client().post("/service", Map.of("ssServ", "ss.rlsBpm", "fileName", "fkdj", "jpdlXML", xml)).body()
				.startsWith("发布成功"));
	}

	static String get(String query) throws Exception {
		return new WebApp.Client().get("/extRoot?" + query).body();
	}

	/** The token a page links on with. */
	static String token(String page) {
		// Takes the first token= followed by exactly 32 lowercase hex digits; a page without one
		// fails with the page as the message.
		Matcher m = Pattern.compile("token=([0-9a-f]{32})").matcher(page);
		assertTrue(m.find(), page);
		return m.group(1);
	}

	/** A person whose WeCom userid is wbid. */
	static long person(String zh, String wbid) throws Exception {
		long id = UserServTest.addUser(zh, "Good1234");
		// WBID holds the WeCom userid that codes in codeMap resolve to.
		WebApp.sql("update RY set WBID='" + wbid + "',SFYZRY=0 where RYID=" + id);
		return id;
	}

	static Object sql(String sql) throws Exception {
		return WebApp.sql(sql);
	}

	/** A visit record of person bfryid with openid wbid, and a token of business biz on it; returns the token. */
	static String record(String biz, String xm, long bfryid, String wbid) throws Exception {
		// The type 22 page issues the token first; then the FKDJ row, one FKSX row under the
		// newest FKDJID of that name, and the token's DXID are written, so xm must be unique for
		// the max(FKDJID) lookups to hit this record.
		String lp = token(get("type=22&biz=" + biz));
		sql("insert into FKDJ(XM,SY,BFRYID,WBID) values('" + xm + "','送货'," + bfryid + ",'" + wbid + "')");
		sql("insert into FKSX(FKDJID,XM) select max(FKDJID),'" + xm + "的随从' from FKDJ where XM='" + xm + "'");
		sql("update WBLP set DXID=(select max(FKDJID) from FKDJ where XM='" + xm + "') where LP='" + lp + "'");
		return lp;
	}

	@Test
	void visitorRegistersByWechatAndTheHostSubmits() throws Exception {
		long host = person("ext_host1", "wc_host1");
		String page = get("type=22&biz=fkdj");
		String lp = token(page);
		assertTrue(page.contains("type=2&token=" + lp), page);
		// The token row keeps the object, its child object, the field for the visited person's id
		// and LRMS 1, all taken from business fkdj.
		assertEquals("fkdj,fksx,bfryid,1", sql("select concat(DXM,',',EJDXMC,',',RYIDZDM,',',LRMS) from WBLP where LP='" + lp + "'"));

		// the visitor's code gives his openid (he follows the Official Account), then his form is saved
		page = get("type=2&token=" + lp + "&code=vis1");
		assertTrue(page.contains("成功获取您的微信 openid") && page.contains("name=\"xm\" value=\"\""), page);
		// Code vis1 resolves to openid wx_vis1, which is stored on the token.
		assertEquals("wx_vis1", sql("select WBID from WBLP where LP='" + lp + "'"));
		// Type 3 saves the form; fksx carries the child rows as a JSON array.
		page = new WebApp.Client().post("/extRoot", Map.of("type", "3", "token", lp, "xm", "访客甲", "sjh", "13800000001", "sy", "送货",
				"bfryid", "" + host, "fksx", "[{\"xm\":\"随从甲\"}]")).body();
		assertTrue(page.contains("提交成功！"), page);
		Object id = sql("select FKDJID from FKDJ where XM='访客甲'");
		assertEquals(id, sql("select DXID from WBLP where LP='" + lp + "'"));
		assertEquals("wx_vis1," + host + ",fkbm", sql("select concat(WBID,',',BFRYID,',',(select BMH from BM where BM.BMID=FKDJ.GLBMID)) from FKDJ where FKDJID=" + id));
		assertEquals("随从甲", sql("select XM from FKSX where FKDJID=" + id));
		// Saving also makes a draft request with LCZTM 1 for the host, tied to the token.
		assertEquals("1," + host, sql("select concat(LCZTM,',',SQRYID) from SQ where DXM='fkdj' and DXID=" + id + " and WBLP='" + lp + "'"));

		// the host gets a WeCom card with the record and the link to confirm it
		List<WechatStub.Req> sent = WechatStub.reqList("/cgi-bin/message/send");
		// The last recorded send is taken as the host's card, which holds only if nothing else was
		// sent after the save.
		JsonObject card = sent.get(sent.size() - 1).json();
		assertEquals("wc_host1", card.get("touser").getAsString());
		JsonObject tc = card.getAsJsonObject("textcard");
		assertEquals("访客登记", tc.get("title").getAsString());
		assertEquals("<div class=\"normal\">访客姓名：访客甲</div><div class=\"normal\">手机号：13800000001</div><div class=\"normal\">来访事由：送货</div>",
				tc.get("description").getAsString());
		assertEquals("http://127.0.0.1:8080/extRoot?type=4&token=" + lp, tc.get("url").getAsString());

		page = get("type=4&token=" + lp);
		assertTrue(page.contains("访客 访客甲") && page.contains("<li class=\"fksx\">随从甲</li>") && page.contains("type=5&token=" + lp), page);
		// Type 4 shows the record and leads to 5, which leads to 6, the page that takes the host's
		// code.
		assertTrue(get("type=5&token=" + lp).contains("type=6&token=" + lp));

		// the host's WeCom code names him: the request goes into process fkdj, and he has its step
		WechatStub.codeMap.put("host1code", "wc_host1");
		assertTrue(get("type=6&token=" + lp + "&code=host1code").contains("申报成功"));
		Object sqid = sql("select SQID from SQ where DXM='fkdj' and DXID=" + id);
		// After type 6 the request has LCZTM 11 and the host holds a step with SHYJM 1 whose CSC
		// names fkdj_play.
		assertEquals(11, ((Number) sql("select LCZTM from SQ where SQID=" + sqid)).intValue());
		assertEquals("1,fkdj_play", sql("select concat(SHYJM,',',json_value(CSC,'$.service_bjid')) from SH where SQID=" + sqid + " and SHRYID=" + host));
		assertTrue(get("type=4&token=" + lp).contains("已提交"), "a submitted record is not confirmed twice");
	}

	@Test
	void aFormStartsFromTheVisitorsLastRecordAndASignInThatFailsIsSaid() throws Exception {
		// An earlier record with openid wx_vis2 prefills the name on the new form, but bfryid is
		// left empty.
		record("fkdj", "访客乙", 1, "wx_vis2");
		String lp = token(get("type=22&biz=fkdj"));
		String page = get("type=2&token=" + lp + "&code=vis2");
		assertTrue(page.contains("name=\"xm\" value=\"访客乙\"") && page.contains("name=\"bfryid\" value=\"\""), page);

		// unsubSet makes vis2b resolve to an openid that does not follow the account; that and a
		// missing code each give a message with the form still shown, and the br comes back
		// escaped.
		WechatStub.unsubSet.add("wx_vis2b");
		assertTrue(get("type=2&token=" + lp + "&code=vis2b").contains("您还没关注公众号。&lt;br&gt;请填写来访信息"));
		assertTrue(get("type=2&token=" + lp).contains("没有获取到您的微信 openid。&lt;br&gt;请填写来访信息"));
	}

	@Test
	void staffRegistersAVisitorByWecom() throws Exception {
		long staff = person("ext_staff3", "wc_staff3");
		WechatStub.codeMap.put("staff3code", "wc_staff3");
		String page = get("type=21&biz=fkdjDb");
		String lp = token(page);
		// Type 21 links to type 25, carrying the dest page to show once the WeCom code is known.
		assertTrue(page.contains("type=25&token=" + lp + "&dest=ext_fkdj_inp&title="), page);
		page = get("type=25&token=" + lp + "&dest=ext_fkdj_inp&code=staff3code");
		// Code staff3code names staff3, whose RYID is saved on the token and shown as the
		// registrar.
		assertTrue(page.contains("登记人：ext_staff3名") && page.contains("name=\"type\" value=\"3\""), page);
		assertEquals(staff, ((Number) sql("select RYID from WBLP where LP='" + lp + "'")).longValue());

		assertTrue(new WebApp.Client().post("/extRoot", Map.of("type", "3", "token", lp, "xm", "访客丙", "sy", "面试")).body().contains("提交成功！"));
		// With no bfryid in the form the staff member on the token becomes BFRYID, and WBID stays
		// null.
		assertEquals(staff + ",null", sql("select concat(BFRYID,',',ifnull(WBID,'null')) from FKDJ where XM='访客丙'"), "the person visited is the staff member");

		// 23: the same by the WeCom code on the form itself; a userid that is nobody's is refused
		lp = token(get("type=23&biz=fkdjDb"));
		assertTrue(get("type=2&token=" + lp + "&code=staff3code").contains("成功获取您的企业微信用户ID。&lt;br&gt;请填写来访信息"));
		assertEquals(staff, ((Number) sql("select RYID from WBLP where LP='" + lp + "'")).longValue());
		// nobody3 is not in codeMap, so it maps to wx_nobody3, which no person's WBID holds.
		assertTrue(get("type=2&token=" + lp + "&code=nobody3").contains("没找到企业微信用户ID对应的人"));
		// A dest other than ext_fkdj_inp is refused with the message naming type 25.
		assertTrue(get("type=25&token=" + lp + "&dest=ext_other&code=staff3code").contains("没有部件名：25"));
	}

	@Test
	void guardLetsTheVisitorIn() throws Exception {
		long guard = person("ext_guard4", "wc_guard4");
		WechatStub.codeMap.put("guard4code", "wc_guard4");
		String lp = record("fkdj", "访客丁", 1, "wx_vis4");
		// Types 11 to 14 are the guard's path: view the record, 12 leads to 13, which needs the
		// WeCom code, then 14 lets the visitor in.
		assertTrue(get("type=11&token=" + lp).contains("访客 访客丁"));
		assertTrue(get("type=12&token=" + lp).contains("type=13&token=" + lp));
		assertTrue(get("type=13&token=" + lp).contains("没有获取到您的企业微信用户ID，无法放行"));
		assertTrue(get("type=13&token=" + lp + "&code=guard4code").contains("type=14&token=" + lp));
		assertEquals("wc_guard4", sql("select WBID from WBLP where LP='" + lp + "'"));
		assertTrue(get("type=14&token=" + lp).contains("放行成功！"));
		// Letting in writes the guard's id to FXRYID and sets FXSJ.
		assertEquals(guard + ",1", sql("select concat(FXRYID,',',FXSJ is not null) from FKDJ where XM='访客丁'"));
	}

	@Test
	void aRecordSentBackTellsTheVisitorWhy() throws Exception {
		String lp = record("fkdj", "访客戊", 1, "wx_vis5");
		// The request is inserted directly as a draft, LCZTM 1, so type 19 has something to send
		// back.
		sql("insert into SQ(SQID,WBLP,DXM,DXID,LCZTM,SQRYID) select next value for SQ_SEQ,'" + lp + "','fkdj',DXID,1,1 from WBLP where LP='" + lp + "'");
		String page = get("type=19&token=" + lp + "&def=fkdjTh&sm=" + URLEncoder.encode("没有预约", StandardCharsets.UTF_8));
		assertTrue(page.contains("发送成功！"), page);
		// Sending back sets LCZTM 55 and keeps the reason in THSM.
		assertEquals("55,没有预约", sql("select concat(LCZTM,',',THSM) from SQ where WBLP='" + lp + "'"));
		List<WechatStub.Req> sent = WechatStub.reqList("/cgi-bin/message/template/send");
		JsonObject msg = sent.get(sent.size() - 1).json();
		assertEquals("wx_vis5", msg.get("touser").getAsString());
		assertEquals("tpl_fkdj_th", msg.get("template_id").getAsString());
		// The template data holds the visitor's name and reason from the record.
		assertEquals("{\"thing1\":{\"value\":\"访客戊\"},\"thing2\":{\"value\":\"送货\"}}", msg.get("data").toString());
		assertEquals("http://127.0.0.1:8080/extRoot?type=18&token=" + lp + "&def=fkdjTh", msg.get("url").getAsString());

		page = get("type=18&token=" + lp + "&def=fkdjTh");
		assertTrue(page.contains("访客 访客戊") && page.contains("退回原因：没有预约") && page.contains("name=\"type\" value=\"19\""), page);
		// After the first send-back the request is no longer a draft, so a second one fails.
		assertTrue(get("type=19&token=" + lp + "&def=fkdjTh&sm=x").contains("写退回状态和退回原因失败"), "only a draft is sent back");
		// Without def no message template is chosen, and the page says so.
		assertTrue(get("type=18&token=" + lp).contains("没有指定消息模板"));

		// two hosts: one draft each under the same token, and the confirmation page still shows
		String lp2 = record("fkdj", "访客庚", 1, "wx_vis5b");
		// Two draft requests under one token must not make the confirmation page show the record
		// as submitted.
		for (int i = 0; i < 2; i++)
			sql("insert into SQ(SQID,WBLP,DXM,DXID,LCZTM,SQRYID) select next value for SQ_SEQ,'" + lp2 + "','fkdj',DXID,1,1 from WBLP where LP='" + lp2 + "'");
		page = get("type=4&token=" + lp2);
		assertTrue(page.contains("访客 访客庚") && !page.contains("已提交"), page);
	}

	@Test
	void reviewStepAndCopyViews() throws Exception {
		String lp = record("fkdj", "访客己", 1, "wx_vis6");
		Object dxid = sql("select DXID from WBLP where LP='" + lp + "'");
		// The request and two SH rows are written directly: sh6a already answered with 51 and a
		// note, and sh6b after it, still open with SHYJM 1, each reached by its own token in WBLP.
		sql("insert into SQ(SQID,MC,DXM,DXID,LCZTM,CSC) values(next value for SQ_SEQ,'访客登记己','fkdj'," + dxid + ",11,'{\"childStr\":\"fksx\"}')");
		Object sqid = sql("select max(SQID) from SQ where MC='访客登记己'");
		String csc = "{\"jdmc\":\"被访人审核\",\"jdid\":\"n1\",\"sfRun\":\"0\",\"sfRedo\":\"0\",\"service_bjid\":\"fkdj_play\"}";
		sql("insert into SH(SQID,SHRYID,SHYJM,SM,CSC,WBLP) values(" + sqid + ",1,51,'先看看','" + csc + "','sh6a')");
		sql("insert into SH(SQID,SJSHID,SHRYID,SHYJM,CSC,WBLP) select " + sqid + ",max(SHID),1,1,'" + csc + "','sh6b' from SH where WBLP='sh6a'");

		// Type 32 shows the open step with the previous step's note and a form posting to
		// ss.agrTask as user 1.
		String page = get("type=32&token=sh6b");
		assertTrue(page.contains("访客 访客己") && page.contains("<li class=\"fksx\">访客己的随从</li>") && page.contains("上一步说明：先看看")
				&& page.contains("name=\"ssServ\" value=\"ss.agrTask\"") && page.contains("name=\"userId\" value=\"1\""), page);
		assertTrue(get("type=31&token=sh6b").contains("name=\"shid\""));
		// Type 31 on the answered step reports it done and shows its answer inside HTML-escaped
		// JSON.
		page = get("type=31&token=sh6a");
		assertTrue(page.contains("已办理/已由他人办理") && page.contains("<h1>访客登记己</h1>") && page.contains("&#034;shyj&#034;:&#034;同意&#034;"), page);
		// Type 8 shows the request title, the record and the step's CSC values.
		page = get("type=8&token=sh6b");
		assertTrue(page.contains("<h1>访客登记己</h1>") && page.contains("访客 访客己") && page.contains("&#034;jdmc&#034;:&#034;被访人审核&#034;"), page);
	}

	@Test
	void wrongRequestsGetTheirMessages() throws Exception {
		// Each missing or wrong parameter gets its own message: no type, no business, no token, an
		// unknown token, a type not valid for the entry, and a type with no page part.
		assertTrue(get("").contains("没有指定 type="));
		assertTrue(get("type=22").contains("没有指定业务"));
		assertTrue(get("type=4").contains("没有令牌"));
		assertTrue(get("type=4&token=nosuch").contains("令牌不存在：nosuch"));
		assertTrue(get("type=24&biz=fkdj").contains("Type 值错误：24"));
		String lp = token(get("type=22&biz=fkdj"));
		assertTrue(get("type=7&token=" + lp).contains("没有部件名：7"));
		// an unknown business has no definition: the code fails on it and shows the exception
		String page = get("type=22&biz=nosuch");
		assertTrue(page.contains("ExtServS.service( 异常"), page);
	}
}
