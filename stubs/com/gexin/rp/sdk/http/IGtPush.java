/*
 * Stand-in for the Getui (个推) push SDK com.gexin.platform:gexin-rp-sdk-http, which no registry serves.
 * Only what ss.btc.Np calls. It sends nothing: IGtPush keeps each push in IGtPush.pushList.
 */
package com.gexin.rp.sdk.http;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.gexin.rp.sdk.base.IPushResult;
import com.gexin.rp.sdk.base.impl.SingleMessage;
import com.gexin.rp.sdk.base.impl.Target;
import com.gexin.rp.sdk.base.payload.APNPayload;
import com.gexin.rp.sdk.template.NotificationTemplate;

/**
 * The push service client. Pushing records the push in pushList and answers
 * {"result":"ok","taskId":...}.
 */
public class IGtPush {

	/**
	 * One push as asked for.
	 */
	public static class Push {
		public final String appKey;
		public final String clientId;
		public final NotificationTemplate template;
		public final APNPayload payload;
		public final SingleMessage message;

		Push(String appKey, SingleMessage message, Target target) {
			this.appKey = appKey;
			this.clientId = target.clientId;
			this.template = message.data;
			this.payload = message.data == null ? null : message.data.apnInfo;
			this.message = message;
		}
	}

	/** every push so far, oldest first */
	public static final List<Push> pushList = new CopyOnWriteArrayList<>();

	private static final AtomicLong taskSeq = new AtomicLong();

	private final String appKey;

	/**
	 * masterSecret is ignored here, unlike the Getui client, which authenticates with it.
	 */
	public IGtPush(String appKey, String masterSecret) {
		this.appKey = appKey;
	}

	public IPushResult pushMessageToSingle(SingleMessage message, Target target) {
		pushList.add(new Push(appKey, message, target));
		Map<String, Object> response = Map.of("result", "ok", "taskId", "OSS-" + taskSeq.incrementAndGet());
		return () -> response;
	}
}
