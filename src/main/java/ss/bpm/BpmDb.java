/*
 * Wraps a JDBC connection by delegating to Db.makeConn and returning its result unchanged,
 * declared as Db.
 */
package ss.bpm;

import java.sql.Connection;

import ss.db.Db;

public class BpmDb extends Db {
	// ****************************常用基本实用方法
	public static Db makeConn(Connection conn) {
		Db dbObj = Db.makeConn(conn);
		return dbObj;
	}
}
