/*
 * Helpers that sit between HTTP requests and the object definitions held in AppB's static
 * registries (objMap, servMap, pageMap). They cover reflective property access and string-to-type
 * conversion, finding the target object and function from an ssToken or from ssServ/ssDest
 * parameters, and choosing sub-page variants by an object's subpageKeyName. They also build popup
 * and button descriptors, titles, and a compact summary map for mobile views. Callers pass a
 * shared wholeMap between calls: it carries thisbeanmap and thisfunction, and rdObjPageName writes
 * pluginkeymap and plugindefmap into it. A typical sequence is rdObjByReq, then rdFuncByReq, then
 * makeFuncMap or wrBtnParmByReq.
 */
package ss.obj;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.auth.RauthU;
import ss.auth.RauthUserB;
import ss.cb.CbU;
import ss.cmn.file.FileU;
import ss.cmn.str.StrDate;
import ss.cmn.str.StrWeb;
import ss.db.Db;
import ss.db.DbU;
import ss.db.Po;
import ss.log.SsLog;
import ss.page.FithParmB;
import ss.page.PageB;
import ss.page.PageU;
import ss.serv.ServB;
import ss.serv.ServTagB;
import ss.serv.ServU;
import ss.token.TokenU;
import ss.user.UserU;

public class ObjU {
	private static final Logger log4j = LogManager.getLogger(ObjU.class);

	/**
	 * Builds a getter name by capitalising the first letter, so "title" becomes getTitle, and
	 * invokes it. getMethod finds only public methods, inherited ones included. Any failure, such
	 * as no getter, a null object or an exception inside the getter, is logged and yields null, so
	 * null cannot tell a missing getter from a null value.
	 */
	public static Object rdClazzAtr(String name, Object object) {
		String methodName = "get" + StringUtils.capitalize(name);
		try {
			Method method = object.getClass().getMethod(methodName);
			return method.invoke(object);
		} catch (Exception e) {
			log4j.error("ObjU.rdClazzAtr() 异常", e);
		}
		return null;
	}

	/**
	 * getDeclaredField sees only fields declared on the object's own class, not its superclasses.
	 * Parse errors, such as "abc" into an Integer field, are rethrown wrapped in a
	 * RuntimeException. A primitive field rejects null, which surfaces the same way.
	 */
	public static void wrClazzAtr(Object obj, String key, Object val) {
		try {
			Class clazz = obj.getClass();
			Field field = clazz.getDeclaredField(key);
			field.setAccessible(true);
			// Blank text such as "  " also clears the field rather than being parsed.
			if (val == null || StringUtils.isBlank(val.toString())) {
				field.set(obj, null);
			} else {
				String className = field.getType().getName();
				switch (className) {
					case "java.lang.Integer":
					case "int":
						field.set(obj, Integer.valueOf(val.toString()));
						break;
					case "java.lang.Long":
					case "long":
						field.set(obj, Long.valueOf(val.toString()));
						break;
					case "java.lang.Float":
					case "float":
						field.set(obj, Float.valueOf(val.toString()));
						break;
					case "java.lang.Double":
					case "double":
						field.set(obj, Double.valueOf(val.toString()));
						break;
					case "java.lang.Boolean":
					case "boolean":
						field.set(obj, Boolean.valueOf(val.toString()));
						break;
					// Date.valueOf needs yyyy-[m]m-[d]d text, and Timestamp.valueOf needs
					// yyyy-[m]m-[d]d hh:mm:ss[.f...].
					case "java.sql.Date":
						field.set(obj, Date.valueOf(val.toString()));
						break;
					case "java.sql.Timestamp":
						field.set(obj, Timestamp.valueOf(val.toString()));
						break;
					// Any other type is assigned as given, so a value of the wrong class fails in
					// field.set with IllegalArgumentException.
					default:
						field.set(obj, val);
						break;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	public static ObjFuncB findFuncByServ(ObjB obj, String serv) {
		if (obj == null) {
			return null;
		}
		// Returns the first match in funcMap's iteration order. A null serv matches only a
		// function whose servName is also null.
		for (ObjFuncB f : obj.funcMap.values()) {
			if (serv == null && f.servName == null) {
				return f;
			}
			if (f.servName != null && f.servName.equals(serv)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * 对比二者之间过滤器数目
	 * <p>
	 * 若 plugin 无过滤器，则认为完美匹配，返回1
	 *
	 * @param plugin 细分部件
	 * @param yh     用户档案（相当于关键字）
	 * @return 0：无匹配或不确定；1：完美匹配；>=1：匹配个数
	 */
	public static int matchPluginFilterNum(ObjPageB plugin, Map<String, ?> yh) {
		// This check comes before the empty-profile check, so an unfiltered plugin scores 1 even
		// when yh is empty.
		if (plugin.filterMap.isEmpty()) {
			return 1;
		}
		if (yh.isEmpty()) {
			return 0;
		}
		int result = 0;
		// Every filter key must be present in yh and its string form must be listed, or the score
		// drops to 0. Example: filters {a:[1,2], b:[x]} with yh {a:2, b:x} gives 2, while yh {a:3,
		// b:x} gives 0.
		for (Map.Entry<String, List<String>> entry : plugin.filterMap.entrySet()) {
			String k = entry.getKey();
			List<String> filter = entry.getValue();
			if (yh.get(k) == null) {
				result = 0;
				break;
			}
			// toString lets an Integer 2 match the listed string "2".
			if (!filter.contains(yh.get(k).toString())) {
				result = 0;
				break;
			}
			result++;
		}
		return result;
	}

	public static String toSubpageName(String dest, String sub) {
		// Example: "order_inp" with sub "vip" becomes "order_vip_inp", keeping the suffix last,
		// while "order_list" becomes "order_list_vip".
		if (dest.endsWith("_inp") || dest.endsWith("_baseInfo")) {
			String pureName = StringUtils.substringBeforeLast(dest, "_");
			String sfxName = StringUtils.substringAfterLast(dest, "_");
			return pureName + "_" + sub + "_" + sfxName;
		}
		return dest + "_" + sub;
	}

	/**
	 * 把页面控件返回的 String 转成指定类型的值
	 *
	 * @param parm 控件透入值
	 * @param type 待转化类型（一般是字段类型name）
	 */
	public static Object toValByType(String parm, String type) throws Exception {
		Object obj = null;
		// Blank input gives null for every type. Number parse failures propagate as
		// NumberFormatException, and any text other than "true" (ignoring case) becomes false.
		if (StringUtils.isNotBlank(parm)) {
			switch (type) {
				case "int":
					obj = Integer.parseInt(parm);
					break;
				case "java.lang.Integer":
					obj = Integer.valueOf(parm);
					break;
				case "long":
					obj = Long.parseLong(parm);
					break;
				case "java.lang.Long":
					obj = Long.valueOf(parm);
					break;
				case "float":
					obj = Float.parseFloat(parm);
					break;
				case "java.lang.Float":
					obj = Float.valueOf(parm);
					break;
				case "double":
					obj = Double.parseDouble(parm);
					break;
				case "java.lang.Double":
					obj = Double.valueOf(parm);
					break;
				case "boolean":
					obj = Boolean.parseBoolean(parm);
					break;
				case "java.lang.Boolean":
					obj = Boolean.valueOf(parm);
					break;
				case "java.sql.Date":
					obj = StrDate.toDate(parm, null);
					break;
				case "java.sql.Timestamp":
					obj = StrDate.toTimestamp(parm, null);
					break;
				default:
					obj = parm;
					break;
			}
		} else if (parm == null && type.equals("java.sql.Timestamp")) {
			//未透入时间值时使用系统时间标记
			obj = ObjC.USE_sysTime;
		}

		return obj;
	}

	public static String rdPobjIdNameByReq(ObjB vo, HttpServletRequest request) {
		String parentName;
		// A request attribute set on the server side takes precedence over the client's parameter
		// of the same name.
		Object parentNameObj = request.getAttribute("requestParentViewObject");
		if (parentNameObj != null) {
			parentName = parentNameObj.toString();
		} else {
			parentName = request.getParameter("requestParentViewObject");
		}
		return rdPobjIdName(vo, parentName);
	}

	/**
	 * 通过子对象和父对象名取关联键名
	 *
	 * @param vo         子对象
	 * @param parentName 父对象名
	 * @return 子对象中的关联字段名；找不到时为父对象主键名
	 */
	public static String rdPobjIdName(ObjB vo, String parentName) {
		try {
			ObjB parentobj = null;
			if (StringUtils.isNotBlank(parentName)) {
				parentobj = AppB.objMap.get(parentName);
			}

			// A blank or unregistered parent name gives null.
			if (parentobj == null) {
				return null;
			}

			ObjChildB children = parentobj.childMap.get(vo.name);
			String name = null;
			if (parentobj.idName != null) {
				name = parentobj.idName;
			}
			// The child entry's key overrides the parent's idName. The chosen name must exist in
			// the child's fieldMap, or the parent idName is returned. Example: parent idName
			// orderId with child key ordId gives ordId if the child has that field, else orderId.
			if (children != null) {
				name = children.key;
			}
			ObjFieldB result = vo.fieldMap.get(name);
			return result == null ? parentobj.idName : result.name;
		} catch (Exception e) {
			log4j.error("ObjU.rdPobjIdName( 异常", e);
		}

		return null;
	}

	public static String rdObjPageName(String pageSfx, ObjB obj, Map<String, Object> wholeMap) {
		// Outside debug mode the base name is hashed by PageU.md5PageName before any sub-page
		// suffix is added.
		String dest = obj.name + pageSfx;
		if (!AppB.inDebug) {
			dest = PageU.md5PageName(dest);
		}
		if (obj.subpageKeyName == null) {
			return dest;
		}
		Map<String, Object> beanMap = (Map<String, Object>) wholeMap.get("thisbeanmap");
		ObjFuncB f = (ObjFuncB) wholeMap.get("thisfunction");
		//细分主键处理,要有对应的键值才进行处理
		if (beanMap != null && !beanMap.isEmpty() && f != null) {
			Object valObject = beanMap.get(obj.subpageKeyName);
			if (valObject != null) {
				//pp=细分部件定义
				ObjPageB pp = obj.pageMap.get(String.valueOf(valObject));
				if (pp == null) {
					return dest;
				}
				//1pluginKeyMap=细分标识定义（dest=细分部件）
				wholeMap.put("pluginkeymap", Map.of(obj.subpageKeyName, pp.keyVal));
				//2pluginDefMap=细分部件定义（dest=细分部件）
				wholeMap.put("plugindefmap", pp.defMap);
				dest = toSubpageName(dest, pp.name);
			}
		}
		return dest;
	}

	//按请求取当前对象
	public static ObjB rdObjByReq(HttpServletRequest request) {
		//客户端透入的服务标识
		ServTagB token = TokenU.rdServTag(request.getParameter("ssToken"));
		// The token is preferred; otherwise one is built from the plain ssServ/ssDest parameters.
		// Without either, the result is null even when a thisViewObject attribute is set.
		if (token == null) {
			String wdService = request.getParameter("ssServ");
			if (wdService == null) {
				return null;
			}
			token = new ServTagB(wdService, "", request.getParameter("ssDest"), false);
		}

		// When present, the attribute overrides the object the token's service would name.
		String v = (String) request.getAttribute("thisViewObject");
		if (StringUtils.isNotBlank(v)) {
			return AppB.objMap.get(v);
		} else {
			return rdObjByToken(token);
		}
	}

	public static ObjB rdObjByToken(ServTagB token) {
		if (token == null) {
			return null;
		}
		ServB service = ServU.rdServB(token.servName, AppB.servMap);
		ObjB vo = null;
		if (service != null) {
			// A service names its object through the "obj" entry of its parmMap.
			vo = AppB.objMap.get(service.parmMap.get("obj"));
		}
		return vo;
	}

	/**
	 * 服务执行前，判断使用对象的哪一个功能
	 * 对象功能匹配
	 *
	 * @param request
	 * @return
	 */
	public static ObjFuncB rdFuncByReq(HttpServletRequest request, ObjB vo) {
		if (request == null) {
			return null;
		}
		//通过 service 和 dest 匹配对象功能
		ServTagB token = TokenU.rdServTag(request.getParameter("ssToken"));
		// Resolves the token the same way as rdObjByReq, but matches against the vo passed in
		// rather than one derived from the token.
		if (token == null) {
			String wdService = request.getParameter("ssServ");
			if (wdService == null) {
				return null;
			}
			token = new ServTagB(wdService, "", request.getParameter("ssDest"), false);
		}
		String se = token.servName;
		ObjFuncB fun = rdFuncByName(se, token.dest, vo);

		return fun;
	}

	/**
	 * 通过令牌确定是哪一个对象功能
	 */
	public static ObjFuncB rdFuncByToken(String tokenStr, ObjB vo) {
		ServTagB token = TokenU.rdServTag(tokenStr);
		// vo only gates this null check; matching runs against the object named by the service's
		// "obj" parameter.
		if (token == null || vo == null) {
			return null;
		}
		ObjFuncB fun = null;
		String bjid = token.dest;
		String serviceName = token.servName;
		if (StringUtils.isNotBlank(serviceName)) {
			ServB service = ServU.rdServB(serviceName, AppB.servMap);
			if (service != null) {
				ObjB obj = AppB.objMap.get(service.parmMap.get("obj"));
				if (obj != null) {
					fun = rdFuncByName(serviceName, bjid, obj);
				}
			}
		}
		return fun;
	}

	//对象-功能 匹配
	public static ObjFuncB rdFuncByName(String servName, String destName, ObjB obj) {
		ObjFuncB fun = null;
		// Keeps the last function whose servName matches, unless one also matches destName, which
		// stops the loop. Example: A(s,d1) and B(s,d2) with destName d1 give A; with d3 they give
		// whichever s-match is visited last.
		for (ObjFuncB f : obj.funcMap.values()) {
			//动作
			if (f.servName != null && f.servName.equals(servName)) {
				fun = f;
				if (f.dest != null && f.dest.equals(destName)) {
					break;
				}
			}
		}
		return fun;
	}

	/**
	 * A null wholeMap is replaced by a local map, so nothing written later reaches the caller. A
	 * non-null map is mutated, since thisfunction is stored in it.
	 */
	public static Map<String, Object> makeFuncMap(ObjFuncB function, ObjB obj, Map<String, Object> wholeMap, boolean ismobile) throws Exception {
		if (wholeMap == null) {
			wholeMap = new HashMap<>();
		}
		HashMap<String, Object> play = new HashMap<>();
		// Defaults to true; on the desktop path it is overwritten from the fit parameters.
		play.put("showTitle", true);
		if (StringUtils.isNotBlank(function.btn)) {
			try {
				// btn must be a JSON object with name and icon keys. Malformed JSON is logged and
				// the button keys are simply left out.
				Map<String, String> bl = new Gson().fromJson(function.btn, new TypeToken<Map<String, String>>() {
				}.getType());
				play.put("btnName", bl.get("name"));
				play.put("btnIcon", bl.get("icon"));
			} catch (Exception e) {
				log4j.error("ObjU.makeFuncMap( 异常", e);
			}
		}
		//弹窗名称
		play.put("name", function.playDesc);

		if (function.servName != null) {
			play.put("service", function.servName);
		}
		//即便缺少细分标识值,此处仍处理,不影响
		Map<String, Object> thisBean = (Map<String, Object>) wholeMap.get("thisbeanmap");
		PageB pageobj = null;
		try {
			//按细分标识值替换功能按钮对应的页面
			String dest = function.dest;
			// Input pages (objInp, plain or hashed) and objects without sub-pages keep
			// function.dest. Substitution applies only to functions in FUNC_nameListBySubpage with
			// a current bean. A null function.dest throws inside this try and is logged, leaving
			// "dest" out of play.
			if (!dest.contains("objInp") && !dest.contains(PageU.md5PageName("objInp")) && !obj.pageMap.isEmpty()) {
				if (ObjC.FUNC_nameListBySubpage.contains(function.name) && thisBean != null) {
					// A missing key becomes the string "null" here; a pageMap miss keeps the plain
					// page name.
					String val = String.valueOf(thisBean.get(obj.subpageKeyName));
					ObjPageB pp = obj.pageMap.get(val);
					if (pp != null) dest = ObjU.toSubpageName(dest, pp.name);
					//检测细分部件名是否存在
					if (ismobile && AppB.pageMap.get(dest) == null) {
						SsLog.print("细分部件没找到：" + dest);
						dest = function.dest;
					}
				}
			}
			play.put("dest", dest);
			pageobj = AppB.pageMap.get(dest);
			if (pageobj == null) {
				SsLog.print("????????，ObjU.makeFuncMap(，部件没找到：" + dest);
			}
		} catch (Exception e) {
			log4j.error("ObjU.makeFuncMap( 异常", e);
		}
		//返回页面类型不同
		if (ismobile) {
			play.put("title", makeTitleByMap(function, obj, thisBean));
			return play;
		}

		// Replaces dest with the registered page's own name and copies its width and height.
		if (pageobj != null) {
			play.put("dest", pageobj.name);
			play.put("width", pageobj.width);
			play.put("height", pageobj.height);
		}

		play.put("title", makeTitleByMap(function, obj, thisBean));
		try {
			// Stored before rdFithParmByHtml, which reads it from wholeMap.
			wholeMap.put("thisfunction", function);
			FithParmB fitheight = PageU.rdFithParmByHtml(pageobj, obj, wholeMap);
			if (fitheight != null) {
				play.put("hasFithParm", true);
			}
			// "1" only when fit parameters exist and isFith is set.
			play.put("isHasWdFitHeight", fitheight == null ? "0" : fitheight.isFith ? "1" : "0");
			// Width only grows: page width 600 with fit width 800 gives 800, while fit width 500
			// keeps 600.
			if (fitheight != null && fitheight.width > 0) {
				if (fitheight.width > pageobj.width) {
					play.put("width", fitheight.width);
				}
			}
			play.put("showTitle", fitheight.titlePlayable);
			//最大最小高度由服务器端决定
			play.put("minHeight", fitheight.minHeight);
			play.put("maxHeight", fitheight.maxHeight);
			play.put("rowHeight", fitheight.rowHeight);
			play.put("rowType", fitheight.rowType);
		} catch (RuntimeException e1) {
			play.put("minHeight", 0);
			play.put("maxHeight", 0);
		} catch (Exception e) {
			play.put("minHeight", 0);
			play.put("maxHeight", 0);
		}
		return play;
	}

	/**
	 * 追加当前档案内容到名称
	 *
	 * @param f    对象功能
	 * @param obj  ObjB当前对象
	 * @param bean Map《String, Object》 当前档案
	 * @return
	 * @throws Exception
	 */
	public static String makeTitleByMap(ObjFuncB f, ObjB obj, Map<String, Object> bean) throws Exception {
		// Names in the no-title list get an empty title. Names in neither list are logged as a
		// reminder but still titled.
		if (f.name != null && ObjC.FUNC_nameListByNoTitle.contains(f.name)) {
			return "";
		}
		if (f.name != null && !ObjC.FUNC_nameListByTitle.contains(f.name)) {
			SsLog.print("？？？需要确定是否归入 ObjC.FUNC_nameListByNoTitle：" + f.name);
		}
		String title;
		// Example: "Edit"+"Order" gives "EditOrder". Sub-page "VIP" makes "EditOrder·VIP", and a
		// name-field value "A-1" makes "EditOrder·VIP(A-1)".
		if (f.isFullDesc) {
			title = f.playDesc;
		} else {//部分描述
			title = f.playDesc + obj.playDesc;
			if (bean != null && !bean.isEmpty()) {
				if (obj.subpageKeyName != null) {
					// A missing key becomes the string "null", which normally finds no sub-page.
					String val = String.valueOf(bean.get(obj.subpageKeyName));
					ObjPageB plugin = obj.pageMap.get(val);
					if (plugin != null) {
						title = title + "·" + plugin.playDesc;
					}
				}
			}
		}
		// The name value is appended only when it renders non-blank.
		if (bean != null && obj.nameField != null) {
			Object v = bean.get(obj.nameField.name);
			String vv = toPlayDescByFieldVal(v, obj.nameField);
			if (StringUtils.isBlank(vv)) {
				return title;
			}
			return title + "(" + vv + ")";
		} else {
			return title;
		}
	}

	/**
	 * Same title rules as makeTitleByMap, but values are read from the Po through
	 * DbU.rdFieldValByPo. The sub-page suffix is looked up whenever subpageKeyName is set, without
	 * first checking bean.
	 */
	public static String makeTitleByPo(ObjFuncB f, ObjB obj, Po bean) throws Exception {
		if (ObjC.FUNC_nameListByNoTitle.contains(f.name)) {
			return "";
		}
		if (!ObjC.FUNC_nameListByTitle.contains(f.name)) {
			SsLog.print("？？？需要确定是否归入 ObjC.FUNC_nameListByNoTitle：" + f.name);
		}
		String title;
		if (f.isFullDesc) {
			title = f.playDesc;
		} else {
			title = f.playDesc + obj.playDesc;
		}
		if (obj.subpageKeyName != null) {
			String val = String.valueOf(DbU.rdFieldValByPo(obj.subpageKeyName, bean));
			ObjPageB plugin = obj.pageMap.get(val);
			if (plugin != null) {
				title = title + "·" + plugin.playDesc;
			}
		}
		if (bean != null && obj.nameField != null) {
			Object v = DbU.rdFieldValByPo(obj.nameField.name, bean);
			String vv = toPlayDescByFieldVal(v, obj.nameField);
			if (StringUtils.isBlank(vv)) {
				return title;
			}
			return title + "(" + vv + ")";
		} else {
			return title;
		}
	}

	public static void wrBtnParmByReq(ObjFuncB fn, String service, ObjB vo, Map<String, String> param,
									  Map<String, Object> wholeMap, HttpServletRequest request) {
		String btnLabel = fn.playDesc;
		//非根对象的新增提交按钮显示为保存
		if (!vo.isRoot && "submAdd".equals(fn.name)) {
			btnLabel = "保存";
		}
		// Attributes are prefixed by service: for "save" they are saveButtonValue, saveParam,
		// savewidth, saveheight, savemaxheight, saveminheight, save and saveDest.
		request.setAttribute(service + "ButtonValue", btnLabel);
		request.setAttribute(service + "Param", new Gson().toJson(param));
		try {
			// Desktop mode is used so width and height are present. If this fails, only the label
			// and param attributes remain set.
			Map<String, Object> result = makeFuncMap(fn, vo, wholeMap, false);
			request.setAttribute(service + "width", result.get("width"));
			request.setAttribute(service + "height", result.get("height"));
			request.setAttribute(service + "maxheight", result.get("maxHeight"));
			request.setAttribute(service + "minheight", result.get("minHeight"));
			request.setAttribute(service, result.get("service"));
			request.setAttribute(service + "Dest", result.get("dest"));
		} catch (Exception e) {
			log4j.error("ObjU.wrBtnParmByReq( 异常", e);
		}
	}

	/**
	 * 把业务字段值转成【易阅读的】值
	 * <p>
	 * 档案查询，做些数据精简处理，如：性别 0为保密，1为男，2为女。
	 * <p>
	 * 日期按字段格式格式化
	 *
	 * @param value 字段值
	 * @param field 字段
	 */
	public static String toPlayDescByFieldVal(Object value, ObjFieldB field)
			throws Exception {
		// Null value or field gives "", so callers can test for blank.
		if (value == null || field == null) {
			return "";
		} else {
			String result;
			if (field.type == 11) {//日期
				Date oldTime;
				if (value instanceof Date) {
					oldTime = (Date) value;
				} else if (value instanceof Timestamp) {
					oldTime = new Date(((Timestamp) value).getTime());
				} else {
					// Other values must parse as yyyy-[m]m-[d]d; otherwise
					// IllegalArgumentException propagates.
					oldTime = Date.valueOf(value.toString());
				}

				if (field.isDate39) {
					Calendar c = Calendar.getInstance();
					c.setTime(oldTime);
					// Calendar.MONTH is zero-based, so months 0–6 (January–July) give 春季 and 7–11
					// give 秋季. For example, March (2) gives year+"年(春季)".
					result = c.get(Calendar.YEAR) + "年(" + (c.get(Calendar.MONTH) < 7 ? "春季" : "秋季") + ")";
				} else {
					// field.fmt is a SimpleDateFormat pattern; a new formatter is built for each
					// call.
					SimpleDateFormat dateFormat = new SimpleDateFormat(field.fmt);
					result = dateFormat.format(oldTime);
				}
			} else if (field.type == 3) {//日期+时间
				java.sql.Timestamp oldTime;
				if (value instanceof Timestamp) {
					oldTime = (java.sql.Timestamp) value;
				} else {
					oldTime = java.sql.Timestamp.valueOf(value.toString());
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat(field.fmt);
				result = dateFormat.format(oldTime);
			} else if (field.type == 8) {//富文本
				String path = String.valueOf(value);
				String oldFileToStr = null;
				if (StringUtils.isNotBlank(path)) {
					// The value is a file path relative to AppB.editorBaseDir. The result is the
					// file text without HTML tags, or null if the path is blank or nothing is
					// read.
					oldFileToStr = FileU.rdStr(AppB.editorBaseDir + path);
				}
				if (oldFileToStr != null) {
					oldFileToStr = StrWeb.delHtmlTag(oldFileToStr);
				}
				result = oldFileToStr;
			} else if (field.type == 4) {//选项-数值
				// Keys are Integers, so non-numeric text throws NumberFormatException, and an
				// unmapped option gives null.
				result = field.optMap.get(Integer.valueOf(value.toString()));
			} else if (field.type == 1) {//选项-字符
				result = value.toString();
			} else if (StringUtils.isNotBlank(field.cbName)) {
				//非时间格式，有自关联码表的，找码表名称
				result = CbU.transCb(String.valueOf(value), field.cbName);
			} else {
				result = value.toString();
			}
			//去除有可能出现的换行符号
			if (result != null) {
				// Example: "a\r\nb" becomes "ab".
				result = result.replaceAll("[\r\n]", "");
			}
			return result;
		}
	}

	/**
	 * 此方法 提交给移动端档案的名称、摘要或正文、缩略图、分类字段，还有档案权限数据。
	 *
	 * @param viewob  对象（档案）
	 * @param bean    档案
	 * @param request 请求
	 * @param gdba
	 * @return
	 */
	public static Map<String, Object> rdMiniInfoData(ObjB viewob, Po bean, HttpServletRequest request, Db gdba) {
		// Result keys are filled only at the end of the outer try. Any exception before that, for
		// instance a null jlztm value, returns an empty map rather than throwing.
		HttpSession session = request.getSession();
		Map<String, Object> result = new HashMap<>();
		try {
			Map<String, Object> serviceParam = new HashMap<>();
			String dxm = viewob.name;
			String idName = bean.idName;
			long dxid = bean.rdIdVal();
			serviceParam.put(idName, dxid);
			serviceParam.put("ssObjName", dxm);
			serviceParam.put("ssObjId", dxid);
			Integer jlztm = Integer.valueOf(DbU.rdFieldValByPo("jlztm", bean).toString());

			Map<String, Object> first = new HashMap<>();
			Map<String, Object> second = new HashMap<>();
			Map<String, Object> service = new HashMap<>();
			Map<String, Object> thumbnail = new HashMap<>();
			List<List<Map<String, Object>>> third = new LinkedList<>();
			try {
				ObjFieldB thumbnailField = viewob.thnField;
				if (thumbnailField != null) {
					String name = thumbnailField.name;
					Object val = DbU.rdFieldValByPo(name, bean);
					if (val != null && StringUtils.isNotBlank(val.toString())) {
						thumbnail.put("value", val);
						thumbnail.put("field", thumbnailField);
					}
				}
			} catch (Exception e) {
				log4j.error("ObjU.rdMiniInfoData( 异常", e);
			}

			if (viewob.nameField != null) {
				first.put("value", DbU.rdFieldValByPo(viewob.nameField.name, bean));
				first.put("field", viewob.nameField);
			}
			//检查档案状态正常，显示play链接
			int state = RauthU.chkRauth(viewob, dxid, bean, gdba, jlztm, new RauthUserB(session), new HashMap<>());
			service.put("state", state);
			ObjFuncB playFunction = viewob.funcMap.get("play");
			if (state == 2 && playFunction != null) {
				boolean isHasSauth = UserU.chkSauthByLogin(playFunction.servName, playFunction.name, 51, request);
				if (isHasSauth) {
					Map<String, Object> wholeMap = new HashMap<>();
					wholeMap.put("thisfunction", playFunction);
					// thisbeanmap lets makeFuncMap pick a sub-page dest. The title is then
					// replaced by makeTitleByPo, which reads the Po directly.
					wholeMap.put("thisbeanmap", DbU.toMapByPoContCsc(bean));
					Map<String, Object> play = ObjU.makeFuncMap(playFunction, viewob, wholeMap, false);
					play.put("title", ObjU.makeTitleByPo(playFunction, viewob, bean));
					play.put("param", new Gson().toJson(serviceParam));
					service.put("play", play);
				}
			}
			//second
			ObjFieldB abstractField = viewob.absField,
					bodyField = viewob.bodyField;
			Object abstractFieldValue = abstractField == null ? null : DbU.rdFieldValByPo(abstractField.name, bean),
					bodyFieldValue = bodyField == null ? null : DbU.rdFieldValByPo(bodyField.name, bean);
			String v1 = ObjU.toPlayDescByFieldVal(abstractFieldValue, abstractField),
					v2 = ObjU.toPlayDescByFieldVal(bodyFieldValue, bodyField);
			// Abstract wins over body. Either is cut to 145 characters, so a 200-character
			// abstract keeps its first 145.
			if (StringUtils.isNotBlank(v1)) {
				second.put("value", v1);
				second.put("field", abstractField);
				second.put("isAbstract", true);
				if (v1.length() > 145) {
					second.put("value", v1.subSequence(0, 145));
				}
			} else if (StringUtils.isNotBlank(v2)) {
				second.put("value", v2);
				second.put("field", bodyField);
				second.put("isBody", true);
				if (v2.length() > 145) {
					second.put("value", v2.subSequence(0, 145));
				}
			}
			List<ObjFieldB> targetFields = viewob.catFieldList;
			int rNum = 0, rowcount = 0; //目前行号,行内计数
			third.add(new LinkedList<>());
			for (ObjFieldB f : targetFields) {
				Object value = DbU.rdFieldValByPo(f.name, bean);
				Map<String, Object> temp = new HashMap<>();
				// Code-table fields keep their raw value; other fields are rendered for display.
				temp.put("value", StringUtils.isBlank(f.cbName) ? ObjU.toPlayDescByFieldVal(value, f) : value);
				temp.put("field", f);
				// rowcount counts every field, blank ones included, and the tenth field opens a
				// new row. So the first row holds at most 9 fields, later rows at most 10, and
				// skipped blanks can leave rows short or empty.
				if (++rowcount >= 10) {
					rNum++;
					third.add(new LinkedList<>());
					rowcount = 0;
				}
				if (value != null && !StringUtils.isBlank(value.toString())) {
					third.get(rNum).add(temp);
				}
			}

			// third always holds at least one row, so it is never null.
			result.put("thumbnail", thumbnail.isEmpty() ? null : thumbnail);
			result.put("first", first.isEmpty() ? null : first);
			result.put("second", second.isEmpty() ? null : second);
			result.put("third", third.isEmpty() ? null : third);
			result.put("ssObjName", dxm);
			result.put("ssObjId", dxid);
			result.put("index", 0);
			result.put("service", service);
		} catch (Exception e) {
			log4j.error("ObjU.rdMiniInfoData( 异常", e);
		}
		return result;
	}

	/**
	 * 检查服务过滤器-是否有该执行权限
	 *
	 * @param function      待执行功能
	 * @param parmMap       执行所需参数
	 * @param gdba
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public static boolean chkFuncFilter(ObjFuncB function, Map<String, Object> parmMap,
										Db gdba, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// A static filterMap takes precedence: each key must be in parmMap with its string form
		// listed. Example: {type:[1,2]} with type 2 passes, and type 3 or a missing type fails.
		// With no filters and no filter service, the function runs.
		if (!function.filterMap.isEmpty()) {
			boolean matchOneKey = true;
			for (Map.Entry<String, List<String>> entry : function.filterMap.entrySet()) {
				Object v = parmMap.get(entry.getKey());
				if (v == null) {
					matchOneKey = false;
					break;
				}
				if (!entry.getValue().contains(v.toString())) {
					matchOneKey = false;
					break;
				}
			}
			return matchOneKey;
		} else if (function.filterServName != null) {
			// The filter service must return a Boolean; its result is unboxed directly.
			return (boolean) ServU.runServByParm(function.filterServName, null, parmMap, gdba, request, response);
		} else {
			return true;
		}
	}
}
