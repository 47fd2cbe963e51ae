/*
 * Authenticates users against the RY table and fills the HTTP session for the logged-in user. Each
 * entry point (user id, device token, beacon token, QR scan and the ssToken parameter) resolves a
 * RY row and reaches doLogin through loginByUserId, so doLogin's checks and session writes apply
 * to all of them. doLogin checks device state, account uniqueness, the lock counter, the enabled
 * flag and the password. It then stores ssOrigUser, ssUser and permissions in the session and runs
 * a configured login hook. Each failed check is reported by throwing LoginExc with a message and
 * details.
 */
package ss.user;

import base.SsC;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.session.IoSession;

import ss.AppB;
import ss.btc.BtcCmdB;
import ss.btc.BtcU;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.log.SsLog;
import ss.serv.Serv;
import ss.serv.ServB;
import ss.serv.ServU;
import ss.skin.SkinB;
import ss.skin.SkinU;

public class LoginU
{
    private static final Logger log4j = LogManager.getLogger(LoginU.class);

    /**
     * Reads ZH and MM for ryid and replays them through doLogin, so the password comparison there
     * sets the stored hash against itself while the device, lock and enabled checks still run.
     */
    public static UserRunB loginByUserId(long ryid, HttpServletRequest request, HttpSession session, HttpServletResponse response) throws Exception
    {
        try (Db gdba = Db.makeConn()) {
            SqlCmd sqlCmd = new SqlCmd("select ZH,MM from RY where RYID=:ryid");
            sqlCmd.wrLongParm("ryid", ryid);
            gdba.doSelByC(sqlCmd);
            return LoginU.doLogin(gdba.rdStrCol("zh"), gdba.rdStrCol("mm"), request, session, response);
        }
    }

    /**
     * Logs in the user whose RYSB row matches both the device identifier sbbs and the token, and
     * returns null when no row matches. Exceptions, including LoginExc thrown by doLogin, are
     * logged and rethrown.
     */
    public static UserRunB loginByToken(String token, String sbbs, HttpServletRequest request, HttpSession session, HttpServletResponse response)
            throws Exception
    {
        try (Db gdba = Db.makeConn()) {
            String sql = "select RYID from RYSB where BS=:sbbs and LP=:lp";
            SqlCmd sqlCmd = new SqlCmd(sql);
            sqlCmd.wrStrParm("sbbs", sbbs);
            sqlCmd.wrStrParm("lp", token);
            gdba.doSelByC(sqlCmd);
            SsLog.print("用户登录：" + sqlCmd.doCmd);

            if (0 == gdba.rowNum) {
                return null;
            } else {
                return LoginU.loginByUserId(gdba.rdLongCol("ryid"), request, session, response);
            }
        } catch (Exception e) {
            log4j.error("LoginU.loginByToken( 异常", e);
            throw e;
        }
    }

    /*
     * 信标令牌登录
     */
    public static UserRunB loginByBtcToken(long yhid, String beaconToken, HttpServletRequest request, HttpSession session, HttpServletResponse response)
            throws Exception
    {
        // Becomes true once a beacon session holding a matching SERVICE_TOKEN is found; only then
        // does the HTTP login happen.
        boolean sfcz = false;

        // AppB.userMap maps a user id to its open beacon sessions, and the given token must match
        // one of them. The break stops at the first match. beaconFlag is set to 1 on a match and
        // to 0 otherwise.
        if (AppB.userMap.containsKey(yhid)) {
            List<IoSession> sessionlist = AppB.userMap.get(yhid);
            for (IoSession beaconsession : sessionlist) {
                if (beaconsession.containsAttribute("SERVICE_TOKEN") && beaconsession.getAttribute("SERVICE_TOKEN").toString().equals(beaconToken)) {
                    // 并给修改新的token
                    beaconToken = DigestUtils.md5Hex(String.valueOf(yhid) + System.currentTimeMillis() + beaconToken);
                    beaconsession.setAttribute("SERVICE_TOKEN", beaconToken);
                    BtcCmdB formercommand = new BtcCmdB();
                    formercommand.cmd = 8;
                    formercommand.echo = 1;
                    formercommand.token = beaconToken;
                    BtcU.doSendMsg(formercommand, "", beaconsession);
                    request.setAttribute("beaconToken", beaconToken);
                    request.setAttribute("beaconFlag", 1);
                    sfcz = true;
                    break;
                }
            }
            if (!sfcz) {
                request.setAttribute("beaconFlag", 0);
            }
        } else {
            request.setAttribute("beaconFlag", 0);
        }

        // With no matching beacon session the method returns null and nothing is written to the
        // session.
        if (sfcz) {
            // http用户登录
            UserRunB wdUser = loginByUserId(yhid, request, session, response);
            request.getSession().setAttribute("loginSuccess", true);
            return wdUser;
        } else {
            return null;
        }
    }

    /**
     * Requires a QR scan to have stored qrlogin.scannner.yhid in the session. Because the
     * attribute is still present while doLogin runs, the password check there is skipped for this
     * login.
     */
    public static UserRunB loginByQrcode(HttpServletRequest request, HttpSession session, HttpServletResponse response) throws Exception
    {
        if (!isLoginByQrcode(session)) {
            throw new Exception("不是二维码登录");
        }

        try {
            long ryid = Long.parseLong(session.getAttribute("qrlogin.scannner.yhid").toString());

            return LoginU.loginByUserId(ryid, request, session, response);
        } finally {
            session.removeAttribute("qrlogin.scannner.yhid");
            session.removeAttribute("qrlogin.scannner.zh");
        }
    }


    public static UserRunB doLogin(String yhm, String md5mm, HttpServletRequest request, HttpSession session, HttpServletResponse response)
            throws Exception
    {
        try (Db wdgdba = Db.makeConn()) {
            // A single LoginExc is filled in and thrown by whichever check fails first.
            LoginExc error = new LoginExc();

            String sbbs = request.getParameter("sbbs");

            // The device check runs before the account lookup, using the sbbs request parameter. A
            // state whose isOk is false ends the login with that state's message.
            DevStateE state = UserU.rdDevState(yhm, sbbs, wdgdba, session);
            if (!state.isOk) {
                error.msg = state.msg;
                throw error;
            }
            // The account must match exactly one RY row. No row gives the generic name-or-password
            // message, and more than one row rejects the name.
            String sql = "select RYID,DLCWCS,SFQY,MM from RY where zh=:zh";
            SqlCmd sqlCmd = new SqlCmd(sql);
            sqlCmd.wrStrParm("zh", yhm);
            wdgdba.doSelByC(sqlCmd);

            // 用户不存在
            if (0 == wdgdba.rowNum) {
                error.msg = "用户名称或密码错误";
                throw error;
            }

            // 用户重复
            if (1 < wdgdba.rowNum) {
                error.msg = yhm + "存在同名用户，请用其它帐号登录";
                throw error;
            }

            long ryid = wdgdba.rdLongCol("ryid");
            int dlcwcs = wdgdba.rdIntCol("dlcwcs");
            // An account whose counter has already reached SsC.LOGIN_maxNum is rejected before the
            // password is compared, so even a correct password does not get through.
            if (dlcwcs >= SsC.LOGIN_maxNum) {
                error.dlcwcs = dlcwcs;
                error.msg = yhm + "用户已被锁定。请联系系统管理员";
                throw error;
            }

            if (!wdgdba.rdBoolCol("sfqy")) {
                error.msg = yhm + "用户未启用";
                throw error;
            }

            // The password is checked only when no QR scan is pending in the session and the
            // request carries no signType attribute. The other paths log in without a password.
            if (!isLoginByQrcode(session) && request.getAttribute("signType") == null) {
                // md5mm is compared exactly as given with the stored MM value, and a blank md5mm
                // counts as a mismatch.
                if (StringUtils.isBlank(md5mm) || md5mm.equals(wdgdba.rdStrCol("mm")) == false) {
                    // 密码错误
                    dlcwcs++;
                    // Each mismatch increments the counter and commits at once, so the new count
                    // is kept even though the method then throws.
                    wdgdba.doMod("update RY set DLCWCS=" + dlcwcs + " where RYID=" + ryid);
                    wdgdba.commit();

                    String x;
                    // Suppose LOGIN_maxNum were 5. A counter of 3 leaves n=2 and reports 2 chances
                    // left. A counter of 4 leaves n=1 and warns that the next error locks the
                    // account. A counter of 5 reports the account as locked.
                    if (dlcwcs >= SsC.LOGIN_maxNum) {
                        x = yhm + "用户已被锁定。请联系系统管理员";
                    } else {
                        int n = SsC.LOGIN_maxNum - dlcwcs;
                        x = (n == 1 ?
                                "密码错误。再错将被锁定" :
                                ("密码错误。剩余" + (SsC.LOGIN_maxNum - dlcwcs) + "次机会"));
                    }
                    SsLog.print("error tips:" + dlcwcs + " " + x);

                    error.dlcwcs = dlcwcs;
                    error.msg = x;
                    throw error;
                }
                // Requests without a container principal, with USER_isForceChgPwd on, are forced
                // to change the password when LSMM holds this password for this user with
                // sfcsmm=1. The forced-change error also carries ryid and zh.
                if (isSso(request) == false && SsC.USER_isForceChgPwd) {
                    SqlCmd pwdCmd = new SqlCmd("select LSMMID from LSMM where sfcsmm=1 and ryid=:ryid and mm=:mm");
                    pwdCmd.wrLongParm("ryid", ryid);
                    pwdCmd.wrStrParm("mm", md5mm);
                    wdgdba.doSelByC(pwdCmd);
                    if (wdgdba.rowNum > 0) {
                        // 必须修改
                        error.msg = "请修改初始密码";
                        error.isForceChgPwd = true;
                        error.ryid = ryid;
                        error.zh = yhm;
                        throw error;
                    } else {
                        // When the raw mm parameter is present, UserU.doChkPwd checks it rather
                        // than md5mm, and any non-blank message forces a change with that message.
                        if (StringUtils.isNotBlank(request.getParameter("mm"))) {
                            String msg = UserU.doChkPwd(ryid, request.getParameter("mm"), wdgdba);
                            if (StringUtils.isNotBlank(msg)) {
                                error.msg = msg;
                                error.isForceChgPwd = true;
                                error.ryid = ryid;
                                error.zh = yhm;
                                throw error;
                            }
                        }
                    }
                }
            }

            // Session attributes are written only after every check above has passed.
            session.setAttribute("SESSION_STATE", "SESSION_STATE_APP_NETWORK");

            writeAppName(request, session);

            UserRunB yyh = LoginU.selUserRunB(ryid, wdgdba);

            // 更新最近登录时间
            updLastLogin(yyh.ryid, wdgdba);

            // 设用户原始信息
            session.setAttribute("ssOrigUser", yyh);

            session.setAttribute("loginSuccess", true);

            // 计算出当前用户
            UserRunB cyh = yyh;
            // yyh is the account that authenticated. When UserU.rdChildRyidByPval yields another
            // id, ssUser becomes that user while ssOrigUser keeps yyh, and the method still
            // returns yyh.
            Long wdrecordyhid = UserU.rdChildRyidByPval(yyh.ryid, request);
            if (null != wdrecordyhid) {
                cyh = LoginU.selUserRunB(wdrecordyhid, wdgdba);
            }
            session.setAttribute("ssUser", cyh);

            // The login hook runs after ssUser is set and before permissions are loaded.
            runAppLogin(request, response);

            Set<String> authSet = UserU.loadAuth(cyh.ryid, cyh.gwid, wdgdba, session);
            // When acting as another user, the set loaded for cyh is passed to UserU.doLoadAuth
            // with yyh's gwid and is then stored as wd.permission.
            if (null != wdrecordyhid) {
                UserU.doLoadAuth(authSet, null, yyh.gwid, wdgdba);
                session.setAttribute("wd.permission", authSet);
            }

            return yyh;
        }
    }

    /**
     * Logs in from the ssToken parameter only when the session has no ssOrigUser. Returns true if
     * a user is already present, the token is blank or unknown, or the login succeeds. Returns
     * false only when loginByUserId throws, for example with a LoginExc.
     */
    public static boolean doAolLogin(HttpServletRequest request, HttpSession session, HttpServletResponse response)
    {
        Object yhObj = session.getAttribute("ssOrigUser");
        if (null != yhObj) {
            return true;
        }

        String tokenStr = request.getParameter("ssToken");
        if (StringUtils.isBlank(tokenStr)) {
            return true;
        }

        Long ryid = ServU.readUserIdByToken(tokenStr);
        if (null == ryid) {
            return true;
        }

        try {
            LoginU.loginByUserId(ryid, request, session, response);
            return true;
        } catch (Exception e) {
            SsLog.print("永久在线代码出错！");
            log4j.error("LoginU.doAolLogin( 异常", e);
            return false;
        }
    }

    /* 登陆成功后处理事件接口  */
    private static void runAppLogin(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The hook is the servMap entry named login, and without one nothing runs. Its class is
        // built by reflection through the no-arg constructor, each configured parameter is written
        // onto it, and then the named method runs with request and response attached, isRmt false
        // and handleTransaction true.
        ServB service = AppB.servMap.get("login");
        if (service != null) {
            String className = service.clazzName;
            String funcName = service.methodName;

            Class<Serv> c = null;
            try {
                c = (Class<Serv>) Class.forName(className);
            } catch (Exception e) {
                log4j.error("LoginU.runAppLogin() 异常", e);
            }

            Serv o = c.getDeclaredConstructor().newInstance();

            for (Map.Entry<String, String> p : service.parmMap.entrySet()) {
                ServU.wrMethodParm(c, o, p.getKey(), p.getValue());
            }

            boolean handleTransaction = true;

            o.req = request;
            o.resp = response;
            o.isRmt = false;
            ServU.runMethod(o, funcName, null, handleTransaction);
            SsLog.print("%%%%%%%%%%%调登录程序" + c + "--" + funcName);
        }
    }

    /**
     * A QR login is pending while qrlogin.scannner.yhid is in the session; loginByQrcode removes
     * it afterwards.
     */
    public static boolean isLoginByQrcode(HttpSession session)
    {
        return session.getAttribute("qrlogin.scannner.yhid") != null;
    }

    /**
     * A request counts as SSO when the container reports an authenticated principal; such requests
     * skip the initial-password checks in doLogin.
     */
    public static boolean isSso(HttpServletRequest request)
    {
        return request.getUserPrincipal() != null;
    }

    /**
     * Stores the current time in SCDLSJ and resets the counter to 0. SQL errors are only logged,
     * so a failure here does not stop the login.
     */
    private static void updLastLogin(long yhid, Db gdba)
    {
        String scdlsjsql = "update RY set SCDLSJ=:scdlsj,DLCWCS=0 where RYID=:yhid";
        SqlCmd scdlsjscmd = new SqlCmd(scdlsjsql);
        scdlsjscmd.wrStrParm("yhid", yhid);
        scdlsjscmd.wrTimeParm("scdlsj", new Timestamp(System.currentTimeMillis()));
        try {
            gdba.doModByC(scdlsjscmd);
            gdba.commit();
        } catch (SQLException e) {
            log4j.error("LoginU.updLastLogin() 异常", e);
        }
    }

    /*
     * 获取用户信息
     */
    public static UserRunB selUserRunB(long yhid, Db gdba) throws Exception
    {
        // Returns null when no RY row exists. Beyond the RY columns, it resolves skinDir from the
        // pfm skin name and sets isRootHead when the user's GW row has GWH equal to xz.
        String sql = "select RYID,RYH,XM,XBM,CSRQ,YSZWJ,ZJZWJ,RYLBM,DWID,BMID,GWID,SFQY,ZH,MM,DLCWCS,SCDLSJ,PFM from RY where RYID=:ryid";
        SqlCmd sqlCmd = new SqlCmd(sql);
        sqlCmd.wrLongParm("ryid", yhid);
        gdba.doSelByC(sqlCmd);
        if (0 == gdba.rowNum) {
            return null;
        }

        UserRunB user = new UserRunB();
        user.ryid = gdba.rdLongCol("ryid");
        user.ryh = gdba.rdStrCol("ryh");
        user.xm = gdba.rdStrCol("xm");
        user.xbm = gdba.rdIntCol("xbm");
        user.csrq = gdba.rdDateCol("csrq");
        user.yszwj = gdba.rdStrCol("yszwj");
        user.zjzwj = gdba.rdStrCol("zjzwj");
        user.rylbm = gdba.rdIntCol("rylbm");
        user.dwid = gdba.rdLongCol("dwid");
        user.bmid = gdba.rdLongCol("bmid");
        user.gwid = gdba.rdLongCol("gwid");
        user.zh = gdba.rdStrCol("zh");
        user.mm = gdba.rdStrCol("mm");
        user.dlcwcs = gdba.rdIntCol("dlcwcs");
        user.scdlsj = gdba.rdTimestampCol("scdlsj");

        user.pfm = gdba.rdStrCol("pfm");
        SkinB skin = SkinU.rdSkinByName(user.pfm);
        user.skinDir = skin.path;

        sqlCmd = new SqlCmd("select BJID from BJCY where RYID=:ryid");
        sqlCmd.wrLongParm("ryid", user.ryid);
        gdba.doSelByC(sqlCmd);
        // bjid is filled only when the user has exactly one BJCY row; with zero or several rows it
        // keeps its default.
        if (gdba.rowNum == 1) {
            user.bjid = gdba.rdLongCol("bjid");
        }

        sqlCmd = new SqlCmd("select GWH from GW where GWID=:gwid");
        sqlCmd.wrLongParm("gwid", user.gwid);
        gdba.doSelByC(sqlCmd);
        user.isRootHead = gdba.rowNum == 1 && "xz".equals(gdba.rdStrCol("gwh"));

        return user;
    }

    public static Map<String, Object> toMapByUserRunB(UserRunB bean, boolean filterNull)
    {
        Map<String, Object> jmap = new HashMap<>();

        return jmap;
    }

    /**
     * Takes XMMC from the request parameter, falling back to the request attribute. It is stored
     * only when non-blank, so a blank value leaves any earlier session value in place.
     */
    private static void writeAppName(HttpServletRequest request, HttpSession session)
    {
        String xxmc = request.getParameter("XMMC");
        if (StringUtils.isBlank(xxmc) && request.getAttribute("XMMC") != null) {
            xxmc = request.getAttribute("XMMC").toString();
        }

        if (StringUtils.isNotBlank(xxmc)) {
            session.setAttribute("XMMC", xxmc);
        }
    }
}
