/*
 * JSP tag that prints one stylesheet LINK and records its base path as "skinPath". If the session
 * has no "ssOrigUser" and the file attribute is blank, it links the site stylesheet. Otherwise it
 * resolves the skin from the session through SkinU and appends file to skin.path. The body is
 * always skipped, and errors are logged rather than thrown.
 */
package ss.skin;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.log.SsLog;
import ss.user.UserRunB;

public class SkinTag extends TagSupport  {
	private static final long serialVersionUID = 1L;
	private String file;
	private final static Logger log4j = org.apache.logging.log4j.LogManager.getLogger(SkinTag.class);

	@Override
	public int doStartTag() throws JspException {		
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		// getSession() creates a session when none exists.
		HttpSession session = request.getSession();
		StringBuilder result = new StringBuilder();
		try {

			//显示当前网站样式
			UserRunB wdYh = (UserRunB) session.getAttribute("ssOrigUser");
			// Both conditions must hold, so a non-blank file with no session user still goes
			// through the session skin lookup.
			if ((wdYh == null ) && StringUtils.isBlank(file)) {
				setSkinPath(SkinC.SKIN_siteBasePath);
				pageContext.getOut().print("<LINK href=\"" + SkinC.SKIN_siteBasePath + "Site.css\" rel=\"stylesheet\" type=\"text/css\">\r\n");
				return SKIP_BODY;
			}

			SkinB skin = SkinU.rdSkinBySess(session);
			if (skin == null) {
				SsLog.print("skin not found " + wdYh);
				return SKIP_BODY;
			}

			// skin.path "/skin/blue/" with file "main.css" gives "/skin/blue/main.css". Nothing is
			// inserted between them, so the path must end with a slash.
			result.append("<LINK href=\"").append(skin.path).append(file).append("\" rel=\"stylesheet\" type=\"text/css\">\n");
			pageContext.getOut().print(result.toString());
			setSkinPath(skin.path);
		}catch (Exception e) {
			SsLog.print(String.format("******** %s ********","样式文件解释错误"));
			log4j.error("SkinTag.doStartTag() 异常",e);
		}
		return SKIP_BODY;
	}

	private void setSkinPath(String path) {
		// Values are written only when absent, so the first tag on a page fixes skinPath for both
		// page and request scope.
		if (pageContext.getAttribute("skinPath")==null) pageContext.setAttribute("skinPath", path);
		if (pageContext.getRequest().getAttribute("skinPath")==null) pageContext.getRequest().setAttribute("skinPath", path);
	}

	public void setFile(String t) {
		this.file = t;
	}
}
