/*
 * Runs the server-side checks attached to a service and, on failure, forwards the request to a
 * page carrying the messages. isIchkOk calls doIchkByServ, which looks up the service's validation
 * sets in AppB.ichkServMap and reads each check's field values from request parameters. For each
 * check it invokes the checker's Java program by reflection through ServU.runMethod, collecting
 * every non-blank result as a message. If any message comes back, isIchkOk stores them as request
 * attributes and forwards to the wdInputURL page when isFwdPathOk accepts it, or else to the page
 * computed from ssDest.
 */
package ss.ichk;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.page.PageU;
import ss.serv.Serv;
import ss.serv.ServU;

public class IchkU {
	private static final Logger log4j = LogManager.getLogger(IchkU.class);

	/**
	 * Returns true when no check produced a message; when it returns false the request has already
	 * been forwarded.
	 */
	public static boolean isIchkOk(String serviceName, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		boolean rs = true;
		List<String> msgList = IchkU.doIchkByServ(serviceName, request, response);
		if (msgList != null && !msgList.isEmpty()) {
			System.out.println("服务校验器失败:" + serviceName + "-" + msgList);
			rs = false;
			StringBuilder sb = new StringBuilder();
			// Each message is followed by the literal text backslash-r backslash-n, not by real
			// line breaks.
			for (String s : msgList)
				sb.append(s).append("\\r\\n");
			request.setAttribute("errorMsg", sb.toString());
			request.setAttribute("msg", sb.toString());

			String oriPage = request.getParameter(IchkC.PAGE_origUrl);
			// The original page is used only when non-blank and accepted by isFwdPathOk; otherwise
			// PageU.cmptPagePath derives the destination from the ssDest parameter.
			if (StringUtils.isNotBlank(oriPage) && isFwdPathOk(oriPage)) {
				RequestDispatcher rd = request.getRequestDispatcher(oriPage);
				rd.forward(request, response);
			} else {
				String path = PageU.cmptPagePath(request.getParameter("ssDest"));
				RequestDispatcher rd = request.getRequestDispatcher(path);
				rd.forward(request, response);
			}
		}

		return rs;
	}

	// 转发路径不得指向受保护目录
	private static boolean isFwdPathOk(String path) {
		// Upper-casing makes the test case-blind, e.g. "/a/web-inf/x.jsp?y=1" becomes
		// "/A/WEB-INF/X.JSP" and is rejected, as is any path containing '..' or '%'.
		String p = StringUtils.substringBefore(path, "?").replace('\\', '/').toUpperCase();
		return !p.contains("WEB-INF") && !p.contains("META-INF") && !p.contains("..") && !p.contains("%");
	}

	// 执行服务对应的服务端校验
	private static List<String> doIchkByServ(String serviceName, HttpServletRequest request,
			HttpServletResponse response) {
		// The result is never null; a service without validation sets gives an empty list.
		List<String> msgList = new ArrayList<String>();
		Set<IchkB> ValidationInfoSet = AppB.ichkServMap.get(serviceName);
		if (ValidationInfoSet == null)
			return msgList;

		for (IchkB vi : ValidationInfoSet) {

			for (IchkFieldB checkInfo : vi.fieldList) {
				try {
					// Browser-only checks and warnings are skipped, so only error-type checks of
					// all or server scope run here.
					if (checkInfo.scope == IchkC.ICHK_browserScope || checkInfo.type == IchkC.ICHK_warnType)
						continue;

					IchkerB validatorInfo = checkInfo.chker;
					Map<String, String> paramMap = checkInfo.parmMap;

					String[] paramFields = checkInfo.fieldArr;
					// A check without its own fields falls back to the checker's default fields;
					// if those are null too, the check is skipped.
					if (paramFields == null || paramFields.length == 0) {
						paramFields = validatorInfo.defFieldArr;
						if (paramFields == null)
							continue;
					}

					String[] values = new String[paramFields.length];
					for (int i = 0; i < paramFields.length; i++) {
						String fieldName = paramFields[i];
						// Missing parameters leave null entries, so values stays aligned index by
						// index with the field names.
						String value = request.getParameter(fieldName);
						values[i] = value;
					}

					IchkerPrgB pInfo = validatorInfo.prgMap.get(IchkC.ICHKER_javaPrg);
					String className = pInfo.clazzName;
					String functionName = pInfo.funcName;
					// A new instance is made per check, so the class needs a no-argument
					// constructor and must be a Serv.
					Class<?> clazz = Class.forName(className);
					Serv serv = (Serv) clazz.getDeclaredConstructor().newInstance();
					Object[] vMethodargs = new Object[2];
					vMethodargs[0] = values;
					vMethodargs[1] = paramMap;
					// The instance gets the live request and response and isRmt false before the
					// method runs with values and paramMap as its two arguments.
					serv.req = request;
					serv.resp = response;
					serv.isRmt = false;
					Object msgObj = ServU.runMethod(serv, functionName, vMethodargs, true);
					// Only a non-null result with non-blank text counts as a failure; any
					// exception in a check is logged and that check is skipped.
					if (msgObj != null && StringUtils.isNotBlank(msgObj.toString()))
						msgList.add(msgObj.toString());
				} catch (Exception e) {
					log4j.error("IchkU.doIchkByServ() 异常", e);
				}
			}
		}

		return msgList;
	}
}
