package biz.ry;

import java.sql.SQLException;

import ss.db.Db;
import ss.db.SqlCmd;

/**
 * 单位、部门相关工具
 */
public class DwU {

	/**
	 * 根据部门号取部门id
	 * 
	 * @param bmh 部门号
	 * @param gdba
	 * @return 部门id，找不到时为null
	 * @throws SQLException
	 */
	public static Long selBmidByBmh(String bmh, Db gdba) throws SQLException {
		SqlCmd cmd = new SqlCmd("select BMID from BM where BMH=:bmh");
		cmd.wrStrParm("bmh", bmh);
		Object bmid = gdba.doSelFieldByC(cmd);
		// Parsing the text form accepts whatever numeric type the driver returns, provided it
		// prints as a whole number.
		return bmid == null ? null : Long.valueOf(bmid.toString());
	}
}
