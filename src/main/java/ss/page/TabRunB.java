package ss.page;

import java.util.List;
import java.util.Map;

/**
 * <p>Title: Cache</p>
 * <p>Description: 单个标签页的缓存，计算过一次后防止再次计算，不用重复加载  </p>
 */
public class TabRunB {
	/**
	 * Rows of the tab as built by the code that creates this object.
	 */
	public List<Map<String, Object>>tabList;
	/**
	 * 最大占用的实现高度
	 */
	public Integer maxHeight;
	/**
	 * 最小占用的实现高度
	 */
	public Integer minHeight;
	/**
	 * 标签特定的宽度，没有就用page自己的
	 */
	public Integer width;
	/**
	 * 嵌套界面特征名
	 */
	public String reqName;
	/**
	 * 权限
	 */
	public Map<String,Object> funcAtrMap;
	/**
	 * 是否无权限
	 */
	public boolean noAuth=false;
}
