/*
 * Stand-in for the Getui (个推) push SDK com.gexin.platform:gexin-rp-sdk-http, which no registry serves.
 * Only what ss.btc.Np calls. It sends nothing: IGtPush keeps each push in IGtPush.pushList.
 */
package com.gexin.rp.sdk.base.payload;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The payload for iOS (APNs) offline delivery.
 */
public class APNPayload {

	public String autoBadge;
	public int contentAvailable;
	public String sound;
	public String category;
	public DictionaryAlertMsg alertMsg;
	public final Map<String, Object> customMsg = new LinkedHashMap<>();

	public void setAutoBadge(String autoBadge) {
		this.autoBadge = autoBadge;
	}

	public void setContentAvailable(int contentAvailable) {
		this.contentAvailable = contentAvailable;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setAlertMsg(DictionaryAlertMsg alertMsg) {
		this.alertMsg = alertMsg;
	}

	public void addCustomMsg(String key, Object value) {
		customMsg.put(key, value);
	}

	/**
	 * The alert shown on the device.
	 */
	public static class DictionaryAlertMsg {

		public String title;
		public String body;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setBody(String body) {
			this.body = body;
		}
	}
}
