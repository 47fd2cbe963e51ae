/*
 * A service with one check: whether a child table has no rows for a given parent id.
 */
package ss.obj;

import ss.db.Db;
import ss.db.SqlCmd;
import ss.serv.Serv;

/**
 * 流程数据对象服务
 */
public class ObjServ extends Serv {

    String cobjName;
    String pobjIdName;
    long pobjIdVal;

    /**
     * The table and column names go into the SQL text and the id is bound as :pobjid. It returns
     * true for a count of 0, and the connection closes when the block exits.
     */
    public boolean noCobjRow() throws Exception {
        try (Db gdba = Db.makeConn()) {
            SqlCmd sqlc = new SqlCmd("select count(*) cnt from " + cobjName + " where " + pobjIdName + "=:pobjid");
            sqlc.wrLongParm("pobjid", pobjIdVal);
            gdba.doSelByC(sqlc);
            return gdba.rdIntCol("cnt") == 0 ? true : false;
        }
    }
}
