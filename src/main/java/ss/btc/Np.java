/*
 * Sends mobile push notifications through the push SDK's IGtPush client. pushMsg looks up a user's
 * client id in RYSB. doPushMsg then wraps makeNoticeDef's template in a single-target message and
 * sends it through the client that makeInstance creates once and caches. Failures are printed or
 * logged, never thrown, so callers get no signal of delivery.
 */
package ss.btc;

import base.SsC;

import com.gexin.rp.sdk.base.IPushResult;
import com.gexin.rp.sdk.base.impl.SingleMessage;
import com.gexin.rp.sdk.base.impl.Target;
import com.gexin.rp.sdk.base.payload.APNPayload;
import com.gexin.rp.sdk.http.IGtPush;
import com.gexin.rp.sdk.template.NotificationTemplate;
import com.gexin.rp.sdk.template.style.Style0;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.db.Db;
import ss.db.SqlCmd;
import ss.log.SsLog;

public class Np {
    private static IGtPush instance;
    private static final Logger log4j = LogManager.getLogger(Np.class);

    /**
     * 发送个推消息
     *
     * @param ryid
     * @param pushParam
     * @param title
     * @param content
     */
    public static void pushMsg(long ryid, Map<String, Object> pushParam, String title, String content) {
        Db gdba = null;
        try {
            SsLog.print("发送个推消息给 " + ryid + "，" + title + "，" + content);
            // Opens its own connection, which the finally block closes on every path.
            gdba = Db.makeConn();
            // Only rows with a non-null TSBS and SFJSXX equal to 1 count as receiving devices.
            String sql = "select * from RYSB where RYID=:ryid and TSBS is not null and SFJSXX=1";
            SqlCmd sqlCmd = new SqlCmd(sql);
            sqlCmd.wrLongParm("ryid", ryid);
            gdba.doSelByC(sqlCmd);
            if (gdba.rowNum > 0) {
                // A single tsbs value is read, so even with several matching rows only one client
                // id gets the message.
                String clientid = gdba.rdStrCol("tsbs");   // 个推返回的clientid
                // The same map serves as both the Android data and the iOS custom payload.
                doPushMsg(clientid, pushParam, pushParam, title, content);
            } else {
                SsLog.print("人员 " + ryid + "没有接收设备");
            }
        } catch (Exception e) {
            log4j.error("Np.pushMsg() 异常", e);
        } finally {
            if (gdba != null)
                gdba.close();
        }
    }

    /**
     * 发送个推消息，准备好参数后调用此方法
     *
     * @param clientId		唯一ID号
     * @param androidParam	传给android的参数
     * @param iosParam		传给ios的参数
     * @param title			标题
     * @param content		内容
     */
    public static void doPushMsg(String clientId, Map<String, Object> androidParam, Map<String, Object> iosParam, String title, String content) {
        Target target = new Target();
        target.setAppId(SsC.NP_appId);
        target.setClientId(clientId);

        NotificationTemplate template = makeNoticeDef(androidParam, iosParam, title, content);

        SingleMessage message = new SingleMessage();
        message.setData(template);
        message.setOffline(true);
        // 24 * 3600 * 1000 = 86,400,000 ms, so the message is held for an offline client for 24
        // hours.
        message.setOfflineExpireTime(24 * 3600 * 1000);
        message.setPushNetWorkType(0);

        IPushResult ret = null;
        try {
            // A null client triggers one more makeInstance call. If sending throws, the message is
            // printed and the send is retried once, and a failure of that retry is also only
            // printed.
            IGtPush iGtPush = makeInstance();
            if (iGtPush != null) {
                ret = iGtPush.pushMessageToSingle(message, target);
            } else {
                iGtPush = makeInstance();
                if (iGtPush != null) {
                    ret = iGtPush.pushMessageToSingle(message, target);
                } else {
                    SsLog.print("getPushInstance失败，为null");
                }
            }
        } catch (Exception e) {
            SsLog.print(e.getMessage());
            try {
                ret = makeInstance().pushMessageToSingle(message, target);
            } catch (Exception e1) {
                SsLog.print(e1.toString());
            }
        }

        // ret stays null when no client could be made or every send attempt failed.
        if (ret != null) {
            SsLog.print(ret.getResponse().toString());
        } else {
            SsLog.print("服务器响应异常");
        }
    }

    /**
     * Builds one template carrying the same title and content three ways. These are the Style0
     * notification, a JSON transmission body with androidParam under "data", and an APN payload
     * with iosParam as JSON under the custom key "payload".
     */
    private static NotificationTemplate makeNoticeDef(Map<String, Object> androidParam, Map<String, Object> iosParam, String title, String content) {
        NotificationTemplate template = new NotificationTemplate();
        template.setAppId(SsC.NP_appId);
        template.setAppkey(SsC.NP_appKey);

        Style0 style = new Style0();
        style.setTitle(title);
        style.setText(content);
        style.setRing(true);
        style.setVibrate(true);
        style.setClearable(true);
        style.setChannelLevel(4);

        template.setStyle(style);

        Gson gson = new Gson();

        // android参数
        Map<String, Object> transContent = new HashMap<>();
        transContent.put("title", title);
        transContent.put("content", content);
        transContent.put("data", androidParam);
        template.setTransmissionContent(gson.toJson(transContent));
        template.setTransmissionType(1);

        // IOS 离线推送需添加 APNPayload
        APNPayload payload = new APNPayload();
        payload.setAutoBadge("+1");
        payload.setContentAvailable(1);
        payload.setSound("default");
        payload.setCategory("$由客户端定义");

        APNPayload.DictionaryAlertMsg dam = new APNPayload.DictionaryAlertMsg();
        dam.setTitle(title);
        dam.setBody(content);
        // Without iosParam, the APN payload carries only alert, badge, sound and category.
        if (iosParam != null)
            payload.addCustomMsg("payload", gson.toJson(iosParam));

        payload.setAlertMsg(dam);
        template.setAPNInfo(payload);

        return template;
    }

    /**
     * Creates the client on first use and reuses it. A constructor failure is printed and leaves
     * instance null, so the next call tries again.
     */
    public static IGtPush makeInstance() {
        if (instance == null) {
            try {
                instance = new IGtPush(SsC.NP_appKey, SsC.NP_masterSecret);
            } catch (Exception e) {
                instance = null;
                SsLog.print(e.getMessage());
            }
        }
        return instance;
    }
}
