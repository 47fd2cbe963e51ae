/*
 * Serializable description of one check: the fields it reads, its severity and scope codes from
 * IchkC, the checker it runs and that checker's parameters.
 */
package ss.ichk;

import java.io.Serializable;
import java.util.Map;

public class IchkFieldB implements Serializable {
	private static final long serialVersionUID = -5370247549802371308L;

	/* 校验域关联的域名称,如果有多个，变为逗号隔开的字符串数组. */
	public String name;

	/* 校验域关联的域名称列表. */
	public String[] fieldArr;

	/* 校验错误级别 */
	public int type;

	/* 校验范围类型 */
	public int scope;

	/* 校验器 */
	public IchkerB chker;

	/* 校验器参数的键值对对象 */
	public Map<String, String> parmMap;
}
