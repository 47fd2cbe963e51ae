/*
 * JSP tag with the inverse of EqualTag's decision. It skips its body when val equals val2, or
 * equals any entry of a non-blank valList, and includes the body otherwise. valList is parsed as a
 * JSON array when it contains square brackets and split on commas otherwise, with entries trimmed
 * before comparison.
 */
package ss.cmn.tag;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang3.StringUtils;

import ss.cmn.ds.DsU;

public class NotEqualTag  extends TagSupport {
	
		private static final long serialVersionUID = 1L;
	
		private Object val;
		private Object val2;
		private String valList;
	
		@Override
		public int doStartTag() throws JspException {
			if(StringUtils.isNotBlank(valList)){
				if(valList.matches(".*\\[.*].*")){
					JsonArray arr = JsonParser.parseString(valList).getAsJsonArray();
					for(int i=0; i<arr.size(); i++){
						String s = arr.get(i).getAsString();
						// Each JSON entry is compared by value, as in the comma-separated branch.
						if(DsU.isEqualByObj(val, s.trim()))return SKIP_BODY;
					}
					// Reached only after every JSON entry differs from val, so an empty array "[]"
					// includes the body.
					return EVAL_BODY_INCLUDE;
				}else{
					String[] valueArr =  valList.split(",");
					for(String s : valueArr){
						if(DsU.isEqualByObj(val, s.trim()))return SKIP_BODY;
					}
					return EVAL_BODY_INCLUDE;
				}
			}else{
				if (DsU.isEqualByObj(val, val2)) {
					return SKIP_BODY;
				}
				// Without a list, val2 is the only comparison value; a whitespace-only valList
				// counts as no list.
				return EVAL_BODY_INCLUDE;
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
