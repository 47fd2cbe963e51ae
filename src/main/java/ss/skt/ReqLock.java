/*
 * Monitor object that a sender waits on in SktU.sendReq until notifyResp stores the matching
 * reply. Timestamps are recorded around the wait.
 */
package ss.skt;

public class ReqLock {

	private final String reqId;

	private final Req req;

	public Resp resp;

	private long begLockTime;

	private long endLockTime;

	public ReqLock(Req req) {
		this.reqId = req.reqId;
		this.req = req;
		// The lock starts with a timeout response, so a wait that ends without notification
		// returns that response.
		this.resp = Resp.timeoutResp(req);
	}

	public void startLock() {
		begLockTime = System.currentTimeMillis();
	}

	public void stopLock() {
		endLockTime = System.currentTimeMillis();
	}
}
