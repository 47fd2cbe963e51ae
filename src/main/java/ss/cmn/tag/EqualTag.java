/*
 * JSP tag that includes its body when val equals val2, or, if valList is non-blank, when val
 * equals any entry of that list. The list is read as a JSON array when it contains square brackets
 * and as comma-separated text otherwise. Entries are trimmed strings.
 */
package ss.cmn.tag;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang3.StringUtils;

import ss.cmn.ds.DsU;

public class EqualTag extends TagSupport{

	private static final long serialVersionUID = 1L;

	private Object val;

	private Object val2;
	private String valList;

	@Override
	public int doStartTag() throws JspException {
		if(StringUtils.isNotBlank(valList)){//有列表，判断是否在列表里
			// The regex looks for a '[' followed later by ']' anywhere in the text.
			// "[\"a\",\"b\"]" is parsed by Gson, while "a, b" splits into "a" and " b", and " b"
			// is trimmed to "b".
			if(valList.matches(".*\\[.*].*")){
				JsonArray arr = JsonParser.parseString(valList).getAsJsonArray();
				for(int i=0; i<arr.size(); i++){
					String s = arr.get(i).getAsString();
					// Compares through DsU.isEqualByObj, the same as the comma branch.
					if(DsU.isEqualByObj(val, s.trim()))return EVAL_BODY_INCLUDE;
				}
			}else{
				String[] valueArr =  valList.split(",");
				for(String s : valueArr){
					if(DsU.isEqualByObj(val, s.trim()))return EVAL_BODY_INCLUDE;
				}
			}
			// No entry matched, so the body is skipped; whenever a list is present, val2 plays no
			// part.
			return SKIP_BODY;
		}else{
			if (DsU.isEqualByObj(val, val2)) {
				return EVAL_BODY_INCLUDE;
			}
			return SKIP_BODY;
		}
	}

	public void setVal(Object leftValue) {
		this.val = leftValue;
	}

	public void setVal2(Object rightValue) {
		this.val2 = rightValue;
	}

	public void setValList(String valueList) {
		this.valList = valueList;
	}

}
