/*
 * Stand-in for the Getui (个推) push SDK com.gexin.platform:gexin-rp-sdk-http, which no registry serves.
 * Only what ss.btc.Np calls. It sends nothing: IGtPush keeps each push in IGtPush.pushList.
 */
package com.gexin.rp.sdk.base.impl;

/**
 * Whom a message goes to: one client (device) of one app.
 */
public class Target {

	public String appId;
	public String clientId;

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
}
