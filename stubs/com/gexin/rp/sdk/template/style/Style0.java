/*
 * Stand-in for the Getui (个推) push SDK com.gexin.platform:gexin-rp-sdk-http, which no registry serves.
 * Only what ss.btc.Np calls. It sends nothing: IGtPush keeps each push in IGtPush.pushList.
 */
package com.gexin.rp.sdk.template.style;

/**
 * How an Android notification looks.
 */
public class Style0 {

	public String title;
	public String text;
	public boolean ring;
	public boolean vibrate;
	public boolean clearable;
	public int channelLevel;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setRing(boolean ring) {
		this.ring = ring;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	public void setClearable(boolean clearable) {
		this.clearable = clearable;
	}

	public void setChannelLevel(int channelLevel) {
		this.channelLevel = channelLevel;
	}
}
