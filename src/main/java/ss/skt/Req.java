/*
 * Serializable request written to the session. It carries a url, a read-only parameter map and a
 * fresh UUID reqId, which SktU uses to pair the reply with its waiting sender.
 */
package ss.skt;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import ss.cmn.str.StrUuid;

public class Req implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String reqId;

	public final String url;

	public final Map<String, String[]> parmMap;

	public Req(String apiName, Map<String, String[]> param) {
		this.url = apiName;
		this.reqId = StrUuid.makeUuid();
		// A null map becomes empty. The unmodifiable wrapper is a view, so later changes the
		// caller makes to the passed map still show through.
		param = Optional.ofNullable(param).orElseGet(Collections::emptyMap);
		this.parmMap = Collections.unmodifiableMap(param);
	}
}
