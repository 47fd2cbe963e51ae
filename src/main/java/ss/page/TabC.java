/*
 * Shared string constants naming tab-related keys for this package.
 */
package ss.page;

/**
 *<p> Title: 对象页面常量</p >
 */
public class TabC {
	public static final String TAB_prtDef = "prtDef";
	public static final String TAB_child = "child";
	public static final String TAB_nextNo = "ssNextTabNo";

}
