/*
 * Looks up a person's name or a department's name by numeric id through the caller's open Db
 * connection. When no single row matches, or the query fails, it returns a fallback text
 * containing the id.
 */
package ss.cb;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.db.Db;

public class CmnCb {
	private static final Logger log4j = LogManager.getLogger(CmnCb.class);
	/**
	 * 获取人员姓名
	 */
	public static String ryXm(long id, Db gdba){
		try {
			// The id is a long, so the concatenated SQL holds only digits; rowNum must equal 1 for
			// a name to be read.
			gdba.doSel("select XM from RY where RYID="+id);
			if(gdba.rowNum == 1) {
				return gdba.rdStrCol("xm");
			} else
				 return "人员不存在("+id+")";
		} catch (Exception e) {
			log4j.error("CmnCb.ryXm( 异常",e);
			return "人员不存在("+id+")";
		}
	}
	
	/**
	 * 获取部门名称
	 */
	public static String bmMc(long id, Db gdba){
		try {
			gdba.doSel("select MC from BM where BMID="+id);
			if(gdba.rowNum == 1) {
				return gdba.rdStrCol("mc");
			} else
				 return "部门不存在("+id+")";
		} catch (Exception e) {
			log4j.error("CmnCb.bmMc( 异常",e);
			return "部门不存在("+id+")";
		}
		
	}

}
