/*
 * Request and response plumbing plus session checks over MINA. sendReq registers a ReqLock under
 * the request id, writes the request and waits on the lock. When a Resp arrives, ClientHandler
 * calls notifyResp, which stores the reply and wakes the waiter. The remaining methods read
 * connect futures and the CLOSED and SSLEXCEPTION session attributes that ClientHandler sets.
 */
package ss.skt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;

import ss.log.SsLog;

public class SktU {

	private static final Map<String, ReqLock> reqLockMap = new ConcurrentHashMap<>();

	public static Resp sendReq(IoSession session, Req req, int timeout) {

		ReqLock reqLock = new ReqLock(req);
		// The lock is registered before the write, so a reply that arrives at once still finds it.
		reqLockMap.put(req.reqId, reqLock);
		session.write(req);

		try {
			synchronized (reqLock) {
				reqLock.startLock();
				// wait returns on notify, on timeout or on a spurious wakeup, and in each case the
				// stored resp is returned, which is the timeout response if none arrived. A
				// timeout of 0 waits with no limit.
				reqLock.wait(timeout);
			}
		} catch (InterruptedException e) {
			// Interruption is rethrown unchecked, and the finally block still removes the lock.
			throw new RuntimeException(e);
		} finally {
			reqLock.stopLock();
			// Removal in finally means a late reply finds no lock, and notifyResp then returns
			// null.
			reqLockMap.remove(req.reqId);
		}

		return reqLock.resp;
	}

	public static boolean chkSess(ConnectFuture future) {
		if (!chkFuture(future)) {
			return false;
		}

		IoSession session = future.getSession();

		if (session == null) {
			return false;
		}

		boolean isSecured = session.isSecured();
		boolean isClosing = session.isClosing();
		boolean chkSessClose = chkSessClose(session);
		String string = "Check Session：Secured = " + isSecured + "，Closing = " + isClosing + "，Closed = " + chkSessClose;
		SsLog.print(string);
		// A usable session must come from a done, connected, exception-free future, be secured,
		// not be closing, and not be flagged CLOSED.
		return !isClosing && isSecured && !chkSessClose;
	}

	public static boolean chkFuture(ConnectFuture future) {
		if (future == null) {
			return false;
		}
		boolean isDone = future.isDone();
		boolean isConnected = future.isConnected();
		boolean isException = future.getException() != null;
		String string = "Check Future：Done = " + isDone + "，Connected = " + isConnected + "，Exception = " + isException;
		SsLog.print(string);
		boolean chkFuture = isDone && isConnected && !isException;
		return chkFuture;
	}

	public static boolean chkSessClose(ConnectFuture future) {
		if (!chkFuture(future)) {
			// A failed future or a missing session counts as closed.
			return true;
		}

		IoSession session = future.getSession();

		if (session == null) {
			return true;
		}

		return session.isClosing() || chkSessClose(session);

	}

	public static boolean chkSessClose(IoSession session) {
		// The attribute is either Boolean true or absent, which gives the default false.
		// String.valueOf followed by parseBoolean treats anything but "true" (ignoring case) as
		// not closed.
		return session == null || Boolean.parseBoolean(String.valueOf(session.getAttribute(SktC.SESS_close, false)));
	}

	public static SSLException rdSSLException(ConnectFuture future) {
		if (future == null) {
			return null;
		}
		if (future.getSession() == null) {
			return null;
		}
		// Returns whatever ClientHandler stored from an SSLException, or null when nothing was
		// recorded.
		return (SSLException) future.getSession().getAttribute(SktC.SESS_sslExc);
	}

	public static ReqLock notifyResp(Resp resp) {
		ReqLock sendQueue = SktU.reqLockMap.get(resp.reqId);
		if (sendQueue != null) {
			synchronized (sendQueue) {
				sendQueue.resp = resp;
				// notify requires holding the lock's monitor and wakes the thread waiting in
				// sendReq.
				sendQueue.notify();
			}
		}
		return sendQueue;
	}

	public static void wrCloseByIoSession(IoSession session) {
		if (session == null) {
			return;
		}

		session.setAttribute(SktC.SESS_close, true);
	}
}
