/*
 * Codebook constants: a request parameter name, field and bean property names, and two distinct
 * Integer values, MAP_optKeyVal 1 and MAP_tipKeyVal 2.
 */
package ss.cb;

/**
 * 码表常量
 */
public class CbC {

	/**
	 * jsp参数：候选父代码
	 */
	public static final String CCP_parentVal = "upperValue";

	/**
	 * 码表映射对象描述字段
	 */
	public static final String CB_descFieldName = "mc";

	/**
	 * bean名称属性名
	 */
	public static final String BEAN_nameAtrName = "name";

	/**
	 * bean描述属性名
	 */
	public static final String BEAN_descAtrName = "desc";

	public static final Integer MAP_optKeyVal = 1;

	public static final Integer MAP_tipKeyVal = 2;
}
