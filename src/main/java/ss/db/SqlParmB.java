/*
 * Serializable state of one named SQL parameter; SqlCmd.init sets idx to the 1-based position of
 * the name's last placeholder, while a parameter first created by a value write keeps idx 0.
 */
package ss.db;

import java.io.Serializable;

/**
 * sql命令的参数对象
 */
public class SqlParmB implements Serializable {
	private static final long serialVersionUID = -7441913925759840655L;

	/** sqlCmd内部参数索引(从1起始) */
	public int idx = 0;

	/** 参数名字，如-POSITION_ID */
	public String name;

	/** 实际参数值 */
	public Object val;

	/** 参数类型,参考DbC的字段定义 */
	public int type;

	/** 参数来源,1-取自SqlArgs或Request请求，2-取自session作用域范围 */
	public int scope;

	/** 与前一个属性配合，指定作用域中属性的名字 */
	public String scopeAtr = null;

	/** 是否允许为空,TRUE-可空,FALSE-不可空 */
	public boolean nullable = false;
}
