/*
 * Adds nothing to IoHandlerAdapter, so every session event gets its default handling.
 */
package ss.btc;

import org.apache.mina.core.service.IoHandlerAdapter;

public class BtcMsgHandler extends IoHandlerAdapter {
}
