/*
 * String constants for skin directories and previews, plus the name of the session attribute that
 * turns off a user's custom skin.
 */
package ss.skin;

public class SkinC {

	/**
	 * 样式文件所在路径
	 */
	public static final String SKIN_basePath = "/skin/";

	/**
	 * 如指定站点的样式
	 */
	public static final String SKIN_siteBasePath = "/skin/site/";

	public static final String SKIN_baseDir = "skin/";

	public static final String SKIN_previewDir = "preview/";

	/**
	 * session 属性名，值为"1"时不使用用户自己的样式
	 */
	public static String SESS_noCustomSkin = "disableCustomSkin"; 


}
