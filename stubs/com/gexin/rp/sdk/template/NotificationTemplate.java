/*
 * Stand-in for the Getui (个推) push SDK com.gexin.platform:gexin-rp-sdk-http, which no registry serves.
 * Only what ss.btc.Np calls. It sends nothing: IGtPush keeps each push in IGtPush.pushList.
 */
package com.gexin.rp.sdk.template;

import com.gexin.rp.sdk.base.payload.APNPayload;
import com.gexin.rp.sdk.template.style.Style0;

/**
 * A notification: its Android style and transmission content, and its iOS payload.
 */
public class NotificationTemplate {

	public String appId;
	public String appkey;
	public Style0 style;
	public String transmissionContent;
	/** 1: the app is launched when the notification is tapped */
	public int transmissionType;
	public APNPayload apnInfo;

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public void setStyle(Style0 style) {
		this.style = style;
	}

	public void setTransmissionContent(String transmissionContent) {
		this.transmissionContent = transmissionContent;
	}

	public void setTransmissionType(int transmissionType) {
		this.transmissionType = transmissionType;
	}

	public void setAPNInfo(APNPayload apnInfo) {
		this.apnInfo = apnInfo;
	}
}
