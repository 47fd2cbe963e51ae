/*
 * Holds the prefix that, followed by a keyword number, names indexed keyword fields.
 */
package ss.fts;

public class FtsC {

	//全文检索用词字段前缀，后接字段的关键字序号
	public static final String PRFX_keywordField="wdKeyword";

}
