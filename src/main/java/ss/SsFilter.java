/*
 * Filter on every request that sets headers, handles a few cases itself and otherwise passes the
 * request down the chain. In order it sends a root request with a logged-in session to home.jsp,
 * rejects requests failing chkHost, copies parameters into request attributes, enforces a session
 * captcha for /service calls that ask for one, then writes submitted rich-text editor contents to
 * files. A file path is written only if the session holds an attribute named by that path, and the
 * attribute is removed on use, so each registered path is written at most once.
 */
package ss;

import base.SsC;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.cmn.file.FileU;
import ss.editor.EditorContU;
import ss.log.SsLog;
import ss.user.UserRunB;

/**
 * Mapped to every URL, so it also runs ahead of IndexS and each JSP.
 */
@WebFilter("/*")
public class SsFilter implements Filter {
	private static final Logger log4j = LogManager.getLogger(SsFilter.class);


	/**
	 * 全局过滤器
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		// 设置安全标头
		HttpSession session = request.getSession();
		response.setHeader( "Content-Security-Policy", SsC.csp );
		// A URI of length 1 is just "/"; only then, and only with SsC.LOGIN_isAuto on, does a
		// session user skip to home.jsp.
		if (request.getRequestURI().length() == 1 && SsC.LOGIN_isAuto) {
			UserRunB yh = (UserRunB) session.getAttribute("ssOrigUser");
			// 自动登录
			if (yh != null) {
				request.getRequestDispatcher("/home.jsp").forward(request, response);
				return;
			}
		}

		//  第一步先 静态防盗链检查
		if (!chkHost(request)) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "地址错误: " + request.getServerName());
			return;
		}


		response.setHeader("P3P", "CP=CAO PSA OUR"); // 为了cookie问题。

		// Runs before the chain so later servlets and JSPs can read parameters as attributes.
		copyParameterToAttribute(request);

		String uri = request.getRequestURI();

		if (request.getRequestURI().equals("/service")
					&& request.getParameter("wdConfirmationCaptchaService") != null // 需要验证码验证
			) {
			Object captchaSuccess = session.getAttribute("wdConfirmationCaptchaSuccess");
			// Skipped when the parameter is "0" or the session already passed; once passed, the
			// flag stays in the session for later calls.
			if (!"0".equals(request.getParameter("wdConfirmationCaptchaService"))
				&& (captchaSuccess == null || !"1".equals(captchaSuccess.toString()))) {
				String yzm = request.getParameter("yzm");
				Object wdConfirmationCodeObj = session.getAttribute("wdConfirmationCode");
				// Case-insensitive match against the code kept in the session, e.g. "aB3d" matches
				// "AB3D"; a blank answer or missing session code fails.
				if (StringUtils.isBlank(yzm) || wdConfirmationCodeObj == null || !wdConfirmationCodeObj.toString().equalsIgnoreCase(yzm) ) {
					request.setAttribute("msg", "验证码错误");
					request.getRequestDispatcher("/page/errMsg.jsp").forward(request, response);
					return;
				}
				session.setAttribute("wdConfirmationCaptchaSuccess", "1");
			}
		}

		// 保存富文本编辑器内容
		saveEditor(request);

		// Exceptions from JSP targets reach the container; for other targets they are caught and
		// only logged.
		if (uri.endsWith(".jsp")) {
			filterChain.doFilter(servletRequest, servletResponse);
		} else {
			try {
				filterChain.doFilter(servletRequest, servletResponse);
			} catch (Exception e) {
				log4j.error("SsFilter.doFilter( 异常", e);
			}
		}
	}


	/**
	 * 按参数 ueditorpath 中列出的编辑器名，保存各编辑器提交的内容。
	 */
	private void saveEditor(HttpServletRequest request) {
		String[] ueditorpaths = request.getParameterValues("ueditorpath");
		// The TreeSet drops duplicate names and turns a missing parameter into an empty set.
		Set<String> ueditorNames = Optional.ofNullable(ueditorpaths).map(path -> new TreeSet<String>(Arrays.asList(path))).orElseGet(TreeSet::new);
		// A bare "wj" would map to an empty editor prefix, so it is dropped.
		ueditorNames.removeIf(name -> "wj".equals(name));

		if(ueditorNames.isEmpty()) {
			return;
		}

		SsLog.print("start process ueditors: " + ueditorNames);
		// Editors are saved concurrently, with no set order between them.
		ueditorNames.parallelStream()
				.map(xxwj -> {
					// Cuts at the last "wj", e.g. "contentwj" gives "content", whose fields are
					// contentwj and contentEdit; a name without "wj" gives -1 and substring
					// throws.
					int endIndex = xxwj.lastIndexOf("wj");
					return xxwj.substring(0, endIndex);
		}).forEach(
				xx -> doSaveEditor(request, xx)
		);

	}


	private void doSaveEditor(HttpServletRequest req, String xx) {
		HttpSession session = req.getSession();
		String xxwj = xx + "wj";
		String xxEdit = xx + "Edit";

		SsLog.print("start process " + xxwj);

		String path = req.getParameter(xxwj);
		if (StringUtils.isBlank(path)) {
			SsLog.log("XXXXXXXX doSaveEditor()，" + xxwj + " is null " + path);
			return;
		}

		// 只处理session中登记过的路径，防止用户通过其他途径写文件
		if (session.getAttribute(path) == null) {
			SsLog.log("XXXXXXXX session不存在该路径，该路径可能被某个表单提交使用过了，本次提交不处理：(" + xxwj + ")" + path);
			return;
		}

		// 路径只能使用一次
		session.removeAttribute(path);

		String content = req.getParameter(xxEdit);
		if(StringUtils.isBlank(content)) {
			SsLog.log("内容为空，不保存：" + xxwj + " --> " + path);
			return;
		}
		SsLog.print("save ueditor：" + xx + " --- " + path);
		// The converted content is written under AppB.editorBaseDir plus the submitted path.
		content = EditorContU.compToSave(content, session);
		boolean success = FileU.wrStr(AppB.editorBaseDir + path, content);
		SsLog.print("save (" + xxwj + "): " + path + " success ? " + success);
	}


	/**
	 * 将 request 参数去重后放到 request 属性中：单值放字符串，多值放数组。
	 */
	private static void copyParameterToAttribute(HttpServletRequest request) {
		String[] values;

		Set<String> set = request.getParameterMap().keySet();
		for(String key : set) {
			values = request.getParameterValues(key);
			// 去掉重复的值
			Set<String> valueSet = new HashSet<String>();
			// The HashSet drops repeats but loses submission order, so a multi-value array need
			// not follow parameter order.
			Collections.addAll(valueSet, values);
			values = new String[valueSet.size()];
			int i = -1;
			for(String value : valueSet) {
				i++;
				values[i] = value;
			}

			// Repeated identical values collapse to one, e.g. a=1&a=1 sets attribute a to the
			// string "1" rather than an array.
			if (values.length >= 1) {
				if (values.length == 1) {
					request.setAttribute(key, values[0]);
				} else {
					request.setAttribute(key, values);
				}
			}
		}
	}


	/**
	 * 静态防盗链检查，目前总是通过。
	 *
	 * @return 如果校验通过，返回true
	 */
	private boolean chkHost(HttpServletRequest request) {
		String servletPath = request.getServletPath();

		// assist 路径及初始化页面，暂全部放行
		if (servletPath.startsWith("/assist/") || "/assist".equals(servletPath) || "/initWD.jsp".equals(servletPath)) {
			return true;
		}

		return true;
	}


}
