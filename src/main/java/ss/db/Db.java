/*
 * Wraps a single JDBC connection with helpers that run SQL and map rows onto Po objects, maps and
 * lists. Connections come either from a JNDI data source cached per name, with auto-commit off, or
 * from a connection the caller supplies, and every instance is registered with DbListener. Queries
 * either run once and return their values, or leave a scrollable cursor in the shared rs field.
 * For that cursor wrRs stores the row count in rowNum, and loadPo, the rd*Col readers, toNext and
 * combColByRs then read from it. Named-parameter SQL is bound by position through wrStmtParm, and
 * writes set inTxn so that commit() issues a real commit, while close() rolls back whatever was
 * not committed.
 */
package ss.db;

import base.SsC;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cmn.str.StrDate;
import ss.log.SsLog;
import ss.search.PagingB;

/**
 * Meant for try-with-resources: close() discards uncommitted changes, so a caller must call
 * commit() before the block ends to keep them.
 */
public class Db implements AutoCloseable {
    /**
     * Sequence number taken from AL, distinct for each instance within one JVM; the first Db gets
     * 0.
     */
    public final Long dbaId;
    private final static AtomicLong AL = new AtomicLong();
    /**
     * Row count of the cursor last stored by wrRs; doSelPoListByC and combColByRs loop exactly
     * this many times.
     */
    public int rowNum = 0;
    /**
     * Column count of the current cursor, set by wrRs and used by loadPo as its loop bound.
     */
    private int colCount = 0;
    /**
     * Created on first use by getInitialContext and then shared by all instances.
     */
    private static Context initialCtx;
    /**
     * JNDI name to DataSource, filled once per name so later connections skip the lookup.
     */
    private static final Map<String, DataSource> DATA_SOURCE = new ConcurrentHashMap<>();
    private Connection conn = null;
    /**
     * Read-only scrollable statement used by doSel and doSelRowNum. JDBC closes a statement's open
     * result set when that statement runs again, so queries on execStmt leave the cursor from this
     * statement alone.
     */
    private Statement rsStmt = null;
    /**
     * Updatable scrollable statement used for raw updates and for single-shot queries such as
     * doSelField and rdNextId.
     */
    protected Statement execStmt = null;
    /**
     * Statement behind the cursor opened by doSelByC; it must stay open while rs is read, and it
     * is closed before the next doSelByC, doInsPo or doUpdPo.
     */
    private PreparedStatement ps = null;
    /**
     * Current shared cursor; each wrRs replaces it and closes the previous one first.
     */
    private ResultSet rs = null;
    /**
     * Set after a write; commit() only calls Connection.commit while it is true, and a successful
     * commit() or rollback() clears it.
     */
    private boolean inTxn = false;
    private static final Logger log4j = LogManager.getLogger(Db.class);

    //select
    public <T extends Po> T doSelPoByC(SqlCmd sqlCmd, Class<T> objectClass) throws Exception {
        // Only the first row is mapped, and any further matching rows are ignored; returns null
        // when rowNum is 0. The statement is scrollable because wrRs jumps to the last row to
        // count and then back to the first. Reflection failures while creating the instance
        // propagate unchanged.
        PreparedStatement execPs = this.conn.prepareStatement(sqlCmd.doCmd, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        wrStmtParm(execPs, sqlCmd);
        wrRs(execPs.executeQuery());
        if (this.rowNum == 0) {
            this.rs.close();
            execPs.close();
            return null;
        }
        // Requires a no-argument constructor that this code can reach.
        T item = objectClass.getDeclaredConstructor().newInstance();
        this.loadPo(item);
        this.rs.close();
        execPs.close();
        return item;
    }

    /**
     * wrRs leaves the cursor on row 1, so each pass maps the current row and then advances; after
     * rowNum passes the cursor sits past the end. A reflection failure on any row aborts the whole
     * list as an unchecked exception.
     */
    public <T extends Po> List<T> doSelPoListByC(SqlCmd sqlCmd, Class<T> objectClass) throws SQLException {
        ArrayList<T> resultList = new ArrayList<>();
        PreparedStatement execPs = this.conn.prepareStatement(sqlCmd.doCmd, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        wrStmtParm(execPs, sqlCmd);
        wrRs(execPs.executeQuery());
        for (int i = 0; i < this.rowNum; i++) {
            try {
                T item = objectClass.getDeclaredConstructor().newInstance();
                this.loadPo(item);
                resultList.add(item);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            this.rs.next();
        }
        this.rs.close();
        execPs.close();
        return resultList;
    }

    /**
     * Runs on execStmt, not rsStmt, so a cursor opened by doSel stays readable. Returns the first
     * column of the first row, or null when no row matches; extra rows and columns are ignored.
     * Timestamp columns are read with getTimestamp, so they always come back as
     * java.sql.Timestamp.
     */
    public Object doSelField(String sqlCmd) throws SQLException {
        //select someone field
        Object resultList = null;
        ResultSet tmpRs = this.execStmt.executeQuery(sqlCmd);
        if (tmpRs.next()) {
            if (tmpRs.getMetaData().getColumnType(1) == Types.TIMESTAMP) {
                resultList = tmpRs.getTimestamp(1);
            } else {
                resultList = tmpRs.getObject(1);
            }
        }
        tmpRs.close();
        return resultList;
    }

    /**
     * Same result rules as doSelField, but binds the SqlCmd's named parameters on a statement of
     * its own, which is closed before returning.
     */
    public Object doSelFieldByC(SqlCmd sqlCmd) throws SQLException {
        //select someone field
        Object resultList = null;
        PreparedStatement execPs = conn.prepareStatement(sqlCmd.doCmd, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        wrStmtParm(execPs, sqlCmd);
        ResultSet tmpRs = execPs.executeQuery();
        if (tmpRs.next()) {
            if (tmpRs.getMetaData().getColumnType(1) == Types.TIMESTAMP) {
                resultList = tmpRs.getTimestamp(1);
            } else {
                resultList = tmpRs.getObject(1);
            }
        }
        tmpRs.close();
        execPs.close();
        return resultList;
    }

    /**
     * The column type is checked once from the metadata, before any row is read, so every element
     * is of one kind: the first-column values of all rows in order, or an empty list for no rows.
     */
    public List<Object> doSelList(String sqlCmd) throws SQLException {
        //select someone field value into a list
        List<Object> resultList = new ArrayList<>();
        ResultSet tmpRs = this.execStmt.executeQuery(sqlCmd);
        if (tmpRs.getMetaData().getColumnType(1) == Types.TIMESTAMP) {
            while (tmpRs.next()) {
                resultList.add(tmpRs.getTimestamp(1));
            }
        } else {
            while (tmpRs.next()) {
                resultList.add(tmpRs.getObject(1));
            }
        }
        tmpRs.close();
        return resultList;
    }

    /**
     * Parameterized form of doSelList; the statement is closed once the values are copied out.
     */
    public List<Object> doSelListByC(SqlCmd sqlCmd) throws SQLException {
        //select someone field value into a list
        List<Object> resultList = new ArrayList<>();
        PreparedStatement execPs = conn.prepareStatement(sqlCmd.doCmd, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        wrStmtParm(execPs, sqlCmd);
        ResultSet tmpRs = execPs.executeQuery();
        if (tmpRs.getMetaData().getColumnType(1) == Types.TIMESTAMP) {
            while (tmpRs.next()) {
                resultList.add(tmpRs.getTimestamp(1));
            }
        } else {
            while (tmpRs.next()) {
                resultList.add(tmpRs.getObject(1));
            }
        }
        tmpRs.close();
        execPs.close();
        return resultList;
    }

    /**
     * Keys are lowercased column labels, so alias UserName becomes key username; two labels that
     * differ only in case end up as one key holding the later column. LinkedHashMap keeps column
     * order. Only the first row is read, and an empty map means no row.
     */
    public Map<String, Object> doSelMap(String sqlCmd) throws SQLException {
        //select more field into a map
        Map<String, Object> map = new LinkedHashMap<>();
        ResultSet tmpRs = this.execStmt.executeQuery(sqlCmd);
        ResultSetMetaData metaData = tmpRs.getMetaData();
        if (tmpRs.next()) {
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                if (metaData.getColumnType(i) == Types.TIMESTAMP) {
                    map.put(metaData.getColumnLabel(i).toLowerCase(), tmpRs.getTimestamp(i));
                } else {
                    map.put(metaData.getColumnLabel(i).toLowerCase(), tmpRs.getObject(i));
                }
            }
        }
        tmpRs.close();
        return map;
    }

    /**
     * Parameterized form of doSelMap, with the same key and row rules.
     */
    public Map<String, Object> doSelMapByC(SqlCmd sqlCmd) throws SQLException {
        //select more field into a map
        Map<String, Object> item = new LinkedHashMap<>();
        PreparedStatement execPs = conn.prepareStatement(sqlCmd.doCmd, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        wrStmtParm(execPs, sqlCmd);
        ResultSet tmpRs = execPs.executeQuery();
        ResultSetMetaData metaData = tmpRs.getMetaData();
        if (tmpRs.next()) {
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                if (metaData.getColumnType(i) == Types.TIMESTAMP) {
                    item.put(metaData.getColumnLabel(i).toLowerCase(), tmpRs.getTimestamp(i));
                } else {
                    item.put(metaData.getColumnLabel(i).toLowerCase(), tmpRs.getObject(i));
                }
            }
        }
        tmpRs.close();
        execPs.close();
        return item;
    }

    /**
     * Produces one map per row in result order, built by loadMapList, or an empty list for no
     * rows.
     */
    public List<Map<String, Object>> doSelMapList(String sqlCmd) throws SQLException {
        //select more field into a map list
        ArrayList<Map<String, Object>> resultList = new ArrayList<>();
        ResultSet tmpRs = this.execStmt.executeQuery(sqlCmd);
        loadMapList(resultList, tmpRs);
        tmpRs.close();
        return resultList;
    }

    /**
     * Parameterized form of doSelMapList; both the result set and its statement are closed before
     * returning.
     */
    public List<Map<String, Object>> doSelMapListByC(SqlCmd sqlCmd) throws SQLException {
        //select more field into a map list
        List<Map<String, Object>> resultList = new ArrayList<>();
        PreparedStatement execPs = conn.prepareStatement(sqlCmd.doCmd, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        wrStmtParm(execPs, sqlCmd);
        ResultSet tmpRs = execPs.executeQuery();
        loadMapList(resultList, tmpRs);
        tmpRs.close();
        execPs.close();
        return resultList;
    }

    /**
     * Labels are lowercased once before the row loop and looked up by column index minus one,
     * since JDBC columns start at 1 and the list at 0.
     */
    private void loadMapList(List<Map<String, Object>> resultList, ResultSet tmpRs) throws SQLException {
        ResultSetMetaData metaData = tmpRs.getMetaData();
        List<String> fieldNameList = new ArrayList<>();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            fieldNameList.add(metaData.getColumnLabel(i).toLowerCase());
        }
        while (tmpRs.next()) {
            Map<String, Object> item = new LinkedHashMap<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                if (metaData.getColumnType(i) == Types.TIMESTAMP) {
                    item.put(fieldNameList.get(i - 1), tmpRs.getTimestamp(i));
                } else {
                    item.put(fieldNameList.get(i - 1), tmpRs.getObject(i));
                }
            }
            resultList.add(item);
        }
    }

    /**
     * Runs two queries: a count wrapped round sql, then sql restricted to the requested page.
     */
    public List<Map<String, Object>> doSelMapListByPaging(String sql, PagingB page) throws Exception {
        /*
            1.doSelRowNum
            2.makePagingSql
         */
        page.rowNum = doSelRowNum(sql);
        // The count must be in page.rowNum before the page SQL is built, because cmptMaxRowNo caps
        // the last row with it.
        String pageSql = makePagingSql(sql, page);
        return doSelMapList(pageSql);
    }

    /**
     * Same steps as doSelMapListByPaging but with bound parameters; the count query and the page
     * query bind the same named parameters in the same order, since both only wrap the caller's
     * SQL.
     */
    public List<Map<String, Object>> doSelMapListByPagingByC(SqlCmd sqlCmd, PagingB page) throws Exception {
        /*
            1.doSelRowNumByC
            2.makePagingSql
         */
        var nullParmList = sqlCmd.nullParmList;
        page.rowNum = doSelRowNumByC(sqlCmd);
        // Works on a copy so the caller's SqlCmd keeps its unwrapped SQL. wrStmtParm also clears
        // nullParmList on each call, so it is saved before the count query and put back on the
        // copy for the page query.
        sqlCmd = sqlCmd.copySqlCmd();
        sqlCmd.nullParmList = nullParmList;
        String sql = sqlCmd.doCmd;
        sqlCmd.doCmd = makePagingSql(sql, page);
        return doSelMapListByC(sqlCmd);
    }

    /**
     * Example with pageNo 3 and rowNumPer 10: type 1 gives " (sql) limit 20 , 10", and type 11
     * keeps rows with r>20 and r<=30, or r<=25 when rowNum is 25. Any other SsC.DB_type returns
     * null. Page numbers are concatenated into the SQL text.
     */
    public String makePagingSql(String sql, PagingB page) {
        // DB_type 1 uses limit, 11 uses rownum
        String s = switch (SsC.DB_type) {
            case 1 -> " (" +
                    sql +
                    ") limit " + cmptMinRowNo(page) + " , " + page.rowNumPer;
            case 11 -> "select * from (select a.*,rownum as r from (" +
                    sql +
                    ") a ) b where r>" +
                    cmptMinRowNo(page) +
                    " and r<=" +
                    cmptMaxRowNo(page);
            default -> null;
        };
        return s;
    }

    /**
     * Zero-based offset of the page's first row, (pageNo-1)*rowNumPer, so page 1 gives 0 and page
     * 3 at 10 per page gives 20. A pageNo below 1 would give a negative offset, which is raised to
     * 0. The product is computed in long.
     */
    private long cmptMinRowNo(PagingB page) {
        //计算此页面首行行号
        long rowNo = (long) (page.pageNo - 1) * page.rowNumPer;
        if (rowNo < 1) {
            rowNo = 0;
        }
        return rowNo;
    }

    /**
     * One-based number of the page's last row, pageNo*rowNumPer, capped at the total in
     * page.rowNum: with 25 rows at 10 per page, page 3 gives 25 instead of 30. Only the type 11
     * paging uses it.
     */
    public long cmptMaxRowNo(PagingB page) {
        //计算此页面最后行行号
        long rowNo = (long) page.pageNo * page.rowNumPer;
        if (rowNo > page.rowNum) {
            rowNo = page.rowNum;
        }
        return rowNo;
    }

    /**
     * Wraps sql as a derived table; type 1 adds the alias subQuery, other types leave it unnamed.
     * Returns -1 if the count query yields no row. A SQL error is logged and rethrown unchecked,
     * while an error on closing is only logged. Running on rsStmt closes any result set doSel left
     * open on that statement.
     */
    private int doSelRowNum(String sql) {
        //select somebody row num of the sqlCmd
        sql = "select count(*) as rowcnt from (" + sql + ")" + (SsC.DB_type == 1 ? "subQuery" : "");
        ResultSet tmpRs = null;
        int rowCount = -1;
        try {
            tmpRs = this.rsStmt.executeQuery(sql);
            if (tmpRs.next()) {
                rowCount = tmpRs.getInt("rowcnt");
            }
        } catch (SQLException e) {
            log4j.error("Db.rdRowNum( 异常", e);
            throw new RuntimeException(e);
        } finally {
            if (tmpRs != null) {
                try {
                    tmpRs.close();
                } catch (SQLException e) {
                    log4j.error("Db.rdRowNum( 异常", e);
                }
            }
        }
        return rowCount;
    }

    /**
     * Wraps sqlCmd.doCmd the same way as doSelRowNum, with the alias chosen by SsC.DB_type, and
     * binds sqlCmd's parameters; this binding also clears sqlCmd.nullParmList. Returns -1 when no
     * row comes back. SQL errors are logged and rethrown unchecked, close errors only logged.
     */
    private int doSelRowNumByC(SqlCmd sqlCmd) {
        //select somebody row num of the sqlCmd
        ResultSet tmpRs = null;
        PreparedStatement execPs = null;
        String sql = switch (SsC.DB_type) {
            case 1 -> "select count(*) as rowcnt from (" + sqlCmd.doCmd + ")subQuery";
            case 11 -> "select count(*) as rowcnt from (" + sqlCmd.doCmd + ")";
            default -> null;
        };
        int rowCount = -1;
        try {
            execPs = this.conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            wrStmtParm(execPs, sqlCmd);
            tmpRs = execPs.executeQuery();
            if (tmpRs.next()) {
                rowCount = tmpRs.getInt("rowcnt");
            }
        } catch (SQLException e) {
            log4j.error("Db.rdRowNumByC( 异常", e);
            throw new RuntimeException(e);
        } finally {
            if (tmpRs != null) {
                try {
                    tmpRs.close();
                } catch (SQLException e) {
                    log4j.error("Db.rdRowNumByC( 异常", e);
                }
            }
            if (execPs != null) {
                try {
                    execPs.close();
                } catch (SQLException e) {
                    log4j.error("Db.rdRowNumByC( 异常", e);
                }
            }
        }
        return rowCount;
    }

    /**
     * Binds the parameter named at each placeholder position, so a name used twice is bound at
     * both, using its type code: 1 string, 2 int, 3 long, 4 float, 5 double, 6 timestamp, 7 date.
     * Names in nullParmList are not bound at all, and any other code is skipped silently. A
     * non-null val must be exactly the Java type its code expects, or the cast throws
     * ClassCastException.
     */
    private void wrStmtParm(PreparedStatement stmt, SqlCmd sqlCmd) throws SQLException {
        // Position i+1 is taken from the i-th entry of parmNameList, so that list must follow the
        // placeholder order in doCmd. Each listed name needs an entry in parmMap, otherwise
        // reading sp throws NullPointerException.
        for (int i = 0; i < sqlCmd.parmNameList.size(); i++) {
            SqlParmB sp = sqlCmd.parmMap.get(sqlCmd.parmNameList.get(i));
            if (sqlCmd.nullParmList == null || !sqlCmd.nullParmList.contains(sp.name)) {
                int idx = i + 1;
                Object valueObj = sp.val;
                switch (sp.type) {
                    case 1:
                        if (valueObj == null) {
                            stmt.setNull(idx, Types.CHAR);
                        } else {
                            stmt.setString(idx, (String) valueObj);
                        }
                        break;

                    case 2:
                        if (valueObj == null) {
                            stmt.setNull(idx, Types.INTEGER);
                        } else {
                            stmt.setInt(idx, (Integer) valueObj);
                        }
                        break;

                    case 3:
                        // A null long is set with Types.INTEGER, the same SQL type that case 2
                        // uses.
                        if (valueObj == null) {
                            stmt.setNull(idx, Types.INTEGER);
                        } else {
                            stmt.setLong(idx, (Long) valueObj);
                        }
                        break;

                    case 4:
                        if (valueObj == null) {
                            stmt.setNull(idx, Types.FLOAT);
                        } else {
                            stmt.setFloat(idx, (Float) valueObj);
                        }
                        break;

                    case 5:
                        if (valueObj == null) {
                            stmt.setNull(idx, Types.DOUBLE);
                        } else {
                            stmt.setDouble(idx, (Double) valueObj);
                        }
                        break;

                    case 6:
                        if (valueObj == null) {
                            stmt.setNull(idx, Types.TIMESTAMP);
                        } else {
                            stmt.setTimestamp(idx, (Timestamp) valueObj);
                        }
                        break;

                    case 7:
                        if (valueObj == null) {
                            stmt.setNull(idx, Types.DATE);
                        } else {
                            stmt.setDate(idx, (Date) valueObj);
                        }
                        break;
                }
            }
        }
        // Because the list is cleared here, it covers one execution only; running the same SqlCmd
        // again binds every name.
        if (sqlCmd.nullParmList != null) {
            sqlCmd.nullParmList = null;
        }
    }

    /**
     * Leaves the cursor on row 1 with rowNum set, ready for loadPo, the rd*Col readers, toNext or
     * combColByRs.
     */
    public void doSel(String sql) throws SQLException {
        //select
        wrRs(this.rsStmt.executeQuery(sql));
    }

    /**
     * Closing the previous ps also closes the cursor it produced, so only one doSelByC cursor is
     * live at a time. The new statement stays open in ps because rs still depends on it.
     */
    public void doSelByC(SqlCmd sqlCmd) throws SQLException {
        //select
        if (ps != null) {
            ps.close();
        }
        ps = conn.prepareStatement(sqlCmd.doCmd, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        wrStmtParm(ps, sqlCmd);
        wrRs(ps.executeQuery());
    }

    /**
     * Moves the shared cursor and returns false once it is past the last row.
     */
    public boolean toNext() throws SQLException {
        return this.rs.next();
    }

    //method: use po(except doSelPoByC)
    public <T extends Po> T doSelPoById(long id, Class<T> clazz, Set<String> fieldNameSet) throws SQLException {
        // Builds an empty instance whose only value set here is the id, then selects by it;
        // reflection failures become an unchecked exception.
        try {
            T instance = Objects.requireNonNull(clazz).getDeclaredConstructor().newInstance();
            instance.wrIdVal(id);
            return doSelPoByPo(instance, fieldNameSet);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException |
                 InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new RuntimeException("实例化报错", e);
        }
    }

    /**
     * The id value is concatenated into the SQL text. A null fieldNameSet selects every column;
     * otherwise only the named columns are read, so loadPo fills just their setters. The object
     * passed in is filled and returned.
     */
    public <T extends Po> T doSelPoByPo(T objBean, Set<String> fieldNameSet) throws SQLException {
        //select
        String sql;
        if (fieldNameSet == null) {
            sql = "select * from " + objBean.tabName + " where " + objBean.idName + "=" + objBean.rdIdVal();
        } else {
            sql = "select " + String.join(",", fieldNameSet) + " from " + objBean.tabName + " where " +
                    objBean.idName + "=" + objBean.rdIdVal();
        }
        doSel(sql);
        loadPo(objBean);
        return objBean;
    }

    /**
     * inTxn is set only after executeUpdate succeeds; a failing statement is logged and rethrown,
     * leaving the flag as it was.
     */
    public int doMod(String sql) throws SQLException {
        int affectRows;
        try {
            affectRows = this.execStmt.executeUpdate(sql);
        } catch (SQLException e) {
            log4j.error("Db.doMod() 异常", e);
            throw e;
        }
        inTxn = true;
        return affectRows;
    }

    /**
     * try-with-resources closes the statement on every path. On success the affected row count is
     * logged together with the SQL text.
     */
    public int doModByC(SqlCmd sqlCmd) throws SQLException {
        //insert delete update
        try (PreparedStatement execPs = this.conn.prepareStatement(sqlCmd.doCmd, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            wrStmtParm(execPs, sqlCmd);
            int affectRows = execPs.executeUpdate();
            inTxn = true;
            SsLog.print("修改了 " + affectRows + " 行：SQL=" + sqlCmd.doCmd);
            return affectRows;
        } catch (SQLException e) {
            log4j.error("Db.doModByC( 异常", e);
            throw e;
        }
    }

    /**
     * Returns the new key, or throws SQLException when none could be read. SsC.DB_type 1 asks the
     * same connection for LAST_INSERT_ID(), the last auto-increment value of that session. Other
     * types request idColName as the generated-key column and read it only if the driver reports
     * generated-key support. If several keys come back, the last one wins.
     */
    public Long doInsByC(SqlCmd sqlCmd, String idColName) throws SQLException {
        ResultSet rs = null;
        PreparedStatement execPs = null;
        Long generatedId = null;
        try {
            SsLog.print("runMod(sqlCmd, idColName) 之 sqlCmd:" + sqlCmd.doCmd);
            if (SsC.DB_type == 1) {
                execPs = this.conn.prepareStatement(sqlCmd.doCmd);
            } else {
                execPs = this.conn.prepareStatement(sqlCmd.doCmd, new String[]{idColName});
            }
            wrStmtParm(execPs, sqlCmd);
            execPs.executeUpdate();
            inTxn = true;
            if (SsC.DB_type == 1) {
                String getIdSql = "SELECT LAST_INSERT_ID()";
                execPs = this.conn.prepareStatement(getIdSql);
                rs = execPs.executeQuery();
                while (rs.next()) {
                    generatedId = rs.getLong(1);
                }
            } else {
                DatabaseMetaData dmd = this.conn.getMetaData();
                try {
                    if (dmd.supportsGetGeneratedKeys()) {
                        rs = execPs.getGeneratedKeys();
                        while (rs.next()) {
                            generatedId = rs.getLong(1);
                        }
                    }
                } catch (Exception e) {
                    log4j.error("Db.doInsByC( 异常", e);
                    throw e;
                }
            }
        } catch (SQLException e) {
            log4j.error("Db.doInsByC( 异常", e);
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (execPs != null) {
                execPs.close();
            }
        }
        SsLog.print("runIns() 之 generatedId: " + generatedId);
        // Runs after the finally block, so the result set and statement are already closed when
        // this exception is thrown.
        if (generatedId == null) {
            throw new SQLException("无法获取触发器生成的ID值");
        }
        return generatedId;
    }

    /**
     * For fields {name, age} and table t this builds "insert into t (name,age)
     * values(:name,:age)"; both lists come from the same loop, so columns and placeholders line
     * up. wrSqlCmdParm reads the values through the object's getters, and the new key is written
     * back as the object's id. Closing ps ends any cursor left by doSelByC.
     */
    public Long doInsPo(Po objBean, Set<String> fieldNameSet) throws Exception {
        //insert
        StringBuilder sqlcmd = new StringBuilder("insert into ").append(objBean.tabName).append(" ");
        StringBuilder sqlInto = new StringBuilder("(");
        StringBuilder sqlValues = new StringBuilder(") values(");
        for (String fieldName : fieldNameSet) {
            sqlInto.append(fieldName).append(",");
            sqlValues.append(":").append(fieldName).append(",");
        }
        sqlValues.deleteCharAt(sqlValues.length() - 1).append(")");
        sqlInto.deleteCharAt(sqlInto.length() - 1);
        sqlcmd.append(sqlInto).append(sqlValues);
        if (ps != null) {
            ps.close();
        }

        SqlCmd sqlCmd = new SqlCmd(sqlcmd.toString());
        wrSqlCmdParm(objBean, fieldNameSet, sqlCmd);
        Long objBeanId = doInsByC(sqlCmd, objBean.idName);
        if (objBeanId != null) {
            objBean.wrIdVal(objBeanId);
        }
        return objBeanId;
    }

    /**
     * For fields {name, age}, id column id and id 5 this builds "update t set name=:name,age=:age
     * where id=5", with the values bound and the id concatenated. Returns the affected row count
     * from doModByC, which also sets inTxn.
     */
    public int doUpdPo(Po objBean, Set<String> fieldNameSet) throws SQLException {
        //update
        StringBuilder sqlcmd = new StringBuilder("update ").append(objBean.tabName).append(" set ");
        for (String fieldName : fieldNameSet) {
            sqlcmd.append(fieldName).append("=:").append(fieldName).append(",");
        }
        sqlcmd.deleteCharAt(sqlcmd.length() - 1);
        sqlcmd.append(" where ").append(objBean.idName).append("=").append(objBean.rdIdVal());
        if (ps != null) {
            ps.close();
        }
        SqlCmd sqlCmd = new SqlCmd(sqlcmd.toString());
        wrSqlCmdParm(objBean, fieldNameSet, sqlCmd);
        return doModByC(sqlCmd);
    }

    /**
     * Creates a blank instance only to carry the table, the id column and the id into doDelByPo.
     */
    public <T extends Po> int doDelById(long id, Class<T> clazz) throws Exception {
        T instance = Objects.requireNonNull(clazz).getDeclaredConstructor().newInstance();
        instance.wrIdVal(id);
        return doDelByPo(instance);
    }

    /**
     * Marks the transaction pending before the delete runs, so commit() will commit. The id is
     * concatenated into the SQL text, and the deleted row count is returned.
     */
    public int doDelByPo(Po objBean) throws Exception {
        //delete
        inTxn = true;
        String sqlcommand = "delete from " + objBean.tabName + " where " + objBean.idName + "=" + objBean.rdIdVal();
        return this.execStmt.executeUpdate(sqlcommand);
    }

    /**
     * The rd*Col readers use the current row of rs, so the cursor must be on a row, as doSel,
     * doSelByC or toNext leave it.
     */
    public String rdStrCol(String col) throws SQLException {
        //read column value in resultSet
        return this.rs.getString(col);
    }

    /**
     * Reads the column as text: SQL NULL, empty or blank text gives null, and text that is not a
     * whole int, such as 3.5, throws NumberFormatException.
     */
    public Integer rdIntCol(String col) throws SQLException {
        String str = this.rs.getString(col);
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return Integer.valueOf(str);
    }

    /**
     * getBoolean returns false for SQL NULL, so NULL and false cannot be told apart here.
     */
    public boolean rdBoolCol(String col) throws SQLException {
        return this.rs.getBoolean(col);
    }

    /**
     * Same text route as rdIntCol, using Long.valueOf.
     */
    public Long rdLongCol(String col) throws SQLException {
        //read column value in resultSet
        String str = this.rs.getString(col);
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return Long.valueOf(str);
    }

    /**
     * The column text is parsed by StrDate.toDate instead of being read as a JDBC date; blank text
     * gives null.
     */
    public Date rdDateCol(String col) throws SQLException, ParseException {
        //read column value in resultSet
        String str = this.rs.getString(col);
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return StrDate.toDate(str, null);
    }

    /**
     * The column text is parsed by StrDate.toTimestamp; blank text gives null.
     */
    public Timestamp rdTimestampCol(String col) throws Exception {
        //read column value in resultSet
        String str = this.rs.getString(col);
        if (StringUtils.isBlank(str)) {
            return null;
        }
        return StrDate.toTimestamp(str, null);
    }

    /**
     * SQL NULL gives an empty string instead of null; otherwise the whole CLOB is copied out, with
     * its length cast to int.
     */
    public String rdClobCol(String column) throws SQLException {
        //read column value in resultSet
        String result;
        if (rs.getObject(column) == null) {
            result = "";
        } else {
            Clob clob = rs.getClob(column);
            result = clob.getSubString(1, (int) clob.length());
        }
        return result;
    }

    /**
     * Setters are found once per simple class name and cached in AppB.poSetMethodMap. Columns are
     * walked from colCount down to 1 and matched by lowercased column name to a field key, and
     * columns without a setter are skipped. A failing setter call is logged and the rest of the
     * row still loads. The cursor must be on a row, and colCount must come from the same result
     * set, as wrRs sets it.
     */
    public void loadPo(Po anObjectBean) throws SQLException {
        //load current rs line into po
        String objName = anObjectBean.getClass().getSimpleName();
        Map<String, PoSetMethodB> setFuncMap = AppB.poSetMethodMap.get(objName);
        if (setFuncMap == null) {
            setFuncMap = rdSetMethodByPo(anObjectBean);
            AppB.poSetMethodMap.put(objName, setFuncMap);
        }
        ResultSetMetaData rsMetaData = this.rs.getMetaData();
        Object[] realParams = new Object[1];
        int i = this.colCount;
        for (; i > 0; i--) {
            String methodName = rsMetaData.getColumnName(i).toLowerCase();
            PoSetMethodB setFunc = setFuncMap.get(methodName);
            if (setFunc != null) {
                Object o;
                // These are the Po field codes from fieldTypeMap, not the binding codes of
                // wrStmtParm. The even codes 2 to 8 read primitives, so SQL NULL becomes 0, while
                // the odd codes 3 to 9 check getObject first and pass null. 12 and 13 turn a
                // boolean column into 1 or 0, with 12 mapping NULL to 0 and 13 mapping it to null.
                switch (setFunc.parmType) {
                    case 2:
                        o = this.rs.getInt(i);
                        break;
                    case 3:
                        o = this.rs.getObject(i) == null ? null : this.rs.getInt(i);
                        break;
                    case 4:
                        o = this.rs.getLong(i);
                        break;
                    case 5:
                        o = this.rs.getObject(i) == null ? null : this.rs.getLong(i);
                        break;
                    case 6:
                        o = this.rs.getFloat(i);
                        break;
                    case 7:
                        o = this.rs.getObject(i) == null ? null : this.rs.getFloat(i);
                        break;
                    case 8:
                        o = this.rs.getDouble(i);
                        break;
                    case 9:
                        o = this.rs.getObject(i) == null ? null : this.rs.getDouble(i);
                        break;
                    case 10:
                        o = this.rs.getTimestamp(i);
                        break;
                    case 51:
                        o = this.rs.getDate(i);
                        break;
                    case 12:
                        o = this.rs.getObject(i) != null && this.rs.getBoolean(i) ? 1 : 0;
                        break;
                    case 13:
                        o = this.rs.getObject(i) == null ? null : this.rs.getBoolean(i) ? 1 : 0;
                        break;
                    case 52:
                        // Code 52 copies the whole CLOB into a String, and NULL stays null.
                        Clob clob = this.rs.getClob(i);
                        o = clob == null ? null : clob.getSubString(1, (int) clob.length());
                        break;
                    // Any other code, including 1, is read with getString.
                    default:
                        o = this.rs.getString(i);
                }
                realParams[0] = o;
                try {
                    setFunc.method.invoke(anObjectBean, realParams);
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    log4j.error("Db.loadPo( 异常", e);
                }
            }
        }
    }

    /**
     * Only methods declared on the Po's own class are scanned, not inherited ones. A name starting
     * with set maps to its lowercased rest, so setUserName gives username, and is kept only if
     * fieldTypeMap has that key, whose code becomes parmType. Among overloads of one name, the one
     * scanned later replaces the earlier.
     */
    private Map<String, PoSetMethodB> rdSetMethodByPo(Po po) {
        Map<String, PoSetMethodB> result = new HashMap<>();
        Method[] methods1 = po.getClass().getDeclaredMethods();
        for (Method m : methods1) {
            String methodName = m.getName();
            if (methodName.startsWith("set")) {
                String fieldName = methodName.substring(3).toLowerCase();
                Integer fieldType = po.fieldTypeMap.get(fieldName);
                if (fieldType != null) {
                    PoSetMethodB setFunc = new PoSetMethodB();
                    setFunc.method = m;
                    setFunc.parmType = fieldType;
                    result.put(fieldName, setFunc);
                }
            }
        }
        return result;
    }

    /**
     * idName names a sequence read through dual; the value is fetched by label NEXTID, which
     * matches the alias nextid because JDBC column label lookup ignores case.
     */
    public long rdNextId(String idName) throws SQLException {
        //get the next autocreate id# from seq
        String sqlcommand = "select " + idName + ".nextval as nextid from dual";
        ResultSet tmpRs = this.execStmt.executeQuery(sqlcommand);
        tmpRs.next();
        long result = tmpRs.getLong("NEXTID");
        tmpRs.close();
        return result;
    }

    /**
     * Reads rowNum values starting from the current row, so call it straight after a select that
     * left the cursor on row 1. For values a, b and c the result is "a,b,c,"; no rows gives an
     * empty string, and a SQL NULL adds the text null.
     */
    public String combColByRs(String columnName) throws SQLException {
        //combinate someone field value into a string, sep by',' ATTENTION!!!!!!!!!EVERY VALUE END WITH','
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < this.rowNum; i++) {
            str.append(rdStrCol(columnName)).append(",");
            toNext();
        }
        return str.toString();
    }

    //method: transaction
    public void commit() throws SQLException {
        //commit the txn
        try {
            // Commits only when the connection is open and a write was recorded, and clears inTxn
            // either way. A failed commit is logged and rethrown, and inTxn then stays set.
            if (canMakeSure()) {
                this.conn.commit();
            }
            inTxn = false;
        } catch (SQLException e) {
            log4j.error("Db.commit() 异常", e);
            throw e;
        }
    }

    public void rollback() throws SQLException {
        //rollback the txn
        try {
            // Rolls back whenever the connection is open, whether or not inTxn was set.
            if (!isClose()) {
                this.conn.rollback();
            }
            inTxn = false;
        } catch (SQLException e) {
            log4j.error("Db.rollback() 异常", e);
            throw e;
        }
    }

    /**
     * A null connection counts as closed; a driver error from isClosed is rethrown unchecked.
     */
    public boolean isClose() {
        try {
            return this.conn == null || this.conn.isClosed();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike isClose, a driver error here is only logged and yields false.
     */
    public boolean canMakeSure() {
        boolean result = false;
        try {
            result = this.conn != null && !this.conn.isClosed() && inTxn;
        } catch (Exception e) {
            log4j.error("Db.canMakeSure() 异常", e);
        }
        return result;
    }
    //method: init, close


    public static Db makeConn() {
        // Returns null when getInstanceByConnType throws, so callers must check the result. On
        // success the instance is also passed to DbListener.addThreadDba.
        Db gdba = null;
        try {
            gdba = getInstanceByConnType(SsC.DB_jndi);
            DbListener.addThreadDba(gdba);
        } catch (Exception e) {
            log4j.error("Db.makeConn() 异常", e);
            if (gdba != null) {
                gdba.close();
            }
        }
        return gdba;
    }

    private static Db getInstanceByConnType(String dbName) {
        // With any SsC.DB_connType other than 2 the returned instance has no connection, and its
        // statements stay null. On failure the half-built instance is closed and the error is
        // rethrown unchecked.
        Db gdba = null;
        try {
            gdba = new Db();
            // DB_connType 2 uses a JNDI data source
            switch (SsC.DB_connType) {
                case 2 -> gdba.initByJndiName(dbName);
                default -> {
                }
            }
        } catch (Exception e) {
            log4j.error("Db.getInstanceByConnType( 异常", e);
            if (gdba != null) {
                gdba.close();
            }
            throw new RuntimeException(e);
        }
        return gdba;
    }

    private void initByJndiName(String jndiName) throws Exception {
        // close() first releases anything this instance already held, and it also calls
        // DbListener.removeGlobalDba for it. Auto-commit is switched off so writes wait for
        // commit(). Both statements are scrollable because wrRs counts rows by jumping to the last
        // row. On failure, whatever was opened is closed and nulled before rethrowing.
        try {
            this.close();
            DataSource ds = getDataSource(jndiName);
            this.conn = ds.getConnection();
            this.conn.setAutoCommit(false);
            this.rsStmt = this.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            this.execStmt = this.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        } catch (Exception e) {
            if (execStmt != null) {
                execStmt.close();
                execStmt = null;
            }
            if (rsStmt != null) {
                rsStmt.close();
                rsStmt = null;
            }
            if (conn != null) {
                conn.close();
                conn = null;
            }
            log4j.error("Db.initByJndiName() 异常", e);
            throw e;
        }
    }

    /**
     * Wraps a connection from the caller without changing its auto-commit setting. An init failure
     * is only logged and the Db is still returned; if statement creation failed, initByConnection
     * has already closed the supplied connection.
     */
    public static Db makeConn(Connection connection) {
        Db gdba = new Db();
        try {
            gdba.initByConnection(connection);
        } catch (Exception e) {
            log4j.error("Db.makeConn() 异常", e);
        }
        return gdba;
    }

    /**
     * The new instance uses the same connection, and so the same transaction, with statements of
     * its own so the two cursors do not disturb each other. A failure is logged and the partly
     * built instance is closed.
     */
    public static Db shareConn(Db sharedGdba) {
        Db gdba = null;
        try {
            gdba = new Db();
            gdba.shareConnectionWith(sharedGdba);
        } catch (Exception e) {
            log4j.error("Db.shareConn() 异常", e);
            if (gdba != null) {
                gdba.close();
            }
        }
        return gdba;
    }

    /**
     * Setting the source's inTxn lets the source's commit() commit writes made through either
     * instance. Release this instance with closeShare, not close, because close() rolls back and
     * closes the connection the two share.
     */
    private void shareConnectionWith(Db gdba) throws SQLException, Exception {
        if (this.conn != null && !this.conn.isClosed()) {
            this.close();
        }
        this.conn = gdba.conn;
        this.rsStmt = this.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        this.execStmt = this.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        gdba.inTxn = true;
    }

    /**
     * Takes ownership: a later close() of this Db rolls back and closes the supplied connection.
     */
    private void initByConnection(Connection connection) throws Exception {
        try {
            this.close();
            this.conn = connection;
            this.rsStmt = this.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            this.execStmt = this.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        } catch (Exception e) {
            if (execStmt != null) {
                execStmt.close();
                execStmt = null;
            }
            if (rsStmt != null) {
                rsStmt.close();
                rsStmt = null;
            }
            if (conn != null) {
                conn.close();
                conn = null;
            }
            log4j.error("Db.initByConnection() 异常", e);
            throw e;
        }
    }

    /**
     * Looks in DATA_SOURCE first and does the JNDI lookup only on a miss; with SsC.AS_type 1 the
     * name is resolved under java:comp/env. The lock is per instance while DATA_SOURCE is static,
     * so two instances can look up at once, and putIfAbsent followed by a read back makes both
     * return the value stored first. Lookup failures are rethrown unchecked.
     */
    private synchronized DataSource getDataSource(String jndiName) {
        return Optional.ofNullable(DATA_SOURCE.get(jndiName))
                .orElseGet(() -> {
                    try {
                        Context ctx = getInitialContext();
                        if (SsC.AS_type == 1) {
                            ctx = (Context) ctx.lookup("java:comp/env");
                        }
                        DataSource ds = (DataSource) ctx.lookup(jndiName);
                        DATA_SOURCE.putIfAbsent(jndiName, ds);
                        return DATA_SOURCE.get(jndiName);
                    } catch (Exception e) {
                        throw new RuntimeException("获取datasource失败", e);
                    }
                });
    }

    /**
     * Creates the InitialContext on the first call and keeps it in initialCtx for later calls; a
     * creation failure is rethrown unchecked.
     */
    private static Context getInitialContext() {
        return Optional.ofNullable(initialCtx)
                .orElseGet(() -> {
                    try {
                        return (initialCtx = new InitialContext());
                    } catch (Exception e) {
                        throw new RuntimeException("获取initialcontext失败", e);
                    }
                });
    }

    /**
     * Each getter is found by capitalizing the field name. A missing getter is logged and
     * rethrown unchecked. A name missing
     * from fieldTypeMap throws NullPointerException while unboxing.
     */
    private void wrSqlCmdParm(Po objBean, Set<String> fieldNameList, SqlCmd sqlCmd) {
        // Maps each Po field code to the SqlCmd writer of the matching kind: 12 and 13 go to
        // wrIntParm, matching the 1 or 0 that loadPo gives those fields, and 10 and 51 go to the
        // timestamp and date writers. A code with no case here writes no parameter for that field.
        Class<? extends Po> c = objBean.getClass();
        Object value = null;
        for (String fieldName : fieldNameList) {
            int columnType = objBean.fieldTypeMap.get(fieldName);
            try {
                Method m = c.getMethod("get" + StringUtils.capitalize(fieldName));
                value = m.invoke(objBean);
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException |
                     InvocationTargetException e) {
                log4j.error("Db.wrSqlCmdParm() 异常", e);
                throw new RuntimeException(e);
            }
            switch (columnType) {
                case 1:
                    sqlCmd.wrStrParm(fieldName, value);
                    break;
                case 2:
                case 3:
                case 12:
                case 13:
                    sqlCmd.wrIntParm(fieldName, value);
                    break;
                case 4:
                case 5:
                    sqlCmd.wrLongParm(fieldName, value);
                    break;
                case 6:
                case 7:
                    sqlCmd.wrFltParm(fieldName, value);
                    break;
                case 8:
                case 9:
                    sqlCmd.wrDblParm(fieldName, value);
                    break;
                case 10:
                    sqlCmd.wrTimeParm(fieldName, value);
                    break;
                case 51:
                    sqlCmd.wrDateParm(fieldName, value);
                    break;
            }
        }
    }

    /**
     * A fresh cursor is before the first row, so isAfterLast is false and the count runs: last()
     * then getRow() gives the total, say 25, and first() leaves the cursor on row 1 so loadPo can
     * read without next(). With no rows getRow() gives 0, so rowNum is 0. last() and first() need
     * a scrollable result set.
     */
    private void wrRs(ResultSet r) throws SQLException {
        if (this.rs != null) {
            this.rs.close();
        }
        this.rs = r;
        this.colCount = this.rs.getMetaData().getColumnCount();
        if (!this.rs.isAfterLast()) {
            this.rs.last();
            this.rowNum = this.rs.getRow();
            this.rs.first();
        }
    }

    /**
     * Every instance is registered with DbListener.addGlobalDba, even one that never gets a
     * connection; close() removes it.
     */
    public Db() {
        this.dbaId = AL.getAndIncrement();
        DbListener.addGlobalDba(this);
    }

    @Override
    public void close() {
        try {
            if (this.rs != null) {
                this.rs.close();
                this.rs = null;
            }
            if (this.ps != null) {
                this.ps.close();
                this.ps = null;
            }
            if (execStmt != null) {
                execStmt.close();
                execStmt = null;
            }
            if (rsStmt != null) {
                rsStmt.close();
                rsStmt = null;
            }
            if (this.conn != null) {
                if (!this.conn.isClosed()) {
                    this.conn.rollback();
                    this.conn.close();
                }
                this.conn = null;
            }
            DbListener.removeGlobalDba(this);
        } catch (SQLException e) {
            log4j.error("Db.close() 异常", e);
        }
    }

    public void closeShare() {
        // For an instance made by shareConn: closes this instance's cursor and statements and
        // drops its connection reference without rolling back or closing, so the connection and
        // its transaction stay with the owner.
        try {
            if (this.rs != null) {
                this.rs.close();
                this.rs = null;
            }
            if (execStmt != null) {
                execStmt.close();
                execStmt = null;
            }
            if (rsStmt != null) {
                rsStmt.close();
                rsStmt = null;
            }
            this.conn = null;
        } catch (SQLException e) {
            log4j.error("Db.closeShare() 异常", e);
        }
    }
}
