/*
 * JSP tag that prints the description a codebook gives for one code value. Codebooks flagged
 * isSqlTrans and not cacheable are loaded afresh through CbU.loadCbOpt on each use; all others go
 * through CbU.transCb. The result is HTML-escaped, shortened when len is positive, then written.
 */
package ss.cb;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cmn.tag.TxtTag;
import ss.log.SsLog;

/**
 * 码表转码标签，可转码multi-cb和codebook
 */
public class CbTransTag extends TagSupport {

	/**
	 * 序列化
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 码表名
	 */
	private String cb;

	/**
	 * 用以过滤的value字段名：cjdmJdtz1=2，即cjdm和jdtz1为字段名，2为字段值
	 */
	private String filter;

	/**
	 * 要转换的值
	 */
	private String val;

	/**
	 * 长度控制，超过则会被print("...")
	 */
	private int len;

	/**
	 * 日志记录器
	 */
	private final static Logger log4j = LogManager.getLogger(CbTransTag.class);

	/**
	 * 自定义标签
	 */
	public int doStartTag() throws JspException {
		try {
			// A blank val prints nothing.
			if (StringUtils.isNotBlank(val)) {
				String outputValue;
				HttpServletRequest request = (HttpServletRequest) super.pageContext.getRequest();
				CbB cb = AppB.cbMap.get(this.cb);
				if (cb.isSqlTrans && !cb.cacheable) {
					Map<String, String> codebookData = new LinkedHashMap<String, String>();
					CbU.loadCbOpt(codebookData, null, cb, filter, request);
					// A code with no entry prints a placeholder naming it: val "9" gives "(没找到 9
					// )".
					outputValue = codebookData.getOrDefault(val, "(没找到 " + val + " )");
				} else
					outputValue = CbU.transCb(val, this.cb);
				outputValue = StringEscapeUtils.escapeHtml4(outputValue);
				// Shortening works on the escaped text, so entities such as &amp; are part of what
				// trimTextByTag measures.
				if (len > 0)
					outputValue = TxtTag.trimTextByTag(outputValue, len);
				pageContext.getOut().print(outputValue);
			}
		} catch (Exception e) {
			SsLog.log("翻译codebook：" + this.cb + "时报错！");
			log4j.error("CbTransTag.doStartTag() 异常", e);
			// Errors are logged with the codebook name and rethrown, so they propagate out of the
			// tag.
			throw new RuntimeException(e);
		}
		return EVAL_PAGE;
	}

	/**
	 * @param name
	 */
	public void setCb(String name) {
		this.cb = name;
	}

	/**
	 * @param filter
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * @param value
	 */
	public void setVal(String value) {
		this.val = value;
	}

	/**
	 * @param length
	 */
	public void setLen(int length) {
		this.len = length;
	}

}
