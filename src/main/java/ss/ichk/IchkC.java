/*
 * Shared constants for the validation code: the request parameter naming the page to return to on
 * failure, and the integer codes for severity, scope and checker program kind.
 */
package ss.ichk;

public class IchkC {

	public final static String PAGE_origUrl = "wdInputURL";// 出错跳转原始url

	public final static int ICHK_errType = 1;
	public final static int ICHK_warnType = 2;

	public final static int ICHK_allScope = 1; // 服务端文件记录都用的上的
	public final static int ICHK_serverScope = 2;// 只是服务端用的检核条件
	public final static int ICHK_browserScope = 3; // 只是浏览器端用的检核条件

	public final static String ICHK_aloSep = "|";
	public final static String ICHK_alo = "alo";

	public final static int ICHKER_javaPrg = 1;
	public final static int ICHKER_jsPrg = 2;
}
