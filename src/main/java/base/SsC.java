/*
 * Holds the application's constants as static final fields. The ones built through prop or intProp
 * are read from JVM system properties once, when the class is initialized, and fall back to
 * local-host defaults; the rest are fixed in code. mimeTypeMap is filled by the static block at
 * the end, so it is complete before any field can be read.
 */
package base;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * 系统常量。主机、端口与运行类型可由同名系统属性（-Dss.xxx）改写，缺省都指向本机。
 */
public class SsC {

	/**
	 * Returns the system property named key, or def when it is unset; every caller is a static
	 * initializer, so a property set after SsC has loaded changes nothing.
	 */
	private static String prop(String key, String def) {
		return System.getProperty(key, def);
	}

	/**
	 * Parses with Integer.parseInt, so a value such as -Dss.skt.port=abc throws
	 * NumberFormatException during class initialization and SsC fails to load.
	 */
	private static int intProp(String key, int def) {
		return Integer.parseInt(prop(key, String.valueOf(def)));
	}

	// 应用
	public final static String APP_name = prop("ss.app.name", "ss");
	public final static String APP_desc = "SS 管理系统";
	/**
	 * 运行类型：1--普通，2--开发（启动RMI，接受开发者实例的服务调用）
	 */
	public final static int APP_type = intProp("ss.app.type", 1);
	public final static int APP_devtype = 2;
	public final static boolean APP_allowBrowser = true;
	/**
	 * 应用服务器类型：1--tomcat式JNDI（先查java:comp/env）
	 */
	public final static int AS_type = 1;
	public final static String csp = "default-src 'self'; script-src 'self' 'unsafe-inline' 'unsafe-eval'; style-src 'self' 'unsafe-inline'; img-src 'self' data:";
	public final static String ORG_headDesc = "本单位";

	// 数据库：1--MySQL族，2--JNDI连接
	public final static int DB_type = 1;
	/**
	 * 2 selects the JNDI connection type named in the group comment; the resource looked up is
	 * DB_jndi.
	 */
	public final static int DB_connType = 2;
	public final static String DB_jndi = "jdbc/ss";

	// 登录与密码
	public final static boolean LOGIN_isAuto = true;
	public final static boolean LOGIN_allowDup = false;
	public final static int LOGIN_defIdleDu = 30;
	public final static int LOGIN_maxNum = 5;
	public final static boolean USER_isForceChgPwd = false;
	/**
	 * These 6 and 20 are the same limits spelled out in PWD_desc, so changing a bound also means
	 * changing that text.
	 */
	public final static int PWD_minLen = 6;
	public final static int PWD_maxLen = 20;
	public final static boolean PWD_isForceLetter = true;
	public final static boolean PWD_isForceUpperAndLower = false;
	public final static boolean PWD_isForceNum = true;
	public final static String PWD_desc = "密码长度6-20位，须包含字母和数字";
	public final static boolean CAPTCHA_pcEnable = false;
	public final static boolean CAPTCHA_mdEnable = false;

	// 时间同步
	public final static String[] NTP_SERVER_ARRAY = prop("ss.ntp", "127.0.0.1").split(",");

	// 开发模式
	public final static int DEV_rmiPort = intProp("ss.dev.rmiPort", 1099);
	public final static int DEV_httpPort = intProp("ss.dev.httpPort", 8080);

	// 全文检索
	public final static String FTS_node = prop("ss.fts.node", "127.0.0.1:9200");
	public final static String FTS_prot = prop("ss.fts.prot", "https");
	public final static String FTS_user = prop("ss.fts.user", "elastic");
	public final static String FTS_pwd = prop("ss.fts.pwd", "");
	/**
	 * 客户端证书与信任库：缺省值配 stubs/ftsstub/mkkeys.sh 为本机生成的文件（替身服务器 stubs/ftsstub/FtsStub 用同一根证书）
	 */
	public final static String FTS_dcertFileName = prop("ss.fts.dcert", "target/fts/client.p12");
	public final static String FTS_dcertPwd = prop("ss.fts.dcertPwd", "changeit");
	public final static String FTS_javaTrustStoreFileName = prop("ss.fts.trustStore", "target/fts/trust.p12");
	public final static String FTS_javaTrustStorePwd = prop("ss.fts.trustStorePwd", "changeit");
	/**
	 * These three are plain ints with no unit attached, unlike FTS_poolTimeout, which carries its
	 * unit as a Duration.
	 */
	public final static int FTS_connTimeout = 5000;
	public final static int FTS_socketTimeout = 60000;
	public final static int FTS_reqTimeout = 5000;
	public final static Duration FTS_poolTimeout = Duration.ofSeconds(10);
	public final static int FTS_poolSize = 8;
	public final static int FTS_maxIdle = 8;
	public final static int FTS_minIdle = 0;
	public final static boolean FTS_makeChk = false;
	public final static boolean FTS_borrowChk = true;
	public final static boolean FTS_retChk = false;

	// 推送
	public final static String NP_appId = prop("ss.np.appId", "");
	public final static String NP_appKey = prop("ss.np.appKey", "");
	public final static String NP_masterSecret = prop("ss.np.masterSecret", "");
	public final static String NM_sysRoom = "系统消息";
	public final static String NM_sysAlias = "系统";

	// 微信：公众号与小程序接口（api.weixin.qq.com）、企业微信接口（qyapi.weixin.qq.com）的地址，缺省都指向本机的替身 stubs/wxstub
	public final static String WX_api = prop("ss.wx.api", "http://127.0.0.1:18090");
	/**
	 * Defaults to the same host and port as WX_api, so one local stub answers both interface
	 * families unless ss.wx.qyapi is set.
	 */
	public final static String WX_qyapi = prop("ss.wx.qyapi", "http://127.0.0.1:18090");
	public final static String WX_appId = prop("ss.wx.appId", "");
	public final static String WX_secret = prop("ss.wx.secret", "");
	public final static String WXP_appId = prop("ss.wxp.appId", "");
	public final static String WXP_secret = prop("ss.wxp.secret", "");
	public final static String WECOM_corpId = prop("ss.wecom.corpId", "");
	public final static String WECOM_corpSecret = prop("ss.wecom.corpSecret", "");
	public final static int WECOM_agentId = intProp("ss.wecom.agentId", 0);
	/**
	 * 消息里 /extRoot 链接的前缀：协议、主机、端口与上下文路径
	 */
	public final static String EXT_baseUrl = prop("ss.ext.baseUrl", "http://127.0.0.1:8080");

	// 证书与加密
	/**
	 * 密钥库 WEB-INF/dcert/store/<应用名> 的口令（ss.skt）；缺省值配 stubs/sktstub/mkstore.sh 为本机生成的库
	 */
	public final static String DCERT_keyStorePwd = prop("ss.dcert.keyStorePwd", "changeit");
	/**
	 * TLS 对象套接字（ss.skt）：示例 stubs/sktstub/SktEg 连接、替身服务器 stubs/sktstub/SktServer 监听的主机与端口
	 */
	public final static String SKT_host = prop("ss.skt.host", "127.0.0.1");
	public final static int SKT_port = intProp("ss.skt.port", 9123);
	/**
	 * CRY_alg names the key algorithm and CRY_instanceParm the full Cipher transformation
	 * (algorithm/mode/padding); the algorithm part must stay the same as CRY_alg.
	 */
	public final static String CRY_alg = "DES";
	public final static String CRY_instanceParm = "DES/CBC/PKCS5Padding";
	public final static String CRY_secretKey = prop("ss.cry.secretKey", "");
	public final static String CRY_vecKey = prop("ss.cry.vecKey", "");

	/**
	 * 小写扩展名 --> content type，"*" 为缺省
	 */
	public final static Map<String, String> mimeTypeMap = new HashMap<>();
	static {
		// Keys are lowercase extensions, so a lookup must lowercase first, for example "PDF"
		// becomes "pdf"; jpg/jpeg and tif/tiff share one type.
		mimeTypeMap.put("pdf", "application/pdf");
		mimeTypeMap.put("jpg", "image/jpeg");
		mimeTypeMap.put("jpeg", "image/jpeg");
		mimeTypeMap.put("png", "image/png");
		mimeTypeMap.put("gif", "image/gif");
		mimeTypeMap.put("tif", "image/tiff");
		mimeTypeMap.put("tiff", "image/tiff");
		mimeTypeMap.put("txt", "text/plain");
		mimeTypeMap.put("html", "text/html");
		mimeTypeMap.put("doc", "application/msword");
		mimeTypeMap.put("xls", "application/vnd.ms-excel");
		mimeTypeMap.put("zip", "application/zip");
		mimeTypeMap.put("*", "application/octet-stream");
	}
}
