/*
 * Abstract base for a connection to one ip and port under an app name. Subclasses supply the
 * transport through sendReq, chkConn, makeConn and disconn, and close ties them together. Closing
 * may first send a close request, then disconnects and sets isClose, which ClientMgr reads to
 * decide whether to build a fresh client.
 */
package ss.skt;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.Objects;

import ss.log.SsLog;

public abstract class Client implements Closeable {

	public final String ip;
	public final int port;

	public final String appName;

	public boolean isClose = false;

	protected Client(String appName, String ip, int port) {
		this.ip = ip;
		this.appName = appName;
		this.port = port;
	}

	abstract public void handleBrd(Sess sess, ServerBrdB brd) throws IOException;

	abstract public ss.skt.Resp sendReq(Req req, int timeout) throws IOException;

	abstract protected boolean chkConn();

	abstract public void makeConn() throws IOException;

	abstract protected void disconn();

	@Override
	final public void close() throws IOException {
		close(true);
	}

	/**
	 * isBrd false lets event handlers close without sending anything. A close request goes out
	 * only when chkConn reports a live connection. disconn and isClose follow in both branches
	 * unless sendReq throws.
	 */
	protected void close(boolean isBrd) throws IOException {
		if (!chkConn()) {
			SsLog.print("越过 close 请求");
		} else if (isBrd) {
			SsLog.print("发送 close 请求");
			this.sendReq(new Req(SktC.URL_close, Collections.emptyMap()), SktC.REQ_waitTime);
		}
		this.disconn();
		isClose = true;
	}

	static String cmptClientId(String ip, int port) {
		Objects.requireNonNull(ip);
		if ("127.0.0.1".equals(ip)) {
			ip = "localhost";
		}
		String clientId = ip + ':' + port;
		return clientId;
	}
}
