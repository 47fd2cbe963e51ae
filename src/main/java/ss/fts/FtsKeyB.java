package ss.fts;

/**
 * 全文检索 关键词
 *
 */
public class FtsKeyB {

	//关键词
	public String val;
	
	//true并、false或
	public boolean isAnd=false;
	/**
	 * When true, matches for this keyword are meant to be highlighted; highlightLen stays null
	 * unless a length is set.
	 */
	public boolean isHighlight=false;
	
	public Integer highlightLen=null;
	
}
