/*
 * Handles sign-in and sign-out for browser, mobile-app, beacon and gate clients, plus password
 * checks and changes, device-status queries, switching to a child account, QR-code login and
 * short-lived personal QR codes. login() checks device state and captcha, passes credentials to
 * LoginU, records the device in RYSB with a fresh token, registers the session in a
 * servlet-context map keyed by user id, and then either fills request attributes for the app or
 * redirects the browser. QR login is a three-step exchange: wrQrcodeLoginKeyByA gives the PC a key
 * kept in its session, the signed-in app posts that key to doLoginByQrcodeByA, which caches the
 * app user's id in AppB.qrcodeLoginMap, and rdAppLoginStateByA, polled from the PC, moves that id
 * into the PC session. Switching to a child account stores the choice through PvalU and then
 * reruns the ss.login service with childAcct and childPwd. State is shared through the HTTP
 * session, the servlet context and static maps on AppB.
 */
package ss.user;

import base.SsC;
import base.po.RyPo;

import com.aventrix.jnanoid.jnanoid.NanoIdUtils;
import com.google.gson.Gson;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.WebU;
import ss.btc.BtcU;
import ss.cmn.str.StrUuid;
import ss.co.wechat.WechatU;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.db.impl.RysbPo;
import ss.desk.DeskServ;
import ss.home.DesktopU;
import ss.home.HomeU;
import ss.log.SsLog;
import ss.md.MdU;
import ss.obj.ObjB;
import ss.obj.ObjFuncB;
import ss.page.PageB;
import ss.page.PageU;
import ss.serv.Serv;
import ss.serv.ServB;
import ss.serv.ServU;
import ss.skin.SkinC;
import ss.token.AolTokenB;
import ss.token.TokenU;

@SuppressWarnings({ "unchecked" })
public class UserServ extends Serv {

	// When both this and childPwd are non-blank, login() takes the account from them instead of
	// the request and passes the password unhashed. It also treats the captcha as passed.
	// reloginByJz fills them from the RY row's ZH and MM columns.
	String childAcct;//切换子女账号时重新登录使用的帐号与已加密的密码
	String childPwd;

	private static final Logger log4j = LogManager.getLogger(UserServ.class);

	//服务：登录
	public String login() throws Exception {
		// Every exit from login() returns "notByA". Error exits go through loginErr, which
		// forwards to loginURL for non-app requests. Success either leaves attributes for the app
		// or sends a redirect.
		HttpServletRequest request = req;
		HttpServletResponse response = resp;

		HttpSession session = request.getSession();
		Gson gson = new Gson();

		Boolean isAppRequest = MdU.isReqByMd(request);//是否来自App
		Boolean isWechatRequest = MdU.isReqByWechat(request);
		boolean isQrLogin = LoginU.isLoginByQrcode(session);
		boolean isBeaconRequest = false;
		String loginURL = "/initLogin";
		// When APP_allowBrowser is off, a browser request is refused before any connection opens,
		// unless it is a QR-code login.
		if (!isQrLogin && (!SsC.APP_allowBrowser) && (WebU.isReqByBrowser(request))) {
			loginErr("请使用客户端登录", loginURL);
			return "notByA";
		}

		// try-with-resources closes this connection on every return. Note that the WeChat
		// authorization call below receives the inherited dba, not gdba.
		try (Db gdba = Db.makeConn()) {
			String yhm;
			String mm;
			if (StringUtils.isNotBlank(childAcct) && StringUtils.isNotBlank(childPwd)) {
				yhm = childAcct;
				mm = childPwd;
			} else {
				yhm = request.getParameter("yhm");
				mm = request.getParameter("mm");
			}
			String yzm = request.getParameter("yzm");
			String sbmc = request.getParameter("sbmc");
			String sbbs = request.getParameter("sbbs");
			String applp = request.getParameter("applp");//单点登录用的applp
			// A missing yhid becomes 0; a non-numeric value throws NumberFormatException out of
			// login().
			long yhid = request.getParameter("yhid") == null ? 0 : Long.parseLong(request.getParameter("yhid"));
			String yhsbToken = request.getParameter("mdToken");
			String beaconToken = request.getParameter("beaconToken");
			String mode = request.getParameter("mode");
			// A beacon token bypasses device-state, captcha and password handling entirely; LoginU
			// does the whole login and this method returns at once.
			if(beaconToken != null){
				LoginU.loginByBtcToken(yhid, beaconToken, request, session, response);
				return "notByA";
			}
			// beaconpage sends errors back to the beacon index with sbmc and sbbs appended. It
			// also exempts the request from the blank-credential check and selects the beacon
			// device and redirect branches below.
			if(request.getParameter("beaconpage") != null){
				isBeaconRequest = true;
				loginURL = "/beaconIndex.do?sbmc=" + sbmc + "&sbbs=" + sbbs;
			}

			// The device state is read before the password is hashed, using the raw account name
			// and device identifier.
			DevStateE state = UserU.rdDevState(yhm, sbbs, gdba, session);//读取设备状态
			if (!state.isOk) {//不允许登录的场景
				loginErr(state.msg, loginURL);
				return "notByA";
			}
			// Only a typed password is MD5-hashed here; a child-switch password is already the
			// stored MM value and is passed unchanged.
			if (mm != null && StringUtils.isBlank(childAcct) && StringUtils.isBlank(childPwd))
				mm = DigestUtils.md5Hex(mm);

			// A signType request attribute replaces the account with the yhm request attribute and
			// also skips the blank-credential check below.
			Object signType = request.getAttribute("signType");
			if (signType != null) {
				yhm = request.getAttribute("yhm").toString();
			}

			//自动锁屏超时处理
			String zdspStr = request.getParameter("zdsp");
			// The idle lock time defaults to LOGIN_defIdleDu. SSO logins get Integer.MAX_VALUE;
			// otherwise a non-blank zdsp parameter overrides the default and must parse as an int.
			int zdsp = SsC.LOGIN_defIdleDu;
			if (LoginU.isSso(request))
				zdsp = Integer.MAX_VALUE;
			else if (StringUtils.isNotBlank(zdspStr))
				zdsp = Integer.parseInt(zdspStr);
			session.setAttribute("autoLockScreenTimeout", zdsp);

			// The dev host and port are stored only as a pair; if either is missing, neither is
			// saved.
			String devHost = request.getParameter("wd.dev.host");
			String devPort = request.getParameter("wd.dev.port");
			if (devHost != null && devPort != null) {
				session.setAttribute("wd.dev.host", devHost);
				session.setAttribute("wd.dev.port", devPort);
			}

			//检测是否需要输入验证码进行登录
			if (isAppRequest ? (SsC.CAPTCHA_mdEnable && !AppB.inDebug) : SsC.CAPTCHA_pcEnable) {
				// A captcha is required for app requests when mobile captcha is enabled outside
				// debug mode, and for all other requests when PC captcha is enabled. The expected
				// code sits in the session and is compared case-insensitively.
				Object wdConfirmationCodeObj = session.getAttribute("wdConfirmationCode");
				boolean confirmSuccess = false;
				// The app's success flag is removed as soon as it is read, so it admits one login
				// only.
				if (isAppRequest) {//app端的验证结果存于session
					confirmSuccess = session.getAttribute("wdConfirmationSuccess") != null;
					session.removeAttribute("wdConfirmationSuccess");
				}
				// QR, device-token, SSO and child-switch logins skip the captcha entry entirely.
				if(isQrLogin || StringUtils.isNotBlank(yhsbToken) || StringUtils.isNotBlank(applp)
						|| (StringUtils.isNotBlank(childAcct) && StringUtils.isNotBlank(childPwd))) {//二维码登录、手机自动登录、单点登录、切换子女账号
					confirmSuccess = true;
				}
				if (confirmSuccess) {
					SsLog.print("验证通过");
				} else if (StringUtils.isBlank(yzm)) {
					loginErr("验证码不能为空", loginURL);
					return "notByA";
				} else if (wdConfirmationCodeObj == null) {
					loginErr("验证码错误", loginURL);
					return "notByA";
				} else if (!wdConfirmationCodeObj.toString().equalsIgnoreCase(yzm)) {
					loginErr("验证码输入有误", loginURL);
					return "notByA";
				}
				// The code is dropped after a passing check, so the same code cannot validate a
				// second login.
				session.removeAttribute("wdConfirmationCode");
			}

			// Only a plain browser password login must supply both account and password here; the
			// other routes carry their own credentials.
			if (!isQrLogin && !isAppRequest && !isBeaconRequest && signType == null &&
			    (StringUtils.isBlank(yhm) || StringUtils.isBlank(mm))) {
				loginErr("帐号、密码均不能为空", loginURL);
				return "notByA";
			}

			UserRunB wdUser = null;
			try {
				// The app has three routes: a password login, a WeChat openid lookup, or an
				// auto-login with the device token mdToken.
				if (isAppRequest) {
					if (StringUtils.isNotBlank(mm)) {
						wdUser = LoginU.doLogin(yhm, mm, request, session, response);
						session.setAttribute("loginLevel", "SYS_LOGIN");//系统级登录
					} else if (isWechatRequest) {
						// An empty-string openid means it is not yet known, so the authorization
						// service is run first. A null openid afterwards means this WeChat user
						// was never bound.
						if ("".equals(request.getAttribute("openid"))) {
							SsLog.print("不知道openid，请求openid");
							ServU.runServByParm("ajaxWechatWebAuthorization", null, null, dba, request, response);
						}
						if (request.getAttribute("openid") == null) {
							loginErr("未登录过，请先登录", loginURL);
							return "notByA";
						}
						// This finds an enabled user whose csc text contains "openid":"<value>".
						// Exactly one row must match; zero or several rows fail the login.
						String sql = "select RYID from RY where sfqy=1 and jlztm=51 and REGEXP_LIKE(csc,'.*?\"openid\":\"'||:OPENID||'\".*')";
						SqlCmd sqlCmd = new SqlCmd(sql);
						sqlCmd.wrStrParm("OPENID", request.getAttribute("openid"));
						gdba.doSelByC(sqlCmd);
						SsLog.print("login: runSel() " + gdba.rowNum + " 行:" + sqlCmd.doCmd);
						if (gdba.rowNum != 1) {
							//微信授权找不到相应用户，重新登录
							loginErr("自动登录失败，请重新登录", loginURL);
							return "notByA";
						}
						wdUser = LoginU.loginByUserId(Long.parseLong(gdba.rdStrCol("ryid")), request, session, response);
					} else {
						// A null result means the device token no longer matches, so the stale
						// yhid is removed and the client is told to log in again.
						wdUser = LoginU.loginByToken(yhsbToken, sbbs, request, session, response);
						if (wdUser == null) {
							request.removeAttribute("yhid");
							loginErr("自动登录过期。请重新登录", loginURL);
							return "notByA";
						}
					}
					if (wdUser != null) {//mobile
						yhid = wdUser.ryid;
						session.setAttribute("yhid", wdUser.ryid);
						//存储微信用户标识
						String code = request.getParameter("wechatCode");
						if(StringUtils.isNotBlank(code)){
							String wbid = WechatU.rdWechatpOpenid(code);
							if(StringUtils.isNotBlank(wbid)){
								String wbidsql = "update RY set WBID=:wbid where RYID=:yhid";
								SqlCmd wbidcmd = new SqlCmd(wbidsql);
								wbidcmd.wrStrParm("wbid",wbid);
								wbidcmd.wrLongParm("yhid",yhid);
								gdba.doModByC(wbidcmd);
								gdba.commit();
							}
						}

						// On a WeChat password login, csc is overwritten with "wechat:" plus
						// {"openid":...}, which the openid lookup above later matches. An SQL
						// failure here is only logged; any other exception fails the login.
						if(isWechatRequest){
							if (StringUtils.isNotBlank(mm)) {
								try {
									if ("".equals(request.getAttribute("openid"))) {
										SsLog.print("不知道openid，请求openid");
										ServU.runServByParm("ajaxWechatWebAuthorization", null, null, dba, request, response);
									}
									if (request.getAttribute("openid") != null) {
										String cscsql = "update RY set csc=:csc where ryid=:yhid ";
										SqlCmd csccmd = new SqlCmd(cscsql);
										csccmd.wrStrParm("yhid", yhid);
										HashMap<String, Object> wechat = new HashMap<>();
										wechat.put("openid", request.getAttribute("openid"));
										csccmd.wrStrParm("csc", "wechat:" + gson.toJson(wechat));
										try {
											gdba.doModByC(csccmd);
											gdba.commit();
										} catch (SQLException e) {
											log4j.error("UserServ.login() 异常", e);
										}
									}
								} catch (Exception e) {
									loginErr("微信授权失败：请重新打开页面", loginURL);
									return "notByA";
								}
							}
						}
						else if (request.getAttribute("firstLoadPageList") == null) {
							// This block runs once per request, because firstLoadPageList is set
							// at its end. It looks up this app device for the user among the
							// categories 51 and 61.
							String sql = "select RYSBID from RYSB where RYID=:yhid and BS=:bs and (FWSBLBM=51 or FWSBLBM=61)";
							SqlCmd sqlCmd = new SqlCmd(sql);
							sqlCmd.wrLongParm("yhid", yhid);
							sqlCmd.wrStrParm("bs", sbbs);
							gdba.doSelByC(sqlCmd);
							SsLog.print(gdba.rowNum + " 用户设备SQL：" + sqlCmd.doCmd);
							RysbPo yhsb;
							ArrayList<HashMap<String, Object>> firstLoadPageList = new ArrayList<>();
							// A user's first app device gets category 51, with messages on and the
							// form check off. Every later device gets 61, with messages off and
							// the form check on, and queues the device-management search page to
							// open first. For example, a tablet added after a phone becomes 61.
							if (gdba.rowNum == 0) {//新设备
								SsLog.print("新设备：" + yhid + ",bs:" + sbbs);
								yhsb = new RysbPo();
								yhsb.setRyid(wdUser.ryid);
								yhsb.setMc(sbmc);
								yhsb.setBs(sbbs);
								yhsb.setLp(StrUuid.makeUuid());//uuid
								sql = "select RYSBID from RYSB where RYID=:yhid and (FWSBLBM=51 or FWSBLBM=61)";
								sqlCmd = new SqlCmd(sql);
								sqlCmd.wrLongParm("yhid", yhid);
								gdba.doSelByC(sqlCmd);
								if (gdba.rowNum == 0) {
									yhsb.setFwsblbm(51);
									yhsb.setSfjsxx(1);
									yhsb.setSfzcspb(0);
								} else {
									yhsb.setFwsblbm(61);
									yhsb.setSfjsxx(0);
									yhsb.setSfzcspb(1);
									//非第一台设备弹出设备管理界面
									ObjB yhsbObject = AppB.objMap.get("yhsb");
									if (yhsbObject != null) {
										ObjFuncB yhsbFunction = yhsbObject.funcMap.get("search");
										if(yhsbFunction != null){
											HashMap<String, Object> yhsb_gl = new HashMap<>();
											yhsb_gl.put("name",yhsbFunction.servName);
											yhsb_gl.put("dest",yhsbFunction.dest);
											yhsb_gl.put("param",new HashMap<>());
											firstLoadPageList.add(yhsb_gl);
											SsLog.print("非第一台设备，弹出设备管理界面："+new Gson().toJson(yhsb_gl));
										}
									}
								}
								// Only the listed fields are inserted; the generated RYSBID must
								// then be readable from yhsb, since the LP clearing below uses it.
								gdba.doInsPo(yhsb, Set.of("ryid", "mc", "bs", "lp", "fwsblbm", "sfjsxx", "sfzcspb"));//插入新设备
							} else {
								// For a known device, bs, category and the form-check flag are
								// reloaded; the name is refreshed and a new token is issued in lp.
								SsLog.print("曾经使用过的设备：" + yhid + ",bs:" + sbbs);
								yhsb = new RysbPo();
								yhsb.setRysbid(gdba.rdLongCol("rysbid"));
								gdba.doSelPoByPo(yhsb, Set.of("rysbid", "bs", "fwsblbm", "sfzcspb"));
								yhsb.setMc(sbmc);
								yhsb.setLp(StrUuid.makeUuid());
								gdba.doUpdPo(yhsb, Set.of("mc", "lp"));
							}

							//清除该用户同类别其他设备的LP
							if (!AppB.inDebug) {
								// Outside debug mode, this blanks LP on the user's other devices
								// of the same category, leaving this device the only one in that
								// category with a token.
								sql = "update RYSB set LP=null where RYID=:yhid and FWSBLBM=:lb and RYSBID<>:yhsbid";
								sqlCmd = new SqlCmd(sql);
								sqlCmd.wrLongParm("yhid", yhid);
								sqlCmd.wrIntParm("lb", yhsb.getFwsblbm());
								sqlCmd.wrLongParm("yhsbid", yhsb.getRysbid());
								gdba.doModByC(sqlCmd);
							}
							SsLog.print("此台移动端对应的设备id:" + yhsb.getRysbid());

							//判断是否有学籍，如果有，需要弹出学籍状态界面
							if (HomeU.hasXz(wdUser.ryid)) {
								// In debug mode, services and pages use their plain names;
								// otherwise they use the md5-mapped names, because the lookup keys
								// differ by mode.
								HashMap<String, Object> xz_service = new HashMap<>();
								if (AppB.inDebug) {
									xz_service.put("name", "xz_next_cx");
									xz_service.put("dest", "YouNeedToKnow");
								} else {
									xz_service.put("name", ServU.md5ServName("xz_next_cx"));
									xz_service.put("dest", PageU.md5PageName("YouNeedToKnow"));
								}
								xz_service.put("param", new HashMap<String, Object>());
								firstLoadPageList.add(xz_service);
							}
							// A single commit covers the insert or update and the LP clearing
							// together.
							request.setAttribute("firstLoadPageList", firstLoadPageList);
							gdba.commit();
							request.removeAttribute("mm");
							// The token and category go on the request for rdLoginDev; the session
							// keeps the token and a compact device view in YHSB.
							request.setAttribute("yhsbToken", yhsb.getLp());//供rdLoginDev使用
							request.setAttribute("yhsblb", yhsb.getFwsblbm());
							session.setAttribute("YHSB", toUserDevRunB(yhsb));
							session.setAttribute("yhsbToken", yhsb.getLp());
						}
					} else {
						request.removeAttribute("yhid");
					}
				} else {
					// This is the non-app branch: a QR-code login, or an account and password
					// login.
					if (isQrLogin) { //扫码登录
						wdUser = LoginU.loginByQrcode(request, session, response);
					} else {
						// With a non-blank applp only a log line is written; wdUser stays null and
						// the request ends with the account/password error below.
						if (StringUtils.isBlank(applp)) {
							wdUser = LoginU.doLogin(yhm, mm, request, session, response); // 登录验证
							session.setAttribute("loginLevel", "SYS_LOGIN");//系统级登录
						} else {
							SsLog.log("用到了 WdLoginUtil.wdSingleSignOnLogin(applp, request, response)！！！");
						}
					}
					if (wdUser != null) {
						RysbPo yhsb = new RysbPo();
						// A category-1 device row is prepared only when both sbbs and sbmc are
						// given. The rowNum of this lookup decides between insert and update
						// below.
						if (sbbs != null && sbmc != null) {
							yhid = wdUser.ryid;
							//检测当前用户的设备是否已存在，如果存在，就更新设备名称
							String sql = "select RYSBID from RYSB where RYID=:yhid and BS=:bs and FWSBLBM=1";
							SqlCmd sqlCmd = new SqlCmd(sql);
							sqlCmd.wrLongParm("yhid", yhid);
							sqlCmd.wrStrParm("bs", sbbs);
							gdba.doSelByC(sqlCmd);
							SsLog.print("用户登录：" + sqlCmd.doCmd);
							yhsb.setRyid(wdUser.ryid);
							yhsb.setMc(sbmc);//设备名称
							yhsb.setBs(sbbs);//设备BS
							yhsb.setLp(StrUuid.makeUuid());//uuid
							yhsb.setFwsblbm(1);//设备类别
							yhsb.setSfjsxx(0);//是否接受消息置为否
							yhsb.setSfzcspb(0);//非表单防重
						}
						// A beacon re-login keeps an existing lp and issues one only if it is
						// blank, unlike the plain PC branch, which always issues a new token.
						if(isBeaconRequest){
							if (gdba.rowNum == 0) {
								gdba.doInsPo(yhsb, Set.of("ryid", "mc", "bs", "lp", "fwsblbm", "sfjsxx", "sfzcspb"));//插入新设备
							} else {
								yhsb = new RysbPo();
								yhsb.setRysbid(gdba.rdLongCol("rysbid"));
								gdba.doSelPoByPo(yhsb, Set.of("rysbid", "bs", "lp", "sfzcspb"));
								yhsb.setMc(sbmc);
								if(StringUtils.isBlank(yhsb.getLp()))
									yhsb.setLp(StrUuid.makeUuid());
								gdba.doUpdPo(yhsb, Set.of("mc", "lp"));
							}

							gdba.commit();
							session.setAttribute("YHSB", toUserDevRunB(yhsb));
							request.setAttribute("yhsbToken", yhsb.getLp());//供rdLoginDev使用
							session.setAttribute("yhsbToken", yhsb.getLp());
							request.removeAttribute("mm");
							try {
								// A result of -1 means no client connection exists on this machine
								// and 0 means the login has expired; any other value continues. An
								// exception also ends the login.
								int Beacon_login_state = BtcU.loginByUserId(wdUser.ryid, sbbs,yhsb.getLp());
								if (Beacon_login_state == -1) {
									loginErr("本机器未存在客户端连接,请稍后再试", loginURL);
									return "notByA";
								} else if (Beacon_login_state == 0) {
									loginErr("登录验证过期，请重新登录", loginURL);
									return "notByA";
								}
							} catch (Exception e) {
								loginErr("登录异常，请联系管理员", loginURL);
								return "notByA";
							}
						}else{
							// On a plain PC login the device is inserted or renamed with a fresh
							// token; the commit below runs even without device info.
							if (sbbs != null && sbmc != null) {
								//更新设备
								if (gdba.rowNum == 0) {
									gdba.doInsPo(yhsb, Set.of("ryid", "mc", "bs", "lp", "fwsblbm", "sfjsxx", "sfzcspb"));//插入新设备
								} else {
									yhsb = new RysbPo();
									yhsb.setRysbid(gdba.rdLongCol("rysbid"));
									gdba.doSelPoByPo(yhsb, Set.of("rysbid", "bs", "sfzcspb"));
									yhsb.setMc(sbmc);//设备名称
									yhsb.setLp(StrUuid.makeUuid());//uuid
									gdba.doUpdPo(yhsb, Set.of("mc", "lp"));
								}
								session.setAttribute("YHSB", toUserDevRunB(yhsb));
								request.setAttribute("yhsbToken", yhsb.getLp());//供rdLoginDev使用
								session.setAttribute("yhsbToken", yhsb.getLp());
							}
							gdba.commit();
						}
					}
				}
			} catch (LoginExc e) {
				// dlcwcs carries the failure count to the page. On a forced password change,
				// forceUpdatePwdYHID in the session lets updPwd find the user without a completed
				// login.
				request.setAttribute("dlcwcs", e.dlcwcs);
				if (e.isForceChgPwd) {
					request.setAttribute("pwdStrengthMsg", SsC.PWD_desc);
					request.setAttribute("forceUpdatePwd", "1");
					request.setAttribute("yhid", e.ryid);
					request.setAttribute("yhm", e.zh);
					session.setAttribute("forceUpdatePwdYHID", e.ryid);
				}
				loginErr(e.msg, loginURL);
				return "notByA";
			}
			// A null user is reported the same way as a wrong password.
			if (wdUser == null) {
				loginErr("帐号密码错误", loginURL);
				return "notByA";
			}

			// For non-app logins where duplicate logins are off, the user's existing tokens are
			// cleared before a new one is made.
			if(!isAppRequest && !SsC.LOGIN_allowDup){
				TokenU.clearUserToken(wdUser.ryid);
			}
			// 生成当前登录人的在线令牌
			AolTokenB onlinetoken = TokenU.makeAolToken(wdUser.ryid);
			onlinetoken.maca = sbbs;
			wdUser.aolToken = onlinetoken.val;

			// The servlet context maps each user id to that user's latest session; the map is
			// created on first use.
			ServletContext context = session.getServletContext();
			Map<Long,HttpSession> wdUserIdSessions;
			if(context.getAttribute("wdUserIdSessions")==null){
				wdUserIdSessions = new HashMap<>();
				context.setAttribute("wdUserIdSessions", wdUserIdSessions);
			}else{
				wdUserIdSessions = (Map) context.getAttribute("wdUserIdSessions");
			}
			HttpSession otherSession = (HttpSession) wdUserIdSessions.get(wdUser.ryid);
			// The previous session for this user is marked with removeId. An exception from
			// setAttribute, such as on an already invalidated session, is ignored.
			if(otherSession!=null){
				wdUserIdSessions.remove(wdUser.ryid);
				try {
					otherSession.setAttribute("removeId",wdUser.ryid);
				} catch (Exception e) {
				}
			}
			wdUserIdSessions.put(wdUser.ryid,session);

			// App clients read the user, permission set and token from these request attributes,
			// not from a redirect.
			if (isAppRequest) {//手机移动端
				Map<String, ServB> serviceMap = AppB.servMap;
				Set<String> permissions = (Set<String>) session.getAttribute("wd.permission");
				request.setAttribute("yhxq", gson.toJson(permissions));
				request.setAttribute("yhid", wdUser.ryid);
				request.setAttribute("xm", wdUser.xm);
				request.setAttribute("yhm", wdUser.zh);
				request.setAttribute("xbm", wdUser.xbm);
				request.setAttribute("pflj", wdUser.skinDir);
				request.setAttribute("bmid", wdUser.bmid);
				request.setAttribute("gwid", wdUser.gwid);
				request.setAttribute("onlineToken", wdUser.aolToken);

				//判断是否微信 微信登录不需要快捷方式
				if(!isWechatRequest){
					// A shortcut is included when it has a name and its service is unknown,
					// public, or in the permission set. "no" is the 1-based index in the full
					// list, so skipped entries leave gaps; the third entry keeps no=3 even if the
					// first is skipped.
					List<ObjFuncB> shortcutsList_all = AppB.shortcutFuncList;
					ArrayList<HashMap<String, Object>> shortcutsList = new ArrayList<>();
					for (int i = 0; i < shortcutsList_all.size(); i++) {
						ObjFuncB f = shortcutsList_all.get(i);
						if (f == null ||
								StringUtils.isBlank(f.name)) continue;
						ServB service = serviceMap.get(f.servName);
						if (service == null || service.isPub ||
								permissions.contains(f.servName)) {
							HashMap<String, Object> shortcut_func = new HashMap<>();
							// The scan shortcut gets a param block that routes to scanDistribute,
							// in plain or md5 form depending on debug mode.
							if (f.name.equals("scan")) {
								shortcut_func.put("no", i + 1);
								shortcut_func.put("name", f.name);
								shortcut_func.put("desc", f.desc);
								shortcut_func.put("dest", f.dest);
								HashMap<String, Object> scan_param = new HashMap<>();
								if (AppB.inDebug) {
									scan_param.put("dest", "scanDistribute");
								} else {
									scan_param.put("dest", PageU.md5PageName("scanDistribute"));
								}
								scan_param.put("service", "scanDistribute");
								shortcut_func.put("param", scan_param);
							} else {
								shortcut_func.put("no", i + 1);
								shortcut_func.put("name", f.name);
								shortcut_func.put("desc", f.desc);
								shortcut_func.put("dest", f.dest);
								shortcut_func.put("service", f.servName);
							}
							shortcutsList.add(shortcut_func);
						}
					}
					request.setAttribute("shortcutsList", shortcutsList);

					// The user's own home-page list comes from GRSY, in xh order.
					String sql = "select PAGE from GRSY where yyryid=:yhid order by xh";
					SqlCmd sqlc = new SqlCmd(sql);
					sqlc.wrStrParm("yhid", wdUser.ryid);
					List<Object> sy_list = gdba.doSelListByC(sqlc);
					List<String> mobile_syList = new ArrayList<String>();
					//若无个人首页设置，要添加默认首页为个人应用首页
					if (sy_list.isEmpty()) {
						// With no personal list, DesktopU.wrSrc supplies a default page set id.
						// Each page is mapped through pageMap to its mobile name and kept only
						// when registered; outside debug mode the md5 form is tried next, and
						// duplicates are skipped.
						Long grsyymid = DesktopU.wrSrc(wdUser, request, gdba);
						if (grsyymid != null) {
							sql = "select PAGE from GRSY where GRSYID=:ymid order by grbjid";
							SqlCmd sqlC = new SqlCmd(sql);
							sqlC.wrLongParm("ymid", grsyymid);
							gdba.doSelByC(sqlC);
							if (gdba.rowNum > 0) {
								do {
									String ybjdm = gdba.rdStrCol("page");
									PageB p = AppB.pageMap.get(ybjdm);
									// In a do-while loop, continue jumps to the toNext()
									// condition, so the cursor still advances past an unknown
									// page.
									if (p == null) continue;
									String sybjdm = p.mdName;
									PageB pageobj = AppB.pageMap.get(sybjdm);
									if (AppB.inDebug) {
										if (pageobj != null) {
											if (!mobile_syList.contains(sybjdm))
												mobile_syList.add(sybjdm);
										}
									} else {
										if (pageobj != null) {
											if (!mobile_syList.contains(sybjdm))
												mobile_syList.add(sybjdm);
										} else {
											sybjdm = PageU.md5PageName(sybjdm);
											pageobj = AppB.pageMap.get(sybjdm);
											if (pageobj != null && !mobile_syList.contains(sybjdm))
												mobile_syList.add(sybjdm);
										}
									}
								} while (gdba.toNext());
							}
						}
						// The search page ss is appended when neither its plain nor its md5 form
						// is already present and a registered page exists for it.
						if (!mobile_syList.contains("ss") && !mobile_syList.contains(PageU.md5PageName("ss"))) {//搜索功能
							PageB pageobj = AppB.pageMap.get("ss");
							if (AppB.inDebug) {
								if (pageobj != null) {
									if (!mobile_syList.contains("ss")) {
										mobile_syList.add("ss");
									}
								}
							} else {
								if (pageobj != null) {
									if (!mobile_syList.contains("ss")) {
										mobile_syList.add("ss");
									}
								} else {
									pageobj = AppB.pageMap.get(PageU.md5PageName("ss"));
									if (pageobj != null && !mobile_syList.contains(PageU.md5PageName("ss"))) {
										mobile_syList.add(PageU.md5PageName("ss"));
									}
								}
							}
						}
					} else {
						mobile_syList = new ArrayList<>();
						// Each stored name is kept only if registered, after xyxx is replaced by
						// ryxx in plain or md5 form. Outside debug mode a name not found as-is is
						// retried in md5 form.
						for (Object map : sy_list) {
							String appsydm = String.valueOf(map);
							if (appsydm.equals("xyxx"))//xyxx替换为ryxx
								appsydm = "ryxx";
							if (AppB.inDebug) {
								PageB pageobj = AppB.pageMap.get(appsydm);
								if (pageobj != null) {
									if (!mobile_syList.contains(appsydm))
										mobile_syList.add(appsydm);
								}
							} else {
								if (appsydm.equals(PageU.md5PageName("xyxx")))//xyxx替换为ryxx
									appsydm = PageU.md5PageName("ryxx");
								PageB pageobj = AppB.pageMap.get(appsydm);
								if (pageobj != null) {
									if (!mobile_syList.contains(appsydm))
										mobile_syList.add(appsydm);
								} else {
									appsydm = PageU.md5PageName(appsydm);
									pageobj = AppB.pageMap.get(appsydm);
									if (pageobj != null && !mobile_syList.contains(appsydm)) {
										mobile_syList.add(appsydm);
									}
								}
							}
						}
					}
					//首页应用中不存在ryxx时，则添加ryxx
					if (!mobile_syList.contains("ryxx") && !mobile_syList.contains(PageU.md5PageName("ryxx"))) {
						// ryxx is appended when missing and registered, so the user-info page is
						// present whenever it exists.
						PageB pageobj = AppB.pageMap.get("ryxx");
						if (AppB.inDebug) {
							if (pageobj != null) {
								if (!mobile_syList.contains("ryxx")) {
									mobile_syList.add("ryxx");
								}
							}
						} else {
							if (pageobj != null) {
								if (!mobile_syList.contains("ryxx")) {
									mobile_syList.add("ryxx");
								}
							} else {
								pageobj = AppB.pageMap.get(PageU.md5PageName("ryxx"));
								if (pageobj != null && !mobile_syList.contains(PageU.md5PageName("ryxx"))) {
									mobile_syList.add(PageU.md5PageName("ryxx"));
								}
							}
						}
					}
					// The list is sent as a JSON array of page names.
					request.setAttribute("sylist", new Gson().toJson(mobile_syList));
				}
			}

			// App requests stop here; everything below is the browser redirect.
			if(isAppRequest) return "notByA";
			String gxhym = "/home.jsp";
			String newGxhym = request.getParameter("outputPage");
			SsLog.print("login() 之 ^^^^^^^^newGxhym（指定跳转页面）:" + newGxhym);

			// Beacon logins and mode 2 redirect to initBeacon.jsp and then invalidate this
			// session, so the browser does not keep it.
			if(isBeaconRequest || "2".equals(mode)){
				gxhym = "/page/initBeacon.jsp";
				resp.sendRedirect(gxhym);
				session.invalidate();
				return "notByA";
			} else {
				// outputPage is accepted only as a local path that starts with "/" but not with
				// "//" or "/\". For example, "/desk.jsp" redirects, while "//host" falls through.
				if (StringUtils.isNotBlank(newGxhym) && newGxhym.startsWith("/")
						&& !newGxhym.startsWith("//") && !newGxhym.startsWith("/\\")) {
					gxhym = newGxhym;
					resp.sendRedirect(gxhym);
					return "notByA";
				} else if (request.getAttribute("oriRequestURL") != null && request.getParameter("oriRequestURL") == null) {
					// A saved original URL is used only when the client did not also send
					// oriRequestURL as a parameter.
					resp.sendRedirect(request.getAttribute("oriRequestURL").toString());
					return "notByA";
				}
			}
			// The unlock state is written before the final redirect to home.jsp.
			DeskServ.wrUnlockStat(session);
			SsLog.print("登录服务结束yhObj：" + ((UserRunB)session.getAttribute("ssOrigUser")).zh);
			resp.sendRedirect(gxhym);
			return "notByA";
		}
	}

	// Dropping yhsbToken keeps a token from a half-finished login out of the error page. Only
	// non-app requests are forwarded; app callers read msg from the request. Every caller returns
	// right after this.
	private void loginErr(String msg, String loginURL) throws ServletException, IOException {
		HttpServletRequest request = req;
		request.setAttribute("msg", msg);//在jsp里直接使用msg
		request.removeAttribute("yhsbToken");
		SsLog.print("loginError msg:" + msg);
		if (StringUtils.isNotBlank(loginURL) && !MdU.isReqByMd(request)) {
			SsLog.print("loginError forward:" + loginURL);
			req.getRequestDispatcher(loginURL).forward(request, resp);
		}
	}

	// The form check is on only when sfzcspb equals 1; the device identifier and token are copied
	// as they are.
	private UserDevRunB toUserDevRunB(RysbPo yhsb) {
		UserDevRunB userDevRunB = new UserDevRunB();
		userDevRunB.id = yhsb.getBs();
		userDevRunB.token = yhsb.getLp();
		userDevRunB.isFormChk = yhsb.getSfzcspb() == 1;
		return userDevRunB;
	}

	// Writes {"result":"1"} when doChkPwd returns a blank message, otherwise
	// {"result":"0","msg":...}. On an exception it only logs and writes nothing.
	public void chkPwdByA() {
		try {
			Db gdba = super.fetchDba();
			HttpServletRequest request = req;
			long yhid = Long.parseLong(request.getParameter("yhid"));
			String errMsg = UserU.doChkPwd(yhid, request.getParameter("mm"), gdba);
			Map<String, String> result = new HashMap<String, String>();
			if (StringUtils.isBlank(errMsg)) result.put("result", "1");
			else {
				result.put("result", "0");
				result.put("msg", errMsg);
			}
			SsLog.print("chkPwdByA(): " + result);
			super.fetchWriter().write(new Gson().toJson(result));
		} catch (Exception e) {
			log4j.error("UserServ.chkPwdByA() 异常", e);
		}
	}

	// The target user is forceUpdatePwdYHID when a forced change is pending, otherwise the
	// original session user. The new password is validated, MD5-hashed and stored; success
	// forwards to relogin, and any failure forwards to the error page.
	public void updPwd() throws Exception {
		HttpServletRequest request = req;
		HttpServletResponse response = resp;
		HttpSession session = request.getSession();
		Object forceUpdatePwdYhid = session.getAttribute("forceUpdatePwdYHID");
		long session_yhid = forceUpdatePwdYhid != null
				? Long.parseLong(String.valueOf(forceUpdatePwdYhid))
				: UserU.rdOrigUserIdBySess(session);
		try (Db gdba = Db.makeConn()) {
			String newPassword = request.getParameter("newPassword");
			String errMsg = UserU.doChkPwd(session_yhid, newPassword, gdba);
			if (StringUtils.isNotBlank(errMsg)) {
				request.setAttribute("msg", errMsg);
				request.getRequestDispatcher("/page/errMsg.jsp").forward(request, response);
				return;
			}
			newPassword = DigestUtils.md5Hex(newPassword);
			UserU.updUser(null, null, newPassword, session_yhid, true, false, gdba);
			gdba.commit();
			request.setAttribute("msg", "密码修改成功，请重新登录");
			request.getRequestDispatcher("/page/relogin.jsp").forward(request, response);
		} catch (Exception e) {
			log4j.error("UserServ.updPwd() 异常", e);
			request.setAttribute("msg", "修改密码失败");
			request.getRequestDispatcher("/page/errMsg.jsp").forward(request, response);
		}
	}

	// If the account has any device with RYSBZTM=2, status is true only when bs is one of them;
	// for example, with online device "A", bs "B" gives false. Otherwise status is true when a row
	// for bs exists and its state is not 5, which the code treats as lost.
	public void chkDevState() throws Exception {
		HttpServletRequest request = req;
		Db gdba = super.fetchDba();
		Writer writer = super.fetchWriter();
		String zh = request.getParameter("zh");
		String bs = request.getParameter("bs");
		Map<String, Object> result = new HashMap<>();
		Gson gson = new Gson();
		//先判断此帐户有没有设备在线
		String sql = "select BS from RYSB where RYID in (select RYID from RY where ZH=:zh) and RYSBZTM=2";
		SqlCmd sqlc = new SqlCmd(sql);
		sqlc.wrStrParm("zh", zh);
		List<Object> list = gdba.doSelListByC(sqlc);
		if (list.isEmpty()) {
			sql = "select RYSBZTM from RYSB where RYID in(select RYID from RY where ZH=:zh) and BS=:bs";
			sqlc = new SqlCmd(sql);
			sqlc.wrStrParm("zh", zh);
			sqlc.wrStrParm("bs", bs);
			Object sbztm = gdba.doSelFieldByC(sqlc);
			if (sbztm == null) {
				result.put("status", false);
			} else {
				//设备已挂失
				if (Integer.parseInt(String.valueOf(sbztm)) == 5)
					result.put("status", false);
				else
					result.put("status", true);
			}
		} else {
			boolean find = false;
			for (Object map : list) {
				// Each list element is the BS column value, compared directly with the parameter;
				// a null bs never matches.
				if (map.equals(bs)) {
					find = true;
					break;
				}
			}
			result.put("status", find);
		}

		writer.write(gson.toJson(result));
		writer.flush();
		writer.close();
	}

	// The user and device are read before invalidation because invalidation drops all session
	// attributes. With a device, the returned path carries URL-encoded sbbs and loginToken, for
	// example {"path":"/initLogin?sbbs=...&loginToken=..."}. With only a user, the path is
	// "/initLogin?".
	public void exitByA() throws Exception {
		HttpServletRequest request = req;
		HttpSession session = request.getSession();
		UserRunB wdUser = (UserRunB) session.getAttribute("ssOrigUser");
		UserDevRunB yhsb = UserU.rdLoginDev(request);
		session.invalidate();
		super.fetchWriter();
		if (wdUser == null && yhsb == null) {
			writer.write("{\"path\":\"/initLogin\"}");
			return;
		}
		StringBuilder result = new StringBuilder("/initLogin?");
		if (yhsb != null) {
			result.append("sbbs").append("=").append(URLEncoder.encode(yhsb.id, StandardCharsets.UTF_8)).append("&");
			result.append("loginToken").append("=").append(URLEncoder.encode(yhsb.token, StandardCharsets.UTF_8));
		}
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("path", result.toString());
		writer.write(new Gson().toJson(m));
	}

	// Ends the gate session and sends the browser to the gate home page.
	public void gateExit() throws Exception {
		HttpServletRequest request = req;
		HttpSession session = request.getSession();
		session.invalidate();
		resp.sendRedirect("/gateHome.jsp");
	}

	// The user is rebuilt with makeUser and device tokens are cleared in one commit. On failure,
	// msg is set and the exception is rethrown to the caller.
	public String sureDefPwdSet() throws Exception {
		HttpServletRequest request = req;
		HttpServletResponse response = resp;
		try (Db gdba = Db.makeConn()) {
			long yhid = Long.parseLong(request.getParameter("yhid"));
			UserU.makeUser(yhid, gdba);
			UserU.clearRysbLpByUserId(yhid, 
					request.getParameter("sbbs"), 
					MdU.isReqByMd(request),
					gdba);//清除设备令牌
			gdba.commit();
			request.setAttribute("msg", "重置成功");
			return "default_forward";
		} catch (Exception e) {
			log4j.error("UserServ.sureDefPwdSet() 异常", e);
			request.setAttribute("msg", "重置失败");
			throw e;
		}
	}

	// Children are RY rows whose JZID is the original user. If the session is not yet switched,
	// bindRyid becomes null and the first child is preselected; otherwise the bound child is
	// preselected.
	public String initChildAcct() throws Exception {
		Db gdba = super.fetchDba();
		HttpServletRequest request = req;
		HttpSession session = request.getSession();
		SqlCmd sqlc = new SqlCmd("select RYID,XM from RY where JZID=:jzid");
		Long yyhid = UserU.rdOrigUserIdBySess(session);
		sqlc.wrLongParm("jzid", yyhid);
		List<Map<String, Object>> xyList = gdba.doSelMapListByC(sqlc);
		if (xyList.isEmpty()) {
			request.setAttribute("msg", "在系统中，找不到您的子女用户");
			return "info";
		}

		Long bindRyid = UserU.rdUserIdBySess(session);
		Long chkRyid;
		if (yyhid.equals(bindRyid)) {
			bindRyid = null;
			chkRyid = Long.parseLong(String.valueOf(xyList.get(0).get("ryid")));
		} else {
			chkRyid = bindRyid;
		}

		request.setAttribute("chkRyid", chkRyid);
		request.setAttribute("bindRyid", bindRyid);
		request.setAttribute("znList", xyList);
		return "default_forward";
	}

	// The chosen child id is saved first, because the re-login that follows runs after it.
	public String bindChildAcct() throws Exception {
		HttpServletRequest request = req;
		long znryid = Long.parseLong(request.getParameter("znryid"));
		Long yyhid = UserU.rdOrigUserIdBySess(request.getSession());
		saveSelChildByPval(yyhid, znryid, request);
		reloginByJz(yyhid, super.fetchDba(), request, resp);
		SsLog.print("更新converCurrentZnryid");
		return "default_forward";
	}

	// Deletes the saved choice, then re-logs in as the parent.
	public String unbindChildAcct() throws Exception {
		HttpServletRequest request = req;
		Long yyhid = UserU.rdOrigUserIdBySess(request.getSession());
		delSelChildByPval(yyhid);
		reloginByJz(yyhid, super.fetchDba(), request, resp);
		return "default_forward";
	}

	// The choice is stored per device id under childRyid.
	private void saveSelChildByPval(long yyhid, long yhid, HttpServletRequest request) {
		PvalB zhi = PvalU.rdPvalByKey(yyhid, "childRyid");
		PvalU.fetchPval(zhi, UserU.rdDevId(request)).put("childRyid", new PvalAtrB("childRyid", String.valueOf(yhid), true));
		PvalU.wrPval(zhi);
	}

	// Deletes the whole stored value file for that user, not just one device entry.
	private void delSelChildByPval(long yyhid) {
		PvalB zhi = PvalU.rdPvalByKey(yyhid, "childRyid");
		FileUtils.deleteQuietly(new File(zhi.fileName));
	}

	// Reads the parent's ZH and stored MM and reruns ss.login with them as childAcct and childPwd,
	// so login() skips hashing and the captcha.
	private void reloginByJz(long jzid, Db gdba, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SqlCmd sqlc = new SqlCmd("select ZH,MM from RY where RYID=:ryid");
		sqlc.wrLongParm("ryid", jzid);
		gdba.doSelByC(sqlc);
		Map<String, Object> serviceParams = new HashMap<>();
		serviceParams.put("childAcct", gdba.rdStrCol("zh"));
		serviceParams.put("childPwd", gdba.rdStrCol("mm"));
		ServU.runServByParm("ss.login", null, serviceParams, null, request, response);
	}

	// Only users of category 1200 qualify; the result is true when at least one RY row names them
	// as JZID. Errors are logged and rethrown.
	public boolean chkChildAcctMenu(UserRunB origUser) throws SQLException {
		SsLog.print("接收到人员id:" + origUser.ryid);
		if (origUser.rylbm != 1200) return false;
		try (Db gdba = Db.makeConn()) {
			SqlCmd sqlc = new SqlCmd("select count(*) zs from RY where JZID=:jzid");
			sqlc.wrLongParm("jzid", origUser.ryid);
			gdba.doSelByC(sqlc);
			return gdba.rdIntCol("zs") > 0;
		} catch (Exception e) {
			log4j.error("UserServ.chkChildAcctMenu( 异常", e);
			throw e;
		}
	}

	// The random key lives in the PC session and is also returned as JSON, for display as the QR
	// code that the app scans.
	public void wrQrcodeLoginKeyByA() throws Exception {
		String sessionid = NanoIdUtils.randomNanoId();
		req.getSession().setAttribute("qrlogin.privateKey", sessionid);
		Map<String, Object> map = new HashMap<>();
		map.put("privateKey", sessionid);
		Writer writer = super.fetchWriter();
		writer.write(new Gson().toJson(map));
		writer.flush();
		writer.close();
	}

	// The app user confirms a PC QR login.
	public void loginByQrcodeByA() throws Exception {
		doLoginByQrcodeByA(false);
	}

	// Same as the QR login, but the scanning user must be a gate user.
	public void gateLoginByQrcodeByA() throws Exception {
		doLoginByQrcodeByA(true);
	}

	// Returned codes: 1 means a refused or lost device, 0 means not yet confirmed, -1 means not
	// allowed, and 200 means confirmed. Without a session key, "" is used as the cache key.
	public void rdAppLoginStateByA() throws Exception {
		HttpServletRequest request = req;
		HttpServletResponse response = resp;
		HttpSession session = request.getSession();
		Writer writer = super.fetchWriter();
		Db gdba = super.fetchDba();
		Object privateKeyObj = session.getAttribute("qrlogin.privateKey");
		String sessionIdPc = privateKeyObj == null ? "" : privateKeyObj.toString();
		boolean isGate = "gate".equals(request.getParameter("type"));
		Object zt = rdQrcodeLoginParmByCache(sessionIdPc, "sbzt");
		SsLog.print("设备状态：" + zt);

		Gson gson = new Gson();
		Map<String, Object> map = new HashMap<>();
		if (isGate) {
			String sbbs = request.getParameter("sbbs");
			if (!chkGateLoginByDev(sbbs, gdba)) {
				map.put("msg", "只有门禁点设备才能使用本系统");
				map.put("code", 1);
				writer.write(gson.toJson(map));
				writer.flush();
				writer.close();
				AppB.qrcodeLoginMap.remove(sessionIdPc);
				return;
			}
		} else {
			// A state of 5 is reported as a lost device; the cache entry is removed so polling
			// stops there.
			if (zt != null && (int) zt == 5) {
				SsLog.print("设备已挂失");
				map.put("msg", "设备已挂失");
				map.put("code", 1);
				writer.write(gson.toJson(map));
				writer.flush();
				writer.close();
				AppB.qrcodeLoginMap.remove(sessionIdPc);
				return;
			}
		}
		//获取app yhid
		Long yhid = (Long) rdQrcodeLoginParmByCache(sessionIdPc, "yhid");
		if (yhid == null) {
			SsLog.print("app 或 小程序 未登录");
			map.put("msg", "未确认");
			map.put("code", 0);
			writer.write(gson.toJson(map));
			writer.flush();
			writer.close();
			return;
		}

		//检测当前用户身份
		RyPo ry = new RyPo();
		ry.setRyid(yhid);
		gdba.doSelPoByPo(ry, Set.of("rylbm", "zh"));
		if (isGate) {
			// On the gate path a user whose category is not 3110 is refused with the
			// security-staff message.
			if (ry.getRylbm() != 3110) {
				map.put("msg", "只有安保人员才能登录");
				map.put("code", -1);
				writer.write(gson.toJson(map));
				writer.flush();
				writer.close();
				return;
			}
		}
		SsLog.print("准备调用底层登录：" + yhid);
		String qrCodeId = String.valueOf(UUID.randomUUID());
		String key_qrcode = "qrlogin.scannner.qrcode." + qrCodeId;
		Object time = session.getAttribute(key_qrcode);
		if (time != null) {
			map.put("msg", "该二维码已经用过了(" + time + ")");
			map.put("code", -1);
			writer.write(gson.toJson(map));
			writer.flush();
			writer.close();
			return;
		}
		// Any earlier scanner identity is replaced with the confirmed user's id and account.
		session.removeAttribute("qrlogin.scannner.yhid");
		session.removeAttribute("qrlogin.scannner.zh");
		session.setAttribute("qrlogin.currentcode", qrCodeId);
		session.setAttribute("qrlogin.scannner.yhid", ry.getRyid());
		session.setAttribute("qrlogin.scannner.zh", ry.getZh());
		session.setAttribute(key_qrcode, System.currentTimeMillis());
		// The cache entry is removed once confirmed, so this key cannot confirm another login.
		AppB.qrcodeLoginMap.remove(sessionIdPc);
		map.put("msg", "已确认");
		map.put("code", 200);
		writer.write(gson.toJson(map));
		writer.flush();
		writer.close();
	}

	// Checks that the device is a gate device, then runs LoginU.loginByQrcode; on success the gate
	// session turns off the custom skin. All outcomes, including exceptions, are written as JSON.
	public void runLoginByQrcodeByA() throws Exception {
		HttpServletRequest request = req;
		HttpServletResponse response = resp;
		HttpSession session = request.getSession();
		String sbbs = request.getParameter("sbbs");

		Map<String, Object> result = new HashMap<>();
		try {
			UserRunB yh = null;
			if (!chkGateLoginByDev(sbbs, super.fetchDba())) {
				result.put("msg", "只有门禁点设备才能使用本系统");
				result.put("code", -1);
			} else {
				yh = LoginU.loginByQrcode(request, session, response);
				result.put("msg", yh == null ? "登录失败" : "登录成功");
				result.put("code", yh == null ? -1 : 1);
			}
			if (yh != null) {
				session.setAttribute(SkinC.SESS_noCustomSkin, "1");
			}
		} catch (Exception e) {
			result.put("msg", "大门二维码登录失败" + e.getMessage());
			result.put("code", -1);
			log4j.error("UserServ.runLoginByQrcodeByA() 异常", e);
		}
		Writer writer = super.fetchWriter();
		writer.write(new Gson().toJson(result));
		writer.flush();
		writer.close();
	}

	// The app posts the PC's key; a blank key is refused. On the gate path the app user must pass
	// chkGateLoginByRylb. The app user's original id is then cached under that key for the PC to
	// poll.
	private void doLoginByQrcodeByA(boolean isGate) throws Exception {
		HttpServletRequest request = req;
		HttpSession session = request.getSession();
		String privateKey = request.getParameter("privateKey");
		SsLog.print("输出privateKey");
		Gson gson = new Gson();
		Writer writer = super.fetchWriter();
		Map<String, Object> map = new HashMap<>();
		if (StringUtils.isBlank(privateKey)) {
			map.put("msg", "设置失败");
			map.put("code", -1);
			writer.write(gson.toJson(map));
			writer.flush();
			writer.close();
			return;
		}

		if (isGate && !chkGateLoginByRylb(session)) {
			map.put("msg", "只有安保人员才能登录");
			map.put("code", -1);
			writer.write(gson.toJson(map));
			writer.flush();
			writer.close();
			return;
		}

		try {
			Long yhid = UserU.rdOrigUserIdBySess(session);
			SsLog.print("开始跳转---------");
			wrQrcodeLoginParmByCache(privateKey, "yhid", yhid);
			map.put("msg", "设置成功");
			map.put("code", 0);
			writer.write(gson.toJson(map));
			writer.flush();
			writer.close();
		} catch (Exception e) {
			log4j.error("UserServ.doLoginByQrcodeByA( 异常", e);
			map.put("msg", "请重新登录app");
			map.put("code", -1);
			writer.write(gson.toJson(map));
			writer.flush();
			writer.close();
		}
	}

	//gate
	private boolean chkGateLoginByRylb(HttpSession session) {
		// A missing session user fails the check, as does any category other than 3110.
		UserRunB ry = (UserRunB) session.getAttribute("ssOrigUser");
		if (ry == null) {
			SsLog.print("ry in session is null");
			return false;
		}
		return ry.rylbm == 3110;
	}

	// A blank identifier fails; otherwise the device must appear in MJD with record state 51, 22
	// or 25.
	private boolean chkGateLoginByDev(String sbbs, Db gdba) throws Exception {
		if (StringUtils.isBlank(sbbs)) {
			SsLog.print("sbbs is null");
			return false;
		}
		SqlCmd sqlcc = new SqlCmd("select count(*) cnt from MJD where SBBS=:sbbs and JLZTM in(51,22,25)");
		sqlcc.wrStrParm("sbbs", sbbs);
		gdba.doSelByC(sqlcc);
		return gdba.rdIntCol("cnt") > 0;
	}

	// A key may be prefixed with a server id and a dot. A key without a dot, or whose prefix
	// equals AppB.asId, is stripped to its second segment and written locally.
	private void wrQrcodeLoginParmByCache(String privateKey, String key, Object value) {
		String currentServerID = AppB.asId;
		if (privateKey.contains(".")) {
			String[] arr = privateKey.split("\\.");
			String serverID = arr[0];
			privateKey = arr[1];
			if (!currentServerID.equals(serverID)) {
				Map<String, String> params = new HashMap<>();
				params.put("privateKey", privateKey);
				params.put("key", key);
				params.put("value", String.valueOf(value));
				SsLog.print("开始跨服务跳转---还没改跳转程序？？？");
			} else {
				doWrQrcodeLoginParmByCache(privateKey, key, value);
			}
		} else {
			SsLog.print("III 没有跨服务器跳转");
			doWrQrcodeLoginParmByCache(privateKey, key, value);
		}
	}

	// Creates the inner map on first use and puts it back, so later keys add to the same entry.
	private void doWrQrcodeLoginParmByCache(String privateKey, String key, Object value) {
		Map<String, Object> map = AppB.qrcodeLoginMap.get(privateKey);
		if (map == null)
			map = new HashMap<>();
		map.put(key, value);
		AppB.qrcodeLoginMap.put(privateKey, map);
	}

	// Returns null both when the key has no entry and when the entry lacks the field.
	private static Object rdQrcodeLoginParmByCache(String privateKey, String key) {
		Map<String, Object> map = AppB.qrcodeLoginMap.get(privateKey);
		if (map != null)
			return map.get(key);
		return null;
	}

	// Uses ssUser, the current session user, as both owner and subject of the code. The entry
	// expires 600000 ms (10 minutes) after creation, and its NanoId key goes to the page together
	// with this server's id.
	public String wrMyQrcodeByCache() {
		HttpServletRequest request = req;
		super.fetchDba();
		UserRunB wdYh = (UserRunB) request.getSession().getAttribute("ssUser");
		String serviceID = AppB.asId;
		Map<String, Object> m = new HashMap<>();
		m.put("yhid", wdYh.ryid);
		m.put("dxid", wdYh.ryid);//自己的二维码
		m.put("dxm", "ry");
		m.put("timeout", System.currentTimeMillis() + 600000);//10分钟后过期
		String uuid = NanoIdUtils.randomNanoId();
		AppB.myQrcodeMap.put(uuid, m);
		request.setAttribute("code", uuid);
		request.setAttribute("serviceID", serviceID);
		return "default_forward";
	}

	// Iterator.remove deletes entries during the walk without ConcurrentModificationException. An
	// entry expires only when the current time is strictly greater than its timeout; with timeout
	// 1000, time 1000 keeps it and 1001 removes it.
	public void chkMyQrcodeExp() {
		if (AppB.myQrcodeMap.isEmpty()) return;
		Set<Map.Entry<String, Map<String, Object>>> entry = AppB.myQrcodeMap.entrySet();
		Iterator<Map.Entry<String, Map<String, Object>>> itor = entry.iterator();
		Long currentTime = System.currentTimeMillis();
		while (itor.hasNext()) {
			Map.Entry<String, Map<String, Object>> item = itor.next();
			Long time = (Long) item.getValue().get("timeout");
			if (currentTime.compareTo(time) > 0) {
				SsLog.print(item.getKey() + " 已超时，移除");
				itor.remove();
			}
		}
	}

}
