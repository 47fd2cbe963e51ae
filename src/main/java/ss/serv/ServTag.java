/*
 * JSP custom tag that writes the string built by TokenU.makeServUrl from its attributes, request,
 * session and page context into the page output, then flushes it.
 */
package ss.serv;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import ss.token.TokenU;

public class ServTag extends TagSupport {
	private static final long serialVersionUID = 1L;
	private String name;
	private String dest;
	private String parm;
	/**
	 * Stays false unless the page sets the attribute.
	 */
	private boolean demo = false;

	@Override
	public int doStartTag() throws JspException {
		try {
			super.pageContext.getOut().write(TokenU.makeServUrl(this.name, this.parm, this.dest, this.demo, (HttpServletRequest) super.pageContext
					.getRequest(), super.pageContext.getSession(), super.pageContext));
			super.pageContext.getOut().flush();
			// EVAL_PAGE lets the rest of the page render after the output.
			return EVAL_PAGE;
		} catch (final Exception e) {
			// Any failure, including an IO error on write or flush, is rethrown unchecked with the
			// three attribute values in the message, so the page request fails.
			throw new RuntimeException("token标签出现错误：name=" + this.name + ",dest=" + this.dest + ",parm=" + this.parm, e);
		}
	}

	public void setName(String service) {
		this.name = service;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public void setParm(String param) {
		this.parm = param;
	}

	public void setDemo(boolean test) {
		this.demo = test;
	}
}
