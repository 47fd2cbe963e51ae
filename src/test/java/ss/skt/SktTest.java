package ss.skt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import base.SsC;
import ss.AppB;
import sktstub.SktServer;

/**
 * The client against the stand-in server on 127.0.0.1, with keys made for this run by the README's
 * script: "a" is this machine (its store sktA trusts a's server and b's server, its store sktC also b's
 * root), "b" another machine with a root of its own.
 */
class SktTest {
	static File dir;
	static SktServer server;
	static int port;

	static void mkstore(String keyDir, String store, String... peers) throws Exception {
		// The script's arguments are key folder, store, password, then the peer certificates to
		// trust. An exit code other than 0 fails the setup.
		List<String> cmd = new ArrayList<>(List.of("bash", new File("stubs/sktstub/mkstore.sh").getAbsolutePath(), keyDir, store, SsC.DCERT_keyStorePwd));
		cmd.addAll(List.of(peers));
		// Runs in dir so that relative paths resolve there. inheritIO shows the script's output.
		assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
	}

	static SktServer startServer(String p12) throws Exception {
		return new SktServer(new File(dir, p12), SsC.DCERT_keyStorePwd);
	}

	@BeforeAll
	static void keysAndServer() throws Exception {
		dir = Files.createTempDirectory("skt").toFile();
		// Points the client's key stores at this run's folder. It must be set before any
		// ClientMgr.
		AppB.dcertStoreDir = dir + "/store/";
		// b's keys come first, since a's stores trust b/server.pem and b/root.pem.
		mkstore("b", "b/store");
		mkstore("a", "store/sktA", "b/server.pem");
		mkstore("a", "store/sktC", "b/server.pem", "b/root.pem");
		server = startServer("a/server.p12");
		// Port 0 lets the server pick a free port and return it.
		port = server.start("127.0.0.1", 0);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void connectsSendsGetsItsAnswerAndCloses() throws Exception {
		ClientMgr mgr = new ClientMgr("sktA");
		Client client = mgr.makeConn("127.0.0.1", port);
		// The same address gives the same client while it is open.
		assertSame(client, mgr.makeConn("127.0.0.1", port), "one client per address");
		Req req = new Req("/echo", Map.of("a", new String[] { "1", "2" }));
		Resp resp = client.sendReq(req, 5000);
		assertEquals(200, resp.respCode);
		// The reply carries the request's id, which is how it is matched to its request.
		assertEquals(req.reqId, resp.reqId);
		// The echo joins repeated values with commas: {"1","2"} comes back as "1,2".
		assertEquals(Map.of("url", "/echo", "a", "1,2"), resp.respMap);

		client.close();
		assertTrue(client.isClose);
		Client again = mgr.makeConn("127.0.0.1", port);
		assertNotSame(client, again, "a closed client is replaced");
		assertEquals(200, again.sendReq(new Req("/again", null), 5000).respCode);
		again.close();
	}

	@Test
	void requestWithNoAnswerTimesOut() throws Exception {
		Client client = new ClientMgr("sktA").makeConn("127.0.0.1", port);
		long t = System.currentTimeMillis();
		Resp resp = client.sendReq(new Req("/noAnswer", null), 500);
		// sendReq waits the whole timeout, then returns the timeout code instead of throwing.
		assertTrue(System.currentTimeMillis() - t >= 500);
		assertEquals(SktC.REQ_timeoutCode, resp.respCode);
		assertEquals("请求超时", resp.respMap.get("msg"));
		client.close();
	}

	@Test
	void closeBroadcastClosesTheClient() throws Exception {
		ClientMgr mgr = new ClientMgr("sktA");
		Client client = mgr.makeConn("127.0.0.1", port);
		server.brdClose();
		// The close broadcast arrives on its own, so this polls for up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && !client.isClose; i++) {
			Thread.sleep(100);
		}
		assertTrue(client.isClose);
		Client again = mgr.makeConn("127.0.0.1", port);
		assertNotSame(client, again);
		assertEquals(200, again.sendReq(new Req("/again", null), 5000).respCode);
		again.close();
	}

	/**
	 * chkCert's rules, each refusing the handshake with a peer: its certificate must be trusted, must
	 * come from this machine's root, and its issuer must not be trusted. The connect fails with
	 * "session 创建失败" whatever the reason, so each peer's chain is also given to chkCert for the rule.
	 */
	@Test
	void peersTheCertificateRulesRefuseAreRefused() throws Exception {
		// b's client certificate is in neither of a's stores.
		refused("sktA", "b/client.p12", "验证失败，找不到对应的信任证书");
		// sktA trusts b's server, but b's certificate does not come from a's root.
		refused("sktA", "b/server.p12", "Signature does not match");
		// sktC also trusts b's root, and a trusted issuer is refused.
		refused("sktC", "b/server.p12", "验证失败，该证书的颁发者不允许颁发证书的");
	}

	static void refused(String app, String p12, String why) throws Exception {
		SktServer peer = startServer(p12);
		try {
			int p = peer.start("127.0.0.1", 0);
			// A new ClientMgr each time, so no client is reused from an earlier peer.
			assertThrows(RuntimeException.class, () -> new ClientMgr(app).makeConn("127.0.0.1", p));
		} finally {
			peer.stop();
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, p12))) {
			ks.load(in, SsC.DCERT_keyStorePwd.toCharArray());
		}
		// The alias is the file name without .p12: "b/client.p12" gives "client".
		Certificate[] chain = ks.getCertificateChain(new File(p12).getName().replace(".p12", ""));
		CertificateException e = assertThrows(CertificateException.class,
				() -> KeyStoreMgr.fetchKeyStoreMgr(app).chkCert(Arrays.copyOf(chain, chain.length, X509Certificate[].class)));
		assertTrue(e.getMessage().contains(why), e.getMessage());
	}
}
