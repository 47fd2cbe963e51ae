/*
 * Custom JSP tag that writes the script tags and ValidationManager registration calls for the
 * validation set named by its name attribute. doStartTag works out an optional field-name prefix
 * from the page's wdViewObject attribute and a wdgroup request parameter or attribute.
 * getOutputJsValidationCode then looks the set up in AppB.ichkMap and builds the markup. isNotStr
 * decides whether each checker parameter is written bare or quoted. Failures are logged rather
 * than thrown to the page.
 */
package ss.ichk;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.log.SsLog;

/*
 * 校验的自定义标签
 */
public class IchkTag extends TagSupport {

	private static final long serialVersionUID = 1L;
	private String name;
	private static final Logger log4j = LogManager.getLogger(IchkTag.class);

	@Override
	public int doStartTag() throws JspException {
		try {
			String fieldNamePrefix = null;
			Object obj = super.pageContext.getAttribute("wdViewObject");
			// 页面指定Wdgroup
			String wdgroup = super.pageContext.getRequest().getParameter("wdgroup");
			// The request parameter wins; a request attribute of the same name is the fallback,
			// read through toString.
			if (wdgroup == null) {
				// 我前面的属性跳转的表单聚合那边也有可能会设置wdgroup
				Object attr = super.pageContext.getRequest().getAttribute("wdgroup");
				wdgroup = attr == null ? null : attr.toString();
			}
			// A prefix is built only when both the view object and a non-blank group exist, e.g.
			// view object text "v" and group "g1" give "vg1.", which is then put before every
			// field name written.
			if (obj != null && StringUtils.isNotBlank(wdgroup)) {
				fieldNamePrefix = obj + StringEscapeUtils.escapeEcmaScript(wdgroup) + ".";
			}

			// A blank result means the set was not found, so it is only logged and nothing is
			// printed.
			String value = getOutputJsValidationCode(name, fieldNamePrefix);
			if (StringUtils.isBlank(value))
				SsLog.log("IchkTag，validation not found:" + name);
			else
				super.pageContext.getOut().print(value);

		} catch (Exception e) {
			System.out.println("validation not found:" + name);
			log4j.error("IchkTag.doStartTag() 异常", e);
		}

		return EVAL_PAGE;
	}

	/**
	 * Returns an empty string when the name has no entry in AppB.ichkMap; otherwise base.js and
	 * validation.js come first, then each path in jsFileSet, then one inline script that reuses
	 * window.wdVm if present and adds one wdVm.add call per check.
	 */
	private static String getOutputJsValidationCode(String validationName, String fieldNamePrefix) {
		StringBuilder rs = new StringBuilder();
		IchkB validationInfo = AppB.ichkMap.get(validationName);
		if (validationInfo == null)
			return "";

		Set<String> jsValidatorPaths = validationInfo.jsFileSet;
		rs.append("<script type=\"text/javascript\" src=\"/ss/js/base.js\"></script>\r\n");
		rs.append("<script type=\"text/javascript\" src=\"/ss/validation/validation.js\"></script>\r\n");
		for (String jsValidatorPath : jsValidatorPaths) {
			rs.append("<script type=\"text/javascript\" src=\"").append(jsValidatorPath).append("\"></script>\r\n");
		}

		rs.append("<script type=\"text/javascript\">");

		rs.append("var wdVm =window.wdVm|| new ValidationManager();\r\n");
		List<IchkFieldB> checkInfos = validationInfo.fieldList;

		for (IchkFieldB ci : checkInfos) {
			try {
				int scope = ci.scope;
				// Server-only checks are left out; all-scope and browser-scope checks are sent to
				// the browser.
				if (scope == IchkC.ICHK_serverScope)
					continue;

				// A checker without a script program throws here, and the catch below skips just
				// this check.
				String funName = ci.chker.prgMap.get(IchkC.ICHKER_jsPrg).funcName;
				String[] fields = ci.fieldArr;
				Map<String, String> paramMap = ci.parmMap;
				int type = ci.type;

				StringBuilder fieldStr = new StringBuilder();
				boolean f = true;
				// Builds a quoted comma list, e.g. fields a and b with prefix "vg." give
				// 'vg.a','vg.b'.
				for (String s : fields) {
					if (f)
						f = false;
					else
						fieldStr.append(",");

					if (fieldNamePrefix != null)
						s = fieldNamePrefix + s;
					fieldStr.append("'").append(s).append("'");
				}
				f = true;
				StringBuilder argStr = new StringBuilder();
				// Builds object literal entries in the map's iteration order, e.g. max=10 and
				// msg=x give 'max':10,'msg':'x'.
				for (Map.Entry<String, String> entry : paramMap.entrySet()) {
					if (f)
						f = false;
					else
						argStr.append(",");

					String key = entry.getKey();
					String value = entry.getValue();

					argStr.append("'").append(key).append("':");

					if (isNotStr(value)) {
						argStr.append(value);
					} else {
						argStr.append("'").append(value).append("'");
					}
				}

				// Emits e.g. wdVm.add('fn',['a'],{'max':10},1); where the last argument is the
				// severity code.
				rs.append("wdVm.add('").append(funName).append("',[").append(fieldStr).append("],{").append(argStr)
						.append("},").append(type).append(");\r\n");
			} catch (Exception e) {
				log4j.error("IchkTag.getOutputJsValidationCode( 异常", e);
			}
		}

		rs.append("</script>");
		return rs.toString();
	}

	// 判断字符串是否为数字或布尔值
	private static boolean isNotStr(String s) {
		// True for true or false in any case and for unsigned decimals such as 12 or 3.5; values
		// like -1 or .5 count as strings and get quoted.
		boolean rs = false;
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
			rs = true;
		else if (s.matches("\\d+(\\.\\d+)?"))
			rs = true;
		return rs;
	}

	// 属性的setter方法
	public void setName(String name) {
		this.name = name;
	}

}
