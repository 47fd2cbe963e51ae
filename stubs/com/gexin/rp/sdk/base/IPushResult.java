/*
 * Stand-in for the Getui (个推) push SDK com.gexin.platform:gexin-rp-sdk-http, which no registry serves.
 * Only what ss.btc.Np calls. It sends nothing: IGtPush keeps each push in IGtPush.pushList.
 */
package com.gexin.rp.sdk.base;

import java.util.Map;

/**
 * The push service's answer.
 */
public interface IPushResult {

	Map<String, Object> getResponse();
}
