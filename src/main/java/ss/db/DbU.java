/*
 * Reflective helpers that move values between Po beans, HTTP requests, maps and SQL. Fields are
 * read through public get+Name getters, and written either straight into declared fields
 * (wrPoField) or through set+Name setters (loadPoFieldByReq, wrSsFieldByPo). Request loading and
 * user stamping both add the names they touch to a caller-supplied fieldNameSet, which cmpChgField
 * later walks to build [old, new] pairs for editable fields. Beans are shared through request
 * attributes: wrPoByReq stores them and rdPoByReq reads them back. fixCmsField and makeInSql build
 * SqlCmd statements, and fixCmsField runs its statements through the given Db.
 */
package ss.db;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cb.CbU;
import ss.cmn.lambda.LambdaFunction;
import ss.cms.CmsU;
import ss.editor.EditorU;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.obj.ObjFieldB;
import ss.obj.ObjU;
import ss.user.UserRunB;

/**
 * 数据库操作统一支持始类；<br>
 */
public class DbU {
	private static final Logger log4j = LogManager.getLogger(DbU.class);

	/**
	 * 数据库字段类型，转换为对象字段类型；<br>
	 * 
	 * @param poType DbC.po_xxxType<br>
	 * @return ObjC.field_xxxType<br>
	 */
	public static int toFieldTypeByPoType(Integer poType) {
		// A null type gives 1, the same result as the default branch, but nothing is logged.
		if (poType == null) {
			return 1;
		}
		int i;
		// Example: poType 5 falls in the 2–9 group and gives 2, poType 52 gives 1 like poType 1,
		// and 11 is unlisted, so it is logged and gives 1.
		switch (poType) {
		case 1:
		case 52:
			i = 1;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			i = 2;
			break;
		case 10:
			i = 3;
			break;
		case 12:
		case 13:
			i = 4;
			break;
		case 51:
			i = 11;
			break;
		default:
			SsLog.log("DbU.toFieldTypeByPoType(，DbC.Po_xxxType 少了判断：" + poType);
			i = 1;
		}
		return i;
	}

	/**
	 * 一个bean映射为一个Map;<br>
	 * 
	 * @param bean       <br>
	 * @param filterNull true 过滤掉null值; false不过滤；<br>
	 * @return<br>
	 */
	public static Map<String, Object> toMapByPo(Po bean, boolean filterNull) {
		Map<String, Object> jmap = new HashMap<>();
		// Keys come only from fieldTypeMap, and each value is read through its getter; a failing
		// getter yields null, so with filterNull true that field is dropped silently.
		for (String fieldName : bean.fieldTypeMap.keySet()) {
			Object v = rdFieldValByPo(fieldName, bean);
			if (filterNull && v == null) {
				continue;
			}
			jmap.put(fieldName, v);
		}
		return jmap;
	}

	/**
	 * 多个bean的所有字段映射为Map,csc字段处理；<br>
	 * 
	 * @param bean 多个bean;<br>
	 * @return 多不同bean含相同字段,依赖顺序保留；<br>
	 */
	public static Map<String, String> toMapByPoContCsc(Po... bean) {
		// Values are stored as strings and HashMap.put replaces, so when beans share a field name
		// the later argument wins.
		Map<String, String> jmap = new HashMap<>();
		Gson gson = new Gson();
		for (Po po : bean) {
			for (String fieldName : po.fieldTypeMap.keySet()) {
				Object v = rdFieldValByPo(fieldName, po);
				// csc字段为json，展开后放入；
				if ("csc".equals(fieldName)) {
					if (v == null) {
						continue;
					}
					// The csc text is parsed as a JSON object of string pairs, and its entries are
					// merged flat into the result, overriding same-named keys; e.g. csc {"a":"1"}
					// adds a=1. Gson syntax errors are not caught here, and a null parse result is
					// ignored.
					Map<String, String> m = gson.fromJson(String.valueOf(v),
							new TypeToken<Map<String, String>>() {
							}.getType());
					if (m != null) {
						jmap.putAll(m);
					}
					continue;
				}
				if (v == null) {
					continue;
				}
				jmap.put(fieldName, String.valueOf(v));
			}
		}
		return jmap;
	}

	/**
	 * 从po读对象字段值；<br>
	 * 
	 * @param name <br>
	 * @param bean <br>
	 * @return<br>
	 */
	public static Object rdFieldValByPo(String name, Po bean) {
		// Example: name jlztm looks up getJlztm. getMethod finds public methods only, inherited
		// ones included. Any failure is logged and returns null, so a missing getter looks the
		// same as a null value.
		String methodName = "get" + StringUtils.capitalize(name);
		try {
			Method method = bean.getClass().getMethod(methodName);
			return method.invoke(bean);
		} catch (Exception e) {
			log4j.error("DbU.rdFieldValByPo( 异常", e);
			return null;
		}
	}

	/**
	 * 从bean读对象值，含码字段转译；<br>
	 * 
	 * @param f    ssField声明，或后台动作注解设置；<br>
	 * @param bean<br>
	 * @return<br>
	 * @throws Exception <br>
	 */
	public static String rdFieldValByCbByPo(ObjFieldB f, Po bean) throws Exception {
		String name = f.name;
		String codebook = f.cbName;
		// Unlike rdFieldValByPo, failures are rethrown after logging. The value is turned into a
		// string before codebook translation, and a null value is still handed to CbU.transCb when
		// a codebook is set.
		String methodName = "get" + StringUtils.capitalize(name);
		try {
			Method method = bean.getClass().getMethod(methodName);
			Object o = method.invoke(bean);
			String result = o == null ? null : o.toString();
			// 编码转换;
			if (StringUtils.isNotBlank(codebook)) {
				result = CbU.transCb(result, codebook);
			}
			return result;
		} catch (Exception e) {
			log4j.error("DbU.rdFieldValByCbByPo( 异常", e);
			throw e;
		}
	}

	/**
	 * 通过对象和字段名往po里面放值；<br>
	 * 
	 * @param propertyName<br>
	 * @param value        <br>
	 * @param obj          <br>
	 */
	public static void wrPoField(String propertyName, Object value, Po obj) {
		try {
			Class<?> clazz = obj.getClass();
			// The field is written directly, bypassing setters, and getDeclaredField searches only
			// the runtime class, so an inherited field name ends in the RuntimeException below.
			Field field = clazz.getDeclaredField(propertyName);
			field.setAccessible(true);
			// 值为空，赋值null；
			if (value == null || StringUtils.isBlank(value.toString())) {
				field.set(obj, null);
				return;
			}
			String className = field.getType().getName();
			// The conversion is picked by the declared type name; e.g. "12" becomes Integer 12 for
			// an Integer field. Date text must look like 2000-1-2 and Timestamp text like
			// 2000-01-02 03:04:05, or valueOf throws. Unlisted types get the value unconverted.
			switch (className) {
			case "java.lang.String":
				field.set(obj, value);
				break;
			case "int":
				field.set(obj, Integer.parseInt(value.toString()));
				break;
			case "java.lang.Integer":
				field.set(obj, Integer.valueOf(value.toString()));
				break;
			case "long":
				field.set(obj, Long.parseLong(value.toString()));
				break;
			case "java.lang.Long":
				field.set(obj, Long.valueOf(value.toString()));
				break;
			case "float":
				field.set(obj, Float.parseFloat(value.toString()));
				break;
			case "java.lang.Float":
				field.set(obj, Float.valueOf(value.toString()));
				break;
			case "double":
				field.set(obj, Double.parseDouble(value.toString()));
				break;
			case "java.lang.Double":
				field.set(obj, Double.valueOf(value.toString()));
				break;
			case "boolean":
				field.set(obj, Boolean.parseBoolean(value.toString()));
				break;
			case "java.lang.Boolean":
				field.set(obj, Boolean.valueOf(value.toString()));
				break;
			case "java.sql.Date":
				field.set(obj, Date.valueOf(value.toString()));
				break;
			case "java.sql.Timestamp":
				field.set(obj, Timestamp.valueOf(value.toString()));
				break;
			default:
				field.set(obj, value);
			}

		} catch (Exception e) {
			// Parse errors, unknown names and access failures all surface unchecked, wrapping the
			// cause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 处理系统字段标准，创建人、管理人、管理部门； <br>
	 * 
	 * @param bb                           PO对象<br>
	 * @param fieldNameSet<br>
	 * @throws Exception <br>
	 */
	public static void wrSsFieldByPo(Po bb, Set<String> fieldNameSet, UserRunB yh, boolean ispersonal) throws Exception {
		// With no user nothing is stamped. cjryid gets ryid whenever it is mapped; ispersonal true
		// sets glryid from ryid, and false sets glbmid from bmid, so a call sets at most one of
		// the two. Each stamped name joins fieldNameSet.
		if (yh == null) {
			return;
		}
		Long bmid = yh.bmid;
		Long ryid = yh.ryid;
		// 创建人；
		if (bb.fieldTypeMap.get("cjryid") != null) {
			// The setter must be declared on the runtime class and take a Long, or
			// NoSuchMethodException reaches the caller.
			Method targetMethod = bb.getClass().getDeclaredMethod("setCjryid", Long.class);
			targetMethod.setAccessible(true);
			targetMethod.invoke(bb, ryid);
			fieldNameSet.add("cjryid");
		}
		// 管理员；
		if (bb.fieldTypeMap.get("glryid") != null && ispersonal) {
			Method targetMethod = bb.getClass().getDeclaredMethod("setGlryid", Long.class);
			targetMethod.setAccessible(true);
			targetMethod.invoke(bb, ryid);
			fieldNameSet.add("glryid");
		}
		// 管理部门;
		if (bb.fieldTypeMap.get("glbmid") != null && !ispersonal) {
			Method targetMethod = bb.getClass().getDeclaredMethod("setGlbmid", Long.class);
			targetMethod.setAccessible(true);
			targetMethod.invoke(bb, bmid);
			fieldNameSet.add("glbmid");
		}
	}

	/**
	 * 对象字段复制; 单个字段的判断空逻辑由自已控制；<br>
	 * 
	 * @param from  源对象；<br>
	 * @param to    目标对象；<br>
	 * @param names 字段名称数组；<br>
	 */
	public static <T> void copyPoFieldArr(T from, T to, String... names) {
		// Fields come from the runtime class of from, so to must be an instance of that class;
		// otherwise each set fails inside copyPoField and is only logged.
		Objects.requireNonNull(from);
		Objects.requireNonNull(to);
		// 准备数据
		Class<?> clazz = from.getClass();
		// 获取待复制字段名称
		String[] fieldNames = Optional.ofNullable(names).filter(LambdaFunction.notEmptyArray()).orElseGet(() -> {
			// 提供默认值
			String[] arr = rdPoFieldName(clazz, true);
			return arr;
		});

		// 复制字段值
		Arrays.stream(fieldNames).forEach(cn -> {
			// Unknown names are logged by rdPoField and skipped, and the boolean from copyPoField
			// is ignored.
			Field f = rdPoField(clazz, cn);
			if (f != null) {
				copyPoField(f, from, to);
			}
		});
	}

	/**
	 * 复制单个字段值
	 * 
	 * @param field
	 * @param from
	 * @param to
	 * @return
	 */
	public static boolean copyPoField(Field field, Object from, Object to) {
		// Accessibility is saved, forced on and restored in finally, once for the read and once
		// for the write, so the Field's flag is left as it was even when a step fails.
		boolean access = field.canAccess(from);
		field.setAccessible(true);
		Object value;
		try {
			value = field.get(from);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			log4j.error("DbU.copyOnePoField() 异常", e);
			return false;
		} finally {
			// 恢复字段访问性
			field.setAccessible(access);
		}

		access = field.canAccess(to);
		field.setAccessible(true);
		try {
			field.set(to, value);
			return true;
		} catch (IllegalArgumentException | IllegalAccessException e) {
			log4j.error("DbU.copyOnePoField() 异常", e);
			return false;
		} finally {
			// 恢复字段访问性
			field.setAccessible(access);
		}
	}

	/**
	 * 获取一个类的ORM字段名称
	 * 
	 * @param clazz
	 * @param notFinal 是否去掉final字段，true去掉；
	 * @return
	 */
	public static String[] rdPoFieldName(Class<?> clazz, boolean notFinal) {
		// Only fields declared directly on clazz are listed, so Po's own fields such as tabName
		// are excluded. Static fields stay unless they are final, and toArray keeps the stream's
		// encounter order even though the stream runs in parallel.
		return Stream.of(clazz.getDeclaredFields()).parallel()
				// 过滤 final字段
				.filter(f -> !notFinal || !Modifier.isFinal(f.getModifiers())).map(Field::getName).distinct()
				.toArray(String[]::new);
	}

	/**
	 * 获取 类字段
	 * 
	 * @param clazz
	 * @param fieldName
	 * @return
	 */
	public static Field rdPoField(Class<?> clazz, String fieldName) {
		try {
			// A missing name is logged as an error and gives null instead of throwing.
			return clazz.getDeclaredField(fieldName);
		} catch (NoSuchFieldException | SecurityException e) {
			log4j.error("DbU.rdPoField() 异常", e);
		}
		return null;
	}

	/**
	 * 通过reqest直接装载对象属性；<br>
	 * 
	 * @param obj          <br>
	 * @param fieldNameSet 记入系统字段，判断脏标；<br>
	 * @param objClass     obj装载的Class对象；<br>
	 * @param request<br>
	 * @return true成功； false 失败；<br>
	 * @throws Exception
	 */
	public static boolean loadPoFieldByReq(Po obj, Set<String> fieldNameSet, Class<? extends Po> objClass,
			HttpServletRequest request) throws Exception {
		// Only fields declared on objClass are examined, each set through a public setter whose
		// single parameter is exactly the field's type. The one-slot arrays are reused, because
		// every pass overwrites slot 0 before invoking.
		Field[] fields = objClass.getDeclaredFields();

		@SuppressWarnings("rawtypes")
		Class[] methodParams = new Class[1];
		Object[] realParams = new Object[1];

		for (Field field : fields) {
			String fieldName = field.getName();
			String typeName = field.getType().getName();

			String[] paramValueArr = request.getParameterValues(fieldName);

			// 非String类型，全为空值时跳过；
			// 多值时用逗号隔开各个值，空值跳过，与首个值相同的跳过；
			if (paramValueArr == null || paramValueArr.length == 0
					|| !"java.lang.String".equals(typeName) && Arrays.stream(paramValueArr).allMatch(StringUtils::isBlank)) {
				continue;
			}
			String paramFinalValue;

			// 单个元素直接拿首元素即可;
			if (paramValueArr.length == 1) {
				paramFinalValue = paramValueArr[0];
			} else {
				// Values are joined with commas, skipping blanks and any repeat of the first kept
				// value; last never moves past that first value. E.g. ["a","","b","a","b"] gives
				// "a,b,b".
				StringBuilder paramValue = new StringBuilder();
				String last = null;
				for (String s : paramValueArr) {
					if (StringUtils.isBlank(s)) {
						continue;
					}
					if (last == null) {
						last = s;
					} else {
						if (s.equals(last)) {
							continue;
						} else {
							paramValue.append(",");
						}
					}
					paramValue.append(s);
				}
				paramFinalValue = paramValue.toString();
			}
			// The converted value must fit the setter's parameter type. Any invoke failure other
			// than a missing setter propagates.
			realParams[0] = ObjU.toValByType(paramFinalValue, typeName);
			methodParams[0] = field.getType();
			try {
				Method method = objClass.getMethod("set" + StringUtils.capitalize(field.getName()), methodParams);
				method.invoke(obj, realParams);
			} catch (NoSuchMethodException e) {
				log4j.error("DbU.rdPoByReqField( 异常", e);
			}
			if (fieldNameSet != null) {
				fieldNameSet.add(fieldName);
			}
		}
		// The result is always true, and failures arrive as exceptions.
		return true;
	}

	/**
	 * 通过 objB 获取request中的对象；<br>
	 * 
	 * @param vo
	 * @param request
	 * @return
	 */
	public static Map<String, Object> rdPoMapByReq(ObjB vo, HttpServletRequest request) {
		// A Po found in the request attributes is used, keeping only its non-null values. If that
		// gives an empty map, the id parameter named by vo.idName is parsed as a long, and
		// non-numeric text throws NumberFormatException.
		Map<String, Object> result = new HashMap<>();
		Po bean = rdPoByReq(vo, request);
		if (bean != null) {
			result = toMapByPo(bean, true);
		}
		if (result.isEmpty()) {
			// 未取到对象时，取id参数；
			String idStr = request.getParameter(vo.idName);
			if (StringUtils.isNotBlank(idStr)) {
				result.put(vo.idName, Long.parseLong(idStr));
			}

		}
		return result;
	}

	/**
	 * 按ObjB从request属性取Po; <br>
	 * 先按ObjB的名字取，再按Po类名取； <br>
	 * 
	 * @param viewobj ss类（注解）<br>
	 * @param request request<br>
	 * @return<br>
	 */
	public static Po rdPoByReq(ObjB viewobj, HttpServletRequest request) {
		try {
			// The lookup tries the attribute under viewobj.name, then under the Po class's simple
			// name. A null viewobj or an attribute that is not a Po throws inside the try, is
			// logged and gives null.
			if (request == null || viewobj.poClazz == null) {
				return null;
			}
			if (request.getAttribute(viewobj.name) != null) {
				return ((Po) request.getAttribute(viewobj.name));
			}

			String key = viewobj.poClazz.getSimpleName();
			if (request.getAttribute(key) == null) {
				return null;
			}
			return ((Po) request.getAttribute(key));
		} catch (Exception e) {
			log4j.error("DbU.rdPoByReq( 异常", e);
		}
		return null;
	}

	/**
	 * 由Po类名取纯名字（去掉末尾两个字符，转小写）；
	 * 
	 * @param poClazz
	 * @return
	 */
	public static String rdPurePoNameByClazz(Class<? extends Po> poClazz) {
		String poName = poClazz.getSimpleName();
		// Example: a class named AbcPo gives "abc"; a simple name shorter than two characters
		// makes substring throw.
		return poName.substring(0, poName.length() - 2).toLowerCase();
	}

	/**
	 * 把bean放入request属性； <br>
	 * 
	 * @param vo      为空时，用bean的表名作名字；
	 * @param bean    <br>
	 * @param request <br>
	 * @return 放入名字;
	 */
	public static String wrPoByReq(ObjB vo, Po bean, HttpServletRequest request) {
		String key;
		// rdPoByReq reads the bean back only under vo.name or the class's simple name, so a bean
		// stored under tabName is not one of its lookups.
		if (vo != null) {
			key = vo.name;
		} else {
			key = bean.tabName;
		}
		request.setAttribute(key, bean);
		return key;
	}

	/**
	 * 清理po中空的html字段； <br>
	 * 
	 * @param bean<br>
	 * @param vo <br>
	 */
	public static void clearBlankHtmlField(Po bean, ObjB vo) {
		if (bean == null || vo == null) {
			return;
		}
		// Each field is judged by its rendered description, not its raw value, so content that
		// renders blank is set to null. An error on one field is logged and the loop goes on.
		for (ObjFieldB f : vo.htmlFieldList) {
			try {
				Object v = rdFieldValByPo(f.name, bean);
				// 按显示内容判断是否为空；
				String blankContent = ObjU.toPlayDescByFieldVal(v, f);
				if (StringUtils.isBlank(blankContent)) {
					SsLog.print("III，clearBlankHtmlField(，blankContent：" + v);
					wrPoField(f.name, null, bean);
				}
			} catch (Exception e) {
				log4j.error("DbU.clearBlankHtmlField( 异常", e);
			}
		}
	}

	/**
	 * 修复cms字段关联，空内容时删除内容记录和目录并清空字段； <br>
	 * 否则绑定对象ID； <br>
	 * 
	 * @param bean <br>
	 * @param vo   <br>
	 * @param gdba <br>
	 */
	public static void fixCmsField(Po bean, ObjB vo, Db gdba) {
		if (bean == null || vo == null) {
			return;
		}
		// For each cms field holding a long content id, the steps run in order: when CmsU reports
		// "T-"+id blank, the row with JLZTM=1 is deleted, the field is nulled and the folder is
		// removed. A folder-deletion failure is therefore logged after the row and the field are
		// already gone.
		for (ObjFieldB f : vo.cmsFieldList) {
			try {
				Object v = rdFieldValByPo(f.name, bean);
				if (v == null) {
					continue;
				}
				long nrid = Long.parseLong(String.valueOf(v));
				if (CmsU.isBlankDgnFile("T-" + nrid)) {
					SsLog.print("III，fixCmsField(，内容ID：" + v);
					// 销毁数据库单元；
					SqlCmd cmd = new SqlCmd("delete from NR where NRID=:nrid and JLZTM=1");
					cmd.wrLongParm("nrid", nrid);
					gdba.doModByC(cmd);
					// 清空po字段；
					wrPoField(f.name, null, bean);
					// 销毁磁盘目录
					File nrFolder = new File(AppB.appRoot + CmsU.cmptBaseDir("T-" + nrid));
					FileUtils.deleteDirectory(nrFolder);
				} else {
					// 正常挂载
					SqlCmd cmd = new SqlCmd("update NR set DXID=:dxid where NRID=:nrid and JLZTM=1");
					// The link uses bean.rdIdVal(); Po's default returns 0.
					cmd.wrLongParm("dxid", bean.rdIdVal());
					cmd.wrLongParm("nrid", nrid);
					gdba.doModByC(cmd);
				}
			} catch (Exception e) {
				log4j.error("DbU.fixCmsField( 异常", e);
			}
		}
	}

	/**
	 * 比较两个po的字段变化；<br>
	 * 
	 * @param newObj       poObj<br>
	 * @param oldObj       poObj<br>
	 * @param vo           ObjB<br>
	 * @param fieldNameSet 输入修改的原始字段<br>
	 * @return 返回修改的字段<br>
	 */
	public static Map<String, List<String>> cmpChgField(Po newObj, Po oldObj, ObjB vo, Set<String> fieldNameSet) {
		Map<String, Object> result = new HashMap<>();
		// Only names in fieldNameSet are compared, and each must be a key of vo.fieldMap. Empty
		// strings count as null, so a change from "" to null is not recorded.
		for (String fieldName : fieldNameSet) {
			ObjFieldB f = vo.fieldMap.get(fieldName);
			Object oldValue = rdFieldValByPo(f.name, oldObj);
			Object newValue = rdFieldValByPo(f.name, newObj);
			if (oldValue != null && String.valueOf(oldValue).isEmpty()) {
				oldValue = null;
			}
			if (newValue != null && String.valueOf(newValue).isEmpty()) {
				newValue = null;
			}
			// 判断二个值空的分支。
			if (oldValue == null && newValue == null) {
				continue;
			}

			// 特殊判断编辑器控件；
			if (f.type == 8 && EditorU.cmpEditorFile((String) oldValue, (String) newValue)) {
				continue;
			}
			// A type-9 field ignores the old value: it counts as changed only when CmsU.rdChgList
			// finds changes in the new value.
			if (f.type == 9) {
				// 特殊判断cms控件；
				if (newValue == null || CmsU.rdChgList(newValue.toString(), null).isEmpty()) {
					continue;
				}
			} else {
				// 一般判断；
				if (oldValue != null && oldValue.equals(newValue)) {
					continue;
				}
				if (newValue != null && newValue.equals(oldValue)) {
					continue;
				}
			}

			String oValue = oldValue == null ? null : oldValue.toString();
			String nValue = newValue == null ? null : newValue.toString();
			result.put(f.name, Arrays.asList(oValue, nValue));
		}
		// 过滤不可编辑字段；
		Map<String, List<String>> wdObject = new HashMap<>();
		for (Map.Entry<String, Object> entry : result.entrySet()) {
			String fieldName = entry.getKey();
			ObjFieldB f = vo.fieldMap.get(fieldName);
			// 过滤系统防修改字段；
			if (f == null || !f.editable) {
				continue;
			}
			wdObject.put(fieldName, (List<String>) entry.getValue());
		}
		return wdObject;
	}

	/**
	 * 构造 in 的SQL;<br>
	 * 
	 * @param sqlc   <br>
	 * @param inStr  输出的字符串前缀；<br>
	 * @param stream <br>
	 * @param prefix 参数名前缀；<br>
	 * @return in 或 not_in 字符串；<br>
	 */
	public static String makeInSql(SqlCmd sqlc, String inStr, Stream<?> stream, String prefix) {
		// Each element is bound as a string parameter named prefix plus a 1-based counter. E.g.
		// inStr "in ", prefix "p" and elements x,y give "in (:p1,:p2)" with p1=x and p2=y, while
		// an empty stream gives inStr followed by "()".
		AtomicInteger ai = new AtomicInteger();
		// 参数名加前缀，易于排查SQL;
		return stream.map(o -> {
			int paramIndex = ai.incrementAndGet();
			String paramName = prefix + paramIndex;
			sqlc.wrStrParm(paramName, o);
			return paramName;
		}).map(":"::concat).collect(Collectors.joining(",", inStr + "(", ")"));
	}

}
