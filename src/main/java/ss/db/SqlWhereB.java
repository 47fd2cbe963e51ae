/*
 * Serializable WHERE block: its name, its SQL text, an extra text for the null case, and the
 * parameters SqlU.wrWhereParm checks before the block is used.
 */
package ss.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL语句的Where子句块对象
 */
public class SqlWhereB implements Serializable {
	private static final long serialVersionUID = 7601709319569197993L;

	/** WHERE流块名字 */
	public String name;
	/** 实际要执行的sql语句 */
	public String cmd;
	/** 补存一个含有is null的语句 */
	public String nullCmd;
	/** 参数列表 */
	public List<SqlParmB> parmList = new ArrayList<SqlParmB>();
}
