/*
 * Calls the WeChat Official Account, Mini Program and WeCom HTTP APIs through one shared Apache
 * HttpClient. Every call goes through getJo or postJo, then runReq, which returns the parsed JSON
 * object. rdStr pulls out a required string, or logs the error and returns null. rdErrMsg turns a
 * non-zero errcode into readable text. Tokens are never cached: each WeCom call and each template
 * send fetches a new access token first. The send methods build JSON bodies from business objects
 * and object-field definitions, where display values come from ObjU.toPlayDescByFieldVal.
 */
package ss.co.wechat;

import base.SsC;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.db.DbU;
import ss.db.Po;
import ss.ext.ExtMsgB;
import ss.obj.ObjB;
import ss.obj.ObjFieldB;
import ss.obj.ObjU;
import ss.serv.ServC;

/**
 * 微信公众号、小程序与企业微信的接口调用。接口地址取自 SsC.WX_api、SsC.WX_qyapi
 */
public class WechatU {

	private static final Logger log4j = LogManager.getLogger(WechatU.class);

	/**
	 * A single client is created at class load and reused for every request; each response is
	 * closed in runReq, while the client itself is never closed.
	 */
	private static final CloseableHttpClient httpClient = HttpClients.createDefault();

	/**
	 * 小程序登录 code 换 openid（jscode2session）；取不到时返回 null
	 */
	public static String rdWechatpOpenid(String code) throws IOException {
		JsonObject jo = getJo(SsC.WX_api + "/sns/jscode2session?appid=" + enc(SsC.WXP_appId) + "&secret=" + enc(SsC.WXP_secret)
				+ "&js_code=" + enc(code) + "&grant_type=authorization_code");
		return rdStr(jo, "openid", "WechatU.rdWechatpOpenid()");
	}

	/**
	 * 公众号网页授权 code 换 openid；取不到时返回 null
	 */
	public static String rdWechatOpenid(String code) throws IOException {
		JsonObject jo = getJo(SsC.WX_api + "/sns/oauth2/access_token?appid=" + enc(SsC.WX_appId) + "&secret=" + enc(SsC.WX_secret)
				+ "&code=" + enc(code) + "&grant_type=authorization_code");
		return rdStr(jo, "openid", "WechatU.rdWechatOpenid()");
	}

	/**
	 * 企业微信网页授权 code 换成员 userid；取不到（含非企业成员）时返回 null
	 */
	public static String rdWecomUserid(String code) throws IOException {
		// A new WeCom access token is requested before every code exchange, which costs two HTTP
		// round trips per call.
		JsonObject jo = getJo(SsC.WX_qyapi + "/cgi-bin/auth/getuserinfo?access_token=" + enc(rdWecomToken()) + "&code=" + enc(code));
		return rdStr(jo, "userid", "WechatU.rdWecomUserid()");
	}

	/**
	 * 公众号稳定版 access_token；url 为 stable_token 接口地址。取不到时返回 null
	 */
	public static String rdStableToken(String url) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("grant_type", "client_credential");
		body.addProperty("appid", SsC.WX_appId);
		body.addProperty("secret", SsC.WX_secret);
		body.addProperty("force_refresh", false);
		return rdStr(postJo(url, body), "access_token", "WechatU.rdStableToken()");
	}

	/**
	 * openid 对应的用户是否关注了公众号
	 */
	public static boolean isSubWechat(String accessToken, String openid) throws IOException {
		JsonObject jo = getJo(SsC.WX_api + "/cgi-bin/user/info?access_token=" + enc(accessToken) + "&openid=" + enc(openid) + "&lang=zh_CN");
		JsonElement sub = jo.get("subscribe");
		if (sub == null) {
			log4j.error("WechatU.isSubWechat() 失败：" + jo);
			return false;
		}
		// Only a subscribe value of exactly 1 counts as subscribed; 0 or any other number yields
		// false.
		return sub.getAsInt() == 1;
	}

	/**
	 * 企业微信消息内容：contDef 是逗号分隔的字段名，每个字段一行“描述：显示值”
	 */
	public static String combWecomMsgCont(Po bean, ObjB obj, String contDef) throws Exception {
		StringBuilder cont = new StringBuilder();
		// A field name in contDef that is missing from obj.fieldMap makes field null, and the loop
		// then fails on field.desc. A value with no display text is written as empty rather than
		// "null".
		for (String name : contDef.split(",")) {
			ObjFieldB field = obj.fieldMap.get(name.trim());
			cont.append("<div class=\"normal\">").append(field.desc).append("：")
					.append(StringUtils.defaultString(ObjU.toPlayDescByFieldVal(DbU.rdFieldValByPo(field.name, bean), field)))
					.append("</div>");
		}
		return cont.toString();
	}

	/**
	 * 给企业微信成员发文本卡片消息。成功返回 null，否则返回错误说明
	 */
	public static String sendWecomMsg(String userid, String title, String cont, String url) throws IOException {
		// A blank userid returns the error text immediately, so no token is fetched and no HTTP
		// call is made.
		if (StringUtils.isBlank(userid)) {
			log4j.error("WechatU.sendWecomMsg() 没有企业微信用户ID，不发送：" + title);
			return "没有企业微信用户ID，不能发送企业微信消息";
		}
		JsonObject card = new JsonObject();
		card.addProperty("title", title);
		card.addProperty("description", cont);
		card.addProperty("url", url);
		card.addProperty("btntxt", "详情");
		JsonObject body = new JsonObject();
		body.addProperty("touser", userid);
		body.addProperty("msgtype", "textcard");
		body.addProperty("agentid", SsC.WECOM_agentId);
		body.add("textcard", card);
		return rdErrMsg(postJo(SsC.WX_qyapi + "/cgi-bin/message/send?access_token=" + enc(rdWecomToken()), body), "WechatU.sendWecomMsg()");
	}

	/**
	 * 外部链接：/extRoot?type=&token=[&def=]
	 */
	public static String combExtUrl(int type, String token, String def) {
		// With type 8 and token abc, the result is the base URL and extRoot path followed by
		// ?type=8&token=abc; the def parameter is appended only when def is non-null.
		return SsC.EXT_baseUrl + ServC.SPATH_extRoot + "?type=" + type + "&token=" + enc(token) + (def == null ? "" : "&def=" + enc(def));
	}

	/**
	 * 公众号模板消息的 data：def.srcFieldNameList 各字段的显示值，依次放到 def.tgtFieldNameList 的键下
	 */
	public static JsonObject combWechatMsg(Po bean, ObjB obj, ExtMsgB def) throws Exception {
		JsonObject data = new JsonObject();
		// The source and target lists are paired by position, so the target list must be at least
		// as long as the source list. If srcFieldNameList is [a, b] and tgtFieldNameList is [k1,
		// k2], the value of a is stored under k1 and the value of b under k2.
		for (int i = 0; i < def.srcFieldNameList.size(); i++) {
			String src = def.srcFieldNameList.get(i);
			JsonObject val = new JsonObject();
			val.addProperty("value", StringUtils.defaultString(ObjU.toPlayDescByFieldVal(DbU.rdFieldValByPo(src, bean), obj.fieldMap.get(src))));
			data.add(def.tgtFieldNameList.get(i), val);
		}
		return data;
	}

	/**
	 * 给公众号用户发模板消息。成功返回 null，否则返回错误说明
	 */
	public static String sendWechatMsg(String openid, JsonObject data, String templateId, String url) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("touser", openid);
		body.addProperty("template_id", templateId);
		body.addProperty("url", url);
		body.add("data", data);
		// A failed token lookup returns null, which enc turns into an empty access_token. The send
		// then goes ahead and reports the API's error through rdErrMsg.
		String token = rdStableToken(SsC.WX_api + "/cgi-bin/stable_token");
		return rdErrMsg(postJo(SsC.WX_api + "/cgi-bin/message/template/send?access_token=" + enc(token), body), "WechatU.sendWechatMsg()");
	}

	/**
	 * 企业微信 access_token
	 */
	private static String rdWecomToken() throws IOException {
		JsonObject jo = getJo(SsC.WX_qyapi + "/cgi-bin/gettoken?corpid=" + enc(SsC.WECOM_corpId) + "&corpsecret=" + enc(SsC.WECOM_corpSecret));
		return rdStr(jo, "access_token", "WechatU.rdWecomToken()");
	}

	private static String rdStr(JsonObject jo, String key, String caller) {
		JsonElement je = jo.get(key);
		// A missing key, a JSON null or a blank string all count as failure: the whole response is
		// logged and null is returned.
		if (je == null || je.isJsonNull() || StringUtils.isBlank(je.getAsString())) {
			log4j.error(caller + " 失败：" + jo);
			return null;
		}
		return je.getAsString();
	}

	private static String rdErrMsg(JsonObject jo, String caller) {
		JsonElement errcode = jo.get("errcode");
		// A response without errcode is treated as success, the same as errcode 0.
		if (errcode == null || errcode.getAsInt() == 0) {
			return null;
		}
		log4j.error(caller + " 失败：" + jo);
		// For example, errcode 5 with errmsg "x" produces "发送失败：5 x".
		return "发送失败：" + errcode.getAsInt() + " " + jo.get("errmsg").getAsString();
	}

	private static String enc(String s) {
		// Null becomes an empty string before UTF-8 form encoding, so a missing value produces an
		// empty query parameter instead of an exception.
		return URLEncoder.encode(StringUtils.defaultString(s), StandardCharsets.UTF_8);
	}

	private static JsonObject getJo(String url) throws IOException {
		return runReq(new HttpGet(url));
	}

	private static JsonObject postJo(String url, JsonObject body) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
		return runReq(post);
	}

	private static JsonObject runReq(HttpUriRequest httpReq) throws IOException {
		try (CloseableHttpResponse httpResp = httpClient.execute(httpReq)) {
			// The body is decoded as UTF-8 and must be a JSON object; a JSON array or a bare value
			// makes getAsJsonObject throw. The HTTP status code is not checked.
			return JsonParser.parseString(EntityUtils.toString(httpResp.getEntity(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}
}
