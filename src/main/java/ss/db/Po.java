/*
 * Base bean carrying the table name, key name and field-type map that DbU reads reflectively; its
 * id accessors default to returning 0 and doing nothing.
 */
package ss.db;

import java.util.Map;

/**
 * po实体超级类，所有po都需要继承这个类； <br>
 */
public class Po implements Cloneable {
	/** 非本类成员变量，但本类提供泛型操作时非常方便；<br>
	 * 表名
	 */
	public String tabName;
	/** 主键 */
	public String idName;
	/** 类字段 */
	public Map<String, Integer> fieldTypeMap;


	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	};


	public long rdIdVal() {
		return 0;
	};


	public void wrIdVal(long id) {

	};
}
