/*
 * Serves a dual-list picker that links rows of a source object to a parent record through the
 * current object's table, and also reorders rows by a sequence column. editDdp renders the page:
 * it fills request attributes with candidate rows (paged, minus those already linked) and with the
 * currently linked rows. searchPobjByA answers an Ajax search over a parent-level object. saveDdp
 * compares the submitted selection with the stored link rows, deletes or inserts links, then
 * renumbers them. Object and service metadata come from AppB.objMap and AppB.servMap; the field
 * obj and the request are shared by every action.
 */
package ss.ddp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.bpm.BpmU;
import ss.cb.CbU;
import ss.cmn.ds.DsU;
import ss.cmn.str.StrJson;
import ss.db.Db;
import ss.db.DbU;
import ss.db.Po;
import ss.db.SqlCmd;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.obj.ObjC;
import ss.obj.ObjFieldB;
import ss.obj.ObjU;
import ss.search.PagingB;
import ss.search.PagingU;
import ss.search.SearchItemCacheB;
import ss.search.SearchU;
import ss.serv.Serv;
import ss.serv.ServB;
import ss.serv.ServU;
import ss.user.UserRunB;

/**
 * Each action reads the current object name from obj and request data from this.req. Page actions
 * return "default_forward" after setting request attributes; searchPobjByA writes its result to
 * the response writer instead.
 */
public class DdpServ extends Serv {
    /**
     * Name of the current (link) object and the key used for AppB.objMap lookups. When it is
     * blank, editDdp, sortSeq and saveSeq store a message and stop early, and rdDdpParm returns
     * null.
     */
    private String obj;

    /**
     * Used only in the catch blocks of saveDdp and saveSeq, which log the exception before
     * rethrowing it.
     */
    private final static Logger log4j = LogManager.getLogger(DdpServ.class);

    /**
     * Fills the picker page's request attributes: parent search fields, candidate search fields,
     * the paged candidate list (ddpOptList), the already linked rows (selList) and the
     * save-service descriptor (ddpSaveServ). Every path, including each early exit for a missing
     * parameter, returns "default_forward".
     */
    public String editDdp() throws Exception {
        HttpServletRequest request=this.req;
        Gson gson=new Gson();
        Db gdba = this.fetchDba();

        if (StringUtils.isBlank(this.obj)) {
            SsLog.log("没找到 thisObj 参数");
            request.setAttribute("msg", "没找到 thisObj 参数");
            return "default_forward";
        }
        // Precondition: obj must be a key of AppB.objMap, because thisObj is dereferenced later
        // with no null test.
        ObjB thisObj = AppB.objMap.get(this.obj);

        String valStr = request.getParameter("ddpSrcObjName");
        if (StringUtils.isBlank(valStr)) {
            SsLog.log("没找到 ddpSrcObjName 参数");
            request.setAttribute("msg", "没找到 ddpSrcObjName 参数");
            return "default_forward";
        }
        ObjB srcObj = AppB.objMap.get(valStr);

        String srcTo = null;
        valStr = request.getParameter("ddpSrcTo");
        if (StringUtils.isNotBlank(valStr))
            srcTo = chkName(valStr);

        String srcObjFilter = null;
        valStr = request.getParameter("ddpSrcObjFilter");
        if (StringUtils.isNotBlank(valStr))
            srcObjFilter = valStr;

        String srcObjParentFilter = null;
        valStr = request.getParameter("ddpSrcObjParentFilter");
        if (StringUtils.isNotBlank(valStr))
            srcObjParentFilter = valStr;

        ObjB srcPobj = null;
        String srcPobjIdName = null;
        valStr = request.getParameter("ddpSrcPobjName");
        if (StringUtils.isNotBlank(valStr)) {
            // When no explicit parent id column is sent, the parent object's own idName is used as
            // the default.
            srcPobj = AppB.objMap.get(valStr);

            valStr = request.getParameter("ddpSrcPobjIdName");
            if (StringUtils.isNotBlank(valStr))
                srcPobjIdName = valStr;
            else 
                srcPobjIdName = srcPobj.idName;
        }

        String srcPobjFilter = null;
        valStr = request.getParameter("ddpSrcPobjFilter");
        if (StringUtils.isNotBlank(valStr))
            srcPobjFilter = valStr;

        String srcPobjParentFilter = null;
        valStr = request.getParameter("ddpSrcPobjParentFilter");
        if (StringUtils.isNotBlank(valStr))
            srcPobjParentFilter = valStr;

        ObjB tgtObj = null;
        valStr = request.getParameter("ddpTgtObjName");
        if (StringUtils.isNotBlank(valStr))
            tgtObj = AppB.objMap.get(valStr);

        // The parent search form leaves out the field named by srcPobjFilter, because
        // searchPobjByA fills that field's value from the parent record itself.
        if (srcPobj != null) {
            request.setAttribute("hasPobj", true);
            if (srcPobjFilter != null) {
                List<ObjFieldB> searchFieldList = new ArrayList<>();
                for (ObjFieldB field : srcPobj.searchFieldList) {
                    if (srcPobjFilter.equals(field.name)) 
                        continue;
                    searchFieldList.add(field);
                }
                request.setAttribute("pFieldList",searchFieldList);
            } else {
                 request.setAttribute("pFieldList",srcPobj.searchFieldList);
            }
        }

        // A service named srcObj.name + "_cx" must be registered. Its "filter" parameter is a JSON
        // object of fixed conditions that gets merged into the magic data.
        ServB srcServ = AppB.servMap.get(srcObj.name+"_cx");
        String srcServFilter = srcServ.parmMap.get("filter");

        Map<String,String> requestParam = SearchU.rdRequestParam(request);

        // The parent id column comes from the object named by the requestParentViewObject
        // parameter, not from thisObj.
        String parentIdName = this.rdParentIdNameByDdp(requestParam);
        // The ddp* settings are added only when non-null, so a later request sees the same
        // configuration this one was given.
        Map<String,String> magicData=rdMagicDataByDdp(false, parentIdName,srcObj, srcServFilter,requestParam, gson);
        magicData.put("ddpThisObjName", this.obj);
        magicData.put("ddpSrcObjName", srcObj.name);
        if (srcTo != null) {
            magicData.put("ddpSrcTo", srcTo);
        }
        if (srcObjFilter != null) {
            magicData.put("ddpSrcObjFilter", srcObjFilter);
        }
        if (srcObjParentFilter != null) {
            magicData.put("ddpSrcObjParentFilter", srcObjParentFilter);
        }

        if (srcPobj != null) {
            magicData.put("ddpSrcPobjName", srcPobj.name);
            magicData.put("ddpSrcPobjIdName", srcPobjIdName);
        }
        if (srcPobjFilter != null) {
            magicData.put("ddpSrcPobjFilter", srcPobjFilter);
        }
        if (srcPobjParentFilter != null) {
            magicData.put("ddpSrcPobjParentFilter", srcPobjParentFilter);
        }
        if (tgtObj != null) {
            magicData.put("ddpTgtObjName", tgtObj.name);
        }

        SearchU.wrCurrentService(false,parentIdName,magicData,requestParam,request,gson);

        // Three fields are left out of the user search form: srcObjFilter, srcPobjFilter and the
        // parent id column. The code fills their values itself, so the user cannot override them.
        List<ObjFieldB> searchFieldList = new ArrayList<>();
        for (ObjFieldB field : srcObj.searchFieldList) {
            if ((srcObjFilter != null && srcObjFilter.equals(field.name))
                || (srcPobjFilter != null && srcPobjFilter.equals(field.name))
                || (srcPobjIdName != null && srcPobjIdName.equals(field.name))){
            } else {
                searchFieldList.add(field);
            }
        }
        request.setAttribute("fieldsList",searchFieldList);

        SearchU.wrCadcadingNameAndCadcadingInputs(srcObj,request);
        SearchU.wrHasKeyWord(false,srcObj,request);

        // The parm JSON holds the same keys that rdDdpParm reads back: ddpPobjIdVal,
        // ddpSrcObjName, requestParentViewObject and, only in target mode, ddpTgtObjName.
        Map<String, String> saveServMap = new HashMap<>();
        saveServMap.put("name", thisObj.name+"_saveDdp");
        Map<String, String> reqParmMap = new HashMap<>();
        String parentIdVal = requestParam.get(parentIdName);
        reqParmMap.put("ddpPobjIdVal", parentIdVal);
        if (tgtObj != null) {
            reqParmMap.put("ddpTgtObjName", tgtObj.name);
        }
        reqParmMap.put("ddpSrcObjName", srcObj.name);
        reqParmMap.put("requestParentViewObject", requestParam.get("requestParentViewObject"));
        // The map is serialized here, before the puts below add more keys. Those later keys
        // therefore reach only the search query and never the save descriptor.
        saveServMap.put("parm", gson.toJson(reqParmMap));
        request.setAttribute("ddpSaveServ", saveServMap);

        // From here on reqParmMap holds the search parameters passed to makeSearchSqlCmd.
        reqParmMap.put(parentIdName, parentIdVal);
        if (srcPobj != null) {
            reqParmMap.put("ddpSrcPobjIdName", requestParam.get("ddpSrcPobjIdName"));
            // The value of ddpSelPobjId is stored under whatever column name ddpSrcPobjIdName
            // carries. makeWhereSqlByDdp then turns the chosen parent row into a condition on that
            // column.
            reqParmMap.put(requestParam.get("ddpSrcPobjIdName"), requestParam.get("ddpSelPobjId"));
        }
        reqParmMap.put("ssKeyword", requestParam.get("ssKeyword"));

        // Copies values only for the fields shown in the search form, leaving out the same three
        // fields skipped above.
        for (ObjFieldB field : srcObj.searchFieldList) {
            if ((srcObjFilter != null && srcObjFilter.equals(field.name))
                || (srcPobjFilter != null && srcPobjFilter.equals(field.name))
                || (srcPobjIdName != null && srcPobjIdName.equals(field.name))){
            } else {
                reqParmMap.put(field.name, requestParam.get(field.name));
            }
        }
        // The fixed filter value is read from the parent record. For example, with srcObjFilter
        // "a" and no parent filter, rdFilterValByPobj runs "select a from <parent table> where
        // <parent id>=:pobjidval" and stores the result under key "a".
        if (srcObjFilter != null) {
            String filter = srcObjFilter;
            if (srcObjParentFilter != null) { //--当前对象存在上级对象，要从上级对象获得上级对象的过滤值
                filter = srcObjParentFilter;
            }
            reqParmMap.put(srcObjFilter, this.rdFilterValByPobj(reqParmMap.get("requestParentViewObject"),filter,parentIdName,parentIdVal,gdba));
        }
        
        // The candidate id column is srcObj.idName. Passing thisObj makes the main SQL exclude ids
        // already linked under this parent.
        SqlCmd sqlCmd = this.makeSearchSqlCmd(srcObj,srcObj.idName,srcTo,srcObjFilter,srcPobj,srcPobjFilter,thisObj,tgtObj,null,reqParmMap);

        PagingB page = PagingU.rdPagingByReq(request);
        // A non-blank ssSearch marks a new search, so paging restarts at page 1 instead of keeping
        // the requested page.
        if (StringUtils.isNotBlank(requestParam.get("ssSearch")))
            page.pageNo = 1;
        request.setAttribute("ssPaging",page);

        List<Map<String,Object>> list = gdba.doSelMapListByPagingByC(sqlCmd,page);
        // When the name field has a cbName, each ddpdesc value is translated by CbU.transCb.
        // String.valueOf turns a null value into the text "null" before translation.
        if (srcObj.nameField.cbName != null) {
            for (Map<String,Object> row : list) {
                Object descVal = row.get("ddpdesc");
                row.put("ddpdesc",CbU.transCb(String.valueOf(descVal), srcObj.nameField.cbName));
            }
        }

        request.setAttribute("ddpOptList", list);

        // The linked-row query takes one of three shapes. With no srcTo and no parent object, it
        // joins the source table to thisObj's table on srcObj.idName. With a parent object, it
        // joins tgtObj instead, so tgtObj must be set. With srcTo, it joins tgtObj's table to
        // itself under the srcTo alias.
        StringBuilder sql = new StringBuilder("select ");
        if (srcTo == null) {
            if (srcPobj == null) {
                sql.append(thisObj.tabName).append(".").append(srcObj.idName).append(" ddpid,")
                    .append(srcObj.tabName).append(".").append(srcObj.nameField.name).append(" ddpdesc")
                    .append(" from ").append(srcObj.tabName).append(",").append(thisObj.tabName)
                    .append(" where ").append(srcObj.tabName).append(".").append(srcObj.idName)
                    .append("=").append(thisObj.tabName).append(".").append(srcObj.idName);
            } else {
                sql.append(thisObj.tabName).append(".").append(tgtObj.idName).append(" ddpid,")
                    .append(tgtObj.tabName).append(".").append(tgtObj.nameField.name).append(" ddpdesc")
                    .append(" from ").append(tgtObj.tabName).append(",").append(thisObj.tabName)
                    .append(" where ").append(tgtObj.tabName).append(".").append(tgtObj.idName)
                    .append("=").append(thisObj.tabName).append(".").append(tgtObj.idName);
            }
        } else {
            // Example with srcTo "p", tgtObj table T, id "tid" and name "nm": "select p.tid
            // ddpid,p.nm||'('||T.nm||')' ddpdesc from T p,T,<this table> where p.tid=T.pid".
            sql.append(srcTo).append(".").append(tgtObj.idName).append(" ddpid,")
                .append(srcTo).append(".").append(tgtObj.nameField.name).append("||'('||")
                .append(tgtObj.tabName).append(".").append(tgtObj.nameField.name).append("||')' ddpdesc")
                .append(" from ").append(tgtObj.tabName).append(" ").append(srcTo).append(",")
                .append(tgtObj.tabName).append(",").append(thisObj.tabName).append(" where ")
                .append(srcTo).append(".").append(tgtObj.idName).append("=").append(tgtObj.tabName)
                .append(".").append(srcTo).append("id");
        }
        // Every shape limits the rows to the current parent (:pobjidval) and to the listed JLZTM
        // codes on thisObj's table.
        sql.append(" and ")
            .append(thisObj.tabName).append(".").append(parentIdName).append("=:pobjidval").append(" and ")
            .append(thisObj.tabName).append(".").append("JLZTM in(1,21,51,22,25)");
        // Without a seqField the linked rows come back in no set order.
        if (thisObj.seqField != null) {
            sql.append(" order by ").append(thisObj.tabName).append(".").append(thisObj.seqField.name);
        }
        sqlCmd = new SqlCmd(sql.toString());
        // The parent id is bound from the raw request value under the same name used in the SQL
        // text.
        sqlCmd.wrLongParm("pobjidval", requestParam.get(parentIdName));
        request.setAttribute("selList", gdba.doSelMapListByC(sqlCmd));

        return "default_forward";
    }

    /**
     * Only pobjFieldName goes through chkName. The table and id column names come from callers,
     * which pass requestParentViewObject and rdParentIdNameByDdp's result. The value is read back
     * by column name with rdStrCol after the select.
     */
    private String rdFilterValByPobj(String pobjName,String pobjFieldName,String pobjIdName,String pobjIdVal,Db gdba) throws SQLException {
        String sql = "select " + chkName(pobjFieldName) + " from " + pobjName + " where " + pobjIdName + "=:pobjidval";
        SqlCmd sqlCmd = new SqlCmd(sql);
        sqlCmd.wrLongParm("pobjidval", pobjIdVal);
        gdba.doSelByC(sqlCmd);
        return gdba.rdStrCol(pobjFieldName);
    }

    /**
     * Ajax search over the parent-level object. The parm parameter carries the ddp* settings as a
     * JSON object and pobjSearchKey carries the user's search values. Parm must be present,
     * because Gson yields null for a null string and reqParmMap is used without a check.
     */
    public void searchPobjByA() throws Exception {
        HttpServletRequest request=this.req;
        Writer writer = this.fetchWriter();
        Db gdba = this.fetchDba();
        Gson gson=new Gson();

        String parmStr = request.getParameter("parm");
        Map<String, String> reqParmMap = gson.fromJson(
            parmStr, new TypeToken<Map<String, String>>(){}.getType()
        );

        ObjB srcPobj = AppB.objMap.get(reqParmMap.get("ddpSrcPobjName"));

        String valStr = request.getParameter("pobjSearchKey");
        Map<String, String> pobjSearchKeyMap = gson.fromJson(
            valStr, new TypeToken<Map<String, String>>(){}.getType()
        );

        String srcPobjFilter = null;
        valStr = reqParmMap.get("ddpSrcPobjFilter");
        if (StringUtils.isNotBlank(valStr))
            srcPobjFilter = valStr;

        // When a parent-level filter is set, its value is fetched from the parent record exactly
        // as editDdp does for srcObjFilter, and then stored under srcPobjFilter.
        if (srcPobjFilter != null) { //--上级也存在过滤条件
            String srcPobjParentFilter = null;
            valStr = reqParmMap.get("ddpSrcPobjParentFilter");
            if (StringUtils.isNotBlank(valStr))
                srcPobjParentFilter = valStr;

            String parentIdName = this.rdParentIdNameByDdp(reqParmMap);
            String parentIdVal = reqParmMap.get(parentIdName);
            String filter = srcPobjFilter;
            if (srcPobjParentFilter != null) {
                filter = srcPobjParentFilter;
            }
            reqParmMap.put(srcPobjFilter,this.rdFilterValByPobj(reqParmMap.get("requestParentViewObject"),filter,parentIdName,parentIdVal,gdba));
        }
        // No thisObj is passed, so no already-linked ids are excluded and :pobjidval is not bound.
        // The id column name comes from the request and is checked with chkName.
        SqlCmd sqlCmd = this.makeSearchSqlCmd(srcPobj,chkName(reqParmMap.get("ddpSrcPobjIdName")),null,srcPobjFilter,null,null,null,null,pobjSearchKeyMap,reqParmMap);

        // Unlike editDdp, this result is not paged; every matching row is returned.
        List<Map<String,Object>> result = gdba.doSelMapListByC(sqlCmd);
        if (srcPobj.nameField.cbName != null) {
            for (Map<String,Object> o : result) {
                Object descVal = o.get("ddpdesc");
                o.put("ddpdesc",CbU.transCb(String.valueOf(descVal), srcPobj.nameField.cbName));
            }
        }

        ServU.wrOkDataByAjax(result,writer);
    }

    /**
     * Saves the picker selection. It compares the submitted target ids with the link rows stored
     * under the parent, removes links that were deselected, inserts new ones, and rewrites the
     * sequence column when the object has one.
     */
    public String saveDdp() throws Exception {
        HttpServletRequest request = this.req;

        DdpRunB ddpParm = this.rdDdpParm(request);
        if (ddpParm == null) {
            SsLog.log("没找到 DDP 参数");
            request.setAttribute("msg","没找到 DDP 参数");
            return "default_forward";
        }
        // newDdp returns null when no custom class exists; the inserts below then skip initPo.
        Ddp ddp = this.newDdp(ddpParm.cobjName);

        String idListStr = request.getParameter("ddpSelectedId");
        List<Long> selIdList = null;
        // A null list from StrJson.rdListByKeyByArr means nothing was selected, and selIdList
        // stays null. Any ID that is not numeric makes Long.parseLong throw NumberFormatException.
        List<String> selIdStrList = StrJson.rdListByKeyByArr(idListStr,"ID");
        if (selIdStrList != null) {
            selIdList = selIdStrList.stream().map(Long::parseLong).toList();
        }

        // The work uses its own connection from Db.makeConn, not fetchDba, and calls commit only
        // after every step succeeds. On any exception it logs and rethrows, so commit is never
        // reached.
        try (Db gdba = Db.makeConn()) {
            String tgtObjIdName;
            // In many-to-many mode the link column is the target id; otherwise it is the source
            // object's id.
            if (ddpParm.tgtObjName != null) {
                tgtObjIdName = ddpParm.tgtObjIdName;
            } else {
                tgtObjIdName = ddpParm.srcObjIdName;
            }
            // Reads every link row under the parent, whatever its JLZTM value.
            String sql = "select JLZTM," + ddpParm.cobjIdName + "," + tgtObjIdName + " from " + ddpParm.cobjName
                        + " where " + ddpParm.pobjIdName + "=:qzid";
            SqlCmd sqlc = new SqlCmd(sql);
            sqlc.wrLongParm("qzid",ddpParm.pobjIdVal);
            gdba.doSelByC(sqlc);
                        
            List<Long> oldList = null;
            Map<Long,Map<Long,Integer>> oldMap = null;
            // The do/while reads the current row before calling toNext, so the first row is
            // handled without advancing first. oldMap maps each target id to a one-entry map of
            // link-row id to JLZTM. A duplicated target id replaces its earlier oldMap entry but
            // stays twice in oldList.
            if (gdba.rowNum > 0) {
                oldList = new ArrayList<>();
                oldMap = new HashMap<>();
                do {
                    oldList.add(gdba.rdLongCol(tgtObjIdName));
                    Map<Long,Integer> temp = new HashMap<>();
                    temp.put(gdba.rdLongCol(ddpParm.cobjIdName), gdba.rdIntCol("jlztm"));
                    oldMap.put(gdba.rdLongCol(tgtObjIdName),temp);
                } while (gdba.toNext());
            }

            // Nothing stored and nothing selected: there is no work, so the method stops before
            // any change.
            if (oldList == null && selIdList == null) {
                request.setAttribute("msg","没有数据");
                return "default_forward";
            }

            // Example: stored [5,7,9] and selected [7,9,11] give removeArray [5] and addArray
            // [11]. The iterator removal leaves oldList as [7,9], which the add loop then checks
            // against.
            List<Long> addArray = new ArrayList<>();
            List<Long> removeArray = new ArrayList<>();
            if (oldMap == null) {
                addArray = selIdList;
            } else {
                if (selIdList == null) {
                    removeArray = oldList;
                }
                else {
                    Iterator<Long> iter = oldList.iterator();
                    while (iter.hasNext()) {
                        Long oldId = iter.next();
                        if (!selIdList.contains(oldId)) {
                            removeArray.add(oldId);
                            iter.remove();
                        }
                    }
                    for (Long selId : selIdList) {
                        if (!oldList.contains(selId)) {
                            addArray.add(selId);
                        }
                    }
                }
            }

            ObjB vo = AppB.objMap.get(ddpParm.cobjName);
            // Even with no added or removed ids, an object with a seqField goes on, so a pure
            // reorder still rewrites the sequence.
            if (removeArray.isEmpty() && addArray.isEmpty() && vo.seqField == null) {
                request.setAttribute("msg","没有改变数据");
                return "default_forward";
            }

            // The session user supplies ryid for BpmU.saveSq and is also passed to
            // DbU.wrSsFieldByPo.
            UserRunB yh = (UserRunB)request.getSession().getAttribute("ssOrigUser");

            //--待删除
            for (Long ryid : removeArray) {
                // The single inner entry holds the link row's id (key) and its JLZTM (value).
                // JLZTM 1 deletes the row directly, with JLZTM=1 repeated in the WHERE clause.
                // JLZTM 51 loads the row by id and hands it to BpmU.saveSq with 51. Any other
                // JLZTM leaves the row untouched.
                int jlztm = DsU.rdMapByIdx(oldMap.get(ryid),0).getValue();
                long qzcyid = DsU.rdMapByIdx(oldMap.get(ryid),0).getKey();
                if (jlztm == 1) { //--直接删除
                    sql = "delete " + ddpParm.cobjName
                        + " where JLZTM=1 and " + ddpParm.pobjIdName + "=:qzid and " + tgtObjIdName + "=:ryid";
                    SqlCmd sqlcmd = new SqlCmd(sql);
                    sqlcmd.wrLongParm("qzid",ddpParm.pobjIdVal);
                    sqlcmd.wrLongParm("ryid",ryid);
                    gdba.doModByC(sqlcmd);
                } else if (jlztm == 51) {
                    Po bean = gdba.doSelPoById(qzcyid, vo.poClazz, null);
                    BpmU.saveSq(null,bean,vo,51,null,
                        yh.ryid,null,gdba,request);
                }
            }
            //--待添加
            for (Long ryid : addArray) {
                // fieldNameSet collects the columns the insert will write. initPo runs first, so
                // the parent id and target id written after it replace any values it set for those
                // two fields.
                Set<String> fieldNameSet = new HashSet<>();
                Po bean = (Po) vo.poClazz.getDeclaredConstructor().newInstance();
                if (ddp != null)
                    ddp.initPo(bean, fieldNameSet, ryid, gdba);
                DbU.wrPoField(ddpParm.pobjIdName,ddpParm.pobjIdVal, bean);
                fieldNameSet.add(ddpParm.pobjIdName);

                DbU.wrPoField(tgtObjIdName, ryid, bean);
                fieldNameSet.add(tgtObjIdName);

                DbU.wrSsFieldByPo(bean,fieldNameSet,yh,false);
                gdba.doInsPo(bean,fieldNameSet);
                // Each inserted row is then passed to BpmU.saveSq with 1, inside the same
                // connection and before the commit.
                BpmU.saveSq(null,bean,vo,1,null,
                    yh.ryid,null,gdba,request);
            }

            // The sequence follows the order of the submitted ids and is limited to this parent's
            // rows; when nothing was selected it is left alone.
            if (selIdList != null && vo.seqField != null) {
                this.updSelSeq(selIdList,ddpParm.cobjName,vo.seqField.name,tgtObjIdName,ddpParm.pobjIdName,ddpParm.pobjIdVal,gdba);
            }

            gdba.commit();
        } catch (Exception e) {
            log4j.error("DdpServ.saveDdp() 异常",e);
            throw e;
        }

        request.setAttribute("msg","保存成功");

        return "default_forward";
    }

    /**
     * Builds the service context map in three steps: requestParentViewObject if present, then
     * every entry of the filter JSON, then, for a single object, the values of pobjIdField and of
     * parentIdName. Later puts overwrite filter keys with the same name. parentIdName is added
     * only when viewob is not root and has that field.
     */
    public static Map<String, String> rdMagicDataByDdp(boolean isMultipleObject, String parentIdName,ObjB viewob, String filter, 
                                                        Map<String, String> requestParam, Gson gson){

        Map<String, String> magicData = new HashMap<>();
        String val = requestParam.get("requestParentViewObject");
        if (val != null) {
            magicData.put("requestParentViewObject", val);
        }

        if (StringUtils.isNotBlank(filter)) {
            Map<String, String> condition = gson.fromJson(filter,
                    new TypeToken<Map<String, String>>(){}.getType()
            );
            magicData.putAll(condition);
        }
        if (!isMultipleObject) {
            ObjFieldB pobjIdField = viewob.pobjIdField;
            if (pobjIdField != null) {
                magicData.put(pobjIdField.name,requestParam.get(pobjIdField.name));
            }
            if (!viewob.isRoot && viewob.fieldMap.containsKey(parentIdName)) {
                magicData.put(parentIdName,requestParam.get(parentIdName));
            }
        }

        return magicData;
    }

    /**
     * Merges the service's filter JSON into the parameter map, so its values override request
     * values with the same key.
     */
    private void loadSearchFilter(Map<String, String> requestParam, String filter, Gson gson) {
        if (StringUtils.isNotBlank(filter)) {
            Map<String, String> condition = gson.fromJson(filter,
                    new TypeToken<Map<String, String>>(){}.getType()
                );
            requestParam.putAll(condition);
        }
    }

    /**
     * Builds the candidate query. First the service filter is merged into reqParmMap, which
     * changes the caller's map. Next the and/or, null and in options are read, then the main SQL
     * is built, then the dynamic WHERE, then the ORDER BY. Parameters are bound on sqlCmd before
     * its text is set with init.
     */
    private SqlCmd makeSearchSqlCmd(ObjB searchObj,String searchIdName,
                                    String srcTo, String searchFilter, //-- srcPobj, srcPobjFilter：上级对象带出
                                    ObjB srcPobj, String srcPobjFilter, 
                                    ObjB thisObj, ObjB tgtObj, //-- 当前对象和目标关联对象
                                    Map<String,String> pobjSearchKeyMap, //-- 上级对象
                                    Map<String, String> reqParmMap) {

        Gson gson = new Gson();
        ServB srcServ = AppB.servMap.get(searchObj.name+"_cx");
        String srcServFilter = srcServ.parmMap.get("filter");

        String parentIdName = this.rdParentIdNameByDdp(reqParmMap);
        String parentIdVal = reqParmMap.get(parentIdName);

        this.loadSearchFilter(reqParmMap, srcServFilter, gson);

        Map<String, String> isAnd = SearchU.rdIsAnd(reqParmMap, gson);
        // Field conditions are joined with "and" when isAnd has no "all" entry or it is "1"; any
        // other value joins them with "or".
        boolean isAnd_all = StringUtils.isBlank(isAnd.get("all")) || "1".equals(isAnd.get("all"));

        List<String> isNull = SearchU.rdIsNull(reqParmMap, gson);
        List<String> isNotNull = SearchU.rdIsNotNull(reqParmMap, gson);
        Map<String, String> isNotIn = SearchU.rdIsNotIn(reqParmMap, gson);
        Map<String, String> isIn = SearchU.rdIsIn(reqParmMap, gson);

        SqlCmd sqlCmd = new SqlCmd();

        String sql = this.makeMainSqlByDdp(parentIdName,parentIdVal,thisObj,searchObj,searchIdName,srcTo,tgtObj,isNull,isNotNull,isIn,isNotIn);
        // Bound only when thisObj is given, matching makeMainSqlByDdp, which emits :pobjidval only
        // for a non-null cobj.
        if (thisObj != null)
            sqlCmd.wrLongParm("pobjidval", parentIdVal);

        SearchItemCacheB cache = new SearchItemCacheB();
        // The parent search keys are overlaid on a copy, so reqParmMap itself is not changed and
        // the overlay wins on shared keys.
        if (pobjSearchKeyMap == null) {
            cache.reqParmMap = reqParmMap;
        } else {
            Map<String, String> temp = new HashMap<>(reqParmMap);
            temp.putAll(pobjSearchKeyMap);
            cache.reqParmMap = temp;
        }
        cache.obj = searchObj;
        cache.pobjIdName = parentIdName;
        cache.isAnd_all = isAnd_all;
        cache.isAnd = isAnd;
        cache.orderField = searchObj.orderList;
        // 动态WHERE
        String where = this.makeWhereSqlByDdp(cache,searchFilter,srcPobj,srcPobjFilter,sqlCmd);
        // The dynamic conditions go in parentheses so that "or" joins inside them cannot loosen
        // the fixed "and" clauses of the main SQL.
        if (where != null)
            sql += " and (" + where + ")";

        sql += SearchU.makeOrderSql(cache);
        
        sqlCmd.init(sql);
        SsLog.print("certeria:" + sqlCmd.doCmd);

        return sqlCmd;
    }

    // 主SQL语句
    private String makeMainSqlByDdp(String parentIdName,String parentIdVal,
                                    ObjB cobj, //-- cobj：当前对象 
                                    ObjB searchObj,String searchIdName, //-- searchObj：搜寻对象;searchIdName：主键
                                    String srcTo, ObjB tgtObj,  //-- srcTo：目标 ; tgtObj：多对多
                                    List<String> isNull, List<String> isNotNull,
                                    Map<String, String> isIn, Map<String, String> isNotIn) {
        // Builds the SELECT, FROM and fixed WHERE clauses. Identifiers taken from object metadata
        // are appended as they are. Only the field names from isNull, isNotNull, isIn and isNotIn
        // pass through chkName, and only the isIn/isNotIn values pass through chkInList.
        StringBuilder sql = new StringBuilder("select ");
        if (srcTo == null) {
            // Without srcTo but with a target, ddpid is the target's id column read from the
            // search object's table.
            if (tgtObj != null) {
                sql.append(tgtObj.idName).append(" ddpid,")
                        .append(searchObj.nameField.name).append(" ddpdesc");
            } else {
                sql.append(searchIdName).append(" ddpid,")
                    .append(searchObj.nameField.name).append(" ddpdesc");
            }
            sql.append(" from ").append(searchObj.tabName).append(" where 1=1");
        } else {
            // The srcTo branch dereferences tgtObj, so callers must supply a target whenever they
            // pass srcTo.
            sql.append(srcTo).append(".").append(searchIdName).append(" ddpid,")
                    .append(srcTo).append(".").append(tgtObj.nameField.name).append("||'('||").append(tgtObj.tabName).append(".")
                    .append(searchObj.nameField.name).append("||')' ddpdesc")
                    .append(" from ").append(tgtObj.tabName).append(" ").append(srcTo).append(",").append(tgtObj.tabName).append(",")
                    .append(searchObj.tabName)
                    .append(" where ")
                    .append(srcTo).append(".").append(searchIdName).append("=").append(tgtObj.tabName).append(".").append(srcTo).append("id")
                    .append(" and ").append(tgtObj.tabName).append(".").append(searchIdName).append("=").append(searchObj.tabName).append(".").append(searchIdName);
        }
            
        // 1. cobjid not in 拼接
        if (srcTo == null) {
            // Drops ids already linked under the parent. Example with id "uid" and link table L: "
            // and uid not in(select uid from L where <parent id>=:pobjidval)".
            if (cobj != null) {
                if (tgtObj == null) {
                    sql.append(" and ").append(searchObj.idName).append(" not in(")
                        .append("select ").append(searchObj.idName).append(" from ").append(cobj.tabName);
                } else {
                    sql.append(" and ").append(tgtObj.idName).append(" not in(")
                    .append("select ").append(tgtObj.idName).append(" from ").append(cobj.tabName);
                }
                sql.append(" where ").append(parentIdName).append("=:pobjidval").append(")");
            }
        } else {
            if (cobj != null) {
                sql.append(" and ").append(srcTo).append(".").append(tgtObj.idName).append(" not in(")
                    .append("select ").append(tgtObj.idName).append(" from ").append(cobj.tabName)
                    .append(" where ").append(parentIdName).append("=:pobjidval").append(")");
            }
        }

        // 2. jlztm in
        if (srcTo == null)
            sql.append(" and ").append("JLZTM in(51,22,25)");
        else
            sql.append(" and ").append(searchObj.tabName).append(".").append("JLZTM in(51,22,25)");

        // 3. isNull 拼接
        for (String fieldName : isNull) {
            // Each listed field adds an "is null" test on the search table.
            sql.append(" and ").append(searchObj.tabName).append(".").append(chkName(fieldName)).append(" is null");
        }

        // 4. isNotNull 拼接
        for (String fieldName : isNotNull) {
            sql.append(" and ").append(searchObj.tabName).append(".").append(chkName(fieldName)).append(" is not null");
        }

        // 5. isNotIn 拼接
        for (Map.Entry<String, String> entry : isNotIn.entrySet()) {
            if (entry.getValue() != null) {
                // Space-separated values become a comma list; for example "3 4 5" becomes "3,4,5".
                // Entries whose value is null are skipped.
                String inValue = chkInList(entry.getValue());
                sql.append(" and ").append(searchObj.tabName).append(".").append(chkName(entry.getKey()))
                    .append(" not in(").append(inValue).append(")");
            }
        }

        // 6. isIn 拼接
        for (Map.Entry<String, String> entry : isIn.entrySet()) {
            if (entry.getValue() != null) {
                String inValue = chkInList(entry.getValue());
                sql.append(" and ").append(searchObj.tabName).append(".").append(chkName(entry.getKey()))
                    .append(" in(").append(inValue).append(")");
            }
        }
        
        return sql.toString();
    }

    /**
     * Returns null when no condition was added. count tracks how many conditions exist so that
     * each one after the first gets a connective.
     */
    private String makeWhereSqlByDdp(SearchItemCacheB cache,String searchFilter,
        ObjB srcPobj, String srcPobjFilter, SqlCmd sqlCmd) {
        StringBuilder whereString=new StringBuilder();
        int count = 0;

        // 1. ssKeyword 关键词拼接
        if (StringUtils.isNotBlank(cache.reqParmMap.get("ssKeyword"))) {
            if (cache.obj != null) {
                whereString.append(" (");

                int index = 0;
                // For each keyword field, the words are joined with "and"; the fields are joined
                // with "or". For example, "ab cd" over fields name and code gives ((name like
                // :name0 and name like :name1) or (code like :code0 and code like :code1)), with
                // each word bound as its own parameter.
                for (ObjFieldB field : cache.obj.keywordFieldList) {
                    if (index != 0) {
                        whereString.append(" or ");
                    }
                    whereString.append("(");
                    int c = 0;
                    for (String v : cache.reqParmMap.get("ssKeyword").split(" ")) {
                        if (c != 0) {
                            whereString.append(" and ");
                        }
                        whereString.append(cache.obj.tabName).append(".").append(field.name)
                                .append(" like '%'||:").append(field.name).append(c).append("||'%'");
                        sqlCmd.wrStrParm(field.name + c, v);
                        c++;
                    }
                    whereString.append(")");
                    index++;
                }
                whereString.append(")");
                count++;
            }
        }

        // 2. 组合后的 searchFilter 和 srcPobjFilter 拼接
        List<ObjFieldB> searchFieldList = new ArrayList<>();
        String idName = null;
        if (srcPobj != null)
            idName = cache.reqParmMap.get("ddpSrcPobjIdName");
        boolean containSearchFilter = false, containSrcPobjId = false;
        // The parent filter field is skipped. The search filter field and the parent id field are
        // appended when they are not already in the list, so their preset values always become
        // conditions.
        for (ObjFieldB field : cache.obj.searchFieldList) {
            if (srcPobjFilter != null && srcPobjFilter.equals(field.name)) { 
                continue;
            }
            if (searchFilter != null && searchFilter.equals(field.name)) {
                containSearchFilter = true;
            }
            if (idName != null && idName.equals(field.name)) {
                containSrcPobjId = true;
            }
            searchFieldList.add(field);
        }
        if (!containSearchFilter && searchFilter != null) {
            searchFieldList.add(cache.obj.fieldMap.get(searchFilter));
        }
        if (!containSrcPobjId && idName != null) {
            searchFieldList.add(srcPobj.fieldMap.get(idName));
        }

        for (ObjFieldB field : searchFieldList) {
            String propName = field.name;
            // The parent id column is skipped for non-root objects.
            if (!cache.obj.isRoot && propName.equals(cache.pobjIdName))
                continue;
            String propValue = cache.reqParmMap.get(propName);

            if (StringUtils.isNotBlank(propValue)) {
                int fieldType = field.type; 
                // The first condition gets a blank prefix; later ones use and/or according to
                // isAnd_all. The keyword block counts as a condition.
                String and = (count==0)?" ":" "+(cache.isAnd_all?"and":"or")+" ";
                // Numeric and boolean fields use exact equality. A value containing "." is bound
                // as a float, and any other value as a long.
                if(fieldType == ObjC.FIELD_numType || fieldType == ObjC.FIELD_boolType){
                    whereString.append(and).append(" (").append(cache.obj.tabName).append(".").append(propName).append("=:").append(propName).append(")");
                    if (propValue.contains("."))
                        sqlCmd.wrFltParm(propName, propValue);
                    else 
                        sqlCmd.wrLongParm(propName, propValue);
                } else if (fieldType == ObjC.FIELD_dateType || fieldType == ObjC.FIELD_timeType){
                    // Date and time fields are compared as text, after to_char with the field's
                    // own format.
                    whereString.append(and).append(" (").append("to_char(").append(cache.obj.tabName).append(".").append(propName)
                            .append(",'").append(field.fmt).append("')=:").append(propName).append(")");
                    sqlCmd.wrStrParm(propName, propValue);
                } else {
                    // Text fields add one like test per space-separated word. Words are joined
                    // with "and" only when isAnd has "1" for this field, otherwise with "or"; for
                    // example "x y" gives (f like :f0 or f like :f1).
                    whereString.append(and).append(" (");
                    int c = 0;
                    for (String v : propValue.split(" ")) {
                        if (c != 0) {
                            whereString.append(" ").append("1".equals(cache.isAnd.get(propName))?"and":"or").append(" ");
                        }
                        whereString.append(cache.obj.tabName).append(".").append(propName)
                                .append(" like '%'||:").append(propName).append(c).append("||'%'");
                        sqlCmd.wrStrParm(propName+c, v);
                        c++;
                    }
                    whereString.append(")");
                }

                count++;
            }
        }

        if (count == 0) {
            return null;
        }
        String wStr = whereString.toString();
        // Removes a leading " and" so the text does not open with a dangling connective.
        if (wStr.startsWith(" and"))
            return wStr.replaceFirst(" and","");
        return wStr;
    }

    /**
     * requestParentViewObject must name a registered object, because the lookup result is
     * dereferenced without a check.
     */
    private String rdParentIdNameByDdp(Map<String, String> reqParmMap) {
        String parentName = reqParmMap.get("requestParentViewObject");
        ObjB parentobj = AppB.objMap.get(parentName);
        return parentobj.idName;
    }

    /**
     * Accepts only names that SearchU.isSafeSqlName approves, and throws IllegalArgumentException
     * otherwise.
     */
    private static String chkName(String name) {
        if (!SearchU.isSafeSqlName(name))
            throw new IllegalArgumentException("invalid name: " + name);
        return name;
    }

    /**
     * Validates the space-separated items with SearchU.isSafeInValues and throws
     * IllegalArgumentException when they are rejected.
     */
    private static String chkInList(String val) {
        String[] items = val.split(" ");
        if (!SearchU.isSafeInValues(items))
            throw new IllegalArgumentException("invalid value: " + val);
        return String.join(",", items);
    }

    /**
     * Collects the save settings from obj and the request, returning null as soon as one required
     * value is blank or names an unknown object. A non-numeric ddpPobjIdVal throws
     * NumberFormatException instead of returning null.
     */
    private DdpRunB rdDdpParm(HttpServletRequest request) {
        DdpRunB ddpParm = new DdpRunB();
        
        if (StringUtils.isBlank(this.obj))
            return null;

        ddpParm.cobjName = this.obj;
        // For example, obj "grp" gives "grpid". The target id column is derived the same way
        // below.
        ddpParm.cobjIdName = ddpParm.cobjName + "id"; //--数据库中主对象主键标识，obj + "id"

        String val = request.getParameter("ddpSrcObjName");
        if (StringUtils.isBlank(val)) 
            return null;
        ObjB srcObj =AppB.objMap.get(val);
        if (srcObj == null)
            return null;
        ddpParm.srcObjName = srcObj.name;
        ddpParm.srcObjIdName = srcObj.idName;

        val = request.getParameter("requestParentViewObject");
        if (StringUtils.isBlank(val))
            return null;
        ObjB pobj = AppB.objMap.get(val);
        if (pobj == null)
            return null;
        ddpParm.pobjName = pobj.name;
        ddpParm.pobjIdName = pobj.idName;

        val = request.getParameter("ddpPobjIdVal");
        if (StringUtils.isBlank(val)) 
            return null;
        ddpParm.pobjIdVal = Long.parseLong(val);

        //--多对多标识
        val = request.getParameter("ddpTgtObjName");
        if (StringUtils.isNotBlank(val)) {
            ddpParm.tgtObjName = chkName(val);
            ddpParm.tgtObjIdName = ddpParm.tgtObjName + "id";
        }

        return ddpParm;
    }

    /**
     * The class name is built from the object name; for example "grp" gives "biz.grp.GrpDdp". Any
     * of the caught reflection failures returns null, so saveDdp runs without custom
     * initialization.
     */
    private Ddp newDdp(String cobjName) {
        try {
            Class<?> c = Class.forName(String.format("biz.%s.%sDdp",cobjName,StringUtils.capitalize(cobjName)));
            return (Ddp)c.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException |
                 IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Lists rows for the reorder page in their current sequence order. thisObj must have a
     * seqField, because its name is used unchecked. The parent condition and the CbU translation
     * are applied only when ObjU.rdPobjIdNameByReq returns a column.
     */
    public String sortSeq() throws Exception {
        HttpServletRequest request = this.req;
        Gson gson = new Gson();
        Db gdba = this.fetchDba();
        
        if (StringUtils.isBlank(this.obj)) {
            SsLog.log("没找到 thisObj 参数");
            request.setAttribute("msg","没找到 thisObj 参数");
            return "default_forward";
        }
        ObjB thisObj = AppB.objMap.get(this.obj);

        String parentIdName = ObjU.rdPobjIdNameByReq(thisObj,request);

        String sql = "select " + thisObj.idName + " seqid," + thisObj.nameField.name + " seqdesc from " + thisObj.tabName
                    + " where JLZTM not in(55,26)";
        if (parentIdName != null) {
            sql += " and " + parentIdName + "=:pobjidval";
        }
        sql += " order by " + thisObj.seqField.name;

        SqlCmd sqlCmd = new SqlCmd(sql);
        if (parentIdName != null) {
            sqlCmd.wrLongParm("pobjidval", request.getParameter(parentIdName));
        }
        List<Map<String,Object>> objList = gdba.doSelMapListByC(sqlCmd);
        if (objList.isEmpty()) {
            request.setAttribute("msg","没有记录");
            return "default_forward";
        }
        if (parentIdName != null && thisObj.nameField.cbName != null) {
            for (Map<String,Object> o : objList) {
                Object descVal = o.get("seqdesc");
                o.put("seqdesc",CbU.transCb(String.valueOf(descVal), thisObj.nameField.cbName));
            }
        }
        
        request.setAttribute("seqList",objList);
        // Names the service that saveSeq will serve, built from the object name plus "_saveSeq".
        request.setAttribute("seqSaveServ",thisObj.name+"_saveSeq");

        return "default_forward";
    }

    /**
     * Renumbers rows in the order of the submitted IDs. The ID list is parsed before obj is
     * checked, so bad IDs fail even when obj is blank.
     */
    public String saveSeq() throws Exception {
        HttpServletRequest request = this.req;

        String idList = request.getParameter("seqSelectedId");
        List<String> selIdStrList = StrJson.rdListByKeyByArr(idList, "ID");
        if (selIdStrList == null) {
            request.setAttribute("msg","没有记录");
            return "default_forward";
        }

        List<Long> selIdList = selIdStrList.stream().map(Long::parseLong).toList();

        if (StringUtils.isBlank(this.obj)) {
            SsLog.log("没找到 thisObj 参数");
            request.setAttribute("msg","没找到 thisObj 参数");
            return "default_forward";
        }
        ObjB thisObj = AppB.objMap.get(this.obj);

        try (Db gdba = Db.makeConn()) {
            // Passes no parent column, so each row is updated by its id alone.
            this.updSelSeq(selIdList,thisObj.tabName,thisObj.seqField.name,thisObj.idName,null,null,gdba);
            gdba.commit();
        } catch (Exception e) {
            log4j.error("DdpServ.saveSeq() 异常",e);
            throw e;
        }

        request.setAttribute("msg","保存成功");

        return "default_forward";
    }
    
    /**
     * One statement is rebound and run once per id, with the position counting from 1. For
     * example, [42,17,30] sets 42 to 1, 17 to 2 and 30 to 3. When pidName is set, pidVal is
     * written into the SQL text as a literal rather than bound.
     */
    private void updSelSeq(List<Long> selIdList,String tabName,String xhName,String idName,String pidName,Long pidVal,Db gdba) throws SQLException {
        String sql = "update " + tabName + " set " + xhName + "=:xh where ";
        if (pidName == null) {
            sql += idName + "=:id";
        } else {
            sql += idName + "=:id and " + pidName + "=" + pidVal;
        }
        SqlCmd sqlc = new SqlCmd(sql);
        
        int xh = 1;
        for (Long id : selIdList) {
            sqlc.wrIntParm("xh",xh);
            sqlc.wrLongParm("id",id);
            gdba.doModByC(sqlc);
            xh++;
        }
    }
}
