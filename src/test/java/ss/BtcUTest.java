/*
 * Calls BtcU directly, and the webapp over HTTP only for logins, to check the messages it stores,
 * the pushes it sends and what it writes to connected clients. Pushes are read back from
 * IGtPush.pushList by client id, and socket writes are caught by proxy IoSession objects that a
 * test puts into AppB.userMap or AppB.mdUserMap and removes in finally, since those static maps
 * are shared by every test. Each test uses its own push ids, so pushes left by other tests do not
 * enter its counts.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.mina.core.session.IoSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gexin.rp.sdk.http.IGtPush;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ss.btc.BtcCmdB;
import ss.btc.BtcU;
import ss.db.Db;

/**
 * Messages and push (ss.btc.BtcU, Np, ss.md.MdU) run inside the started webapp: its DB pool, its AppB
 * socket maps and the Getui stand-in (IGtPush.pushList). Nothing in the program fills the socket
 * maps (no beacon server is in the code); where a test needs a connected client it puts a
 * recording session there itself.
 */
class BtcUTest {
	private static final Gson GSON = new Gson();

	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
		// a request, so that the webapp has looked up its JNDI DataSource (Db keeps it for every thread)
		new WebApp.Client().login("admin", "Admin123");
	}

	static long addUser(String zh) throws Exception {
		// Deleting first lets a rerun recreate the account as one row; MM gets the MD5 hex of the
		// fixed password.
		WebApp.sql("delete from RY where ZH='" + zh + "'");
		WebApp.sql("insert into RY(XM,ZH,MM,SFQY,DLCWCS,RYLBM,GWID,JLZTM) values('" + zh + "名','" + zh + "','" + DigestUtils.md5Hex("Good1234") + "',1,0,9998,1,51)");
		long id = ((Number) WebApp.sql("select RYID from RY where ZH='" + zh + "'")).longValue();
		// Devices left by an earlier run go too, so each test starts with only the devices it
		// adds.
		WebApp.sql("delete from RYSB where RYID=" + id);
		return id;
	}

	static void addDevice(long ryid, String tsbs, int sfjsxx, int fwsblbm) throws Exception {
		// A null tsbs is written as SQL NULL rather than a quoted word; e.g. addDevice(7, null, 1,
		// 51) inserts (7,'bs-7',null,1,51,1).
		WebApp.sql("insert into RYSB(RYID,BS,TSBS,SFJSXX,FWSBLBM,RYSBZTM) values(" + ryid + ",'bs-" + ryid + "',"
				+ (tsbs == null ? "null" : "'" + tsbs + "'") + "," + sfjsxx + "," + fwsblbm + ",1)");
	}

	static long num(String sql) throws Exception {
		// Unlike BpmServTest.num, a null result is not mapped: longValue on it throws
		// NullPointerException.
		return ((Number) WebApp.sql(sql)).longValue();
	}

	static long sysRoom() throws Exception {
		// The lowest XSHYID with no ZCRYID is where the system messages below are asserted to
		// land.
		return num("select min(XSHYID) from XSHY where ZCRYID is null");
	}

	static List<IGtPush.Push> pushesTo(String clientId) {
		return IGtPush.pushList.stream().filter(p -> clientId.equals(p.clientId)).collect(Collectors.toList());
	}

	static Map<String, Object> json(String s) {
		// Gson reads every JSON number into such a map as Double, which is why expected values
		// below are written as 21.0 or cast to double.
		return GSON.fromJson(s, new TypeToken<Map<String, Object>>() {}.getType());
	}

	/** A connected client as the missing beacon server would register it: keeps what is written to it. */
	static IoSession session(long ryid, List<BtcCmdB> got) {
		// Only the methods the code calls are answered; any other returns false for boolean, 0 for
		// other primitives and null otherwise.
		return (IoSession) Proxy.newProxyInstance(BtcUTest.class.getClassLoader(), new Class<?>[] { IoSession.class }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "write":
				// doSendMsg reuses one bean for all pieces: keep a copy of each
				got.add(GSON.fromJson(GSON.toJson(args[0]), BtcCmdB.class));
				return null;
			case "getAttribute":
				// Answers the user id as text for SERVICE_INFO, null for any other key.
				return "SERVICE_INFO".equals(args[0]) ? String.valueOf(ryid) : null;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "toString":
				return "session-" + ryid;
			default:
				return m.getReturnType() == boolean.class ? false : m.getReturnType().isPrimitive() ? 0 : null;
			}
		});
	}

	/**
	 * Wraps BtcU.sendMsg with a commit before the try block ends, so the queries that follow read
	 * what it stored.
	 */
	static void send(List<Long> to, Long from, String title, String content, String dxm, Long dxid, int xxlbm, String csc, boolean sfzm) throws Exception {
		try (Db db = Db.makeConn()) {
			BtcU.sendMsg(to, from, title, content, dxm, dxid, xxlbm, csc, false, sfzm, db);
			db.commit();
		}
	}

	@Test
	void systemNoticeIsStoredAndPushedOnceToTheFirstDeviceThatTakesMessages() throws Exception {
		long u = addUser("m_sys");
		addDevice(u, null, 1, 51); // no push id
		addDevice(u, "cid-sys-off", 0, 51); // takes no messages
		// Of the two devices with a push id and SFJSXX 1, only the first added, cid-sys-1, gets
		// the push.
		addDevice(u, "cid-sys-1", 1, 51);
		addDevice(u, "cid-sys-2", 1, 51);
		long room = sysRoom();

		send(new ArrayList<>(List.of(u)), null, "审批结果", "已同意", "sq", 7L, 1, null, false);

		long xxid = num("select max(XX.XXID) from XX,XXJSRY where XX.XXID=XXJSRY.XXID and XXJSRY.RYID=" + u);
		// With no sender the message goes to the system room, with NR as JSON of title and msg and
		// FSRYID left null.
		assertEquals(room, num("select XSHYID from XX where XXID=" + xxid));
		assertEquals(Map.of("title", "审批结果", "msg", "已同意"), json((String) WebApp.sql("select NR from XX where XXID=" + xxid)));
		assertEquals("sq", WebApp.sql("select DXM from XX where XXID=" + xxid));
		assertNull(WebApp.sql("select FSRYID from XX where XXID=" + xxid));

		assertEquals(List.of(), pushesTo("cid-sys-off"));
		assertEquals(List.of(), pushesTo("cid-sys-2"));
		List<IGtPush.Push> pushes = pushesTo("cid-sys-1");
		assertEquals(1, pushes.size());
		IGtPush.Push p = pushes.get(0);
		assertEquals("系统消息", p.template.style.title);
		assertEquals("有新的未读消息", p.template.style.text);
		Map<String, Object> data = Map.of("type", 21.0, "beaconMsgType", 29.0, "meetingID", (double) room, "meetingName", "系统消息");
		Map<String, Object> trans = json(p.template.transmissionContent);
		assertEquals("系统消息", trans.get("title"));
		assertEquals("有新的未读消息", trans.get("content"));
		assertEquals(data, trans.get("data"));
		assertEquals(data, json((String) p.payload.customMsg.get("payload")));
		assertEquals("有新的未读消息", p.payload.alertMsg.body);
		// 24 * 3600 * 1000 = 86,400,000 ms, one day of offline keep time.
		assertEquals(24 * 3600 * 1000L, p.message.offlineExpireTime);
		assertNotNull(WebApp.sql("select TSSJ from SXTS where RYID=" + u + " and XSHYID=" + room), "the push is noted");

		// the room's push is noted: the next system message is stored but not pushed again
		send(new ArrayList<>(List.of(u)), null, "审批结果", "已驳回", "sq", 8L, 1, null, false);
		assertEquals(2, num("select count(*) from XXJSRY where RYID=" + u));
		assertEquals(1, pushesTo("cid-sys-1").size());
	}

	@Test
	void noPushWithoutADeviceOrWithAMobileClientConnected() throws Exception {
		long none = addUser("m_nodev");
		// pushList is shared, so its size before is the baseline, not zero.
		int before = IGtPush.pushList.size();
		send(new ArrayList<>(List.of(none)), null, "审批结果", "已同意", "sq", 9L, 1, null, false);
		assertEquals(1, num("select count(*) from XXJSRY where RYID=" + none));
		assertEquals(before, IGtPush.pushList.size());

		long online = addUser("m_online");
		addDevice(online, "cid-online", 1, 51);
		List<BtcCmdB> got = new ArrayList<>();
		// A session in mdUserMap counts as a connected mobile client; removing it in finally keeps
		// it from reaching later tests even when the send throws.
		AppB.mdUserMap.put(online, List.of(session(online, got)));
		try {
			send(new ArrayList<>(List.of(online)), null, "审批结果", "已同意", "sq", 10L, 1, null, false);
		} finally {
			AppB.mdUserMap.remove(online);
		}
		assertEquals(List.of(), pushesTo("cid-online"));
		// Instead of a push, the connected client gets one write: cmd 29 for the system room,
		// addressed to the user.
		assertEquals(1, got.size());
		assertEquals(29, got.get(0).cmd);
		assertEquals(sysRoom(), got.get(0).nmId);
		assertEquals(online, got.get(0).recRyId);
	}

	@Test
	void urgeMessageOpensARoomWithItsMembersAndPushesTheUnreadCount() throws Exception {
		long from = addUser("m_urge_from");
		long to = addUser("m_urge_to");
		addDevice(to, "cid-urge", 1, 61);

		// A sender makes it an urge: a room named after the title with the <催促> suffix is opened
		// with sender and receiver as members.
		send(new ArrayList<>(List.of(to)), from, "请尽快办理", "合同审批", "ht", 11L, 11, "{\"type\":\"obj\"}", false);

		long room = num("select max(XSHYID) from XSHY where ZCRYID=" + from);
		assertEquals("请尽快办理<催促>", WebApp.sql("select MC from XSHY where XSHYID=" + room));
		assertEquals(2, num("select count(*) from XSHYCY where XSHYID=" + room + " and RYID in (" + from + "," + to + ")"));
		long xxid = num("select XXID from XX where XSHYID=" + room);
		// The text goes into NR wrapped in av:Paragraph and av:Run markup, not as JSON like the
		// system messages.
		assertEquals("<av:Paragraph><av:Run xml:lang=\"zh-cn\">合同审批</av:Run></av:Paragraph>", WebApp.sql("select NR from XX where XXID=" + xxid));
		assertEquals(1, num("select SFZM from XX where XXID=" + xxid));
		assertNotNull(WebApp.sql("select YDSJ from XXJSRY where XXID=" + xxid + " and RYID=" + from), "the sender's copy is read");
		assertNull(WebApp.sql("select YDSJ from XXJSRY where XXID=" + xxid + " and RYID=" + to));

		List<IGtPush.Push> pushes = pushesTo("cid-urge");
		assertEquals(1, pushes.size(), "the sender gets no push");
		assertEquals("有催办(1)", pushes.get(0).template.style.title);
		assertEquals("合同审批", pushes.get(0).template.style.text);
		Map<String, Object> data = json(pushes.get(0).template.transmissionContent);
		@SuppressWarnings("unchecked")
		Map<String, Object> param = (Map<String, Object>) data.get("data");
		assertEquals(22.0, param.get("type"));
		assertEquals((double) xxid, param.get("msgID"));
		assertEquals((double) num("select XXJSRYID from XXJSRY where XXID=" + xxid + " and RYID=" + to), param.get("memberID"));
		// The content pairs the message text with the receiver's unread urge count, here 1.
		assertEquals("{\"msg\":\"合同审批\",\"count\":1}", param.get("content"));
		assertEquals((double) room, param.get("xshyid"));
		assertEquals(11.0, param.get("xxlb"));

		// counted: unread urge messages of the user
		send(new ArrayList<>(List.of(to)), from, "请尽快办理", "合同审批2", "ht", 12L, 11, "{\"type\":\"obj\"}", false);
		assertEquals("有催办(2)", pushesTo("cid-urge").get(1).template.style.title);
		// With two unread, both the title and the content's msg carry 有催办(2).
		assertEquals("{\"msg\":\"有催办(2)\",\"count\":2}", ((Map<?, ?>) json(pushesTo("cid-urge").get(1).template.transmissionContent).get("data")).get("content"));
		WebApp.sql("update XXJSRY set YDSJ=now() where RYID=" + to);
		send(new ArrayList<>(List.of(to)), from, "请尽快办理", "合同审批3", "ht", 13L, 11, "{\"type\":\"obj\"}", false);
		assertEquals("有催办(1)", pushesTo("cid-urge").get(2).template.style.title, "read ones are not counted");
	}

	@Test
	void taskNoticesAreCountedAndRefreshByBpmMarksThemDone() throws Exception {
		long u = addUser("m_task");
		addDevice(u, "cid-task", 1, 51);
		// An open step (SHYJM 1) for the user, which the task messages below point to by DXID.
		WebApp.sql("insert into SH(SHRYID,SHYJM,CSC) values(" + u + ",1,'{}')");
		long shid = num("select max(SHID) from SH where SHRYID=" + u);
		List<BtcCmdB> desk = new ArrayList<>();
		List<BtcCmdB> mobile = new ArrayList<>();
		IoSession deskSession = session(u, desk);
		// The same user is connected on both sides, each with its own recording list.
		AppB.userMap.put(u, List.of(deskSession));
		AppB.mdUserMap.put(u, List.of(session(u, mobile)));
		try {
			// the home widget's row for the user's mobile device: page "dbgg" has news
			BtcU.modSxts(List.of(u), "dbgg", null);
			assertEquals(1, num("select SFTX from SXTS where RYID=" + u + " and SYDM='dbgg'"));

			// Two task notices with SFZM true: both are stored, the desktop session gets cmd 30
			// for each, the mobile session nothing, and no push is sent.
			send(new ArrayList<>(List.of(u)), null, "待办", "合同审批", "sh", shid, 61, null, true);
			send(new ArrayList<>(List.of(u)), null, "待办", "合同审批", "sh", shid, 61, null, true);
			assertEquals(2, num("select count(*) from XX,XXJSRY where XX.XXID=XXJSRY.XXID and RYID=" + u + " and XXLBM=61 and SFZM=1"));
			assertEquals(2, desk.size(), "scrolling task message to the desktop client");
			assertEquals(30, desk.get(0).cmd);
			Map<String, Object> m = json(desk.get(0).msgCont);
			assertEquals("61", m.get("xxlb"));
			assertEquals("sh", m.get("dxm"));
			assertEquals(List.of(), mobile, "task messages are not sent to the mobile side at once");
			assertEquals(List.of(), pushesTo("cid-task"));

			desk.clear();
			try (Db db = Db.makeConn()) {
				// sendTaskRt writes the open task count to the given session; msgContent is not
				// strict JSON, so it is compared as text.
				BtcU.sendTaskRt(u, deskSession, db);
			}
			assertEquals("{msg:\"有待办(2)\",count:2}", json(desk.get(0).msgCont).get("msgContent"));

			desk.clear();
			// The step is set to 51 first, so refreshByBpm no longer sees an open task and brings
			// every count to zero.
			WebApp.sql("update SH set SHYJM=51 where SHID=" + shid);
			BtcU.refreshByBpm(shid);
		} finally {
			AppB.userMap.remove(u);
			AppB.mdUserMap.remove(u);
		}
		assertEquals(2, num("select count(*) from XX,XXJSRY where XX.XXID=XXJSRY.XXID and RYID=" + u + " and DXID=" + shid + " and BLSJ is not null"));
		assertEquals(0, num("select SFTX from SXTS where RYID=" + u + " and SYDM='dbgg'"), "no open task left: the home count is cleared");
		// Desktop gets two writes, task count then urge count; mobile gets cmd 32 for the home
		// page dbgg with count 0, then the urge count.
		assertEquals(2, desk.size());
		assertEquals("{msg:\"有待办(0)\",count:0}", json(desk.get(0).msgCont).get("msgContent"));
		assertEquals("{msg:\"有催办(0)\",count:0}", json(desk.get(1).msgCont).get("msgContent"));
		assertEquals(2, mobile.size());
		assertEquals(32, mobile.get(0).cmd);
		Map<String, Object> home = json(mobile.get(0).msgCont);
		assertEquals(11.0, home.get("type"));
		assertEquals("dbgg", home.get("page"));
		assertEquals(0.0, home.get("count"));
		assertEquals("{msg:\"有催办(0)\",count:0}", json(mobile.get(1).msgCont).get("msgContent"));
	}

	@Test
	void longMessagesAreSentInPiecesOf500() throws Exception {
		List<BtcCmdB> got = new ArrayList<>();
		IoSession s = session(1, got);
		// 1201 characters: pieces of 500, 500 and 201, marked with sendState 2, 3 and 4, which
		// joined give back the input.
		String data = "a".repeat(500) + "b".repeat(500) + "c".repeat(201);
		BtcU.doSendMsg(new BtcCmdB(), data, s);
		assertEquals(List.of(2, 3, 4), got.stream().map(c -> c.sendState).collect(Collectors.toList()));
		assertEquals(List.of(500, 500, 201), got.stream().map(c -> c.msgCont.length()).collect(Collectors.toList()));
		assertEquals(data, got.stream().map(c -> c.msgCont).collect(Collectors.joining()));

		got.clear();
		// Exactly 500 characters, or null, goes in one write with sendState 1; null stays null in
		// msgCont.
		BtcU.doSendMsg(new BtcCmdB(), "x".repeat(500), s);
		BtcU.doSendMsg(new BtcCmdB(), null, s);
		assertEquals(List.of(1, 1), got.stream().map(c -> c.sendState).collect(Collectors.toList()));
		assertEquals(500, got.get(0).msgCont.length());
		assertNull(got.get(1).msgCont);
	}

	@Test
	void beaconLoginWithoutAConnectedClientIsRefused() throws Exception {
		addUser("m_beacon");
		// beaconpage with a device id asks for a login bound to a connected client; with no client
		// session registered for this user, the answer carries the refusal text.
		String page = new WebApp.Client().post("/service",
				Map.of("ssServ", "ss.login", "yhm", "m_beacon", "mm", "Good1234", "beaconpage", "1", "sbbs", "pc-1", "sbmc", "pc")).body();
		assertTrue(page.contains("本机器未存在客户端连接"), page);
	}
}
