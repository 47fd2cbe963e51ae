/*
 * String constants shared by the editor classes: request parameter names, the session value used
 * for body files, file suffixes and the three display mode names.
 */
package ss.editor;

/**
 * editor页面相关常量
 */
public class EditorC {
	// Body文件扩展名
	public static final String EXT_body = ".html";

	// session存放文件名
	public static final String SESS_bodyFileName = "wdUeditorPath";

	// 获取文件内容时文件地址
	public static final String REQ_UEDITORPATH = "ueditorpath";

	// 用户自定义后缀
	public static final String SUF_field = "wj";

	public static final String SUF_div = "Edit";

	// 展示模式
	public static final String MODE_play = "play";
	public static final String MODE_edit = "edit";
	public static final String MODE_chg = "change";

	// 模板编号
	public static final String REQ_def = "template";

	// 模板编号，编辑时使用
	public static final String REQ_editDef = "edittemplate";

	// 请求参数：展示模式、路径
	public static final String REQ_mode = "mode";
	/**
	 * REQ_dir and BODY_dir hold the same text "path". The first is read from requests, and the
	 * second is the key in the JSON reply.
	 */
	public static final String REQ_dir = "path";
	
	// 编辑器控件后台http请求
	public static final String BODY_dir = "path";
	public static final String BODY_cont = "content";

}
