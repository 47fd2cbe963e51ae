/*
 * Classifies requests as desktop browser, beacon client or mobile from headers and cookies, finds
 * cookies by name, and turns an exception into the msg request attribute. The message builder
 * reads the shared AppB service and business maps to replace a trailing app.service name with
 * readable text.
 */
package ss;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import ss.biz.BizB;
import ss.md.MdU;
import ss.serv.ServB;
import ss.serv.ServU;

// web工具类
public class WebU {
  /*
   * ******************************判断请求
   */
  // 判断是否pc浏览器请求，非信标非移动
  public static boolean isReqByBrowser(HttpServletRequest request) {
    // 信标
    boolean isBeaconBrowser = WebU.isReqByBtc(request);
    // 移动
    boolean isMobile = MdU.isReqByMd(request);
    // True only when the request is neither a beacon request nor reported mobile by MdU.
    return !isMobile && !isBeaconBrowser;
  }

  // 判断是否信标请求
  public static boolean isReqByBtc(HttpServletRequest request) {
    // Beacon clients are recognised only by the exact, case-sensitive X-User-Agent value Pc; a
    // missing header gives false.
    return "Pc".equals(request.getHeader("X-User-Agent"));
  }

  // 移动-判断是否移动端请求
  public static boolean isMdByReq(HttpServletRequest request) {
    // 判断Android和iPhone
    Cookie cookie = getCookie("device", request.getCookies());
    // Needs a mobile agent plus either no device cookie or one equal to app ignoring case; any
    // other cookie value gives false.
    return isMdByAgent(request.getHeader("User-Agent"))
        && (cookie == null || cookie.getValue().equalsIgnoreCase("app"));
  }

  // 移动-判断是否移动端请求
  public static boolean isMdByAgent(String ua) {
    boolean flag = false;
    // Together the clauses pass only when the agent contains neither Windows NT nor Macintosh;
    // such an agent is then searched for UA_mdKeyword words. A null agent throws
    // NullPointerException.
    if ((!ua.contains(WebC.UA_windows) // win客户端
        || ua.contains(WebC.UA_windows) // win IE9
            && ua.contains("compatible; MSIE 9.0;"))
        && !ua.contains(WebC.UA_windows) // win
        && !ua.contains(WebC.UA_mac)) { // Mac
      for (String item : WebC.UA_mdKeyword)
        if (ua.contains(item)) {
          flag = true;
          break;
        }
    }
    return flag;
  }

  /*
   * ******************************通用
   */
  // cookie-根据名称获取cookie
  public static Cookie getCookie(String name, Cookie[] cookies) {
    // A null array gives null; with duplicate names the first match is returned.
    if (cookies == null)
      return null;
    for (Cookie cookie : cookies)
      if (cookie.getName().equals(name))
        return cookie;
    return null;
  }

  public static void wrMsgByExc(Exception e, String defaultMSG, HttpServletRequest request) {
    // 取根异常
    Throwable rootCause = e;
    while (rootCause != null && rootCause.getCause() != null)
      rootCause = rootCause.getCause();
    // 根异常存在、尚无消息、有异常消息且根异常消息不含 exception 时，使用根异常消息
    if (rootCause != null //
        && request.getAttribute("msg") == null //
        && StringUtils.isNotBlank(e.getMessage())
        && rootCause.getMessage() != null
        && !rootCause.getMessage().contains("exception")) {
      String message = rootCause.getMessage();
      // 服务名:【业务】playDesc
      String regex = ":(\\w+)\\.(\\w+)$";
      Matcher m = Pattern.compile(regex).matcher(message);
      if (m.find()) {
        String app = m.group(1);
        String service = m.group(2);
        ServB se = ServU.rdServB(app + "." + service, AppB.servMap);
        BizB b = AppB.bizMap.get(se.biz);
        String bs = b == null ? "" : "(" + b.desc + ")";
        message = message.replaceFirst(regex, ":" + bs + se.playDesc);
      }
      request.setAttribute("msg", message);
    } else {// 其它默认异常消息
      // Also reached when msg is already set, which then gets replaced by defaultMSG.
      request.setAttribute("msg", defaultMSG);
    }
  }
}
