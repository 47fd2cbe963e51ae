/*
 * Builds the SQL text and bound parameters for a search over one object's table, and turns each
 * found row into the nested maps a results page displays. makeSqlCmd chains makeMainSql (scope,
 * record state and request filters spliced into the text), makeWhereSql (keyword and per-field
 * conditions bound as parameters) and makeOrderSql. makeParentSqlCmd and makeCatSqlCmd reuse
 * makeMainSql for tree levels and categories. The rd methods read request parameters, decoding
 * JSON for several, into maps and lists shaped like the isAnd, in, notIn and null-field data the
 * SQL builders read, and the wr methods store values as request attributes. The two result
 * builders read a SearchItemCacheB and return null after logging when anything throws.
 */
package ss.search;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.auth.RauthU;
import ss.ccp.CcpB;
import ss.ccp.CcpFieldB;
import ss.db.SqlCmd;
import ss.log.SsLog;
import ss.md.MdU;
import ss.obj.ObjB;
import ss.obj.ObjC;
import ss.obj.ObjFieldB;
import ss.obj.ObjFieldOrderB;
import ss.obj.ObjFuncB;
import ss.obj.ObjPageB;
import ss.obj.ObjU;
import ss.serv.ServTagB;
import ss.token.TokenU;
import ss.user.LoginU;
import ss.user.UserRunB;
import ss.user.UserU;

public class SearchU {
    private static final Logger log4j = LogManager.getLogger(SearchU.class);
    /**
     * makeMainSql gives the base text, whose conditions are joined with and. The where part is
     * wrapped in parentheses because it may join its clauses with or, which would otherwise bind
     * looser than the preceding and. makeWhereSql registers its bind values on sqlCmd while
     * building the text, and init then receives the finished statement. A null from makeWhereSql
     * means no condition is added.
     */
    public static SqlCmd makeSqlCmd(SearchItemCacheB cache) {
        SqlCmd sqlCmd = new SqlCmd();
        String sql = makeMainSql(cache);
        String where = makeWhereSql(cache, sqlCmd);
        if (where != null)
            sql += " and (" + where + ")";
        sql += makeOrderSql(cache);
        sqlCmd.init(sql);
        SsLog.print("certeria:" + sqlCmd.doCmd);
        return sqlCmd;
    }

    /**
     * Returns an empty string when there is no order field. Otherwise each ObjFieldOrderB goes
     * into the slot given by its 1-based no, so no must lie between 1 and the list size. Slots
     * left empty by duplicate numbers are skipped below.
     */
    public static String makeOrderSql(SearchItemCacheB cache) {
        if (cache.orderField == null || cache.orderField.isEmpty())
            return "";
        StringBuilder sql = new StringBuilder();
        String[] orderSql = new String[cache.orderField.size()];
        for (ObjFieldOrderB o : cache.orderField) {
            int index = o.no;
            index--;
            orderSql[index] = cache.obj.tabName + "." + o.field.name + " " + (o.isAsc ? "asc" : "desc")
                    + " nulls last";
        }
        sql.append(" order by ");
        for (String s : orderSql)
            if (s != null)
                sql.append(s).append(" ,");
        // Each entry is followed by " ," and only the last comma is cut off. Fields numbered 1 and
        // 2 give " order by T.A asc nulls last ,T.B desc nulls last " with a trailing space.
        return sql.substring(0, sql.length() - 1);
    }

    /**
     * Builds the condition text while writing every user value as a named bind on sqlCmd, and
     * counts the condition groups. The keyword group, when present, comes first: it joins fields
     * with or and the words inside one field with and. Search-field groups follow, each prefixed
     * with and or or according to cache.isAnd_all, except the first group written, which gets no
     * prefix.
     */
    public static String makeWhereSql(SearchItemCacheB cache, SqlCmd sqlCmd) {
        StringBuilder whereString = new StringBuilder();
        int count = 0;
        if (StringUtils.isNotBlank(cache.reqParmMap.get("ssKeyword")) && cache.obj != null) {
            whereString.append(" (");
            {
                int index = 0;
                for (ObjFieldB field : cache.obj.keywordFieldList) {
                    if (index != 0) {
                        whereString.append(" or ");
                    }
                    whereString.append("(");
                    {
                        int c = 0;
                        // The keyword is split on single spaces, and each word gets its own bind
                        // name made of kw_, the field name and the word's index. So "a b" binds
                        // kw_NAME0 and kw_NAME1, apart from a search field's NAME0. Two spaces in a
                        // row yield an empty word, and "like '%'||''||'%'" matches every non-null value.
                        for (String v : cache.reqParmMap.get("ssKeyword").split(" ")) {
                            if (c != 0)
                                whereString.append(" and ");
                            whereString.append(cache.obj.tabName).append(".").append(field.name).append(" like '%'||:kw_").append(field.name)
                                    .append(c).append("||'%'");
                            sqlCmd.wrStrParm("kw_" + field.name + c, v);
                            c++;
                        }
                    }
                    whereString.append(")");
                    index++;
                }
            }
            whereString.append(")");
            count++;
        }

        // For a non-root object the parent id field is left out here, because makeMainSql already
        // pins it to the requested parent.
        for (ObjFieldB field : cache.obj.searchFieldList) {
            String propName = field.name;
            if (!cache.obj.isRoot && propName.equals(cache.pobjIdName))
                continue;
            String propValue = cache.reqParmMap.get(propName);
            if (StringUtils.isNotBlank(propValue)) {
                int fieldType = field.type;
                // The joining word is empty only for the first group, so the text never begins
                // with and or or.
                String and = count == 0 ? "" : " " + (cache.isAnd_all ? "and" : "or") + " ";
                // Numeric and boolean fields use equality. A value containing a dot is bound as a
                // float and any other as a long, so "3" binds 3 and "3.5" binds 3.5.
                if (fieldType == ObjC.FIELD_numType || fieldType == ObjC.FIELD_boolType) {
                    whereString.append(and).append("(").append(cache.obj.tabName).append(".").append(propName).append("=:").append(propName)
                            .append(")");
                    if (propValue.contains(".")) {
                        sqlCmd.wrFltParm(propName, propValue);
                    } else
                        sqlCmd.wrLongParm(propName, propValue);

                } else if (fieldType == ObjC.FIELD_dateType || fieldType == ObjC.FIELD_timeType) {
                    // Date and time columns are turned into text with the field's fmt pattern and
                    // compared as strings, so the request value must be written in that same
                    // pattern.
                    whereString.append(and).append("(").append("to_char(").append(cache.obj.tabName).append(".").append(propName)
                            .append(",'").append(field.fmt).append("')=:").append(propName).append(")");
                    sqlCmd.wrStrParm(propName, propValue);
                } else {
                    // Other fields match by substring. The value is split on single spaces and
                    // each word binds as the field name plus its index. Words are joined with and
                    // when isAnd maps this field to "1", otherwise with or. For field NAME and
                    // value "x y" with no isAnd entry, the text is (T.NAME like '%'||:NAME0||'%'
                    // or T.NAME like '%'||:NAME1||'%').
                    whereString.append(and).append("(");
                    {
                        int c = 0;
                        for (String v : propValue.split(" ")) {
                            if (c != 0)
                                whereString.append(" ").append("1".equals(cache.isAnd.get(propName)) ? "and" : "or").append(" ");
                            whereString.append(cache.obj.tabName).append(".").append(propName).append(" like '%'||:").append(propName).append(c)
                                    .append("||'%'");
                            sqlCmd.wrStrParm(propName + c, v);
                            c++;
                        }
                    }
                    whereString.append(")");
                }
                count++;
            }

        }

        // No keyword and no non-blank search value means no where part at all, and makeSqlCmd then
        // adds nothing.
        if (count == 0)
            return null;
        String wStr = whereString.toString();
        if (wStr.startsWith(" and"))
            return wStr.replaceFirst(" and", "");

        return wStr;
    }

    // 只接受字段名形式的标识符，防止拼接注入
    public static boolean isSafeSqlName(String name) {
        // Matches the whole string against word characters (letters, digits, underscore) only.
        // Null, "" or a name with a dot or a space gives false.
        return name != null && name.matches("\\w+");
    }

    // 只接受数字或不含引号的单引号字符串，防止拼接注入
    public static boolean isSafeInValues(String[] values) {
        // Every value must be an optionally negative integer or decimal, such as -12 or 3.5, or a
        // single-quoted text containing no quote, such as 'ab'. One failing value makes the result
        // false, and an empty array gives true.
        for (String v : values)
            if (!v.matches("-?\\d+(\\.\\d+)?|'[^']*'"))
                return false;
        return true;
    }

    /**
     * Starts from the object's searchCobjSql and appends a condition directly after it, so that
     * prefix must end where a condition can begin. Values spliced into the text here, instead of
     * bound, come from the cache, from names and lists that passed isSafeSqlName and
     * isSafeInValues, or from a parent id checked as an integer.
     */
    private static String makeMainSql(SearchItemCacheB cache) {
        int managementOption = cache.scopeType;
        StringBuilder sql = new StringBuilder(cache.obj.searchCobjSql);
        // Exactly one scope branch runs. With no scope the filter is just (1=1). Otherwise
        // scopeType 2, 1, 55, 3 and 4 each pick fixed conditions, and only when none of these
        // matches do dataType, isBox and the default record-state list decide.
        if (!cache.hasScope) {
            sql.append("(1=1) ");
        } else if (managementOption == 2) {
            // A null bmid produces "GLBMID is null" rather than "=null", which would match no row.
            sql.append("(").append(cache.obj.tabName).append(".GLBMID ")
                    .append(cache.bmid == null ? " is null " : "=" + cache.bmid)
                    .append(" ) ");
            sql.append(" and ").append(cache.obj.tabName).append(".").append("JLZTM in(51,22,25)");
        } else if (managementOption == 1) {
            sql.append(" (").append(cache.obj.tabName).append(".CJRYID=").append(cache.ry.ryid).append(" ) ");
            sql.append(" and ").append(cache.obj.tabName).append(".").append("JLZTM in(51,22,25)");
        } else if (managementOption == 55) {
            sql.append(" (").append(cache.obj.tabName).append(".").append("JLZTM in(55,26)").append(" ) ");
        } else if (managementOption == 3) {
            // Keeps rows whose id appears as DXID in SQ entries with LCZTM 51 or 55 that have an
            // SH entry for this object name, with the current user as SHRYID and SHYJM other than
            // 1. idName is used here without the table prefix.
            sql.append(" (").append(cache.obj.idName).append(" in (").append("select DXID from SQ where LCZTM in(")
                    .append(51).append(",").append(55).append(")")
                    .append(" and SQID in(select SQID from SH where DXM='").append(cache.obj.name).append("'")
                    .append(" and SHYJM!=").append(1).append(" and SHRYID=").append(cache.ry.ryid).append(")) ")
                    .append(") ");
            sql.append(" and ").append(cache.obj.tabName).append(".").append("JLZTM in(51,22,25)");
        } else if (managementOption == 4) {
            sql.append(cache.obj.tabName).append(".").append("JLZTM=1");
        } else if (!cache.obj.isRoot && Arrays.asList(new String[]{"change", "bdplay"}).contains(cache.reqParmMap.get("dataType"))) {
            sql.append(" ").append(cache.obj.tabName).append(".").append("JLZTM not in(1,21)");
        } else if (cache.obj.isBox)
            sql.append(" ").append(cache.obj.tabName).append(".").append("JLZTM=1");
        else
            sql.append(" ").append(cache.obj.tabName).append(".").append("JLZTM in(51,22,25)");

        // Runs after, and independently of, the scope branch, so the department match is added
        // even when hasScope is false.
        if (cache.isDepartment) {
            sql.append(" and (").append(cache.obj.tabName).append(".GLBMID")
                    .append(cache.bmid == null ? " is null " : "=" + cache.bmid)
                    .append(" ) ");
        }
        // Names that fail isSafeSqlName are dropped silently, and the search continues without
        // that condition.
        for (String fieldName : cache.nullFieldNameList)
            if (isSafeSqlName(fieldName))
                sql.append(" and (").append(cache.obj.tabName).append(".").append(fieldName).append(" is null )");

        for (String fieldName : cache.notNullFieldNameList)
            if (isSafeSqlName(fieldName))
                sql.append(" and (").append(cache.obj.tabName).append(".").append(fieldName).append(" is not null )");

        // Each value is a space-separated list, so "1 2 'x'" becomes not in (1,2,'x'). A quoted
        // text with a space, such as 'a b', splits into 'a and b'. Both pieces fail the check, so
        // the whole entry is skipped. An empty string also fails and adds no condition.
        for (Map.Entry<String, String> entry : cache.notInMap.entrySet()) {
            if (entry.getValue() != null) {
                String[] values = entry.getValue().split(" ");
                if (!isSafeSqlName(entry.getKey()) || !isSafeInValues(values))
                    continue;
                String inValue = String.join(",", values);
                sql.append(" and (").append(cache.obj.tabName).append(".").append(entry.getKey()).append(" not in (").append(inValue).append(") )");
            }
        }

        // Uses the same splitting and checks as notInMap, producing an in list instead.
        for (Map.Entry<String, String> entry : cache.inMap.entrySet()) {
            if (entry.getValue() != null) {
                String[] values = entry.getValue().split(" ");
                if (!isSafeSqlName(entry.getKey()) || !isSafeInValues(values))
                    continue;
                String inValue = String.join(",", values);
                sql.append(" and (").append(cache.obj.tabName).append(".").append(entry.getKey()).append(" in (").append(inValue).append(") )");
            }
        }

        // The parent id is spliced without the table prefix. A value that is not an integer, or a
        // missing parameter, becomes the text null. In SQL "= null" matches no row, so such a
        // request returns nothing.
        if (!cache.obj.isRoot && cache.obj.fieldMap.containsKey(cache.pobjIdName)) {
            String pobjId = cache.reqParmMap.get(cache.pobjIdName);
            if (pobjId != null && !pobjId.matches("-?\\d+"))
                pobjId = null;
            sql.append(" and ").append(cache.pobjIdName).append("=").append(pobjId);
        }

        // Runs when dataType is update, change or bdplay; change is also the default that
        // rdRequestParam sets. Rows whose id has an SQ entry for this object name with LCZTM 1 are
        // left out.
        if (!cache.obj.isBox && seeAll(cache.reqParmMap))// 排除当前用户未处理的
            sql.append(" and ").append(cache.obj.idName).append(" not in (select DXID from SQ where DXM='").append(cache.obj.name).append("' and LCZTM=").append(1).append(")");

        return sql.toString();
    }

    /**
     * Restricts the base query to the children of one parent through cclParentField, or through
     * cclCatField when there is none. No keyword, search-field or order part is added. The id is
     * spliced as text, so a null parentid gives "= null" and no rows.
     */
    public static SqlCmd makeParentSqlCmd(SearchItemCacheB cache, Long parentid) {
        SqlCmd sqlCmd = new SqlCmd();
        String sql = makeMainSql(cache);
        String levelFieldName;
        if (cache.obj.cclParentField != null)
            levelFieldName = cache.obj.cclParentField.name;
        else
            levelFieldName = cache.obj.cclCatField.name;
        sql += " and (" + cache.obj.tabName + "." + levelFieldName + "=" + parentid + ") ";
        sqlCmd.init(sql);
        SsLog.print("level:" + sqlCmd.doCmd);
        return sqlCmd;
    }

    /**
     * Adds one equality per entry of childrenCondition, bound under "category" plus the field
     * name. A null value yields is null with no bind. Any key with a non-null value must be
     * present in fieldMap, because its type and fmt are read. Types 11 and 3 compare to_char of
     * the column in fmt, so their values must be in that text form.
     */
    public static SqlCmd makeCatSqlCmd(SearchItemCacheB cache, Map<String, String> childrenCondition) {
        SqlCmd sqlCmd = new SqlCmd();
        StringBuilder sql = new StringBuilder(makeMainSql(cache));
        for (Map.Entry<String, String> entry : childrenCondition.entrySet()) {
            ObjFieldB ff = cache.obj.fieldMap.get(entry.getKey());
            String valuekey = "category" + entry.getKey();
            String valueName = cache.obj.tabName + "." + entry.getKey();
            if (entry.getValue() == null) {
                sql.append(" and (").append(valueName).append(" is null) ");
                continue;
            }
            if (ff.type == 11 || ff.type == 3)
                valueName = "to_char(" + valueName + ",'" + ff.fmt + "')";
            sql.append(" and (").append(valueName).append("=:").append(valuekey).append(") ");

            sqlCmd.wrStrParm(valuekey, entry.getValue());
        }
        sqlCmd.init(sql.toString());
        SsLog.print("category:" + sqlCmd.doCmd);

        return sqlCmd;
    }

    /**
     * 检查是否是显示全部
     *
     * @param requestParam
     * @return true查看全部 false只是查看用户的数据
     */
    public static boolean seeAll(Map<String, String> requestParam) {
        // The double negation changes nothing. The result is false for any other dataType and for
        // a missing one.
        String dataType = requestParam.get("dataType");

        return !!("update".equals(dataType) || "change".equals(dataType)
                || "bdplay".equals(dataType));
    }

    /**
     * Builds only the third section, from the row's groupField values looked up through the view
     * object's field definitions, plus index, id, pid and uniqueId. Values of isDate39 fields pass
     * through toPlayDescByFieldVal, and all other values are kept raw.
     */
    public static Map<String, Object> SearchItemAbstract_searchItemResult(SearchItemB item, SearchItemCacheB cache) {
        try {
            Map<String, Object> row = item.rowData;

            ObjB viewob = cache.obj;
            List<List<Map<String, Object>>> third = new LinkedList<>();
            List<ObjFieldB> targetFields = new ArrayList<>();
            for (ObjFieldB f : item.groupField) {
                ObjFieldB fi = viewob.fieldMap.get(f.name);
                targetFields.add(fi);
            }
            third.add(new LinkedList<>());
            int rNum = 0;
            int rowcount = 0;
            for (ObjFieldB f : targetFields) {
                Object value = row.get(f.name);
                Map<String, Object> temp = new HashMap<>();

                temp.put("value", f.isDate39 ? ObjU.toPlayDescByFieldVal(value, f) : value);
                temp.put("field", f);

                // rowcount is raised before the test. Fields 1 to 9 land in list 0, the tenth
                // field starts list 1, and each later list holds up to 10 fields. Blank values
                // still count toward a chunk but are not added to it.
                if (++rowcount >= 10) {
                    rNum++;
                    third.add(new LinkedList<>());
                    rowcount = 0;

                }

                if (value != null && !StringUtils.isBlank(value.toString()))
                    third.get(rNum).add(temp);
            }

            Map<String, Object> temp = new HashMap<>();

            // third is null whenever list 0 is empty, even when a later list has entries, for
            // example nine blank fields followed by one filled field.
            temp.put("third", third.isEmpty() || third.get(0).isEmpty() ? null : third);
            temp.put("index", item.id);

            temp.put("id", generalId(item.id, cache));
            temp.put("pid", generalId(item.pid, cache));
            temp.put("uniqueId", item.uniqueId);

            return temp;

        } catch (Exception e) {
            log4j.error("SearchU.SearchItemAbstract_searchItemResult() 异常", e);
            return null;
        }

    }

    /**
     * Builds the display map for one row: thumbnail, first (the name field), second (abstract or
     * body text), third (category fields), and a service map holding the permission state and the
     * play, edit or change buttons the user may use. It returns null to skip a row in record state
     * 55 unless dataType is update, change or bdplay, and also returns null after logging any
     * exception.
     */
    public static Map<String, Object> SearchItemNormal_searchItemResult(SearchItemB item, SearchItemCacheB cache) {
        try {

            boolean nonePlay = cache.nonePlay;
            boolean noManage = cache.hasScope;
            boolean noneChange = cache.noneChange;
            UserRunB ry = cache.ry;
            List<ObjFuncB> nofuncList = cache.nofuncList;
            Map<String, List<ObjFieldB>> TypeNoField = cache.TypeNoField;
            boolean isFulltext = cache.isFulltext;
            boolean isMultipleObject = cache.isMultipleObject;

            Map<String, Object> row = item.rowData;

            Map<String, Object> searchData = item.searchData;
            Map<String, Object> serviceParam = item.serviceParamData;
            // magicData is merged into the item's own serviceParamData map. That map, as JSON,
            // becomes the param of every button built below.
            serviceParam.putAll(cache.magicData);
            String dxm = item.ssObjName;
            String idName = item.ssObjIdName;
            Long sjdxid = item.sjdxid;
            Long dxid = item.ssObjId;
            // With hasScope false the record state is taken as 51, so every later state check
            // treats the row as state 51.
            Integer jlztm = noManage ? item.jlztm.intValue() : 51;
            ObjB viewob = item.viewobject;
            Map<String, Object> first = new HashMap<>();
            Map<String, Object> second = new HashMap<>();
            Map<String, Object> service = new HashMap<>();
            Map<String, Object> thumbnail = new HashMap<>();
            List<List<Map<String, Object>>> third = new LinkedList<>();

            try {
                ObjFieldB thumbnailField = viewob.thnField;
                if (thumbnailField != null && row.get(thumbnailField.name) != null) {
                    thumbnail.put("value", row.get(thumbnailField.name));
                    thumbnail.put("field", thumbnailField);
                }
            } catch (Exception e) {
                log4j.error("SearchU.SearchItemAbstract_searchItemResult( 异常", e);
            }

            if (viewob.nameField != null) {
                first.put("value", row.get(viewob.nameField.name));
                first.put("field", viewob.nameField);
            }
            if (jlztm.equals(55)) {
                String dataType = cache.reqParmMap.get("dataType");
                if (!"update".equals(dataType) && !"change".equals(dataType) && !"bdplay".equals(dataType)) {
                    SsLog.print("跳过2" + dxid);
                    return null;
                }

            }

            // Only state values 1 and 2 allow play, and only 2 allows the edit and change branch.
            int state = RauthU.chkRauth(viewob, dxid, row, cache.gdba, jlztm, cache.qCheck,
                    cache.dataMap);
            SsLog.print(dxid + "--" + state + " " + jlztm + " " + ry.bmid);
            service.put("state", state);

            ObjFuncB playFunction = viewob.funcMap.get("play");
            ObjFuncB changeFunction = viewob.funcMap.get("chg");
            ObjFuncB chgCobjFunc = viewob.funcMap.get("chgCobj");
            ObjFuncB updateFunction = viewob.funcMap.get("edit");

            Map<String, Object> wholeMap = new HashMap<>();
            wholeMap.put("thisbeanmap", row);
            // Play permission is checked at state 51 whatever the row's own state. An MD request
            // also gets the id name, the id value and ssServ.
            if (!nonePlay && (state == 1 || state == 2) && playFunction != null
                    && UserU.chkSauthByLogin(playFunction.servName, playFunction.name, 51, cache.request)) {
                Map<String, Object> play;
                if (MdU.isReqByMd(cache.request)) {
                    play = ObjU.makeFuncMap(playFunction, viewob, wholeMap, true);
                    play.put("param_name", idName);
                    play.put("param_value", dxid);
                    play.put("ssServ", play.get("service"));

                } else
                    play = ObjU.makeFuncMap(playFunction, viewob, wholeMap, false);

                if (play != null) {
                    play.put("title", ObjU.makeTitleByMap(playFunction, viewob, row));
                    play.put("param", new Gson().toJson(serviceParam));
                    service.put("play", play);
                }

            }


            // This variable holds the single main action. The play map built above stays in
            // service.play and is not a button.
            Map<String, Object> play = null;
            // Box objects always offer edit when they define it and the user has the right.
            if (viewob.isBox && updateFunction != null
                    && UserU.chkSauthByLogin(updateFunction.servName, updateFunction.name, jlztm, cache.request)) {
                play = ObjU.makeFuncMap(updateFunction, viewob, wholeMap, false);
                play.put("title", ObjU.makeTitleByMap(updateFunction, viewob, row));
                play.put("param", new Gson().toJson(serviceParam));
                play.put("function", updateFunction);
                service.put("update", play);
            } else if (!noneChange && state == 2 && !cache.isviewService) {
                if (!viewob.isRoot && jlztm == 1 && updateFunction != null
                        && UserU.chkSauthByLogin(updateFunction.servName, updateFunction.name, jlztm, cache.request)) {
                    play = ObjU.makeFuncMap(updateFunction, viewob, wholeMap, false);
                    play.put("title", ObjU.makeTitleByMap(updateFunction, viewob, row));
                    play.put("param", new Gson().toJson(serviceParam));
                    play.put("function", updateFunction);
                    service.put("update", play);
                } else if ((jlztm == 51 || jlztm == 55) && (
                        (changeFunction != null &&
                                UserU.chkSauthByLogin(changeFunction.servName, changeFunction.name, jlztm, cache.request)) || (
                                chgCobjFunc != null &&
                                        UserU.chkSauthByLogin(chgCobjFunc.servName, chgCobjFunc.name, jlztm, cache.request))
                )) {
                    if (changeFunction == null ||
                            !UserU.chkSauthByLogin(changeFunction.servName, changeFunction.name, jlztm, cache.request))
                        changeFunction = chgCobjFunc;
                    // State 55 always uses the submRes function in place of the one chosen above.
                    if (jlztm == 55)
                        changeFunction = viewob.funcMap.get("submRes");
                    play = ObjU.makeFuncMap(changeFunction, viewob, wholeMap, false);
                    play.put("title", ObjU.makeTitleByMap(changeFunction, viewob, row));
                    play.put("param", new Gson().toJson(serviceParam));
                    play.put("function", changeFunction);
                    if (MdU.isReqByMd(cache.request)) {
                        play.put("param_name", idName);
                        play.put("param_value", dxid);
                        play.put("ssServ", play.get("service"));

                    }
                }
            }
            List<Map<String, Object>> itemButtonList = new ArrayList<>();
            // Extra nofuncList buttons are added only when there is a main action, each after its
            // own permission check at the row's state. All of them share the btnID "no-Button"
            // plus the item id. service.btnID is set only when at least one extra button passed
            // its check.
            if (play != null) {
                play.put("functionName", ((ObjFuncB) play.get("function")).name);
                play.put("btnID", "no-Button" + item.id);
                itemButtonList.add(play);
                if (nofuncList != null) {
                    for (ObjFuncB nofun : nofuncList) {
                        if (!UserU.chkSauthByLogin(nofun.servName, nofun.name, jlztm, cache.request)) {
                            SsLog.print("nofunction not permission:" + nofun.name);
                            continue;
                        }
                        // Extra buttons are built from cache.obj with no row map, while the main
                        // action uses viewob and the row.
                        Map<String, Object> m = ObjU.makeFuncMap(nofun, cache.obj, null, false);
                        m.put("functionName", m.get("name"));
                        m.put("param", new Gson().toJson(serviceParam));
                        m.put("btnID", "no-Button" + item.id);
                        itemButtonList.add(m);
                    }
                    if (itemButtonList.size() > 1)
                        service.put("btnID", "no-Button" + item.id);
                }
            }
            service.put("btnList", itemButtonList.isEmpty() ? null : itemButtonList);

            // change holds the same map as the first button, or null when there is none.
            service.put("change", play);

            // The abstract is read from the row and the body from searchData.
            ObjFieldB abstractField = viewob.absField;
            ObjFieldB bodyField = viewob.bodyField;
            Object abstractFieldValue = abstractField == null ? null : row.get(abstractField.name);
            Object bodyFieldValue = bodyField == null ? null : searchData.get(bodyField.name);

            String v1 = ObjU.toPlayDescByFieldVal(abstractFieldValue, abstractField);

            String v2 = bodyFieldValue == null ? null : bodyFieldValue.toString();
            // 非全文检索且单对象时，内容取自行数据
            if (!isFulltext && !isMultipleObject) {
                bodyFieldValue = bodyField == null ? null : row.get(bodyField.name);
                v2 = ObjU.toPlayDescByFieldVal(bodyFieldValue, bodyField);
            }

            // The abstract wins when it is non-blank, and the body is used otherwise. Either is
            // cut to its first 145 characters, so a 200-character abstract is stored as characters
            // 0 to 144. In full-text or multi-object searches the body is the raw searchData text,
            // not converted for display.
            if (StringUtils.isNotBlank(v1)) {

                second.put("value", v1);
                second.put("field", abstractField);
                second.put("isAbstract", true);

                if (v1.length() > 145)
                    second.put("value", v1.subSequence(0, 145));

            } else if (StringUtils.isNotBlank(v2)) {

                second.put("value", v2);
                second.put("field", bodyField);
                second.put("isBody", true);

                if (v2.length() > 145)
                    second.put("value", v2.subSequence(0, 145));
            }

            // TypeNoField is shared through the cache across items, so the category field list is
            // looked up once per object name and reused for later rows.
            if (TypeNoField.get(viewob.name) == null) {
                List<ObjFieldB> targetFields = viewob.catFieldList;
                TypeNoField.put(viewob.name, targetFields);
            }
            List<ObjFieldB> targetFields = TypeNoField.get(viewob.name);
            third.add(new LinkedList<>());
            int rNum = 0;
            int rowcount = 0;
            // Uses the same chunking as the abstract builder. Fields with a cbName keep their raw
            // value, and all others pass through toPlayDescByFieldVal.
            for (ObjFieldB f : targetFields) {
                Object value = row.get(f.name);
                Map<String, Object> temp = new HashMap<>();

                temp.put("value", StringUtils.isBlank(f.cbName) ? ObjU.toPlayDescByFieldVal(value, f) : value);
                temp.put("field", f);

                if (++rowcount >= 10) {
                    rNum++;
                    third.add(new LinkedList<>());
                    rowcount = 0;

                }

                if (value != null && !StringUtils.isBlank(value.toString()))
                    third.get(rNum).add(temp);
            }

            Map<String, Object> temp = new HashMap<>();
            temp.put("thumbnail", thumbnail.isEmpty() ? null : thumbnail);
            temp.put("first", first.isEmpty() ? null : first);
            temp.put("second", second.isEmpty() ? null : second);
            temp.put("third", third.isEmpty() || third.get(0).isEmpty() ? null : third);
            temp.put("index", item.id);
            temp.put("ssObjName", dxm);
            temp.put("ssObjId", dxid);
            temp.put("sjdxid", sjdxid);
            temp.put("service", service);
            // The whole row is also stored under the object's own name, next to the fixed keys.
            temp.put(dxm, row);
            temp.put("id", generalId(item.id, cache));
            temp.put("pid", generalId(item.pid, cache));
            temp.put("uniqueId", item.uniqueId);

            return temp;
        } catch (Exception e) {
            log4j.error("SearchU.SearchItemNormal_searchItemResult( 异常", e);
            return null;
        }
    }

    /**
     * 把pageNo和ID拼到一起
     *
     * @param id
     * @param cache
     * @return
     */
    private static String generalId(Long id, SearchItemCacheB cache) {
        // Prefixes the id with the current page number and a dot, so page 3 and id 42 give "3.42".
        // A null id stays null.
        if (id == null)
            return null;
        String currentpageno = String.valueOf(cache.paging.pageNo);

        return currentpageno + "." + id;
    }

    /**
     * 判断此 @param plugin 是否在@param wholeMap 中有效
     *
     * @param plugin
     * @param wholeMap
     * @return
     */
    public static boolean matchPluginFilter(ObjPageB plugin, Map<String, Object> wholeMap) {

        // Returns false when wholeMap has no request or the session has no ssUser. Otherwise the
        // user is turned into a map, and the plugin matches when ObjU.matchPluginFilterNum returns
        // more than zero. getSession() with no argument creates a session when none exists.
        HttpServletRequest request = (HttpServletRequest) wholeMap.get("request");
        if (request == null) {
            SsLog.print("matchPluginFilter:request is null");
            return false;
        }

        UserRunB ry = (UserRunB) request.getSession().getAttribute("ssUser");
        if (ry == null) {
            SsLog.print("matchPluginFilter:ry is null");
            return false;
        }

        return ObjU.matchPluginFilterNum(plugin, LoginU.toMapByUserRunB(ry, true)) > 0;
    }

    /**
     * 填充前台是否有关键字查询的按钮的标识
     *
     * @param isMultipleObject
     * @param viewob
     * @param request
     */
    public static void wrHasKeyWord(boolean isMultipleObject, ObjB viewob, HttpServletRequest request) {
        boolean hasKeyWord;
        // Multi-object searches always show the keyword control, and single-object searches show
        // it only when the object has keyword fields.
        if (isMultipleObject)
            hasKeyWord = true;
        else
            hasKeyWord = !viewob.keywordFieldList.isEmpty();
        request.setAttribute("hasKeyWord", hasKeyWord);

    }

    /**
     * 填充前台要触发级联查询的名字的集合和字段的集合
     *
     * @param viewob
     * @param request
     */
    public static void wrCadcadingNameAndCadcadingInputs(ObjB viewob, HttpServletRequest request) {
        // Collects the cascade names, plus the distinct input field names of each cascade used by
        // a search field, kept as a map from each name to itself. A missing Ccp definition ends
        // the method before either attribute is set, so the fields handled earlier are dropped
        // too.
        List<String> cadcadingName = new ArrayList<>();
        Map<String, String> cadcadingInput = new HashMap<>();
        for (ObjFieldB f : viewob.searchFieldList) {
            if (f.ccName != null) {
                CcpB cascading = AppB.ccpMap.get(f.ccName);
                if (cascading == null) {
                    SsLog.log("XXXXXXXX，没找到 Ccp 定义：" + f.ccName);
                    return;
                }
                cadcadingName.add(cascading.name);
                for (CcpFieldB inp : cascading.combField.fieldList) {
                    cadcadingInput.put(inp.name, inp.name);
                }
            }
        }
        request.setAttribute("cadcadingInputs", cadcadingInput);
        request.setAttribute("cadcadingName", cadcadingName);
    }

    /**
     * 获取当前前台页面的service和dest
     *
     * @param isMultipleObject
     * @param parentIdName
     * @param magicData
     * @param requestParam
     * @param request
     * @param gson
     */
    public static void wrCurrentService(boolean isMultipleObject, String parentIdName, Map<String, String> magicData, Map<String, String> requestParam,
                                        HttpServletRequest request, Gson gson) {
        // A token that TokenU.rdServTag resolves supplies service and dest. ssServ and ssDest are
        // read only when it returns null.
        String tokenStr = requestParam.get("ssToken");// 有token的话就不需要传service和dest了
        ServTagB tokenEntry = TokenU.rdServTag(tokenStr);
        Map<String, String> currentService = new HashMap<>();
        if (tokenEntry != null) {
            currentService.put("service", tokenEntry.servName);
            currentService.put("dest", tokenEntry.dest);
        } else {
            String serviceName = requestParam.get("ssServ");
            String outputComponent = requestParam.get("ssDest");
            currentService.put("service", serviceName);
            currentService.put("dest", outputComponent);
        }
        // Only single-object searches get a param JSON: a copy of magicData plus the parent id
        // when parentIdName is non-blank, dataType, and isReady set to "1". Multi-object searches
        // leave param out.
        if (!isMultipleObject) {
            Map<String, Object> p = new HashMap<>(magicData);
            if (StringUtils.isNotBlank(parentIdName)) {
                p.put(parentIdName, requestParam.get(parentIdName));
            }
            p.put("dataType", requestParam.get("dataType"));
            p.put("isReady", "1");
            currentService.put("param", gson.toJson(p));
        }

        request.setAttribute("currentService", currentService);
    }

    /**
     * 获取filter请求参数中的magicData
     *
     * @param isMultipleObject
     * @param parentIdName
     * @param viewob
     * @param filter
     * @param requestParam
     * @param gson
     */
    public static Map<String, String> rdMagicData(boolean isMultipleObject, String parentIdName, ObjB viewob, String filter, Map<String, String> requestParam,
                                                  Gson gson) {
        // Collects the values passed back with each action: requestParentViewObject when given,
        // every key of the filter JSON object, and, for single-object searches, the parent-id
        // fields.
        Map<String, String> magicData = new HashMap<>();
        String val = requestParam.get("requestParentViewObject");
        if (val != null)
            magicData.put("requestParentViewObject", val);

        // The filter is also merged into requestParam, changing the caller's map. Later lookups,
        // including the parent ids below, therefore see filter values, and these override request
        // values with the same name. For the filter {"A":"1"}, both maps get A = 1.
        if (StringUtils.isNotBlank(filter)) {
            Map<String, String> condition = gson.fromJson(filter, new TypeToken<Map<String, String>>() {
            }.getType());
            requestParam.putAll(condition);
            magicData.putAll(condition);

        }

        if (!isMultipleObject) {
            if (viewob.pobjIdField != null) {
                magicData.put(viewob.pobjIdField.name, requestParam.get(viewob.pobjIdField.name));
            }
            // The parent id is copied only for a non-root object whose fields include
            // parentIdName.
            if (!viewob.isRoot && viewob.fieldMap.containsKey(parentIdName)) {

                magicData.put(parentIdName, requestParam.get(parentIdName));
            }
        }
        return magicData;
    }

    /**
     * 获取字段间的关系（是and还是or）
     *
     * @param requestParam
     * @param gson
     * @return
     */
    public static Map<String, String> rdIsAnd(Map<String, String> requestParam, Gson gson) {
        // A blank isAnd parameter gives an empty map. Otherwise it is a JSON object such as
        // {"NAME":"1"}, the form makeWhereSql reads from cache.isAnd, where "1" joins that field's
        // words with and and any other value means or.
        Map<String, String> isAnd = new HashMap<>();
        String isAndStr = requestParam.get("isAnd");
        if (StringUtils.isNotBlank(isAndStr)) {
            isAnd = gson.fromJson(isAndStr, new TypeToken<Map<String, String>>() {
            }.getType());
        }
        return isAnd;
    }

    /**
     * 获取 @param requestParam 中为空字段
     *
     * @param requestParam
     * @param gson
     * @return
     */
    public static List<String> rdIsNull(Map<String, String> requestParam, Gson gson) {
        // A blank null parameter gives an empty list. Otherwise it must be a JSON array of field
        // names such as ["A","B"], the form makeMainSql uses for its is null checks; a value that
        // is not an array makes Gson throw.
        List<String> isNull = new ArrayList<>();
        String isNullStr = requestParam.get("null");
        if (StringUtils.isNotBlank(isNullStr)) {
            isNull = gson.fromJson(isNullStr, new TypeToken<List<String>>() {
            }.getType());
        }
        return isNull;
    }

    /**
     * 获取 @param requestParam 中非空字段
     *
     * @param requestParam
     * @param gson
     * @return
     */
    public static List<String> rdIsNotNull(Map<String, String> requestParam, Gson gson) {
        // Works like rdIsNull but reads the notNull parameter, for the is not null checks.
        List<String> isNotNull = new ArrayList<>();
        String isNotNullStr = requestParam.get("notNull");
        if (StringUtils.isNotBlank(isNotNullStr)) {
            isNotNull = gson.fromJson(isNotNullStr, new TypeToken<List<String>>() {
            }.getType());
        }
        return isNotNull;
    }

    /**
     * 获取 @param requestParam 中字段的包含关系
     *
     * @param requestParam
     * @param gson
     * @return
     */
    public static Map<String, String> rdIsIn(Map<String, String> requestParam, Gson gson) {
        // The in parameter is a JSON object from field name to a space-separated value list, such
        // as {"A":"1 2"}, which makeMainSql turns into A in (1,2).
        Map<String, String> isIn = new HashMap<>();
        String isInStr = requestParam.get("in");
        if (StringUtils.isNotBlank(isInStr)) {
            isIn = gson.fromJson(isInStr, new TypeToken<Map<String, String>>() {
            }.getType());
        }
        return isIn;
    }

    /**
     * 获取 @param requestParam 中字段的不包含关系
     *
     * @param requestParam
     * @param gson
     * @return
     */
    public static Map<String, String> rdIsNotIn(Map<String, String> requestParam, Gson gson) {
        // Works like rdIsIn but reads the notIn parameter, for not in lists.
        Map<String, String> isNotIn = new HashMap<>();
        String isNotInStr = requestParam.get("notIn");
        if (StringUtils.isNotBlank(isNotInStr)) {
            isNotIn = gson.fromJson(isNotInStr, new TypeToken<Map<String, String>>() {
            }.getType());
        }
        return isNotIn;
    }

    /**
     * 获取当前view对象的上级对象的idName
     *
     * @param isMultipleObject
     * @param viewob
     * @param request
     * @return
     */
    public static String rdParentIdName(boolean isMultipleObject, ObjB viewob, HttpServletRequest request) {
        // Returns "" for multi-object searches and for root objects, and wrCurrentService treats
        // that blank value as no parent.
        String parentIdName = "";
        if (!isMultipleObject && !viewob.isRoot) {
            parentIdName = ObjU.rdPobjIdNameByReq(viewob, request);
        }
        return parentIdName;
    }

    /**
     * 获取map类型的请求参数
     *
     * @return
     */
    public static Map<String, String> rdRequestParam(HttpServletRequest request) {
        Map<String, String> requestParam = new HashMap<>();

        // Only the first value of each repeated parameter is kept. A missing or blank dataType
        // becomes change, so by default seeAll is true and makeMainSql applies its SQ exclusion.
        request.getParameterMap().forEach((k, v) -> requestParam.put(k, v[0]));
        if (StringUtils.isBlank(requestParam.get("dataType")))
            requestParam.put("dataType", "change");
        return requestParam;
    }

}
