/*
 * Holds one page entry of an object: its texts, a key value, and maps of initial and filter
 * values, both of which start empty rather than null.
 */
package ss.obj;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 页码对象信息
 */
public class ObjPageB implements Serializable {
    /**
	 * 系列版本UID
	 */
	private static final long serialVersionUID = -3099331610496664732L;

	/**
     * 名称,描述,播放描述,提示
     */
    public String name, desc, playDesc, tip;


    public String keyVal;

    /**
     * 初始值
     */
    public Map<String, String> defMap = new HashMap<>();

    /**
     * 过滤值
     */
    public Map<String, List<String>> filterMap = new HashMap<>();

    public ObjPageB() {
    }

    public String getDesc() {
        return desc;
    }
}
