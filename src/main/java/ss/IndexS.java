/*
 * Servlet at /initLogin that picks the home page for an entry request. getMisIndexPath chooses the
 * target: a mobile page when the request comes from a mobile device and a "wz" page exists,
 * login.jsp when loginToken and sbbs match a RYSB row and homepage is not "1", otherwise
 * fstLogin.jsp. The mobile branch also sets the FORWARD_REDIRECT attribute, which service reads
 * after the lookup to choose between redirect and forward. A session holding ssOrigUser at level
 * SYS_LOGIN with autoLogin=1 goes to home.jsp instead.
 */
package ss;

import base.SsC;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.db.Db;
import ss.db.SqlCmd;
import ss.log.SsLog;
import ss.page.PageU;
import ss.user.UserDevRunB;
import ss.user.UserRunB;

/**
 * 首页入口，根据请求决定转到的首页地址。
 */
@WebServlet("/initLogin")
public class IndexS extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Request attribute holding "1" when the target must be reached by redirect instead of
	 * forward.
	 */
	private static final String FORWARD_REDIRECT = "wdIndexforwardRedirect";

	private static final Logger log4j = LogManager.getLogger(IndexS.class);


	protected void service(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		try {
			String indexPath;
			indexPath = getMisIndexPath(request, session);

			boolean redirect = false;
			String atrStr = (String)request.getAttribute(FORWARD_REDIRECT);
			if (atrStr != null && atrStr.equals("1")) {
				redirect = true;
			}

			// A null path from getMisIndexPath, which happens after any exception there, ends here
			// as a 400 response.
			if (StringUtils.isBlank(indexPath)) {
				SsLog.print("没有找到首页：" + request.getServerName());
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "home page not found: " + request.getServerName());
				return;
			}

			boolean autoLogin = false;
			atrStr = request.getParameter("autoLogin");
			if (atrStr != null && atrStr.equals("1")) {
				autoLogin = true;
			}

			Object level = session.getAttribute("loginLevel");
			UserRunB yh = (UserRunB)session.getAttribute("ssOrigUser");
			// Checked after the path lookup, so the device query and its request attributes still
			// run when the user goes straight to home.jsp.
			if (autoLogin && yh != null && level != null && level.toString().equals("SYS_LOGIN")) {
				response.sendRedirect("/home.jsp");
				return;
			}

			// Forwarding keeps this request, so login.jsp can read the YHSB and
			// LOGIN_PAGE_YHSB_EXPIRES attributes.
			if (redirect) {
				response.sendRedirect(indexPath);
			} else {
				request.getRequestDispatcher(indexPath).forward(request, response);
			}
		} catch (Exception e) {
			log4j.error("IndexS.service( 异常", e);
		}
	}


	/**
	 * @return 反回mis首页地址 String，出错时为null
	 */
	private static String getMisIndexPath(HttpServletRequest request, HttpSession session) {
		try {
			String logintoken = request.getParameter("loginToken");
			String deviceid = request.getParameter("sbbs");
			UserDevRunB yhsb = null;

			if (StringUtils.isNotBlank(logintoken) && StringUtils.isNotBlank(deviceid)) {
				try (Db dbConn = Db.makeConn()) {
					yhsb = selUserDevRunB(logintoken, deviceid, dbConn);
					// "1" when token and device have no single matching row, "0" when one matched;
					// left unset when either parameter is blank.
					request.setAttribute("LOGIN_PAGE_YHSB_EXPIRES", yhsb == null ? "1" : "0");
				}
			}

			// 如果要强制首页走LOGIN_PAGE_YHSB_EXPIRES方式进行验证才设置此参数
			boolean secondHomePage = yhsb != null && !"1".equals(request.getParameter("homepage"));
			session.setAttribute("projectUrlDesc", SsC.APP_desc);

			// 返回值
			String result;
			// 手机端，使用webdiy
			if (WebU.isMdByReq(request) && AppB.pageMap.get("wz") != null) {
				// In debug mode the raw code "wz" and appbrower=1 are sent; otherwise the name
				// passes through PageU.md5PageName and appbrower is 3.
				result = "/service?ssServ=loadMobileHtml&code=" + (AppB.inDebug ? "wz" : PageU.md5PageName("wz")) + "&appbrower=" + (AppB.inDebug ? "1" : "3");
				request.setAttribute(FORWARD_REDIRECT, "1");
			}

			// 网点使用 login，其他首页使用fstLogin
			else if (secondHomePage) {
				result = "/login.jsp";
				request.setAttribute("YHSB", yhsb);
			} else {
				result = "/fstLogin.jsp";
			}
			return result;
		} catch (Exception e) {
			log4j.error("IndexS.getMisIndexPath() 异常", e);
		}
		return null;
	}


	/**
	 * 从RYSB表选择设备，如果有，则表示为合理设备，将信息实例化返回。
	 *
	 * @param logintoken 用户Login Token
	 * @param deviceId 设备标识
	 * @return 设备信息，没有找到返回null
	 * @throws Exception 数据库访问出错
	 */
	private static UserDevRunB selUserDevRunB(String logintoken, String deviceId, Db dbConn) throws Exception {
		// Repeats the caller's blank check, so blank input returns null without touching the
		// database.
		if (StringUtils.isNotBlank(deviceId) && StringUtils.isNotBlank(logintoken)) {
			SqlCmd cmd = new SqlCmd("select SFZCSPB from RYSB where BS=:bs and LP=:lp");
			cmd.wrStrParm("lp", logintoken);
			cmd.wrStrParm("bs", deviceId);
			SsLog.print("index.do:" + cmd);

			dbConn.doSelByC(cmd);
			// Exactly one row is required; zero or several matches both count as no device.
			if (dbConn.rowNum == 1) {
				UserDevRunB yhsb = new UserDevRunB();
				yhsb.id = deviceId;
				yhsb.token = logintoken;
				yhsb.isFormChk = dbConn.rdBoolCol("sfzcspb");
				return yhsb;
			}
		}
		return null;
	}
}
