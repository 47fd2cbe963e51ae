/*
 * JSP tag that prints val as text and never evaluates its body. A non-blank value is formatted by
 * StrDate when a format is given or when StrDate recognises it as a date. Otherwise integral
 * decimals lose their ".0" and the text is HTML-escaped. len then truncates the result and appends
 * a script that shows the full text, and oneLine appends a hidden image whose onload calls a page
 * script.
 */
package ss.cmn.tag;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.io.IOException;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.cmn.str.StrDate;

public class TxtTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	private Object val;
	private Boolean miniDate;
	private Integer len;
	private String fmt;
	private Boolean oneLine;

	private static final Logger log4j = LogManager.getLogger(TxtTag.class);

	@Override
	public int doStartTag() throws JspException {
		String result = "";
		if(val != null) {
			String thisValue = val.toString();
			if(StringUtils.isNotBlank(thisValue)) {//if value is empty, don't do anything
				if(StringUtils.isNotBlank(fmt) || StrDate.isDateStr(thisValue, fmt)) {
					// An unset miniDate becomes true, and that value is stored back into the
					// field.
					miniDate = miniDate == null || miniDate;
					result = StrDate.toFmt(val, fmt,miniDate);
				}else {
					// Matches only digits, a dot and zeros: "12.00" becomes "12", while "12.50"
					// and "-3.0" stay as they are.
					if(val.toString().matches("\\d+\\.0+")){//take rid of ".0"
						thisValue = thisValue.replaceFirst("\\.0+$", "");
					}
					result = StringEscapeUtils.escapeHtml4(thisValue);
				}
				// Truncation counts characters of the already escaped or formatted text, so an
				// entity such as "&amp;" counts as five.
				if(len!=null && len>0) {
					result = trimTextByTag(result, len);
				}
			}
		}
		if(oneLine !=null && oneLine) {
			result += "<img onload=\"wd.display.initOneLine(this);\"" +
					"style=\"display:none;\"" +
					"src=\"data:image/png;base64,iVBORw0KGgoAAA" +
					"ANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAAC0lEQV" +
					"QIW2NkAAIAAAoAAggA9GkAAAAASUVORK5CYII=\"" +
					"></img>";
		}
		try {
			pageContext.getOut().print(result);
		} catch (IOException e) {
			// A failed write is only logged, and the tag still returns SKIP_BODY.
			log4j.error("TxtTag.doStartTag() 异常", e);
		}
		return SKIP_BODY;
	}

	public static String trimTextByTag(String text,int length) {
		//randomId由文本内容生成,使不同文本的tag互不混用
		String randomId = "text"+new Random(text.hashCode()).nextInt();
		String showTextStr = "<div " + "style=\"display: none;\" "+
								"id=\""+randomId+"\" />"+
									"<script>" +
										"wd.display.showTextTile" +
										"('"+randomId+"','"+StringEscapeUtils.escapeEcmaScript(text)+ "'"+
										");"+
									"</script>";
		// With length 5, "abcdefgh" becomes "abcde···" followed by the hidden div and the script.
		// Text of 5 characters or fewer comes back unchanged, with no markup.
		return text.length() <= length ? text : text.substring(0, length) + "···" + showTextStr;
	}
	public void setMiniDate(Boolean miniDate) {
		this.miniDate = miniDate;
	}

	public void setMiniDate(boolean miniDate) {
		this.miniDate = miniDate;
	}

	public void setLen(Integer length) {
		this.len = length;
	}

	public void setFmt(String format) {
		this.fmt = format;
	}

	public void setVal(Object value) {
		this.val = value;
	}

	public void setOneLine(Boolean oneLine) {
		this.oneLine = oneLine;
	}
	public void setOneLine(boolean oneLine) {
		this.oneLine = oneLine;
	}

}
