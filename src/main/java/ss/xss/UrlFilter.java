/*
 * Gates each request by its URI using the regex lists in AppB.xss, and passes allowed requests
 * down the chain wrapped in XssReq. When AppB.xss is null or the URI is exactly "/service", the
 * chain runs unchecked. Otherwise a URI matching any blacklist entry is refused unless it also
 * matches a whitelist entry. A refused request gets the configured 403 page, else the 404 page,
 * else an inline 404 message.
 */
package ss.xss;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import ss.AppB;

@WebFilter(filterName="UrlFilter")
public class UrlFilter implements Filter
{
	/**
	 * 拒绝访问时转发的 404 页面
	 */
	public String page404;
	/**
	 * 拒绝访问时转发的 403 页面
	 */
	public String page403;
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException
	{
		HttpServletRequest request = new XssReq((HttpServletRequest)servletRequest);
		HttpServletResponse response = (HttpServletResponse)servletResponse;
		String currentURL = request.getRequestURI();
		boolean pass = true;
		if (AppB.xss == null || UrlFilter.SERVICE_URL.equals(currentURL)) {
			filterChain.doFilter(request, response);
			return;
		}
		if (!AppB.xss.urlBlacklist.isEmpty()) {
			for (String wildcard : AppB.xss.urlBlacklist) {
				// String.matches needs the whole URI, context path included, to match. So with
				// blacklist "/admin/.*", the URI "/admin/users" is refused while "/admin" is not.
				pass = !currentURL.matches(wildcard);
				if (!pass) {
					break;
				}
			}
		}
		// The whitelist only overrides a blacklist hit: with whitelist "/admin/login", that URI
		// passes even though "/admin/.*" blocked it.
		if (!pass //
				&& !AppB.xss.urlWhitelist.isEmpty()) {
			for (String wildcard : AppB.xss.urlWhitelist) {
				if (pass = currentURL.matches(wildcard)) {
					break;
				}
			}
		}
		if (pass) {
			filterChain.doFilter(request, response);
		}
		else if (StringUtils.isNotBlank(page403)) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN); // SC_FORBIDDEN     403
			// An init parameter "err/403.jsp" becomes the forward path "/err/403.jsp".
			String forwardTo = "/" + page403;
			request.getRequestDispatcher(forwardTo).forward(request, response);// 转发到错误页面，并不改变浏览器的URL
		}
		else if (StringUtils.isNotBlank(page404)) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND); // SC_NOT_FOUND     404
			String forwardTo = "/" + page404;
			request.getRequestDispatcher(forwardTo).forward(request, response);// 转发到错误页面，并不改变浏览器的URL
		}
		else {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND); // SC_NOT_FOUND     404
			response.getWriter().write(
					"<HTML>\r\n"                   //
					+ "	<head>\r\n"               //
					+ "		<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n" //
					+ "	</head>\r\n"              //
					+ "	<BODY align='center'>\r\n"//
					+ "		<STRONG>\r\n"         //
					+ "			<SCRIPT>\r\n"     //
					+ "				document.write('您访问的页面不存在');\r\n"//
					+ "			</SCRIPT>\r\n"    //
					+ "		</STRONG>\r\n"        //
					+ "	</BODY>\r\n"              //
					+ "</HTML>");
		}
	}
	
	public void init(FilterConfig filterConfig) throws ServletException
	{
		// Missing parameters leave null, which isNotBlank treats as unset.
		page403 = filterConfig.getInitParameter("page_403");
		page404 = filterConfig.getInitParameter("page_404");
	}
	
	private static final String SERVICE_URL = "/service";
}
