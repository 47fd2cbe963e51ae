package ss.obj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * DBODY流程数据对象--子对象信息类
 */
public class ObjChildB implements Serializable {
    /**
	 * 系列版本UID
	 */
	private static final long serialVersionUID = 6173067777074535584L;
	/**
     * 子对象字段名,关键字
     */
    public String name,key;

    /*父子父键*/
    public String parentKey;

    /*子对象过滤索引*/
    public Map<String, List<String>> filterMap;

    /**
     * 子对象
     */
    public ObjB obj;

    /**
     * 子对象类型列表
     */
    public List<String> typeList = new ArrayList<>();


}
