/*
 * Serializable definition of a rich-text template: its module, description and object name, plus
 * maps of custom fields and custom keywords that both start empty.
 */
package ss.editor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 富文本模板定义
 */
public class EditorDefB implements Serializable{

	private static final long serialVersionUID = -722727774634533629L;

	public String biz; // dxm、模块名
	
	public String desc; // 描述
	
	public String objName; // 对象名

	public Map<String,EditorDefFieldB> fieldMap = new HashMap<>(); // 字段自定义

	public Map<String,EditorDefKeyB> keyMap = new HashMap<>(); // 关键字自定义

}
