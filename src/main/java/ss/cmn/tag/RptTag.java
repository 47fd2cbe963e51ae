/*
 * JSP iteration tag that exposes each element of a Map (as entries), an Iterable or an array to
 * its body. The element goes in the page attribute named by id, and the zero-based counter goes in
 * "index". name may be the collection itself, or a string looked up first as a request attribute
 * and then as a page attribute. doStartTag loads the first element, doAfterBody advances and
 * repeats the body until the elements run out, and doEndTag pops the id that doStartTag pushed
 * onto a per-page Vector.
 */
package ss.cmn.tag;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ss.log.SsLog;

public class RptTag extends TagSupport{

	private static final long serialVersionUID = 1L;

	private String id;
	
	private Object name;

	private Iterator<?> items;
	
	private Object item;
	
	/**重复标签(及重复标签内的子标签),如果想得到当前的循环计数,可从[index]中获取*/
	private int index = -1;

	/**解决:如果想得到上一层级循环引用*/
	private static final String ATTRNAME_IDLIST = "ATTRNAME_IDLIST";

	@Override
	public int doStartTag()throws JspException {
		// The push comes before any early return, so the pop in doEndTag, which runs even when the
		// body is skipped, has a matching entry.
		pushIterateId();
		if(name instanceof java.lang.String){
			Object tmp = name;
			// The string in name is replaced by the object it resolves to, and request scope takes
			// precedence over page scope.
			name = pageContext.getRequest().getAttribute(tmp.toString());
			if(name == null){
				name = pageContext.getAttribute(tmp.toString());
			}
		}
		if(name == null){
			return SKIP_BODY;
		}else if(name instanceof java.util.Map){
			// Maps yield Map.Entry objects, so the body sees entries rather than bare keys.
			items = ((Map<?,?>)name).entrySet().iterator();
		}else if(name instanceof java.lang.Iterable<?>){
			items = ((Iterable<?>)name).iterator();
		}else if(name.getClass().isArray()){
			//逐个取出数组元素(含基本类型数组)
			List<Object> elements = new ArrayList<>();
			// Array.get boxes each element. An empty array gives no first item, so the code below
			// returns SKIP_BODY with index reset to -1.
			for(int i=0; i<Array.getLength(name); i++){
				elements.add(Array.get(name, i));
			}
			items = elements.iterator();
		}else{
			SsLog.log("这不是可迭代集合");
			return SKIP_BODY;
		}
		if(items.hasNext()){
			item = items.next();
			// index moves from -1 to 0 for the first element, so the body sees 0, 1, 2 and so on.
			index++;
			putVariable();
			return EVAL_BODY_INCLUDE;
		}
		index = -1;
		return SKIP_BODY;
	}

	@Override
	public int doEndTag() throws JspException {
		popIterateId();
		return super.doEndTag();
	}

	@Override
	public int doAfterBody() {

		// items is set here because doAfterBody runs only after doStartTag returned
		// EVAL_BODY_INCLUDE.
		if(items.hasNext()){
			item = items.next();
			// set variable, increasing index;
			index++;
			putVariable();
			return EVAL_BODY_AGAIN;
		}else{
			index = -1;
			//从pageContext中使用var名字移除这个迭代器
			pageContext.removeAttribute("itemKey");
			pageContext.removeAttribute(id);
			//移除index索引
			pageContext.removeAttribute("index");
			return SKIP_BODY;
		}
	}

	public void release(){

		items = null;

	}
	private void putVariable(){
		// A null element removes only the id attribute from page scope, leaving itemKey and index
		// at their previous values.
		if (item == null){
			//remove it
			pageContext.removeAttribute(id, pageContext.PAGE_SCOPE);
		}else{
			pageContext.setAttribute("itemKey",id);
			//set item as variable
			pageContext.setAttribute(id, item);

			//set index as variable
			pageContext.setAttribute("index", index);
		}
	}

	private synchronized void pushIterateId(){
		if(pageContext.getAttribute(ATTRNAME_IDLIST) == null){
			pageContext.setAttribute(ATTRNAME_IDLIST, new Vector<String>());
		}
		// The Vector lives in page scope, so nested repeat tags on one page append in nesting
		// order and the innermost id is last.
		Vector<String> ids = (Vector<String>)pageContext.getAttribute(ATTRNAME_IDLIST);
		ids.add(id);
	}
	private synchronized void popIterateId(){
		Vector<String> ids = (Vector<String>)pageContext.getAttribute(ATTRNAME_IDLIST);
		if(ids == null || ids.isEmpty()){
			SsLog.log("VECTOR OF ID IS NULL");
		}else{
			// Drops the last id, because the innermost tag ends first.
			ids.remove(ids.size()-1);
		}
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(Object name) {
		this.name = name;
	}

}
