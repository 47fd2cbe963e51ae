/*
 * Stand-in for the Getui (个推) push SDK com.gexin.platform:gexin-rp-sdk-http, which no registry serves.
 * Only what ss.btc.Np calls. It sends nothing: IGtPush keeps each push in IGtPush.pushList.
 */
package com.gexin.rp.sdk.base.impl;

import com.gexin.rp.sdk.template.NotificationTemplate;

/**
 * A message for one target.
 */
public class SingleMessage {

	public NotificationTemplate data;
	public boolean offline;
	/** milliseconds an offline message is kept */
	public long offlineExpireTime;
	/** 0: any network */
	public int pushNetWorkType;

	public void setData(NotificationTemplate data) {
		this.data = data;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public void setOfflineExpireTime(long offlineExpireTime) {
		this.offlineExpireTime = offlineExpireTime;
	}

	public void setPushNetWorkType(int pushNetWorkType) {
		this.pushNetWorkType = pushNetWorkType;
	}
}
