/*
 * Constants shared by the desktop code: session attribute keys, the int values they hold, page
 * names and the suffix of load services.
 */
package ss.home;

public class HomeC {

	public static final String DESKTOP_baseDefDesc = "#基础模板#";

	public static final String HOMEP_loadSfx = "_load";// 首页组件自动加载url后缀
	public static final String HOMEP_infoName = "infoHomep";
	public static final String HOMEP_taskName = "taskHomep";

	public static final String DESKTOP_reflush = "needFlush";

	/**
	 * The session holds one of the three ints below under this key, and a missing value is treated
	 * as play mode.
	 */
	public static final String DESKTOP_mode = "Edit-Type";// 首页模式
	public static final int DESKTOP_playMode = 0;
	public static final int DESKTOP_persEditMode = 1;
	public static final int DESKTOP_ofEditMode = 2;
	/**
	 * 1 means the user's own pages are shown and 2 means a template's pages are shown.
	 */
	public static final String DESKTOP_src = "GrsyUse";// 首页来源
	public static final int DESKTOP_persSrc = 1;
	public static final int DESKTOP_defSrc = 2;

	public static final String DESKTOP_defIdByPers = "GxhGWGrSyMbid";
	/**
	 * The id of the template being edited, which also limits which rows savePage and rollbackPage
	 * may touch.
	 */
	public static final String DESKTOP_defIdByOf = "GxhGFDqSyMbid";

	public static final String DESKTOP_grsymbh = "grsymbh";
	/**
	 * The key of the session set of page ids on the loaded desktop.
	 */
	public static final String DESKTOP_pageIdSet = "GridsterIdArr";
	
	public static final String MENU_defIdByPers="GrcdYhzId";
}
