/*
 * Runtime form of a rich-text template. It holds the content, the owning object name, the keyword
 * value lists used for request matching, style maps and a default image size.
 */
package ss.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ss.cmn.str.StrUuid;

/**
 * 富文本模板运行时定义
 */
public class EditorDefRunB {

	// id、名字、描述
	public String id;
	public String name;
	public String desc;
	
	// 内容
	public String cont;

	// 对象名
	public String objName;
	
	// 关键字及取值
	public Map<String,List<String>> keyMap = new HashMap<>();

	// 格式
	public List<Map<String,String>> styleList = new ArrayList<>();

	// 默认尺寸
	public Integer imgWidth;  // 图片长宽
	public Integer imgHeight;
	
	/**
	 * The constructor is private, so no other class can call it. Each instance gets a fresh id
	 * from StrUuid.makeUuid.
	 */
	private EditorDefRunB() {
		this.id = StrUuid.makeUuid();
	}
	
}
