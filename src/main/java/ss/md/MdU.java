/*
 * Helpers for requests from the WeChat mini program client and for home-page refresh pushes.
 * isReqByMd checks the User-Agent and isReqByWechat checks a "platform" header. wrRespByMd
 * collects the request attributes, minus an ignore set and Jetty's own names, into a map and
 * writes it as JSON, or as a JSONP call when a valid callback name is given. refreshHome updates
 * the SXTS rows for one user and page code and commits. It then sends the same JSON notice to
 * every session stored for that user in AppB.mdUserMap.
 */
package ss.md;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.session.IoSession;

import ss.AppB;
import ss.btc.BtcCmdB;
import ss.btc.BtcU;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.log.SsLog;
import ss.page.PageU;

public class MdU {
	private static final Logger log4j = LogManager.getLogger(MdU.class);

	/**
	 * 方便微信小程序测试，特殊处理
	 */
	public static Boolean isReqByMd(HttpServletRequest request) {
		String userAgent = request.getHeader("User-Agent");
		// A missing or empty User-Agent header counts as not coming from the mini program.
		if (userAgent == null || userAgent.isEmpty()) {
			return false;
		}

		// Lowercasing with a fixed English locale keeps the contains checks working under any
		// server default locale.
		userAgent = userAgent.toLowerCase(Locale.ENGLISH);
		// Both parts must match: "micromessenger" plus "miniprogram" or "wechatdevtools". A plain
		// WeChat browser agent has only the first part and gives false.
		if (userAgent.contains("micromessenger")
				&& (userAgent.contains("miniprogram") || userAgent.contains("wechatdevtools"))) {
			return true;
		}

		return false;
	}

	public static Boolean isReqByWechat(HttpServletRequest request) {
		String platform = request.getHeader("platform");
		// The constant comes first, so a missing header (null) gives false. The match is
		// case-sensitive, so "WeChat" also gives false.
		if ("wechat".equals(platform)) {
			SsLog.print("捕获platform： " + platform);
			return true;
		}

		return false;
	}

	/**
	 * 输出md要求标准json格式，不输出html。
	 */
	public static void wrRespByMd(HttpServletRequest request, HttpServletResponse response) {
		try {
			SsLog.print(response.getContentType());

			response.setContentType("application/json");

			Gson gson = new Gson();
			PrintWriter out = response.getWriter();

			// The body comes from request attributes, not request parameters, so it contains
			// whatever earlier handlers stored with setAttribute.
			Map<String, Object> appMap = rdMdParmMapByReq(request);

			String str = gson.toJson(appMap);
			String jsonpCallback = request.getParameter("jsonpcb"); // 客户端请求参数
			// 回调名只允许标识符字符，否则按普通json输出
			if (StringUtils.isBlank(jsonpCallback) || !jsonpCallback.matches("[\\w.$]+")) // 普通json
				out.write(str);
			else // jsonp
				out.write(jsonpCallback + "(" + str + ");");
			// An IOException from getWriter or flushBuffer is only logged. The caller gets no
			// error and the client may receive a partial body.
			response.flushBuffer();
		} catch (IOException e) {
			log4j.error("MdU.wrRespByMd( 异常", e);
		}
	}

	/**
	 * Attribute names kept out of the JSON body, and the container's own (Jetty's FormFields can't be
	 * written as JSON).
	 */
	private static final Set<String> iggParmSet = new HashSet<>();

	static {
		// These are exact names. Container attributes are dropped separately by prefix in
		// rdMdParmMapByReq.
		iggParmSet.add("javamelody.request");
		iggParmSet.add("ssDest");
		iggParmSet.add("ssIsDemo");
	}

	private static Map<String, Object> rdMdParmMapByReq(HttpServletRequest request) {
		// A HashMap does not keep attribute order, so key order in the JSON is not fixed. With no
		// attributes left the body is {}.
		Map<String, Object> m = new HashMap<>();
		Enumeration<String> e = request.getAttributeNames();
		while (e.hasMoreElements()) {
			String ele = e.nextElement();
			// For example, "org.eclipse.jetty.server.x" and "ssDest" are skipped, but "ssDestX" is
			// kept, because the set only matches whole names.
			if (iggParmSet.contains(ele) || ele.startsWith("org.eclipse.jetty.")) {
				continue;
			}
			m.put(ele, request.getAttribute(ele));
		}
		return m;
	}

	/**
	 * 存入db，推送ws，手机端刷新。
	 */
	public static void refreshHome(Long yhid, String sydm, boolean clear) {
		// try-with-resources closes the connection. Any exception is logged and swallowed, and if
		// the update fails no push is sent.
		try (Db gdba = Db.makeConn()) {
			// 如果是文件名模式，转为md5模式
			if (!AppB.inDebug && sydm.length() != 32) {
				sydm = PageU.md5PageName(sydm);
			}

			if (clear) {
				// 归零刷新
				String sql = "update SXTS set SFTX=0,TSSJ=sysdate where RYID=:yhid and SYDM=:sydm";
				SqlCmd sqlc = new SqlCmd(sql);
				sqlc.wrLongParm("yhid", yhid);
				sqlc.wrStrParm("sydm", sydm);
				gdba.doModByC(sqlc);
			} else {
				String sql = "update SXTS set TSSJ=sysdate where RYID=:yhid and SYDM=:sydm";
				SqlCmd sqlc = new SqlCmd(sql);
				sqlc.wrLongParm("yhid", yhid);
				sqlc.wrStrParm("sydm", sydm);
				gdba.doModByC(sqlc);
			}
			// The commit comes before the push, so a client that refreshes on the notice reads the
			// updated rows.
			gdba.commit();

			// websocket推送
			BtcCmdB command = new BtcCmdB();
			command.cmd = 32;
			Map<String, Object> map = new HashMap<>();
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
			// uses the server's default time zone, giving for example "2020-01-31 08:05:09".
			SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			map.put("type", 11L);
			map.put("page", sydm);
			// 推送时间 -> time
			String msgTime = simple.format(System.currentTimeMillis());
			map.put("time", msgTime);
			// 归零刷新 -> count = 0
			if (clear) {
				map.put("count", 0L);
			} else {
				map.put("count", 1L);
			}

			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			String sendMsgContent = gson.toJson(map);

			// 推送客户端
			if (AppB.mdUserMap.containsKey(yhid)) {
				for (IoSession val : AppB.mdUserMap.get(yhid)) {
					if (val != null) {
						SsLog.print("--> " + sendMsgContent);
						BtcU.doSendMsg(command, sendMsgContent, val);
					}
				}
			}
		} catch (Exception e) {
			log4j.error("MdU.refreshHome() 异常", e);
		}
	}

}
