/*
 * Collects the user module's shared constants: session attribute keys for login and QR-code login
 * state, request parameter names, attribute names, user-facing error messages, password defaults,
 * and numeric codes for system posts, departments, people, device states and device types. Every
 * member is a public static final primitive or String, so each is a compile-time constant that
 * Java inlines into the classes that use it; changing a value means recompiling those classes too.
 * Some values repeat under different names, such as yhid and sbbs.
 */
package ss.user;

/**
 * 用户常量类
 */
public class UserC {

	public final static int GWLB_sys = 98; // 系统管理岗位

	/**
	 * Holds the same value, 98, as GWLB_sys; the two are told apart only by name.
	 */
	public final static int BMLB_sys = 98; // 系统管理部门

	public final static  int RYLB_sys = 9998; // 系统管理人( 非人 )

	/**
	 * A relative path ending in a slash; java.io.File resolves relative paths against the process
	 * working directory.
	 */
	public final static String DATA_baseDir = "data/user/"; // 用户根目录
		
	public final static String LOGIN_origUser = "ssOrigUser";	// session 变量 : 原始登录用户

	public final static String LOGIN_user = "ssUser";	// session 变量 : 当前登录用户

	public final static String LOGIN_isOk = "loginSuccess"; // session 变量 登录成功标识

	public final static String LOGIN_state = "SESSION_STATE"; //  session 变量

	public final static String LOGIN_app = "SESSION_STATE_APP_NETWORK";

	/**
	 * This key, the next two and PRFX_qrcodeIdByQrcodeLogin all begin with qrlogin.
	 */
	public final static String SESS_curQrcodeIdByQrcodeLogin = "qrlogin.currentcode";

	public final static String SESS_ryidByQrcodeLogin = "qrlogin.scannner.yhid";

	public final static String SESS_acctByQrcodeLogin = "qrlogin.scannner.zh";

	/**
	 * Ends with a dot, so appending a QR-code id gives a per-code key, for example abc gives
	 * qrlogin.scannner.qrcode.abc.
	 */
	public final static String PRFX_qrcodeIdByQrcodeLogin = "qrlogin.scannner.qrcode.";
	
	public final static String LOGIN_level = "loginLevel"; // 验证级别
	
	public final static String LOGIN_sysLevel = "SYS_LOGIN"; // 验证级别, 基础系统登录页
	
	public final static String LOGIN_fwdPage = "outputPage"; // 验证成功的转发页面, 值域为路径
	
	public final static String LOGIN_token = "loginToken"; 	// 验证通过口令
	
	public final static String LOGIN_serv = "login";
	
	public final static String REQ_childRyid = "ssChildRyid"; 	// 子帐号 ryid

	public final static String REQ_userName = "yhm";
	
	public final static String REQ_pwd = "mm"; // 密码

	public final static String REQ_captcha = "yzm"; 	// 图片验证码

	public final static String REQ_devName = "sbmc"; 	// 移动设备名称

	public final static String REQ_mac = "sbbs"; 	// 移动设备标识（MAC 地址）

	public final static String REQ_mdToken = "mdToken"; 	// 加密口令

	public final static String REQ_devToken = "yhsbToken"; 	// 移动设备登录口令（客户端生成的）

	public final static String REQ_btcToken = "beaconToken"; 	// 蓝牙验证口令（客户端生成的）

	/**
	 * 用户登录二维码相关常量
	 */
	public final static String ATR_keyByQrcodeLoginName = "privateKey";   // 登录私钥

	/**
	 * Same string as ATR_userIdByMyQrcodeName.
	 */
	public final static String ATR_userIdByQrcodeLoginName = "yhid";

	public final static String ATR_devStatByQrcodeLoginName = "sbzt"; 	// 设备状态

	public final static String ERR_devByQrcodeLoginMsg = "只有门禁点设备才能使用本系统";

	public final static String ERR_rylbByQrcodeLoginMsg = "只有安保人员才能登录";

	public final static String ERR_rptUseByQrcodeLoginMsg = "该二维码已经用过了";

	/**
	 * 用户及设备对应二维码相关
	 */
	public final static String REQ_myQrcodeAsId =   "serviceID";

	public final static String REQ_myQrcodeUuid = "code";

	public final static String ATR_userIdByMyQrcodeName = "yhid";

	public final static String ATR_myQrcodeTimeoutName = "timeout";      // 二维码超时

	/**
	 * 10 * 60 * 1000L is 600000 milliseconds; the long literal makes the product a long.
	 */
	public final static long EXP_myQrcode = 10 * 60 * 1000L; // 二维码有效期 10 分钟 ( 毫秒 )

	public final static String REQ_newPwd = "newPassword"; 	// 强制修改密码

	public final static String SESS_userIdByforceUpdPwd = "forceUpdatePwdYHID"; 	 // session变量

	public static final String PWD_baseDef = "111"; 	 // 用户默认初始密码

	public final static int PWD_defLen = 6;	     // 默认密码长度

	public final static int DEV_normState = 1; 	// 设备正常状态

	public final static int DEV_bindState = 2; 	// 设备绑定状态

	public final static int DEV_lostState = 5; 	// 设备丢失状态

	public final static int DEV_pcType = 1; 	// 设备系统类别: PC 端

	public final static int DEV_mdType = 51; 	// 设备系统类别: 手机

	public final static int DEV_padType = 61; 	// 设备系统类别: 平板

	public final static String DEV_userDevRunB = "YHSB"; 	// 用户设备运行bo

	/**
	 * Same string as REQ_mac.
	 */
	public final static String DEV_id = "sbbs";

	public final static String DEV_nofind = "LOGIN_PAGE_YHSB_EXPIRES";

	/**
	 * This key and the four after it share the wd. prefix.
	 */
	public final static String SESS_userSauth = "wd.permission";

	public final static String SESS_userDauth = "wd.datapermission";

	public final static String USER_role = "wd.role";

	public final static String USER_roleSet = "wd.RoleSet";

	public final static String USER_beproxySet = "wd.dlry_set";

	public final static String USER_skinDir = "skinPath";
}
