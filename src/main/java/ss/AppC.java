package ss;

import base.SsC;

public class AppC {

	// from sjgl_dwlb, 单位名称表中单位列表（单位列表分类  类型字典）
	public final static int GLLB_yw = 1;
	/**
	 * The two codes are distinct values, so a stored unit-list type can be told apart by comparing
	 * with these constants.
	 */
	public final static int GLLB_dz = 2;

	// from glba.glidlb, 管理ID类别
	public final static int DWLB_bdw = 1;	// 本单位

	public final static String BDW_desc = "本单位";


	/**
	 * js-const，安装时初始化数据库时要用到。为简便，这里用long。
	 */
	public final static long BMID_rootHead = 0L;
	/**
	 * Root identifiers used when the installer seeds the database; the department root is 0 and
	 * the post root is the string below.
	 */
	public final static String GWH_rootHead = "xz";

	// env for config files，如env.properties 、 env.json、  env.inc
	public final static String BIZ_env = "env";
	// 保存数据库配置信息，db.properties 、 db.json
	public final static String BIZ_db = "db";

	// serialized dir for models. WEB-INF/cfg/ser/
	public final static String CFG_serDir = "WEB-INF/cfg/ser/";
	// bpm dir for models. WEB-INF/cfg/bpm/
	public final static String CFG_bpmDir = "WEB-INF/cfg/bpm/";

	// WEB-INF/dcert/
	public final static String DCERT_baseDir = "WEB-INF/dcert/";
	// WEB-INF/dcert/store/
	public final static String DCERT_storeDir = DCERT_baseDir + "store/";

	// data/editor/
	public final static String EDITOR_baseDir = "data/editor/";

	// data/img/
	public final static String IMG_baseDir = "data/img/";

	// /page/
	public final static String PAGE_dir = "page/";
	/**
	 * Built from PAGE_dir, giving "/page/", so changing PAGE_dir moves both the relative and the
	 * absolute form.
	 */
	public final static String PAGE_path = "/" + PAGE_dir;


	public final static String SS_name = "ss";
	/**
	 * "ss/"
	 */
	public final static String SS_baseDir = SS_name + "/";


	/**
	 * "/opt/data/" + {@link SsC#APP_name} + "/"
	 */
	public final static String LINUX_appRoot = "/opt/data/" + SsC.APP_name + "/";
	/**
	 * "D:/" + {@link SsC#APP_name} + "/"
	 */
	public final static String WIN_appRoot = "D:/" + SsC.APP_name + "/";


	public final static String EXT_jsp = ".jsp";
	public final static String EXT_jpg = ".jpg";
	public final static String EXT_jpeg = ".jpeg";
	public final static String EXT_tif = ".tif";
	public final static String EXT_tiff = ".tiff";
	public final static String EXT_png = ".png";
	public final static String EXT_gif = ".gif";
	public final static String EXT_ico = ".ico";



	/**
	 * upload directory name in the data dir
	 */
	public final static String DIR_ulName = "_ul";
	/**
	 * Directory names under the data dir all start with "_", which keeps them apart from ordinary
	 * data folders.
	 */
	public final static String DIR_fuscName = "_fusc";
	public final static String DIR_cacheName = "_cache";
	public final static String DIR_tempName = "_temp";
	public final static String DIR_bakName = "_bak";
	public final static String DIR_hstName = "_hst";
	public final static String DIR_logName = "_log";


	/**
	 * Format patterns for String.format; each takes one %s argument, so a caller passing none gets
	 * a MissingFormatArgumentException.
	 */
	public final static String TITLE_line = "-------- %s --------";
	public final static String TITLE_lineCrlf = TITLE_line + "\n";
	public final static String TITLE_errLine = "******** %s ********";
	public final static String SEP_line = "----------------";
	public final static String SEP_lineCrlf = SEP_line + "\n";
	public final static String SEP_rward = "--> ";
	public final static String SEP_midRward = " " + SEP_rward;
	public final static String TAG_normMsg = "---- ";
	public final static String TAG_warnMsg = "???? ";
	public final static String TAG_errMsg = "**** ";


	/**
	 * 显示二值的格式化字符串。 1--是、0--否
	 */
	public final static String FMT_bivalMsg = "%1$s(%2$s)";
	/**
	 * 统一的时间格式化字符串。
	 */
	public final static String TIME_fmt = "yyyy-MM-dd HH:mm:ss";
	/**
	 * 用于js，不含time
	 */
	public final static String DATE_defFmt = "yyyy-MM-dd";
	/**
	 * 简化记录的json中，属性间的分隔符
	 */
	public final static String SEP_abbrJson = ",";



	/**
	 * 简化列字段时使用的 短值 ， 0==false
	 */
	public final static int IF_false = 0;
	/**
	 * 简化列字段时使用的 短值 ， 1==true
	 */
	public final static int IF_true = 1;




	/**
	 * 实体表对应日志表的 添加记录 编码
	 */
	public final static int SJBDLB_addType = 1;
	/**
	 * 实体表对应日志表的 修改记录 编码
	 */
	public final static int SJBDLB_chgType = 11;
	/**
	 * 实体表对应日志表的 做停用处理 编码
	 */
	public final static int SJBDLB_susType = 51;
	/**
	 * 实体表对应日志表的 恢复记录 编码
	 */
	public final static int SJBDLB_resType = 55;


	/**
	 * Stored alongside the SJBDLB codes above (1, 11, 51, 55); a value this large keeps clear of
	 * those ranges.
	 */
	public final static int VER_mainType = 10000;

	/**
	 * default max len of id for main table
	 */
	public final static int ID_maxLen = 16;




	/**
	 * A charset name for APIs that take a String; such APIs can throw
	 * UnsupportedEncodingException.
	 */
	public final static String UTF_8 = "UTF-8";


}
