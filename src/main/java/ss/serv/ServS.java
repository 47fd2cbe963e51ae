/*
 * Handles every call to /service by looking up a named service and running it, either locally or
 * on a developer host. It reads the request parameters, guards against stale or repeated form
 * tokens, checks login, duplicate login, permission and input checks, and then dispatches.
 * Locally, runServByC builds the configured class by reflection and calls its method; the returned
 * name picks the page to forward to. Both sides of a remote call share state through
 * SsDev.servResultMap, keyed by the wd.dev.request parameter, which carries request attributes,
 * session attributes, captured output and the forward path. Session attributes ssOrigUser,
 * wd.permission, removeId, wd.dev.host and wd.dev.port drive the checks and routing.
 */
package ss.serv;

import base.SsC;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.dev.DevRmiResultB;
import ss.dev.RequestImpl;
import ss.dev.SsDev;
import ss.ichk.IchkU;
import ss.log.SsLog;
import ss.md.MdU;
import ss.page.PageU;
import ss.token.TokenU;
import ss.user.LoginU;
import ss.user.UserU;

@WebServlet("/service")
public class ServS extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Services that skip the LoginU.doAolLogin step; the names are stored in the form
	 * ServU.md5ServName gives, because they are compared with service.name.
	 */
	private static final List<String> aolBlacklist = Arrays.asList(new String[] { ServU.md5ServName("clearPageToken"), ServU.md5ServName("login") });
	private final static Logger log4j = LogManager.getLogger(ServS.class);

	/**
	 * Runs the checks in a fixed order and stops at the first one that has already answered the
	 * response: token, service lookup, repeat submit, login, permission, input check, then
	 * dispatch.
	 */
	public void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
		final HttpSession session = request.getSession();
		final PrintWriter writer = response.getWriter();
		Map<String, String> paramMap = null;
		try {
			paramMap = ServU.rdParmMapByReq(request);
		} catch (final Exception e) {
			log4j.error("ServS.service() 异常", e);
		}

		final String contextPath = request.getContextPath();
		// ssServ names the service, ssDest the page component and ssIsDemo a demo flag;
		// wdDevOutputPage is a result page and wd.dev.request a key into SsDev.servResultMap.
		final String serviceName = paramMap.get("ssServ");
		final String outputComponent = paramMap.get("ssDest");
		final String wdTest = paramMap.get("ssIsDemo");
		final String resultPage = paramMap.get("wdDevOutputPage");
		final String devRequestKey = paramMap.get("wd.dev.request");

		// A dev request key means this call arrives from a proxying server, so session attributes
		// that were captured there are copied in before any login check reads them.
		if (StringUtils.isNotBlank(devRequestKey)) {
			// 将远程请求中保存的会话属性还原到当前会话
			final RequestImpl serviceReq = SsDev.servResultMap.get(devRequestKey).req;
			for (final String k : serviceReq.sessMap.keySet()) {
				session.setAttribute(k, serviceReq.sessMap.get(k));
			}
		}

		String errorMsg = null;

		try {
			// A demo request that has an output component returns before anything is written.
			if (null != outputComponent && Boolean.parseBoolean(wdTest)) {
				return;
			}

			final String token = paramMap.get("ssToken");
			final ServTagB servTag = TokenU.rdServTag(token);
			// A token with no registered tag counts as expired or already consumed unless the call
			// comes from the dev side or names a result page; the reply is relogin when ssOrigUser
			// is missing and a repeat-submit message otherwise.
			if (StringUtils.isNotBlank(token) && StringUtils.isBlank(devRequestKey) && StringUtils.isBlank(resultPage) && null == servTag) {
				request.setAttribute("msg", errorMsg);
				if (MdU.isReqByMd(request)) {
					request.setAttribute("errorcode", 81);
					MdU.wrRespByMd(request, response);
					return;
				}
				if (null == session.getAttribute("ssOrigUser")) {
					ServU.wrMsgByReq("登录已失效，请重新登录", "/page/relogin.jsp", writer, request, response);
					return;
				} else {
					ServU.wrMsgByReq("请不要反复提交表单", "/page/errMsg.jsp", writer, request, response);
					return;
				}
			}

			if (null != servTag) {
				// Counts how many times this token's tag has been used; the repeat-submit check
				// below reads the count.
				servTag.runNum++;
			}

			SsLog.print("serviceName: " + serviceName);
			// With no service name, the request only renders the page for the output component.
			if (StringUtils.isBlank(serviceName)) {
				if (MdU.isReqByMd(request)) {
					request.setAttribute("msg", "没有服务");
					request.setAttribute("errorcode", 31);
					MdU.wrRespByMd(request, response);
					return;
				}
				final String path = PageU.cmptPagePath(outputComponent);
				if (null != path) {
					request.getRequestDispatcher(path).forward(request, response);
				}
				return;
			}

			// 根据服务名读出ServB对象
			final ServB service = ServU.rdServB(serviceName, AppB.servMap);
			if (null == service) {
				if (MdU.isReqByMd(request)) {
					request.setAttribute("msg", "没有服务");
					request.setAttribute("errorcode", 31);
					MdU.wrRespByMd(request, response);
					return;
				} else if (ServU.isAjaxReq(request)) {
					ServU.wrErrMsgByAjax(null, String.format("服务不存在：%s", serviceName), writer);
				} else {
					request.setAttribute("msg", String.format("服务不存在：%s", serviceName));
					request.getRequestDispatcher("/page/errMsg.jsp").forward(request, response);
				}
				SsLog.log("XXXXXXXX 服务不存在：" + serviceName);
				return;
			}

			// True only for ordinary calls to services not marked rptable; for example, a second
			// submit with the same token leaves runNum at 2, which is greater than 1, so it is
			// rejected.
			final boolean recall = StringUtils.isBlank(devRequestKey) && (StringUtils.isBlank(resultPage) && (!service.rptable));
			// 检查是否重复提交非rpt服务
			if (recall && null != servTag && servTag.runNum > 1) {
				ServU.wrMsgByReq("请不要反复提交表单", "/page/errMsg.jsp", writer, request, response);
				return;
			}

			// doAolLogin returning false means it has already handled the response.
			if (StringUtils.isBlank(devRequestKey) && !aolBlacklist.contains(service.name) && !LoginU.doAolLogin(request, session, response)) {
				return;
			}

			// Dev-side calls and public services skip the login and permission checks.
			final boolean checkLoginState = StringUtils.isBlank(devRequestKey) && (!service.isPub);
			if (checkLoginState) {
				// 检查是否已登录
				final Object yhObj = session.getAttribute("ssOrigUser");
				if (null == yhObj) {
					errorMsg = "登录已失效，请重新登录";
					SsLog.print("登录超时，请重新登录 永久在线fail");
					if (MdU.isReqByMd(request)) {
						request.setAttribute("msg", errorMsg);
						request.setAttribute("errorcode", 1);
						MdU.wrRespByMd(request, response);
						return;
					}
				} else {
					final Long removeId = (Long) session.getAttribute("removeId");
					@SuppressWarnings("unchecked")
					final Set<String> permissionMap = (Set<String>) session.getAttribute("wd.permission");
					// removeId in the session marks a session replaced by a later login; it only
					// blocks the call when SsC.LOGIN_allowDup is false.
					if (null != removeId && !SsC.LOGIN_allowDup) {
						errorMsg = "您的账号在其他地方登录";
						if (MdU.isReqByMd(request)) {
							request.setAttribute("msg", errorMsg);
							request.setAttribute("errorcode", 11);
							MdU.wrRespByMd(request, response);
							return;
						}
					} else if (null == permissionMap) {
						errorMsg = "登录已失效，请重新登录";
						SsLog.print("登录超时，请重新登录！permissionMap null");
						if (MdU.isReqByMd(request)) {
							request.setAttribute("msg", errorMsg);
							request.setAttribute("errorcode", 1);
							MdU.wrRespByMd(request, response);
							return;
						}
					}
					// Access is granted when the permission set contains the service name, or when
					// a shid parameter passes UserU.chkSauthByShid.
					if (null != permissionMap) {
						// 判断当前用户是否有访问该服务的权限
						final boolean havaPermission = permissionMap.contains(serviceName);
						boolean showHideShid = false;
						// 暗访问权限
						final String shidStr = request.getParameter("shid");
						if (StringUtils.isNotBlank(shidStr)) {
							showHideShid = UserU.chkSauthByShid(Long.valueOf(shidStr), serviceName, session);
						}
						if (!havaPermission && !showHideShid) {
							ServU.wrMsgByReq(String.format("没有服务授权：%s", serviceName), "/page/errMsg.jsp", writer, request, response);
							return;
						}
					}
				}
				// Only non-MD login failures reach here; MD requests returned above with their own
				// error codes. The original URL is kept so the relogin page can return to it.
				if (StringUtils.isNotBlank(errorMsg)) {
					request.setAttribute("oriRequestURL", request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/" + request.getServletPath() + "?" + request.getQueryString());
					request.setAttribute("msg", errorMsg);
					if (MdU.isReqByMd(request)) {
						request.setAttribute("errorcode", 81);
						MdU.wrRespByMd(request, response);
						return;
					}
					request.getRequestDispatcher("/page/relogin.jsp").forward(request, response);
					return;
				}
			}

			// isIchkOk returning false means it has already written the response.
			final boolean vRs = IchkU.isIchkOk(serviceName, request, response);
			if (!vRs) {
				return;
			}

			final String className = service.clazzName;// 类
			final String funcName = service.methodName;// 方法
			String forwardPathName = "";// 方法执行后返回的页面
			String p;
			final String devHost = (String) session.getAttribute("wd.dev.host");
			final String devPort = (String) session.getAttribute("wd.dev.port");
			// Runs locally when the call comes from the dev side, when the session has no dev host
			// or port, or when the class matches an RMI pattern; otherwise the call is proxied to
			// the dev host.
			if (StringUtils.isNotBlank(devRequestKey) || StringUtils.isBlank(devHost)
					|| StringUtils.isBlank(devPort) || isRmiClazz(className)) {
				// ##########################################################
				// #######################本地服务###########################
				// ##########################################################
				if (StringUtils.isBlank(devRequestKey)) {
					if (StringUtils.isNotBlank(className) && StringUtils.isNotBlank(funcName)) {
						// A null or notByA result means the service wrote the response itself. MD
						// requests always stop here, after an MD response is written for a
						// non-null result.
						forwardPathName = runServByC(service, this, request, response, false, null);
						if (MdU.isReqByMd(request)) {
							if (null != forwardPathName) {
								MdU.wrRespByMd(request, response);
							}
							forwardPathName = null;
						}
						if ("notByA".equals(forwardPathName)) {
							forwardPathName = null;
						}
						if (null == forwardPathName) {
							return;
						}
					} else if (StringUtils.isBlank(className) && StringUtils.isBlank(funcName)) {
						SsLog.print("？？？，空服务：" + serviceName);
						forwardPathName = "default_forward";
					} else {
						writer.write("服务配置的类或方法为空！");
						return;
					}

					// resultPage is used only when its normalized path stays under /page; for
					// example, /page/../x.jsp normalizes to /x.jsp and falls through to the other
					// cases.
					if (StringUtils.isNotBlank(resultPage) && Path.of(resultPage).normalize().startsWith("/page")) {// 只转到页面目录中
						String msg = "";
						msg = "default_forward".equals(forwardPathName) ? "default_forward" : msg;
						request.setAttribute("wd_default_msg", msg);
						request.getRequestDispatcher(contextPath + resultPage).forward(request, response);
					} else if ("default_forward".equals(forwardPathName)) {
						p = PageU.cmptPagePath(outputComponent);
						if (null != p) {
							request.getRequestDispatcher(p).forward(request, response);
						}
					} else if ("error_forward".equals(forwardPathName)) {
						if (!ServU.isAjaxReq(request)) {
							String title = service.desc;
							if (null == request.getAttribute("msg")) {
								title = (StringUtils.isNotBlank(title) ? title : "操作") + "失败";
							} else {
								title += request.getAttribute("msg");
							}
							request.setAttribute("msg", title);
							request.getRequestDispatcher("/page/errMsg.jsp").forward(request, response);
						} else {
							ServU.wrErrMsgByAjax(null, "请求失败", writer);
						}
					} else if (StringUtils.isNotBlank(forwardPathName)) {
						// sys_info is an alias for the info page.
						if ("sys_info".equals(forwardPathName)) {
							forwardPathName = "info";
						}
						p = PageU.cmptPagePath(forwardPathName);
						request.getRequestDispatcher(p).forward(request, response);
					}
				} else {
					// ######本地服务被请求########
					final DevRmiResultB serviceResult = SsDev.servResultMap.get(devRequestKey);
					if (!"".equals(className) && null != className && !"".equals(funcName) && null != funcName) {
						forwardPathName = runServByC(service, this, request, response, true, serviceResult);
					} else if (StringUtils.isBlank(className) && StringUtils.isBlank(funcName)) {
						forwardPathName = "default_forward";
					} else {
						writer.write("服务配置的类或方法为空！");
					}
					serviceResult.fwdPath = forwardPathName;
					SsDev.servResultMap.put(devRequestKey, serviceResult);
					SsLog.print("远程调用本地服务：“" + service.name + "”完毕");
				}
				return;

			} else {
				// ##########################################################
				// #######################代理RMI服务########################
				// ##########################################################
				try {
					// Sends the call to the dev host and copies back the request and session
					// attributes that the remote run produced.
					final DevRmiResultB serviceResult = SsDev.runRmtServ(request, devHost, devPort, paramMap);
					if (null != serviceResult) {
						SsDev.copyImplReqAtr(serviceResult.req, request);
						for (final String k : serviceResult.sess.atrMap.keySet()) {
							session.setAttribute(k, serviceResult.sess.atrMap.get(k));
						}
					}

					// For login, the proxying side always shows /home.jsp whatever the remote
					// result.
					if ("login".equals(serviceName)) {
						final String gxhym = "/home.jsp";
						request.getRequestDispatcher(gxhym).forward(request, response);
						return;
					}

					// 请求已在本地服务所在服务器被处理过一遍后，把结果页面获取进行显示
					forwardPathName = serviceResult.fwdPath;
					// With no forward path, the output captured on the remote side is written out
					// directly.
					if (!StringUtils.isNotBlank(forwardPathName)) {
						writer.write(serviceResult.cont);
						writer.flush();
					} else if ("default_forward".equals(forwardPathName)) {
						String path = PageU.cmptPagePath(outputComponent);
						request.getRequestDispatcher(path).forward(request, response);
					}
				} catch (final Exception e) {
					log4j.error("ServS.service( 异常", e);
				}
				return;
			}
		} catch (final Exception e) {
			writer.write("<span style=\"color: red;\">*** 页面执行时错误 ***</span>");
			throw new RuntimeException(e);
		}
	}

	/**
	 * Loads the class by name, creates it with its no-arg constructor, injects the configured
	 * parameters through ServU.wrMethodParm, sets the servlet, request, response and remote flag,
	 * and calls the method via ServU.runMethod. For remote calls it copies request and session
	 * attributes and the captured output into serviceResult. It returns the result's toString, or
	 * null. On failure it removes the msg attribute, logs and rethrows.
	 */
	private String runServByC(
			final ServB service,
			final HttpServlet servlet,
			final HttpServletRequest request,
			final HttpServletResponse response,
			final boolean isRemoteInvoke,
			final DevRmiResultB serviceResult) throws Exception {

		try {
			final String className = service.clazzName;// 类
			final String funcName = service.methodName;// 方法

			SsLog.print(service.name + ":" + className + "..." + funcName);
			@SuppressWarnings("unchecked")
			final Class<? extends Serv> c = (Class<? extends Serv>) Class.forName(className);
			final Serv o = c.getDeclaredConstructor().newInstance();
			final Serv baseTransaction = o;

			// 注入参数
			for (final Map.Entry<String, String> p : service.parmMap.entrySet()) {
				try {
					ServU.wrMethodParm(c, o, p.getKey(), p.getValue());
				} catch(Exception e) {
					// Injection stops at the first parameter that fails, so later parameters are
					// left unset.
					break;
				}
			}

			o.servlet = servlet;
			o.req = request;
			o.resp = response;
			o.isRmt = isRemoteInvoke;
			if (isRemoteInvoke) {
				// Captures what the service writes so it can be returned as serviceResult.cont.
				o.writer = new StringWriter();
			}
			final Object returnObj = ServU.runMethod(o, funcName, null, true);

			if (isRemoteInvoke && null != serviceResult) {
				SsDev.copyReqAtr(request, serviceResult.req);
				SsDev.copySessAtr(request.getSession(), serviceResult.sess);
				serviceResult.cont = baseTransaction.writer.toString();
			}

			return null == returnObj ? null : returnObj.toString();
		} catch (final Exception e) {
			final String forwardPathName = "error_forward";
			request.removeAttribute("msg");
			log4j.error("ServU.runServByC() 异常", e);
			throw e;
		}
	}

	/**
	 * String.matches needs the whole name to match; for example, the pattern ss\..* matches ss.A,
	 * but the pattern ss does not.
	 */
	private boolean isRmiClazz(String className) {
		if (StringUtils.isBlank(className)) {
			return false;
		}
		for (final String reg : SsDev.rmiClazzList) {
			if (className.matches(reg)) {
				return true;
			}
		}
		return false;
	}
}
