/*
 * Carries a search result: a total row count and a list of field-name-to-value rows.
 */
package ss.fts;

import java.util.List;
import java.util.Map;

/**
 * 全文检索结果
 *
 */
public class FtsResultB {

	public long rowNum=0;
	//resultList内的Map格式 -字段名：字段值
	public List<Map<String,Object>> resultList;
	
	
}
