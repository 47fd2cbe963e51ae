/*
 * Serializable holder of a SQL statement, its named parameters, the order in which names fill ?
 * placeholders, where conditions and ordering; only whereMap starts non-null.
 */
package ss.db;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQL语句对象；<br>
 */
public class SqlB implements Serializable {
	private static final long serialVersionUID = -2797585963106842249L;
	/**
	 * 完整SQL语句；<br>
	 */
	public String cmd;
	/**
	 * SqlC执行时最后执行的SQL真实字符串，内部专用； <br>
	 */
	public String doCmd = "";
	/**
	 * 参数对象集；<br>
	 */
	public Map<String, SqlParmB> parmMap;
	/**
	 * 按?的顺序存放的参数名；<br>
	 */
	public List<String> parmNameList;
	/**
	 * sql对象名；<br>
	 * 
	 */
	public String name;
	/**
	 * where条件语句； <br>
	 * 
	 */
	public Map<String, SqlWhereB> whereMap = new HashMap<>();
	/**
	 * order语句；<br>
	 * 
	 */
	public List<SqlOrderB> orderList;

}
