package ss;

// 常量类
public class WebC {
  // 请求路径
  // ------------------------------------------- SPATH
  // *******************************登录
  public static final String SPATH_initLogin = "/initLogin"; // 初始化登录
  public static final String SPATH_initDesktop = "/initDesktop"; // 初始化桌面
  public static final String SPATH_desktop = "/desktop"; // 桌面
  public static final String SPATH_desktopDef = "/desktopDef"; // 桌面定义
  // ----------------------------------------- 登录页面
  public static final String PPATH_fstLogin = "/fstLogin.jsp";
  public static final String PPATH_login = "/login.jsp";
  public static final String PPATH_editPwd = "/page/pwdEdit.jsp";
  public static final String PPATH_forceEditPwd = "/page/forcePwdEdit.jsp";
  public static final String PPATH_relogin = "/page/relogin.jsp";
  // -------------------------------------------- LOGIN
  // 登录标红消息
  public static final String LOGIN_expMsg = "登录已失效，请重新登录";
  public static final String LOGIN_chgPwdMsg = "密码修改成功，请重新登录";
  public static final String LOGIN_dupMsg = "您的账号在其他地方登录";
  // ----------------------------------------- PPATH
  public static final String PPATH_home = "/home.jsp"; // 缺省首页
  public static final String PPATH_desktop = "/desktop.jsp"; // 桌面
  public static final String PPATH_xzDesktop = "/xzDesktop.jsp"; // 桌面
  public static final String PPATH_desktopDef = "/page/desktopDefHome.jsp"; // 桌面定义
  public static final String PPATH_errMsg = "/page/errMsg.jsp"; // 校验错误信息
  // =========================================== 服务
  public static final String ERR_noServMsg = "服务不存在：%s";
  public static final String ERR_noAuthMsg = "没有服务授权：%s";
  // =========================================== 页面
  public static final String ERR_noInpPageMsg = "录入部件不存在：%s";
  // =========================================== 防重
  public static final String ERR_dupSubmMsg = "请不要反复提交表单";
  // =========================================== 验证码
  public static final String ERR_captchaMsg = "验证码错误";
  // =========================================== 用户ID
  public static final String ERR_rdUserIdMsg = "获取不到用户ID";
  // =========================================== 密码
  public static final String ERR_chgPwdMsg = "修改密码失败";
  // =========================================== 信标
  public static final String PPATH_initBtc = "/page/initBeacon.jsp"; // 初始化信标

  /*
   * ******************************转发
   */
  public static final String FWD_def = "default_forward"; // 缺省转发路径
  public static final String FWD_err = "error_forward"; // 有错转发路径
  public static final String FWD_info = "sys_info"; // 信息提示

  /*
   * ******************************查询
   */
  // ------------------------------------------- 杂项
  public static final String REQ_objId = "ssObjId"; // 对象ID
  public static final String REQ_objName = "ssObjName"; // 对象名称
  public static final String REQ_objIdName = "ssObjIdName"; // 对象ID+名称
  public static final String REQ_OBJ_ATTR = "itemKey"; // 数据对象
  public static final String REQ_pobjName = "requestParentViewObject"; // 父请求对象
  // ------------------------------------------- 验证码
  public static final String CAPTCHA_val = "wdConfirmationCode"; // 验证码
  public static final String CAPTCHA_detVal = "wdConfirmationCode_detail"; // 验证码详情
  public static final String CAPTCHA_okByMd = "wdConfirmationSuccess"; // 验证码校验结果
  public static final String REQ_CAPTCHA = "wdConfirmationCaptcha"; // 验证码内容
  public static final String REQ_captchaServ = "wdConfirmationCaptchaService"; // 请求验证码服务
  public static final String REQ_captchaOk = "wdConfirmationCaptchaSuccess"; // 请求验证码结果
  // ------------------------------------------- 请求
  public static final String REQ_appName = "XMMC"; // 项目名称
  public static final String REQ_appDesc = "projectUrlDesc"; // 项目描述
  public static final String REQ_idleDu = "autoLockScreenTimeout"; // 空闲时长
  public static final String REQ_isLock = "isLockScreen"; // 是否锁屏
  // ------------------------------------------- session
  public static final String REQ_appState = "LOCK_SESSION_STATUS"; // app状态
  public static final int APP_lockState = 1; // 锁屏状态
  public static final int APP_unlockState = 2; // 解屏状态

  /*
   * *******************************参数
   */
  public static final String PRFX_extPage = "ext_"; // 扩展页面前缀【页面】
  public static final String SEP_sys = "\u000F"; // 分隔符【+对象编码】
  public static final String SEP_lf = "\n"; // 文本换行符

  /*
   * ******************************日期时间格式
   */
  public static final String[] DATE_fmtArr = { "yyyy-MM-dd", "yyyy-MM", "yyyy" }; // 日期格式
  public static final String[] TIME_fmtArr = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", //
      "yyyy-MM-dd HH", "HH:mm", "HH:mm:ss" }; // 时间格式

  /*
   * *******************************正则表达式
   */
  // ${}
  public static final String REG_el = "(\"|')?\\s*\\$\\{([^\\{\\}]*)\\}\\s*(\\1)?";
  // WDEL%{}%
  public static final String REG_ssEl = "(\"|')?\\s*WDEL%\\{([^\\{\\}]*)\\}%\\s*(\\1)";
  // wdEsParam@{}@
  public static final String REG_ssEsParm = "(\"|')?\\s*wdEsParam@\\{(.*?)\\}@\\s*(\\1)";

  /*
   * *******************************应用服务器相关
   */
  public static final String AS_webinf = "WEB-INF";
  public static final String AS_webinfDir = AS_webinf + "/";
  public static final String AS_metainfDir = "META-INF/";
  public static final String AS_classesDir = AS_webinfDir + "classes/";
  public static final String AS_libDir = AS_webinfDir + "lib/";
  // 服务器
  public static final int AS_tomcatType = 1;
  public static final int AS_jbossType = 2;
  public static final int AS_websphereType = 3;
  public static final int AS_weblogicType = 4;

  /*
   * ******************************用户代理相关
   */
  // 平台
  public static final String UA_windows = "Windows NT";
  public static final String UA_mac = "Macintosh";
  // 移动关键字
  public static final String[] UA_mdKeyword = { "Android", "iPhone", "iPod", "iPad", //
      "Windows Phone", "MQQBrowser" };

  /*
   * ******************************地址相关
   */
  // 本地ip
  public static final String IP_lcl = "127.0.0.1";
}
