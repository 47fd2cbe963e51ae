/*
 * Serializable broadcast from server to client, carrying a numeric type such as SktC.BRD_closeType
 * and a payload. ClientHandler passes it to Client.handleBrd.
 */
package ss.skt;

import java.io.Serializable;

import ss.cmn.str.StrUuid;

public class ServerBrdB implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Each instance gets its own prefixed UUID.
	 */
	private final String id = "BROADCAST-" + StrUuid.makeUuid();

	public final Serializable msg;

	public final int type;

	public ServerBrdB(int type, Serializable msg) {
		this.msg = msg;
		this.type = type;
	}
}
