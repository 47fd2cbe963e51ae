/*
 * Wraps a MINA IoSession, held in a final field, behind the Sess interface.
 */
package ss.skt.impl;

import org.apache.mina.core.session.IoSession;

import ss.skt.Sess;

/**
 * 会话。
 */
public class SktSess implements Sess {

	private final IoSession ioSession;
	
	/**
	 * 创建会话。
	 *
	 * @param session IoSession
	 */
	public SktSess(IoSession session){
		ioSession=session;
	}
}
