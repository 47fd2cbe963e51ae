/*
 * Stand-in for the server that the ss.skt client (ClientMgr, SktClient) talks to, which is not part of
 * this project: a MINA acceptor with TLS that asks for the client's certificate, and the client's object
 * codec. It answers each ss.skt.Req with a Resp(200) whose respMap holds the url and each parameter (its
 * values joined by ","), except a Req to "/noAnswer", which it never answers. brdClose() sends the close
 * broadcast (ServerBrdB of type SktC.BRD_closeType) to every connected client.
 * Its key: a PKCS12 file with the server's key and chain and the root it trusts client certificates from
 * (server.p12 from stubs/sktstub/mkstore.sh, password base.SsC.DCERT_keyStorePwd).
 *
 * Start: new SktServer(p12, password).start(host, port) from a test, or by itself on base.SsC.SKT_host and
 * SKT_port (127.0.0.1:9123 by default), where each line typed broadcasts a close and the end of input stops it:
 *   mvn -q compile exec:java -Dexec.mainClass=sktstub.SktServer [-Dexec.args=KEYDIR]   (KEYDIR: target/dcert)
 */
package sktstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import base.SsC;
import ss.skt.Req;
import ss.skt.Resp;
import ss.skt.ServerBrdB;
import ss.skt.SktC;

public class SktServer extends IoHandlerAdapter {

	private final NioSocketAcceptor acceptor = new NioSocketAcceptor();

	public SktServer(File p12, String password) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SslFilter ssl = new SslFilter(ctx);
		ssl.setNeedClientAuth(true);
		acceptor.getFilterChain().addLast("ssl", ssl);
		ObjectSerializationCodecFactory codec = new ObjectSerializationCodecFactory();
		codec.setDecoderMaxObjectSize(Integer.MAX_VALUE);
		codec.setEncoderMaxObjectSize(Integer.MAX_VALUE);
		codec.accept("ss.skt.*", "java.util.*", "java.lang.*", "[Ljava.lang.String;");
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
		acceptor.setHandler(this);
	}

	/** Returns the port it listens on (port 0 takes a free one). */
	public int start(String host, int port) throws IOException {
		acceptor.bind(new InetSocketAddress(host, port));
		return acceptor.getLocalAddress().getPort();
	}

	public void stop() {
		acceptor.dispose(true);
	}

	public void brdClose() {
		acceptor.broadcast(new ServerBrdB(SktC.BRD_closeType, "服务器关闭连接"));
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		Req req = (Req) message;
		if ("/noAnswer".equals(req.url)) {
			return;
		}
		Resp resp = new Resp(200, req.reqId);
		resp.respMap.put("url", req.url);
		req.parmMap.forEach((k, v) -> resp.respMap.put(k, String.join(",", v)));
		session.write(resp);
	}

	public static void main(String[] args) throws Exception {
		SktServer server = new SktServer(new File(args.length > 0 ? args[0] : "target/dcert", "server.p12"), SsC.DCERT_keyStorePwd);
		int port = server.start(SsC.SKT_host, SsC.SKT_port);
		System.out.println("SktServer on " + SsC.SKT_host + ":" + port + " (Enter: broadcast a close; end of input: stop)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (in.readLine() != null) {
			server.brdClose();
		}
		server.stop();
	}
}
