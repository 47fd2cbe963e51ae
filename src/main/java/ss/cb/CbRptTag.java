/*
 * Iterating JSP tag that repeats its body once per codebook entry, exposing each key and value as
 * the page attributes codebookKey and codebookValue. doStartTag loads entries as CbOptTag does and
 * exposes the first. doAfterBody advances until the iterator is exhausted.
 */
package ss.cb;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ss.AppB;
import ss.log.SsLog;

/**
 * 码表自定义标签：码表填充table用
 */
public class CbRptTag extends TagSupport {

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
	 * 字段名
	 */
	private String field;

	/**
	 * 码表选项的迭代器
	 */
	private Iterator<Map.Entry<String, String>> iter;

	/**
	 * 开始
	 */
	public int doStartTag() throws JspException {
		HttpServletRequest request = (HttpServletRequest) super.pageContext.getRequest();
		CbB cb = AppB.cbMap.get(this.cb);
		if (cb == null) {
			SsLog.log("获取不到该codebook:" + this.cb + "，查看定义或页面引用。");
			return SKIP_BODY;
		} else {
			Map<String, String> codebookData = new LinkedHashMap<String, String>();
			// 加载码表数据
			try {
				if (CbU.loadCbOpt(codebookData, null, cb, filter, request))
					codebookData = cb.optMap;
			} catch (Exception e) {
				// Unlike CbOptTag, nothing here catches the wrapped load failure, so it propagates
				// out of the tag.
				throw new RuntimeException(e);
			}
			if (codebookData.isEmpty())
				return SKIP_BODY;
			iter = codebookData.entrySet().iterator();
			// The first entry is exposed before the body runs, so a map of 3 entries evaluates the
			// body 3 times: once here, then twice via EVAL_BODY_AGAIN.
			setCodebookNextValue();
			return EVAL_BODY_INCLUDE;
		}
	}

	/**
	 * 迭代器
	 */
	public int doAfterBody() {
		if (iter.hasNext()) {
			setCodebookNextValue();
			// 循环执行标签体
			return EVAL_BODY_AGAIN;
		}
		return SKIP_BODY;
	}

	/**
	 * 设置
	 */
	private void setCodebookNextValue() {
		// Both attributes are page-scoped and overwritten at each step, so after the loop they
		// hold the last entry.
		Map.Entry<String, String> entry = iter.next();
		String key = entry.getKey();
		String value = entry.getValue();
		super.pageContext.setAttribute("codebookKey", key);
		super.pageContext.setAttribute("codebookValue", value);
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
	 * @param property
	 */
	public void setField(String property) {
		this.field = property;
	}

}
