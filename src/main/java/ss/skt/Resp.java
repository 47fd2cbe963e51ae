/*
 * Serializable reply matched to its request by reqId. It carries a status code and a mutable map
 * of result values.
 */
package ss.skt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Resp implements Serializable {
	private static final long serialVersionUID = 1L;
	public final int respCode;

	public final String reqId;

	public final Map<String, Object> respMap;

	public Resp(int reqCode, String reqId) {
		this.reqId = Objects.requireNonNull(reqId);
		this.respCode = reqCode;
		this.respMap = new HashMap<>();
	}

	/**
	 * Built locally rather than received: it uses SktC.REQ_timeoutCode and puts a message under
	 * "msg". ReqLock starts from this value.
	 */
	public static Resp timeoutResp(Req req) {
		Resp resp = new Resp(SktC.REQ_timeoutCode, req.reqId);
		resp.respMap.put("msg", "请求超时");
		return resp;
	}
}
