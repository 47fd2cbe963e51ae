/*
 * Stand-in for the WeChat servers that ss.co.wechat.WechatU calls, which can't be reached here:
 * the Official Account / mini-program API (api.weixin.qq.com) and the WeCom API (qyapi.weixin.qq.com).
 * A small com.sun.net.httpserver server on 127.0.0.1 that serves both sets of paths on one port
 * (base.SsC.WX_api and WX_qyapi, http://127.0.0.1:18090 by default). It sends nothing anywhere.
 *
 * Start: WechatStub.start(port) from a test in the same JVM, or by itself with
 *   mvn -q compile exec:java -Dexec.mainClass=wxstub.WechatStub [-Dexec.args=port]
 *
 * Every request it gets is kept in WechatStub.reqList (method, path, query, body), in order; each
 * message it takes is also printed on its console, one line: to whom, the template or title, the link.
 * A code maps to the openid/userid registered in codeMap, else to "wx_" + code.
 * An openid follows the Official Account unless it is in unsubSet.
 * Access tokens are derived from the app id and secret, and checked on the calls that need one.
 */
package wxstub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WechatStub {

	/**
	 * One request as received.
	 */
	public static class Req {
		public final String method;
		public final String path;
		public final Map<String, String> query;
		public final String body;

		Req(String method, String path, Map<String, String> query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		/** The body as JSON (the message calls post JSON). */
		public JsonObject json() {
			return JsonParser.parseString(body).getAsJsonObject();
		}

		@Override
		public String toString() {
			return method + " " + path + " " + query + " " + body;
		}
	}

	/** Every request received, in order. */
	public static final List<Req> reqList = new CopyOnWriteArrayList<>();
	/** code --> openid (WeChat) or userid (WeCom); a code not here maps to "wx_" + code. */
	public static final Map<String, String> codeMap = new ConcurrentHashMap<>();
	/** openids that don't follow the Official Account. */
	public static final Set<String> unsubSet = ConcurrentHashMap.newKeySet();

	private static final AtomicLong msgId = new AtomicLong(1000);
	private static HttpServer server;

	public static synchronized HttpServer start(int port) throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", WechatStub::handle);
			server.start();
		}
		return server;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The requests received on one path, e.g. "/cgi-bin/message/send". */
	public static List<Req> reqList(String path) {
		return reqList.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
		start(port);
		System.out.println("WeChat stand-in on http://127.0.0.1:" + port);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
		String path = ex.getRequestURI().getPath();
		reqList.add(new Req(ex.getRequestMethod(), path, q, body));

		JsonObject out;
		switch (path) {
		// ---- Official Account / mini program ----
		case "/sns/jscode2session": // mini-program login code
			// Any non-empty code logs in; appid and secret are ignored, unlike WeChat, which
			// checks them.
			out = codeReply(q.get("js_code"), "openid");
			if (!out.has("errcode")) {
				out.addProperty("session_key", "sk_" + q.get("js_code"));
			}
			break;
		case "/sns/oauth2/access_token": // web OAuth code
			out = codeReply(q.get("code"), "openid");
			if (!out.has("errcode")) {
				out.addProperty("access_token", "oauth_" + q.get("code"));
				out.addProperty("expires_in", 7200);
				out.addProperty("scope", "snsapi_base");
			}
			break;
		case "/cgi-bin/stable_token": {
			JsonObject in = JsonParser.parseString(body).getAsJsonObject();
			out = new JsonObject();
			out.addProperty("access_token", token("mp", str(in, "appid"), str(in, "secret")));
			out.addProperty("expires_in", 7200);
			break;
		}
		case "/cgi-bin/user/info":
			if (!isToken("mp", q.get("access_token"))) {
				out = tokenErr();
			} else {
				out = new JsonObject();
				// Only subscribe and openid, unlike WeChat, which also returns fields such as
				// language and subscribe_time.
				out.addProperty("subscribe", unsubSet.contains(q.get("openid")) ? 0 : 1);
				out.addProperty("openid", q.get("openid"));
			}
			break;
		case "/cgi-bin/message/template/send": {
			if (!isToken("mp", q.get("access_token"))) {
				out = tokenErr();
				break;
			}
			JsonObject in = JsonParser.parseString(body).getAsJsonObject();
			String touser = str(in, "touser");
			if (touser == null || touser.isEmpty()) {
				out = err(40003, "invalid openid");
			} else if (unsubSet.contains(touser)) {
				out = err(43004, "require subscribe");
			} else {
				out = err(0, "ok");
				out.addProperty("msgid", msgId.incrementAndGet());
				System.out.println("模板消息 -> " + touser + " " + str(in, "template_id") + " " + str(in, "url"));
			}
			break;
		}
		// ---- WeCom ----
		case "/cgi-bin/gettoken":
			// No check of corpid or corpsecret, unlike WeCom, which rejects wrong ones.
			out = err(0, "ok");
			out.addProperty("access_token", token("qy", q.get("corpid"), q.get("corpsecret")));
			out.addProperty("expires_in", 7200);
			break;
		case "/cgi-bin/auth/getuserinfo":
			if (!isToken("qy", q.get("access_token"))) {
				out = tokenErr();
			} else {
				out = codeReply(q.get("code"), "userid");
				if (!out.has("errcode")) {
					out.addProperty("errcode", 0);
					out.addProperty("errmsg", "ok");
				}
			}
			break;
		case "/cgi-bin/message/send": {
			if (!isToken("qy", q.get("access_token"))) {
				out = tokenErr();
				break;
			}
			JsonObject in = JsonParser.parseString(body).getAsJsonObject();
			String touser = str(in, "touser");
			if (touser == null || touser.isEmpty()) {
				out = err(40031, "invalid userid list");
			} else {
				out = err(0, "ok");
				// Always empty, unlike WeCom, which lists the touser ids it does not know.
				out.addProperty("invaliduser", "");
				out.addProperty("msgid", "msg" + msgId.incrementAndGet());
				JsonObject card = in.getAsJsonObject("textcard");
				System.out.println("企业微信卡片 -> " + touser + " " + str(card, "title") + " " + str(card, "url"));
			}
			break;
		}
		default:
			reply(ex, 404, err(404, "no such api: " + path));
			return;
		}
		reply(ex, 200, out);
	}

	/** {key: the id the code maps to}, or the WeChat error for a missing code. */
	private static JsonObject codeReply(String code, String key) {
		if (code == null || code.isEmpty()) {
			return err(41008, "missing code");
		}
		JsonObject out = new JsonObject();
		out.addProperty(key, codeMap.getOrDefault(code, "wx_" + code));
		return out;
	}

	private static String token(String kind, String appId, String secret) {
		return kind + "_token_" + Integer.toHexString(Objects.hash(appId, secret));
	}

	private static boolean isToken(String kind, String token) {
		// Any token with the kind's prefix passes, even one never issued; WeChat accepts only a
		// current token it issued.
		return token != null && token.startsWith(kind + "_token_");
	}

	private static JsonObject tokenErr() {
		return err(40001, "invalid credential, access_token is invalid or not latest");
	}

	private static JsonObject err(int errcode, String errmsg) {
		JsonObject out = new JsonObject();
		out.addProperty("errcode", errcode);
		out.addProperty("errmsg", errmsg);
		return out;
	}

	private static String str(JsonObject jo, String key) {
		JsonElement je = jo.get(key);
		return je == null || je.isJsonNull() ? null : je.getAsString();
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> q = new HashMap<>();
		if (rawQuery == null) {
			return q;
		}
		for (String pair : rawQuery.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void reply(HttpExchange ex, int status, JsonObject out) throws IOException {
		byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
