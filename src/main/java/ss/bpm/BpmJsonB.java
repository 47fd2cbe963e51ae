/*
 * Holds two Integer-keyed maps, one of nested connection lists and one of attribute maps; unlike
 * the other holders here it is not Serializable.
 */
package ss.bpm;

import java.util.List;
import java.util.Map;

public class BpmJsonB {
	public Map<Integer,List<List<Map<String,String>>>> cbListMap;  // 连接点流列表MAP；连接点流列表（[[ryid,bmid,dwid],...]）；流列表（[fromSide,toSide]）
	public Map<Integer,Map<String,String>> atrMap;  // 属性表MAP（canFwd和canSub即使不存在也设"1"）
}
