package ss.objp;

import java.util.Map;

/**
 * ObjectPicker数据
 */
public class ObjpResultB {
	/** 返回值列表 */
	public Map<String, String> result;

	/** 错误信息 */
	public String errmsg;

	/** 一般作为显示值 */
	public String visiable;

	/** 一般作为实际取值 */
	public String invisiable;

	public String helptip_name;

	/**
	 * 拼装ObjectPickerResult
	 * 
	 * @param list 内容
	 * @param codeFieldName 取值字段名
	 * @param descFieldName 显示字段名
	 */
	public ObjpResultB(Map<String, String> list, String codeFieldName, String descFieldName) {
		this.result = list;
		// The code field name becomes the hidden value and the description field name the shown
		// one; both may be null.
		this.invisiable = codeFieldName;
		this.visiable = descFieldName;
	}
}
