/*
 * Renders an object-picker widget as an inline script that calls
 * wd.edit.objectPicker.createObjectPicker with arguments built from the tag attributes. doStartTag
 * turns the Boolean attributes into defaults and calls run. run resolves the codebook and the view
 * object, builds a tokenised "loadObjpOpt" service URL, picks the visible and invisible field
 * names, and merges the filter, an optional add-button dialog and any cascading settings into a
 * param map. translateFunction checks the user's permission for an object function and returns
 * either a token URL or a dialog script. The script include is emitted once per page through a
 * page attribute.
 */
package ss.objp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cb.CbB;
import ss.ccp.CcpB;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.obj.ObjFuncB;
import ss.obj.ObjU;
import ss.token.TokenU;
import ss.user.UserRunB;
import ss.user.UserU;

/**
 * ObjP标签
 */
public class ObjpTag extends TagSupport {
	private static final long serialVersionUID = 1L;

	/** 对应name */
	private String name;

	/** 对应object */
	private String obj;

	/** 对应field */
	private String field;

	/** 对应cb */
	private String cb;

	/** 对应filter */
	private String filter;

	/** 对应filterField */
	private String filterField;

	/** 对应play */
	private String play;

	/** 对应search */
	private String search;

	/** 对应inp */
	private Boolean inp;

	/** 对应inst */
	private Boolean inst;

	/** 对应pulldown */
	private Boolean pulldown;

	/** 对应add */
	private Boolean add;

	/**
	 * Errors are logged and swallowed here; they are never rethrown to the JSP.
	 */
	private static final Logger log4j = LogManager.getLogger(ObjpTag.class);

	/**
	 * 运行标签程序
	 */
	@Override
	public int doStartTag() throws JspException {
		PageContext p = super.pageContext;
		// Input and add are off unless set to true; instant search and dropdown are on unless set
		// to false.
		boolean input = inp != null && inp;
		boolean instant = inst == null || inst;
		boolean drop = pulldown == null || pulldown;
		boolean add = this.add != null && this.add;
		try {
			// Called with no cascading and an empty prefix; the search attribute is passed in the
			// SService slot.
			StringBuffer result = run(name, obj, field, cb, filter, filterField, play, search, input, instant, drop, add, null, "", p);
			// When run returns null, this call throws, the catch logs it, and nothing is printed.
			p.getOut().print(result.toString().trim());
			p.getOut().flush();
		} catch (Exception e) {
			log4j.error("ObjpTag.doStartTag() 异常", e);
		}
		return SKIP_BODY;
	}

	/**
	 * ObjPTag主体逻辑
	 * 
	 * @param name 在页面上的名称
	 * @param tagobject tagobject
	 * @param field tagobject字段
	 * @param codebookNames 码本
	 * @param filter 过滤条件
	 * @param filterField 传报文的字段
	 * @param miniPlay MiniPlay
	 * @param SService SService
	 * @param input 可输入吧
	 * @param instant 即时检索
	 * @param drop 下拉
	 * @param add 添加、编辑按钮
	 * @param cascading 级联
	 * @param prfx 前缀
	 * @param pageContext PageContext
	 */
	@SuppressWarnings("unchecked")
	public StringBuffer run(String name, String tagobject, String field, String codebookNames, String filter, String filterField, String miniPlay,
			String SService, boolean input, boolean instant, boolean drop, boolean add, CcpB cascading, String prfx, PageContext pageContext) {
		// With default settings Gson leaves out null map values, so keys such as codebook or field
		// disappear from the JSON when they are null.
		Gson gson = new Gson();
		try {
			//参数
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			HttpSession session = request.getSession();
			//参数
			String argument_field = null;
			String argument_codebook = null;
			// Stays null, so the script receives the quoted text "null" in this position.
			String argument_defaultvalue = null;//设置默认值组件是不设置的
			StringBuilder argument_sservice = new StringBuilder();
			String argument_miniplay = StringUtils.isNotBlank(miniPlay) ? miniPlay : null;
			String argument_codebookdata = null;//暂时没用
			String argument_addButton = "";

			//一些参数
			Map<String, String> param = new HashMap<>();
			new LinkedList<>();
			// Never filled, so the last script argument is always {}.
			Map<String, String> helptipData = new HashMap<>();

			//码本
			if (StringUtils.isNotBlank(codebookNames)) {
				argument_codebook = codebookNames;
			}

			//对应码本
			CbB codebook = null;
			if (StringUtils.isNotBlank(codebookNames)) {
				codebook = AppB.cbMap.get(codebookNames);
				if (codebook == null) {
					SsLog.log("XXXXXXXX，没找到码本定义：" + codebookNames);
					return null;
				}
				// When no object is given, the codebook's objName is used.
				if (StringUtils.isBlank(tagobject)) {
					tagobject = codebook.objName;
				}
			}

			//sservice
			Map<String, String> sparam = new HashMap<>();
			// Uses the same key, with "0" meaning no dropdown, that ObjpServ.loadOptByA checks
			// before returning empty results for blank input.
			sparam.put("objectpickerdropdown", drop ? "1" : "0");
			if (StringUtils.isNotBlank(filterField)) {
				sparam.put("objectpickerfilterField", filterField);
			}
			String ssserviceParam = gson.toJson(sparam);
			argument_sservice = new StringBuilder(TokenU.makeServUrlByJlztm("loadObjpOpt", ssserviceParam, null, null, request, session, pageContext));

			//tagobject
			argument_field = field;

			//miniplay
			if (StringUtils.isBlank(miniPlay) && StringUtils.isNotBlank(tagobject)) {
				//未指定miniPlay时，取对象的miniPlay功能
				ObjFuncB miniplayFunction = null;
				ObjB objB = null;
				if (StringUtils.isNotBlank(tagobject)) {
					objB = AppB.objMap.get(tagobject);
					if (objB != null) {
						miniplayFunction = objB.funcMap.get("miniPlay");
					}
				}
				// The miniPlay URL is built only when the object defines a "miniPlay" function;
				// dialog is false, so a bare token URL comes back.
				if (miniplayFunction != null) {
					argument_miniplay = translateFunction(miniplayFunction, objB, null, pageContext, false);
				}
			}

			//页面显示ID，页面显示的对应码本的CODE字段和对象字段
			ObjB viewobject = null;
			if (tagobject != null) {
				viewobject = AppB.objMap.get(tagobject);
			}
			// The code field is chosen first from the codebook and then from the object's id; the
			// display field follows the same order.
			if (codebook != null && codebook.codeFieldName != null) {
				param.put("invisible", codebook.codeFieldName);
			} else if (viewobject != null && viewobject.idName != null) {
				param.put("invisible", viewobject.idName);
			}
			//页面显示VALUE，页面显示对应码本的DESC字段和对象字段
			if (codebook != null && codebook.descFieldName != null) {
				param.put("visible", codebook.descFieldName);
			} else if (viewobject != null && viewobject.nameField != null) {
				param.put("visible", viewobject.nameField.name);
			}
			//无码本的情况
			if (codebook != null && codebook.sql == null) {
				// A codebook without SQL always uses the fixed value/displayValue names,
				// overriding the field names chosen above.
				param.put("visible", "displayValue");
				param.put("invisible", "value");
			}

			//默认值，保证不为空
			param.putIfAbsent("invisible", "unknowid");
			param.putIfAbsent("visible", "unknowname");

			//filter
			if (StringUtils.isNotBlank(filter)) {
				// The filter is a JSON object of strings; each entry goes into param (it can
				// overwrite visible or invisible) and is appended to the URL as it stands. For
				// example, {"dept":"5"} adds "&dept=5".
				Map<String, String> map = gson.fromJson(filter, new TypeToken<Map<String, String>>() {
				}.getType());
				param.putAll(map);
				for (Map.Entry<String, String> entry : map.entrySet()) {
					argument_sservice.append("&").append(entry.getKey()).append("=").append(entry.getValue());
				}
			}

			//添加、编辑按钮
			if (add && StringUtils.isNotBlank(tagobject)) {
				ObjB objB = AppB.objMap.get(tagobject);
				ObjFuncB addFunction = objB.funcMap.get("add");
				if (addFunction != null) {
					// param goes into the token at this point, so it holds the field names and the
					// filter but not the keys added below.
					argument_addButton = translateFunction(addFunction, objB, param, pageContext, true);
					if (argument_sservice.isEmpty()) {
						argument_sservice = new StringBuilder(TokenU.makeServUrlByJlztm("loadObjpOpt", ssserviceParam, null, null, request, session, pageContext));
					}
				}
			}

			//组件名称
			String argument_name = name;
			String argument_object = tagobject;
			String argument_input = input + "";
			//参数
			param.put("codebook", argument_codebook);
			param.put("name", argument_name);
			param.put("field", argument_field);
			param.put("object", argument_object);
			param.put("input", argument_input);
			param.put("defaultValue", argument_defaultvalue);

			//级联的情况
			if (cascading != null) {
				//级联的参数，拼接组合字段的各字段名
				StringBuilder cascadinfPramStr = new StringBuilder();
				// For example, prfx "a_" and fields [x, y] give "a_x,a_y", which ObjpServ later
				// reads as cascadingLevel.
				for (int i = 0; i < cascading.combField.fieldList.size(); i++) {
					cascadinfPramStr.append(prfx).append(cascading.combField.fieldList.get(i).name);
					if (cascading.combField.fieldList.size() - 1 != i) {
						cascadinfPramStr.append(",");
					}
				}
				if (StringUtils.isNotBlank(cascading.combField.rule)) {
					param.put("cascadingInputsRule", cascading.combField.rule);
				}
				if (StringUtils.isNotBlank(cascading.combField.name)) {
					param.put("cascadingInputsName", prfx + cascading.combField.name);
				}
				param.put("cascadingName", cascading.name);
				param.put("cascadingLevel", cascadinfPramStr.toString());
			}

			//组称param字符串
			String argument_param = gson.toJson(param).replaceAll("\"", "'");
			//转出
			StringBuffer result = new StringBuffer();
			String function;
			// addButton holds either an empty string, a dialog script, or an error marker from
			// translateFunction, and it is passed as a variable rather than as quoted text.
			function = "var addButton='" + argument_addButton + "';\r\n" + //
					"wd.edit.objectPicker.createObjectPicker(\r\n" + //
					"\"" + argument_name + "\",\r\n" + //
					"\"" + argument_field + "\",\r\n" + //
					"\"" + argument_object + "\",\r\n" + //
					"\"" + argument_input + "\",\r\n" + //
					"\"" + argument_defaultvalue + "\",\r\n" + //
					"\"" + argument_param + "\",\r\n" + //
					"\"" + argument_sservice + "\",\r\n" + //
					"\"" + argument_miniplay + "\",\r\n" + //
					"\"" + argument_codebookdata + "\",\r\n" + //
					"addButton,\r\n" + //
					"\"" + (instant ? "true" : "false") + "\",\r\n" + //
					"\"" + (drop ? "true" : "false") + "\",\r\n" + //
					"\"" + (filterField == null ? "" : filterField) + "\",\r\n" + //
					"\"" + gson.toJson(helptipData).replaceAll("\"", "'") + "\");";
			//页面引入js
			if (pageContext.getAttribute("haveobjectpickerJs") == null || !"1".equals(pageContext.getAttribute("haveobjectpickerJs").toString())) {
				// The flag is set in page scope, so a second picker on the same page does not
				// include the script again.
				result.append("<script type=\"text/javascript\" src=\"/ss/js/objectPicker.js\"></script>\r\n");
				pageContext.setAttribute("haveobjectpickerJs", "1");
			}
			// Wrapping the call in a function keeps addButton local to each picker.
			result.append("<script>\r\n{(function(){").append(function).append("})()}\r\n</script>\r\n\r\n");
			return result;
		} catch (Exception e) {
			// A null return makes doStartTag print nothing.
			log4j.error("ObjpTag.run( 异常", e);
			return null;
		}
	}

	/** 替换成Sservice */
	private static String translateFunction(ObjFuncB miniplayFunction, ObjB objB, Map<String, String> param, PageContext p, boolean dialog) {
		//参数
		String json = "";
		// With no param, as in the miniPlay case, the token carries an empty JSON string.
		if (param != null) {
			json = new Gson().toJson(param);
		}
		try {
			//权限判断
			if (UserU.chkSauthByLogin(miniplayFunction.servName, null, null, (HttpServletRequest) p.getRequest())) {
				//生成报文
				Map<String, Object> map = ObjU.makeFuncMap(miniplayFunction, objB, null, false);
				//生成token
				String service = (String) map.get("service");
				// The function map must contain "dest", because toString is called on it directly.
				String bjid = map.get("dest").toString();
				Long ryid = null;
				// The user id comes from the page attribute ssOrigUser and stays null when that
				// attribute is absent.
				UserRunB yh = (UserRunB) p.getAttribute("ssOrigUser");
				if (yh != null) {
					ryid = yh.ryid;
				}
				String token = TokenU.makeToken(ryid, service, json, bjid, false);
				token = "/service?ssToken=" + token;
				// The token URL is registered with the page before it is returned.
				TokenU.wrPageToken(token, p);
				//如果仅仅是token的话
				if (!dialog) {
					return token;
				}
				//转换成页面弹出框
				String width = map.get("width") != null ? map.get("width").toString() : "100";
				String height = map.get("height") != null ? map.get("height").toString() : "100";
				String minHeight = map.get("minHeight") != null ? map.get("minHeight").toString() : "1";
				String maxHeight = map.get("maxHeight") != null ? map.get("maxHeight").toString() : "1";
				String title = map.get("title") != null ? map.get("title").toString() : miniplayFunction.playDesc;
				return "wd.display.showComponent({show:[\"wdDialog\"],hide:[],url:\"" + token + "\",title:\"" + title + "\",width:" + width + ",height:" + height
						+ ",minHeight:" + minHeight + ",maxHeight:" + maxHeight + "});";
			}
			// Without permission an empty string is returned, so no button or miniPlay URL is
			// rendered.
			SsLog.print("no permission:" + miniplayFunction.servName);
		} catch (Exception e) {
			log4j.error("ObjpTag.translateFunction( 异常", e);
			SsLog.log("<!--翻译出错-->" + miniplayFunction);
			// This marker text is returned as the result and ends up inside the generated script.
			return "<!--翻译出错-->";
		}
		return "";
	}

	/**
	 * 设置name
	 * 
	 * @param name name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 设置object
	 * 
	 * @param object object
	 */
	public void setObj(String object) {
		this.obj = object;
	}

	/**
	 * 设置field
	 * 
	 * @param field field
	 */
	public void setField(String field) {
		this.field = field;
	}

	/**
	 * 设置codebook
	 * 
	 * @param codebook codebook
	 */
	public void setCb(String codebook) {
		this.cb = codebook;
	}

	/**
	 * 设置filter
	 * 
	 * @param filter filter
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * 设置filterField
	 * 
	 * @param filterField filterField
	 */
	public void setFilterField(String filterField) {
		this.filterField = filterField;
	}

	/**
	 * 设置miniPlay
	 * 
	 * @param miniPlay miniPlay
	 */
	public void setPlay(String miniPlay) {
		this.play = miniPlay;
	}

	/**
	 * 设置SService
	 * 
	 * @param SService SService
	 */
	public void setSearch(String SService) {
		this.search = SService;
	}

	/**
	 * 设置input
	 * 
	 * @param input 可输入吧
	 */
	public void setInp(Boolean input) {
		// null leaves input off in doStartTag.
		this.inp = input;
	}

	/**
	 * 设置instant
	 * 
	 * @param instantSearch instant
	 */
	public void setInst(Boolean instantSearch) {
		// null leaves instant search on.
		this.inst = instantSearch;
	}

	/**
	 * 设置dropdown
	 * 
	 * @param dropdown dropdown
	 */
	public void setPulldown(Boolean dropdown) {
		// null leaves the dropdown on.
		this.pulldown = dropdown;
	}

	/**
	 * 设置add
	 * 
	 * @param add add
	 */
	public void setAdd(Boolean add) {
		// null leaves the add button off.
		this.add = add;
	}
}
