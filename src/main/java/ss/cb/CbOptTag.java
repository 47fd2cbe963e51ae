/*
 * JSP tag that prints one HTML option per entry of a codebook found by name in AppB.cbMap.
 * CbU.loadCbOpt fills a fresh ordered map, or when it returns true, cb.optMap is printed instead.
 * Keys and values are escaped before printing, and the entry whose key equals defVal is marked
 * selected.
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
import ss.log.SsLog;

/**
 * 码表自定义标签：码表填充option用
 */
public class CbOptTag extends TagSupport {

	/**
	 * 序列化
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 码表名
	 */
	private String cb;

	/**
	 * 默认值
	 */
	private String defVal;

	/**
	 * 用以过滤的value字段名：cjdmJdtz1=2，即cjdm和jdtz1为字段名，2为字段值
	 */
	private String filter;

	/**
	 * 要索引的值
	 */
	private String field;

	/**
	 * 日志记录器
	 */
	private final static Logger log4j = LogManager.getLogger(CbOptTag.class);

	/**
	 * 自定义标签
	 */
	public int doStartTag() throws JspException {
		try {
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			CbB cb = AppB.cbMap.get(this.cb);
			if (cb == null) {
				SsLog.log("获取不到该codebook:" + this.cb + "，查看定义或页面引用。");
				return SKIP_BODY;
			} else {
				Map<String, String> codebookData = new LinkedHashMap<String, String>();
				// 加载码表数据
				try {
					// On true, the local map is discarded and the codebook's own optMap is used.
					if (CbU.loadCbOpt(codebookData, null, cb, filter, request))
						codebookData = cb.optMap;
				} catch (Exception e) {
					// The wrapped failure is caught by the outer handler, which only logs it.
					throw new RuntimeException(e);
				}
				if (codebookData.isEmpty())
					return SKIP_BODY;
				for (Map.Entry<String, String> entry : codebookData.entrySet()) {
					String index = escapeHtml(entry.getKey());
					String value = escapeHtml(entry.getValue());
					// The comparison uses the escaped key, so a key "a&b" matches only a defVal of
					// "a&amp;b".
					if (StringUtils.isNotBlank(defVal) && defVal.equals(index))
						pageContext.getOut()
								.print("<option value='" + index + "' selected='selected'>" + value + "</option>");
					else
						pageContext.getOut().print("<option value='" + index + "'>" + value + "</option>");
					pageContext.getOut().flush();
				}
			}
		} catch (Exception e) {
			log4j.error("CbOptTag.doStartTag() 异常", e);
		}
		// Returns EVAL_PAGE even after a logged error, so the rest of the page still renders.
		return EVAL_PAGE;
	}

	/**
	 * 转义HTML文本及属性值
	 */
	private static String escapeHtml(String s) {
		// Null stays null. escapeHtml4 covers &, <, > and double quotes, and single quotes become
		// &#39; because the option value attribute is single-quoted.
		if (s == null)
			return null;
		return StringEscapeUtils.escapeHtml4(s).replace("'", "&#39;");
	}

	/**
	 * @param cb the codebookName to set
	 */
	public void setCb(String cb) {
		this.cb = cb;
	}

	/**
	 * @param defVal the defaultValue to set
	 */
	public void setDefVal(String defVal) {
		this.defVal = defVal;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

}
