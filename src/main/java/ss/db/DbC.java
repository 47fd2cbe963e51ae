/*
 * Holds shared constants for the database layer. These are numeric codes for parameter and field
 * types, scopes, and database and connection kinds, plus JDBC driver class names and URL
 * templates. It also holds parmTypeMap, which a static block fills to turn a Java class into its
 * parameter type code.
 */
package ss.db;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;


public class DbC {

	public static final int SQL_inArrSize = 500;

	public static final int PARM_strType = 1;
	public static final int PARM_intType = 2;
	public static final int PARM_longType = 3;
	public static final int PARM_fltType = 4;
	public static final int PARM_dblType = 5;
	public static final int PARM_timeType = 6;
	public static final int PARM_dateType = 7;
	public static final int PARM_boolType = 8;

	public static final int PARM_reqScope = 1;
	public static final int PARM_sessScope = 2;

	/**
	 * Primitive and wrapper classes map to the same code, e.g. int.class and Integer.class both
	 * give PARM_intType (2); a class not listed, such as java.util.Date, gives null from get.
	 */
	public static final Map<Class<?>, Integer> parmTypeMap = new HashMap<Class<?>, Integer>();


	/**
	 * Unlike the PARM codes, these keep primitives and wrappers apart: int is 2 while Integer is
	 * 3.
	 */
	public static final int PO_StringType = 1;
	public static final int PO_intType = 2;
	public static final int PO_IntegerType = 3;
	public static final int PO_longType = 4;
	public static final int PO_LongType = 5;
	public static final int PO_floatType = 6;
	public static final int PO_FloatType = 7;
	public static final int PO_doubleType = 8;
	public static final int PO_DoubleType = 9;
	public static final int PO_TimestampType = 10;
	public static final int PO_booleanType = 12;
	public static final int PO_BooleanType = 13;

	public static final int PO_DateType = 51;
	public static final int PO_txtType = 52;


	public static final String PO_cscField = "csc";

	/**
	 * Oracle date pattern, where hh24 is the 24-hour hour and mi the minutes, not SimpleDateFormat
	 * letters.
	 */
	public static final String TIME_oracleFmt = "yyyy-mm-dd hh24:mi:ss";

	public static final int DB_mysqlType = 1;
	public static final int DB_oracleType = 11;
	public static final int DB_sqlserverType = 21;
	
	public static final int CONN_immdType = 1;
	public static final int CONN_jndiType = 2;

	public static final String MYSQL_clazzName = "com.mysql.jdbc.Driver";
	public static final String MYSQL_urlDef = "jdbc:mysql://%1$s:%2$s/%3$s?useUnicode=true&characterEncoding=utf-8";

	public static final String ORACLE_clazzName = "oracle.jdbc.driver.OracleDriver";
	public static final String ORACLE_urlDef = "jdbc:oracle:thin:@%1$s:%2$s/%3$s";

	public static final String SQLSERVER_clazzName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static final String SQLSERVER_urlDef = "jdbc:sqlserver://%1$s:%2$s;DatabaseName=%3$s";
	
	/**
	 * DbListener compares a data source's class name with this to decide whether to call its close
	 * method by reflection.
	 */
	public static final String DBCP_clazzName = "org.apache.commons.dbcp.BasicDataSource";


	static {
		parmTypeMap.put(String.class, PARM_strType);
		parmTypeMap.put(int.class, PARM_intType);
		parmTypeMap.put(Integer.class, PARM_intType);
		parmTypeMap.put(long.class, PARM_longType);
		parmTypeMap.put(Long.class, PARM_longType);
		parmTypeMap.put(float.class, PARM_fltType);
		parmTypeMap.put(Float.class, PARM_fltType);
		parmTypeMap.put(double.class, PARM_dblType);
		parmTypeMap.put(Double.class, PARM_dblType);
		parmTypeMap.put(Date.class, PARM_dateType);
		parmTypeMap.put(Timestamp.class, PARM_timeType);
		parmTypeMap.put(boolean.class, PARM_boolType);
		parmTypeMap.put(Boolean.class, PARM_boolType);
	} 
}
