/*
 * Serializable holder for one ORDER BY entry: a field name and its direction, ascending by
 * default.
 */
package ss.db;

import java.io.Serializable;

/**
 * sql命令的排序参数对象
 */
public class SqlOrderB implements Serializable {
	private static final long serialVersionUID = -6107704118351391363L;

	/** 排序字段名字 */
	public String fieldName;
	/** 排序方向：TRUE-正序,FALSE-倒序 */
	public boolean isAsc = true;
}
