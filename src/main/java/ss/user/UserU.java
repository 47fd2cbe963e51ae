/*
 * Loads a user's service permissions from their posts and, when a session is given, caches them in
 * the session with data permissions, proxy users and menu templates. Posts come from the login
 * post plus GW ids found in JRGW, and each granted service is expanded with the services it
 * depends on. For a request, chkSauthByLogin reads the cached "wd.permission" set and gates record
 * status through chkJlzt, so loadAuth must have run on that session first. chkSauthByShid checks
 * whether the logged-in user may act on an audit record. Other helpers handle device binding and
 * loss per account, password rules, history and resets, account generation, device login tokens
 * and QR code lookup.
 */
package ss.user;

import base.SsC;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.biz.BizB;
import ss.cmn.lambda.LambdaFunction;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.db.impl.ShPo;
import ss.log.SsLog;
import ss.serv.ServB;
import ss.serv.ServU;

public class UserU {
	private static final Logger log4j = LogManager.getLogger(UserU.class);

	/**
	 * Operation types whose record status is checked by chkJlzt; any other type passes that check.
	 */
	private static final Set<String> typeSet = new HashSet<>();
	/**
	 * Status codes accepted for gated types in general; "chg", "enable", "disable" and their
	 * submit forms replace this result with their own codes.
	 */
	private static final Set<Integer> jlztSet;

	static {
		typeSet.add("upd");
		typeSet.add("del");
		typeSet.add("subm");
		typeSet.add("chg");
		typeSet.add("enable");
		typeSet.add("disable");
		typeSet.add("enableSubm");
		typeSet.add("disableSubm");

		jlztSet = new HashSet<>();
		jlztSet.add(1);
	}

	/**
	 * 加载用户的权限，有 session 时一并存入 session <br><br>
	 *
	 * 该用户所参加的所有岗位 <br>
	 * 该用户所有岗位的权限与数据权限 <br>
	 * 以该用户为代理人的人员岗位 <br>
	 * 当前登陆岗位的个人菜单与首页模板 <br>
	 *
	 * @param yhid user id
	 * @param gwid 登陆岗位 id，大于 0 时加入岗位集合
	 * @param gdba db connector
	 * @param session 要存入数据的session，可为空
	 * @return 权限集合
	 * @throws Exception ex
	 */
	public static Set<String> loadAuth(long yhid, long gwid, Db gdba, HttpSession session) throws Exception {
		// Receives the service names of every post the user holds. It is returned, and with a
		// session it is also stored as "wd.permission".
		Set<String> permissionMap = new HashSet<>();

		Map<String, Set<String>> dataPermissionMap;
		// A null map also makes doLoadAuth query only FWC and skip the SJXC column.
		if (session == null) {
			// 无 session 时不加载数据权限
			dataPermissionMap = null;
		}
		else {
			dataPermissionMap = new HashMap<>();
		}

		Set<Long> roleSet = new HashSet<>();
		// A login post id of zero or less is not added, so only the JRGW posts count.
		if (gwid > 0) {
			roleSet.add(gwid);
			Optional.ofNullable(session).ifPresent(s -> s.setAttribute("wd.role", gwid));
		}
		//查找用户的岗位
		SqlCmd sqlc = new SqlCmd("select GWID from JRGW where RYID=:ryid and JLZTM in(51,22,25)");
		// Only JRGW rows with status 51, 22 or 25 are read, and the set drops a post that equals
		// the login post.
		sqlc.wrLongParm("ryid", yhid);
		gdba.doSelByC(sqlc);
		for (int i = 0; i < gdba.rowNum; i++) {
			roleSet.add(Long.valueOf(gdba.rdStrCol("gwid")));
			gdba.toNext();
		}

		// The set object itself is stored, not a copy made here.
		Optional.ofNullable(session).ifPresent(s -> s.setAttribute("wd.RoleSet", roleSet));

		if (session != null) {
			//以该用户为代理人的人员
			Set<Long> dlrySet = new HashSet<>();
			String sql2 = "select RYID from RY where DLRYID=:dlryid";
			SqlCmd cmd2 = new SqlCmd(sql2);
			cmd2.wrLongParm("dlryid", yhid);
			List<Object> list = gdba.doSelListByC(cmd2);
			for (Object map : list) {
				// Each list element is turned into text and parsed as a long, so the query must
				// return a single numeric column.
				dlrySet.add(Long.valueOf(String.valueOf(map)));
			}
			session.setAttribute("wd.dlry_set", dlrySet);
		}
		//查找用户岗位的权限字符串
		for (Long roleid : roleSet) {
			// Every post merges into the same two collections, so the result is the union over all
			// posts.
			doLoadAuth(permissionMap, dataPermissionMap, roleid, gdba);
		}

		Optional.ofNullable(session).ifPresent(s -> s.setAttribute("wd.permission", permissionMap));
		// Without a session the map is null, and no attribute is written.
		Optional.ofNullable(session).ifPresent(s -> s.setAttribute("wd.datapermission", dataPermissionMap));

		//登陆岗位的个人菜单与首页模板
		if (session != null) {
			// Only writes the template ids when exactly one GW row matches the login post.
			String mbcdsql = "select GRCDMBID,GRSYMBID from GW where GWID=" + gwid;
			SsLog.print("查找岗位模板：" + mbcdsql);
			gdba.doSel(mbcdsql);
			if (gdba.rowNum == 1) {
				session.setAttribute("GrcdYhzId", gdba.rdLongCol("grcdmbid"));
				session.setAttribute("GxhGWGrSyMbid", gdba.rdLongCol("grsymbid"));
			}
		}
		return permissionMap;
	}

	/**
	 * 根据岗位id，读取岗位信息 ＜br＞
	 * 岗位所拥有的权限（存入permissionMap）
	 * 岗位所拥有的数据权限（存入dataPermissionMap）
	 * @param permissionMap 权限 set
	 * @param dataPermissionMap 数据权限
	 * @param roleID GW id to be read
	 * @param gdba db
	 * @throws Exception ex
	 */
	public static void doLoadAuth(Set<String> permissionMap, Map<String, Set<String>> dataPermissionMap, Long roleID, Db gdba) throws Exception {
		SqlCmd sqlC;
		String sql;
		// The SJXC column is fetched only when data permissions are being collected.
		if (dataPermissionMap == null) {
			sql = "select FWC from GW where gwid=:jsid";
		}
		else {
			sql = "select FWC,SJXC from GW where gwid=:jsid";
		}
		//查询岗位的权限
		sqlC = new SqlCmd(sql);
		sqlC.wrLongParm("jsid", roleID);
		gdba.doSelByC(sqlC);
		// The do-while reads the current row before advancing, and the rowNum guard ensures that a
		// first row exists.
		if (gdba.rowNum > 0) {
			do {
				String fwc = gdba.rdStrCol("fwc");
				if (dataPermissionMap != null) {
					//数据权限
					String sjxc = gdba.rdStrCol("sjxc");
					// parseSjxc returns null for blank text, hence the empty-map fallback. Lists
					// merge per object name: {"a":["x"]} from one post and {"a":["y"]} from
					// another give a -> {x, y}.
					Map<String, List<String>> authorItems = parseSjxc(sjxc);
					Optional.ofNullable(authorItems).orElseGet(Collections::emptyMap)
							.forEach((objName, value) -> dataPermissionMap.computeIfAbsent(objName, n -> new HashSet<>()).addAll(value));
				}
				if (StringUtils.isBlank(fwc)) {
					SsLog.print(roleID + " wd.js.fwc is null");
				}
				else {
					// FWC must be a JSON object keyed by business name, for example
					// {"biz1":["servA"]}. Only keys equal to a BizB name in AppB.bizMap are read,
					// and other keys are ignored.
					JsonObject fwcJson = JsonParser.parseString(fwc).getAsJsonObject();
					for (BizB b : AppB.bizMap.values()) {
						JsonElement je = fwcJson.get(b.name);
						if (je == null) {
							continue;
						}
						// A non-array value is logged and that business is skipped, while the
						// other businesses are still read.
						if(!je.isJsonArray()){
							SsLog.log(b.name +" 的授权 JSON 串格式有错：-"+je);
							continue;
						}
						JsonArray list = je.getAsJsonArray();
						if (list == null || list.isEmpty()) {
							SsLog.log(b.name + " 的授权 JSON 串为空");
						}
						else {
							for (JsonElement jsonElement : list) {
								// Elements are read as strings and blank entries are dropped.
								String pe = jsonElement.getAsString();
								if(StringUtils.isBlank(pe)){
									continue;
								}
								// The dependents of each service are added right after it.
								permissionMap.add(pe);
								//权限的关联也要加上
								fixServName(permissionMap, pe);
							}
						}
					}
				}
			} while (gdba.toNext());
		}
	}

	/**
	 * 补充 servName 依赖的其他权限信息<br>
	 * @param permissionMap 权限
	 * @param pe key
	 */
	private static void fixServName(Set<String> permissionMap, String pe) {
		// Adds the services listed in bedepList for pe, then recurses into each one. If A lists B
		// and B lists C, granting A adds B and C. Recursion stops at a service whose list is
		// empty.
		List<String> bedepList = AppB.servMap.get(pe).bedepList;

		if (bedepList.isEmpty()) {
			return;
		}
		permissionMap.addAll(bedepList);
		for (String bedep : bedepList) {
			fixServName(permissionMap, bedep);
		}
	}

	/**
	 * 岗位的数据权限
	 * @param sjxcStr json 格式的字符串，与 servName 相关
	 * @return 把 json-string 转为 map-bean
	 */
	private static Map<String, List<String>> parseSjxc(String sjxcStr) {
		// Blank text gives null, not an empty map. Otherwise Gson maps a JSON object of string
		// arrays to lists.
		Map<String, List<String>> authorItems = null;
		if (StringUtils.isNotBlank(sjxcStr)) {
			authorItems = new Gson().fromJson(sjxcStr, new TypeToken<Map<String, List<String>>>() {}.getType());
		}
		return authorItems;
	}

	public static Long rdUserIdByReq(HttpServletRequest request) {
		// getSession() creates a session if none exists. A missing "ssUser" attribute yields null.
		UserRunB ssUser = (UserRunB) request.getSession().getAttribute("ssUser");
		return ssUser == null ? null : ssUser.ryid;
	}

	public static Long rdUserIdBySess(HttpSession session) {
		UserRunB ssUser = (UserRunB) session.getAttribute("ssUser");
		return ssUser == null ? null : ssUser.ryid;

	}

	// 动态登陆用，登陆用户
	public static Long rdOrigUserIdByReq(HttpServletRequest request) {
		// Reads "ssOrigUser", the user who actually logged in, which chkSauthByShid also uses,
		// instead of "ssUser".
		UserRunB ssUser = (UserRunB) request.getSession().getAttribute("ssOrigUser");
		return ssUser == null ? null : ssUser.ryid;
	}

	public static Long rdOrigUserIdBySess(HttpSession session) {
		UserRunB ssUser = (UserRunB) session.getAttribute("ssOrigUser");
		return ssUser == null ? null : ssUser.ryid;

	}

	public static Long rdChildRyidByPval(long yyhid, HttpServletRequest request) {
		// Reads the "childRyid" attribute of this user's pval for the current device id. It
		// returns null when the attribute is absent, and parseLong throws if the value is not
		// numeric.
		PvalB pval = PvalU.rdPvalByKey(yyhid, "childRyid");
		Map<String, PvalAtrB> item = PvalU.rdPvalAtrByDev(pval, UserU.rdDevId(request));
		if (item != null && item.get("childRyid") != null) {
			return Long.parseLong(item.get("childRyid").val);
		}
		return null;
	}

	/**
	 * 读取账号在该设备上的状态：挂失、未绑定或正常<br>
	 * 二维码登录时不校验绑定设备<br>
	 *
	 * @param zh 账号
	 * @param bs 设备
	 * @param gdba db
	 * @param session session
	 * @return 设备状态
	 * @throws SQLException
	 */
	public static DevStateE rdDevState(String zh, String bs, Db gdba, HttpSession session) throws SQLException {
		// Starts as norm, so a blank device or account passes. Loss is checked before the QR code
		// skip, so a lost device is reported even for QR login. noBind needs bound devices that do
		// not include bs.
		DevStateE state = DevStateE.norm;
		if (StringUtils.isBlank(bs)) {
			SsLog.print("设备标识为空，略过");
		}
		else if (StringUtils.isBlank(zh)) {
			SsLog.print("用户名为空，略过");
		}
		else if (isLostDev(zh, bs, gdba)) {
			state = DevStateE.lost;
		}
		else if (LoginU.isLoginByQrcode(session)) {
			SsLog.print("二维码登录，不校验绑定设备");
		}
		else if (!isBindDev(zh, bs, gdba)) {
			state = DevStateE.noBind;
		}
		return state;
	}

	/**
	 * 账号没有绑定设备或设备已绑定时，返回 true
	 *
	 * @param zh 账号
	 * @param bs 设备
	 * @param gdba db
	 * @return true if matches
	 * @throws SQLException e
	 */
	private static boolean isBindDev(String zh, String bs, Db gdba) throws SQLException {
		// Reads devices with RYSBZTM 2. An account with none counts as bound, so an unbound
		// account is not blocked.
		List<Object> sbList = selRysbBsByState(2, zh, gdba);
		//账号没有绑定设备或设备已绑定时，返回 true
		return sbList.isEmpty()
				|| sbList.stream().anyMatch(LambdaFunction.equals(bs, String::valueOf));
	}

	private static boolean isLostDev(String zh, String bs, Db gdba) throws SQLException {
		List<Object> losted = selRysbBsByState(5, zh, gdba);
		// The device counts as lost when bs is among the account's devices with RYSBZTM 5.
		return losted.stream().anyMatch(LambdaFunction.equals(bs, String::valueOf));
	}

	/**
	 * @return 某个状态的设备
	 */
	private static List<Object> selRysbBsByState(int zt, String zh, Db gdba) throws SQLException {
		// Matches the account by ZH through a join to RY, and returns the BS values that are
		// compared as strings by the callers.
		String sql = "select BS from RYSB join RY on ry.RYID=rysb.RYID where ry.ZH=:zh and rysb.RYSBZTM=:zt";
		SqlCmd sqlc = new SqlCmd(sql);
		sqlc.wrStrParm("zh", zh);
		sqlc.wrStrParm("zt", zt);
		return gdba.doSelListByC(sqlc);
	}

	/**
	 * 先从 session 的登录设备读取设备id，没有时从请求参数读取
	 *
	 * @param request req
	 * @return 设备标识，有可能为空
	 */
	public static String rdDevId(HttpServletRequest request) {
		UserDevRunB devRun = rdLoginDev(request);
		// The login device stored in the session wins over the "sbbs" request parameter. A blank
		// result becomes null.
		String sbbs = Optional.ofNullable(devRun).map(sb -> sb.id)
				.orElseGet(() -> request.getParameter("sbbs"));
		return StringUtils.isBlank(sbbs) ? null : sbbs;
	}

	/**
	 * 在登陆时的 session 中获取登录设备
	 *
	 * @param request req
	 * @return UserDevRunB 有可能为空
	 */
	public static UserDevRunB rdLoginDev(HttpServletRequest request) {
		// Returns null when the "YHSB" attribute was never set.
		return (UserDevRunB) request.getSession().getAttribute("YHSB");
	}

	/**
	 * 根据 wbid 查找人员，校验其是否拥有权限
	 *
	 * @param wbid wbid
	 * @param servName 权限
	 * @param gdba db
	 * @return true if yes
	 * @throws Exception ex
	 */
	public static boolean chkSauthByWbid(String wbid,
										 String servName, Db gdba) throws Exception {
		// Needs exactly one RY row for the WBID. Zero rows or duplicates deny.
		SqlCmd cmd = new SqlCmd("select RYID,GWID from RY where WBID=:wbid");
		cmd.wrStrParm("wbid", wbid);
		gdba.doSelByC(cmd);
		if (gdba.rowNum != 1) {
			return false;
		}
		// Both columns are read as arguments before loadAuth reuses gdba for its own queries. A
		// null session means no session writes and no data permissions.
		Set<String> servSet = loadAuth(gdba.rdLongCol("ryid"), gdba.rdLongCol("gwid"), gdba, null);
		return servSet.contains(servName);
	}

	/**
	 * 根据 ryid 校验人员是否拥有权限
	 *
	 * @param ryid 操作人员
	 * @param servName 权限
	 * @param gdba db
	 * @return true if yes
	 * @throws Exception ex
	 */
	public static boolean chkSauthByRyid(long ryid,
										 String servName, Db gdba) throws Exception {
		// Same flow as chkSauthByWbid, keyed by RYID, with the login post taken from RY.GWID.
		SqlCmd cmd = new SqlCmd("select GWID from RY where RYID=:ryid");
		cmd.wrStrParm("ryid", ryid);
		gdba.doSelByC(cmd);
		if (gdba.rowNum != 1) {
			return false;
		}
		Set<String> servSet = loadAuth(ryid, gdba.rdLongCol("gwid"), gdba, null);
		return servSet.contains(servName);
	}

	/**
	 * 根据登陆session和request验证是否有权限 <br>
	 * type 为空时取服务的类型，按 type 与 jlztm 判断单据状态是否允许操作 <br>
	 * 公共服务可按请求中的 shid 校验审核人员 <br><br>
	 *
	 * @param serviceName servName
	 * @param type upd
	 * @param jlztm 状态
	 * @param request req
	 * @return true 通过
	 */
	public static boolean chkSauthByLogin(String serviceName, String type, Integer jlztm, HttpServletRequest request) {
		// An empty service name passes, while an unknown name is denied below.
		if (StringUtils.isBlank(serviceName)) {
			// no service name, not auth
			return true;
		}
		ServB service = ServU.rdServB(serviceName, AppB.servMap);
		if (service == null) {
			SsLog.print("XXXXXXXX，UserU.chkSauthByLogin(，服务不存在：" + serviceName);
			return false;
		}

		HttpSession session = null;
		if (request != null) {
			session = request.getSession();
		}

		// An explicit type overrides the service's own type, which is used only when none is
		// given.
		if (StringUtils.isBlank(type)) {
			type = service.type;
		}
		// 公共服务
		if (service.isPub) {
			// Public services skip login checks. Only a typed public service is checked, by record
			// status when jlztm is given, otherwise by the audit id "shid" in the request, and
			// otherwise it passes.
			if (StringUtils.isNotBlank(service.type)) {
				if (jlztm != null) {
					return chkJlzt(jlztm, type);
				}
				else if (request != null && StringUtils.isNotBlank(request.getParameter("shid"))) {
					Long shid = Long.valueOf(String.valueOf(request.getParameter("shid")));
					return chkSauthByShid(shid, serviceName, session);
				}
			}
			return true;
		}
		// 会话状态必须为 SESSION_STATE_APP_NETWORK
		if (request != null) {
			// A null request skips every session check and falls through to true at the end.
			if (!"SESSION_STATE_APP_NETWORK".equals(session.getAttribute("SESSION_STATE"))) {
				return false;
			}
		}

		Object permissionMapObj = null;
		if (request != null) {
			// A missing permission set means loadAuth never ran on this session, so access is
			// denied.
			permissionMapObj = session.getAttribute("wd.permission");
			if (permissionMapObj == null) {
				return false;
			}
		}
		@SuppressWarnings("unchecked")
		Set<String> appPermissionSet = (Set<String>) permissionMapObj;
		if (request != null) {
			// 用户身份已验证，判断权限
			if (!appPermissionSet.contains(serviceName)) {
				return false;
			}

			if (jlztm != null) {
				return chkJlzt(jlztm, type);
			}
		}
		return true;
	}

	/**
	 * 校验登陆用户是否为该审核的审核人员，且服务与审核对应的服务相符
	 * @param shid 审核id
	 * @param serviceName 服务名
	 * @param session session
	 * @return true 通过
	 */
	public static boolean chkSauthByShid(Long shid, String serviceName, HttpSession session) {
		// Checks the original login user, so the "ssUser" identity is not used here.
		UserRunB user = (UserRunB) session.getAttribute("ssOrigUser");
		if (user == null) {
			return false;
		}
		// Opens its own connection, closed by try-with-resources. Any exception is logged and
		// returns false.
		try (Db gdba = Db.makeConn();) {
			ShPo sh = new ShPo();
			sh.setShid(shid);

			// Loads only the status, reviewer, proxy and CSC fields of the audit record.
			gdba.doSelPoByPo(sh, Set.of("shyjm", "shryid", "dlryid", "csc"));
			// Any SHYJM other than 1 is treated as a finished audit and denied.
			if (sh.getShyjm() != 1) {
				SsLog.print("审核已完成:" + shid);
				return false;
			}
			Set<Long> dlrySet = (Set<Long>) session.getAttribute("wd.dlry_set");
			// Passes when the user is the reviewer. Otherwise the record needs a DLRYID, and the
			// user must either be that proxy or be the proxy of the reviewer listed in
			// "wd.dlry_set".
			if (user.ryid != sh.getShryid() && ( sh.getDlryid() == null || (user.ryid != sh.getDlryid() && (dlrySet == null || !dlrySet.contains(sh.getShryid())) ) ) ) {
				SsLog.print("不是审核人员" + shid);
				return false;
			}
			// CSC must be a JSON object of strings that holds "service_url".
			Map<String, String> csc = new Gson().fromJson(sh.getCsc(), new TypeToken<Map<String, String>>() {
			}.getType());
			String service_url = csc.get("service_url");
			if (service_url == null) {
				return false;
			}
			// Takes the text between "ssServ=" and the next "&". For "x?ssServ=ordUpd&id=5" this
			// gives "ordUpd". Without a following "&" the result is null and access is denied.
			String matchService = StringUtils.substringBetween(service_url, "ssServ=", "&");
			Map<String, ServB> serviceMap = AppB.servMap;
			ServB thisService = serviceMap.get(serviceName);
			if (thisService != null && matchService != null) {
				int count = 0;
				// Walks from the requested service up through its parent links until a name equals
				// the audited service. A child of ordUpd therefore passes for an ordUpd audit. The
				// 100-step limit stops a parent cycle.
				while (true) {
					if (++count > 100) {//防止死循环
						SsLog.print("service parent error:" + serviceName);
						return false;
					}
					if (matchService.equals(thisService.name)) {
						return true;
					} else {
						thisService = serviceMap.get(thisService.parent);
						if (thisService == null) {
							return false;
						}
					}
				}
			}
			return false;
		} catch (Exception e) {
			log4j.error("UserU.chkSauthByShid( 异常", e);
			return false;
		}
	}

	/**
	 * Traces: "upd" with status 1 passes and with 51 fails. "chg" passes only 51 or 55, "enable"
	 * only 55 and "disable" only 51. A null status passes for "upd" but fails for the three
	 * special types. Types outside typeSet pass.
	 */
	private static boolean chkJlzt(Integer jlztm, String type) {
		boolean isShow = true;
		if (typeSet.contains(type)) {
			//增、删、改等操作，单据状态只能在 jlztSet 中
			if (jlztm != null && !jlztSet.contains(jlztm)) {
				isShow = false;
			}
			if ("chg".equals(type)) {
				//修改只允许状态 51 或 55
				isShow = jlztm != null && (jlztm == 51 || jlztm == 55);
			} else if ("enable".equals(type) || "enableSubm".equals(type)) {
				isShow = jlztm != null && (jlztm == 55);
			} else if ("disable".equals(type) || "disableSubm".equals(type)) {
				isShow = jlztm != null && (jlztm == 51);
			}
		}

		return isShow;
	}

	/**
	 * 不验证旧密码<br>
	 * 密码长度验证<br>
	 * 密码中不能包含姓名或账号<br>
	 * 按配置校验是否包含字母、大小写字母、数字
	 *
	 * @return empty if match
	 * @throws SQLException
	 */
	public static String doChkPwd(long yhid, String password, Db gdba) throws SQLException {
		// Returns an empty string when every rule passes, otherwise a message. The length and name
		// checks return at once, and the character-class failures are combined into one message.
		String msg = "";
		String sql = "select ZH,XM from RY where RYID=:ryid";
		SqlCmd sqlCmd = new SqlCmd(sql);
		sqlCmd.wrLongParm("ryid", yhid);
		gdba.doSelByC(sqlCmd);
		if (gdba.rowNum == 0) {
			return "人员表的记录不存在：" + yhid;
		}
		int number = 0;
		int capitalLetter = 0;
		int smallLetter = 0;
		int minLen = SsC.PWD_minLen;
		int maxLen = SsC.PWD_maxLen;

		// A null password fails the length check, with limits taken from SsC.
		if (password == null || password.length() > maxLen || password.length() < minLen) {
			msg += "密码最小" + minLen + "个字符,最大" + maxLen + "个字符";
			return msg;
		}
		String xm = gdba.rdStrCol("xm");
		String zh = gdba.rdStrCol("zh");
		// Blank name or account values are not checked. A password containing the account text,
		// such as "zhang" in "zhang123", is rejected.
		if (StringUtils.isNotBlank(xm) && password.contains(xm)
				|| StringUtils.isNotBlank(zh) && password.contains(zh)) {
			msg += "密码不能包含账号！";
			return msg;
		}
		char ch[] = password.toCharArray();
		// Only ASCII digits and letters are counted, and other characters are ignored.
		for (char c : ch) {
			if (c >= '0' && c <= '9') {
				number++;
			} else if (c >= 'A' && c <= 'Z') {
				capitalLetter++;
			} else if (c >= 'a' && c <= 'z') {
				smallLetter++;
			}
		}
		SsLog.print("num:" + number + ",cap:" + capitalLetter + ",small:" + smallLetter);
		String forced = "";
		// Each enabled rule appends its own fragment. With all rules on, "abcdefgh" misses upper
		// case and digits, so two fragments join into one message.
		if (SsC.PWD_isForceLetter && capitalLetter == 0 && smallLetter == 0) {
			forced += "和字母";
		}
		if (SsC.PWD_isForceUpperAndLower && (capitalLetter == 0 || smallLetter == 0)) {
			forced += "和大小写字母";
		}
		if (SsC.PWD_isForceNum && number == 0) {
			forced += "数字";
		}
		if (!forced.isEmpty()) {
			msg += "密码必须包含 " + forced;
		}
		return msg;
	}

	/**
	 * 更新用户密码，可同时更新账号与是否启用 ＜br＞
	 * 把历史密码写入到历史密码表  ＜br＞
	 * @param yhid 用户
	 * @param addHistoryPassword 是否记录历史密码
	 * @param isDefPwd 是否使用默认密码
	 * @param gdba db
	 */
	public static boolean updUser(String zh, Boolean sfqy, String md5Pwd, long yhid, boolean addHistoryPassword, boolean isDefPwd, Db gdba) throws Exception {
		// MM is always updated, while ZH and SFQY are added to the SET clause only when they are
		// non-null. Exceptions are logged and rethrown.
		try {
			SqlCmd sqlc = new SqlCmd();
			String updField = "MM=:mm";
			if (zh != null) {
				updField += ",ZH=:zh";
				sqlc.wrStrParm("zh", zh);
			}
			if (sfqy != null) {
				updField += ",SFQY=:sfqy";
				sqlc.wrBoolParm("sfqy", sfqy);
			}
			sqlc.init("update RY set " + updField + " where ryid=:ryid");
			sqlc.wrStrParm("mm", md5Pwd);
			sqlc.wrLongParm("ryid", yhid);
			gdba.doModByC(sqlc);

			// The history row records the same hash and the initial-password flag.
			if (addHistoryPassword) {
				insHstPwd(yhid, md5Pwd, isDefPwd, gdba);
			}
			return true;
		} catch (Exception e) {
			log4j.error("UserServ.updUser( 异常", e);
			throw e;
		}
	}

	/**
	 * SFCSMM 是否初始密码
	 */
	public static void insHstPwd(long yhid, String md5Pwd, boolean sfcsmm, Db gdba) throws SQLException {
		// Stores 1 or 0 for the flag and the current time, and lsmmid names the generated key
		// column.
		SqlCmd sqlc = new SqlCmd("insert into LSMM(RYID,MM,SFCSMM,GXSJ) values(:yhid,:mm,:sfcsmm,:gxsj)");
		sqlc.wrLongParm("yhid", yhid);
		sqlc.wrStrParm("mm", md5Pwd);
		sqlc.wrIntParm("sfcsmm", sfcsmm ? 1 : 0);
		sqlc.wrTimeParm("gxsj", new Timestamp(System.currentTimeMillis()));
		gdba.doInsByC(sqlc, "lsmmid");
	}

	public static boolean sureLogin(HttpServletRequest request,
									HttpServletResponse response) throws ServletException, IOException {
		// On false the request has already been forwarded to the relogin page, so the caller must
		// not write a response.
		if (request.getSession().getAttribute("loginSuccess") == null) {
			request.getRequestDispatcher("/page/relogin.jsp").forward(request, response);
			return false;
		}
		return true;
	}

	/**
	 * 重置密码 ＜br＞
	 * 密码取身份证号、个人电话或紧急联系人电话的后6位 ＜br＞
	 * 没有账号时用英文名、人员号或姓名生成账号 ＜br＞
	 * @param ryid user id
	 * @param gdba db
	 */
	public static boolean makeUser(long ryid, Db gdba) {
		// The password defaults to "111". Otherwise it is the last six characters of the first
		// field with at least six characters among SFZH, GRDH and JJLXRDH, so "12345678" gives
		// "345678".
		try {
			SqlCmd sqlc = new SqlCmd("select ZH,YWM,RYH,XM,SFZH,GRDH,JJLXRDH from RY where ryid=:ryid");
			sqlc.wrLongParm("ryid", ryid);
			gdba.doSelByC(sqlc);
			String pwd = "111";
			if (gdba.rowNum > 0) {
				String srcStr = gdba.rdStrCol("sfzh");
				if (StringUtils.isNotBlank(srcStr) && srcStr.length() >= 6) {
					pwd = srcStr.substring(srcStr.length() - 6);
				} else {
					srcStr = gdba.rdStrCol("grdh");
					if (StringUtils.isNotBlank(srcStr) && srcStr.length() >= 6) {
						pwd = srcStr.substring(srcStr.length() - 6);
					} else {
						srcStr = gdba.rdStrCol("jjlxrdh");
						if (StringUtils.isNotBlank(srcStr) && srcStr.length() >= 6) {
							pwd = srcStr.substring(srcStr.length() - 6);
						}
					}
				}
			}
			// An existing account is kept by passing null, which leaves ZH unchanged. Otherwise
			// YWM is tried, then RYH, then a unique account built from XM.
			String zh = gdba.rdStrCol("zh");
			if (StringUtils.isBlank(zh)) {
				zh = gdba.rdStrCol("ywm");
				if (StringUtils.isBlank(zh)) {
					zh = gdba.rdStrCol("ryh");
				}
				if (StringUtils.isBlank(zh)) {
					zh = makeUniqAcct(gdba.rdStrCol("xm"), gdba);
				}
			} else {
				zh = null;
			}
			// Stores the MD5 hash, enables the user and records the hash as an initial password in
			// history.
			pwd = DigestUtils.md5Hex(pwd);
			updUser(zh, true, pwd, ryid, true, true, gdba);
			return true;
		} catch (Exception e) {
			log4j.error("UserU.makeUser( 异常", e);
			// Any failure is wrapped in an unchecked exception.
			throw new RuntimeException("找不到该用户", e);
		}

	}

	/**
	 * 得到一个没有使用过的账号
	 */
	private static String makeUniqAcct(String acct, Db gdba) throws SQLException {
		// Tries the name itself first, then name + i + "2" for i from 0 to 7. For "li" these are
		// "li02", "li12" and so on to "li72". Null is returned if all are taken.
		String sql = "select count(*) rowcnt from RY where zh=:zh";
		SqlCmd sqlCmd = new SqlCmd(sql);
		sqlCmd.wrStrParm("zh", acct);
		gdba.doSelByC(sqlCmd);
		if (gdba.rowNum > 0 && gdba.rdIntCol("rowcnt") == 0) {
			return acct;
		}
		int i = 0;
		do {
			sqlCmd.wrStrParm("zh", acct + i + "2");
			gdba.doSelByC(sqlCmd);
			if (gdba.rowNum > 0 && gdba.rdIntCol("rowcnt") == 0) {
				return acct + i + "2";
			}
		} while (++i < 8);
		return null;
	}

	/**
	 * 清除原有登录的RYSB的LP
	 * @param yhid
	 * @param sbbs
	 * @param isMobile
	 * @param gdba
	 * @throws SQLException
	 */
	public static void clearRysbLpByUserId(long yhid, String sbbs, boolean isMobile, Db gdba) throws SQLException {
		// On mobile the current device BS keeps its LP and TSBS and the other devices are cleared,
		// so sbbs is required. Otherwise every device of the user is cleared.
		SqlCmd sqlc = new SqlCmd();
		String sql;
		if (isMobile) {
			Objects.requireNonNull(sbbs, "设备标识不能为空");
			sql = "update RYSB set LP=null,TSBS=null where RYID=:yhid and BS<>:bs";
			sqlc.wrStrParm("bs", sbbs);
		}
		else {
			sql = "update RYSB set LP=null,TSBS=null where RYID=:yhid";
		}
		sqlc.init(sql);
		sqlc.wrLongParm("yhid", yhid);
		gdba.doModByC(sqlc);
	}

	/**
	 * 读取 key 对应的二维码信息
	 * @param key key
	 * @return qrcode
	 */
	public static Map<String, Object> rdMyQrcodeByCache(String key) {
		// A key like "serverId.token" is resolved from the local map by its token when the prefix
		// equals AppB.asId.
		if (key.contains(".")) {
			String[] arr = key.split("\\.");
			String serverID = arr[0];
			String token = arr[1];

			if (AppB.asId.equals(serverID)) {
				return AppB.myQrcodeMap.get(token);
			}

			Map<String, String> map = new HashMap<>();
			map.put("token", token);

			String result = "";
			Map<String, Object> resultMap = new Gson().fromJson(result, new TypeToken<Map<String, Object>>() {}.getType());
			if ("0".equals(resultMap.get("code").toString())) {
				return null;
			} else {
				return resultMap;
			}

		}
		// Keys without a dot are looked up whole in the local map.
		return AppB.myQrcodeMap.get(key);
	}

}
