/*
 * MINA event handler for one SktClient. Each Resp goes to SktU to wake the thread waiting on that
 * reqId, and each broadcast goes to the client's handleBrd wrapped in an SktSess. SSL failures and
 * closed sessions close the client without sending a close request. The session attributes set
 * here are the ones SktU's chkSessClose and rdSSLException read later.
 */
package ss.skt;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

import ss.log.SsLog;
import ss.skt.impl.SktClient;
import ss.skt.impl.SktSess;

public class ClientHandler extends IoHandlerAdapter {

	private final SktClient sktClient;
	private static final Logger log4j = org.apache.logging.log4j.LogManager.getLogger(ClientHandler.class);

	public ClientHandler(SktClient sktClient) {
		this.sktClient = sktClient;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws IOException {
		// Only SSL failures are acted on. The exception is stored on the session so rdSSLException
		// can return it, and close(false) avoids writing over the failing link.
		if (cause instanceof SSLException) {
			SsLog.log("XXXXXXXX，SSL 连接失败。连接将断开");
			log4j.error("ClientHandler.exceptionCaught() 异常", cause);
			session.setAttribute(SktC.SESS_sslExc, cause);
			sktClient.close(false);
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		if (message instanceof Resp) {
			// Returns null when no waiter is registered, for example after the waiter's timeout
			// has already removed its lock.
			ReqLock lock = SktU.notifyResp((Resp) message);
			SsLog.print("收到消息：\n" + lock);
		}
		if (message instanceof ServerBrdB) {
			sktClient.handleBrd(new SktSess(session), (ServerBrdB) message);
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		System.out.println("[NIO Client]>> sessionClosed");
		// The client is closed first, then the session is flagged CLOSED so chkSessClose reports
		// it.
		sktClient.close(false);
		SktU.wrCloseByIoSession(session);
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		SsLog.print("[NIO Client]>> sessionCreated");
	}

}
