/*
 * Gathers the object layer's constants: record-status codes, SQL conditions built from them,
 * field-type and disclosure codes, function and child-table keys, and fixed function-name lists.
 * The condition strings are concatenated once at class load, e.g. JLZT_inUseStr becomes JLZTM
 * in(51,22,25) and JLZT_inEditStr becomes JLZTM=1, so changing a status code changes every
 * fragment built from it. The name lists come from List.of, so they are immutable and throw
 * NullPointerException from contains(null). The lists overlap: add is in the subpage and title
 * lists, and baseInfo is in the subpage and no-title lists.
 */
package ss.obj;

import java.sql.Timestamp;
import java.util.List;

/**
 * 对象常量类
 */
public class ObjC {
    //行最大数
    public static final int ROW_maxNum = 100;
    //摘要最大播放长度
    public static final int ABS_maxPlayLen = 145;

    //请求，当前功能,并获得的Bean的Map,插件关键字Map,插件定义Map;令牌
    public static final String
            WHOLE_MAP_REQUEST = "request",
            WHOLE_MAP_THISFUNCTION = "thisfunction",
            WHOLE_MAP_THIS_BEAN_MAP = "thisbeanmap",
            WHOLE_MAP_PLUGIN_KEY_MAP = "pluginkeymap",
            WHOLE_MAP_PLUGIN_DEF_MAP = "plugindefmap",
            WHOLE_MAP_TOKEN = "token";

    //记录状态
    public static final int
            JLZT_inEdit = 1,
            JLZT_inAddChk = 21,
            JLZT_inChgChk = 22,
            JLZT_inSusChk = 25,
            JLZT_inResChk = 26,

            JLZT_inUse = 51,
            JLZT_inSus = 55,
            JLZT_onFile = 81;

    //记录状态查询条件
    public static final String
            JLZT_hasStr = "JLZTM in(" + JLZT_inEdit + "," + JLZT_inAddChk + "," + JLZT_inUse + "," + JLZT_inChgChk + "," + JLZT_inSusChk + ")",
            JLZT_inUseStr = "JLZTM in(" + JLZT_inUse + "," + JLZT_inChgChk + "," + JLZT_inSusChk + ")",
            JLZT_inUseAndInChkStr = "JLZTM in(" + JLZT_inAddChk + "," + JLZT_inUse + "," + JLZT_inChgChk + "," + JLZT_inSusChk + ")",
            JLZT_notInUseStr = "JLZTM in(" + JLZT_inEdit + "," + JLZT_inSus + "," + JLZT_inAddChk + ")",
            JLZT_notInEditStr = "JLZTM not in(" + JLZT_inEdit + "," + JLZT_inAddChk + ")",
            JLZT_inChkStr = "JLZTM not in(" + JLZT_inUse + "," + JLZT_inSus + ")",
            JLZT_notInChkStr = "JLZTM in(" + JLZT_inUse + "," + JLZT_inSus + ")",
            JLZT_inEditStr = "JLZTM=" + JLZT_inEdit,
            JLZT_inSusStr = "JLZTM in(" + JLZT_inSus  +"," + JLZT_inResChk+ ")",
            JLZT_notInSusStr = "JLZTM not in(" + JLZT_inSus + "," + JLZT_inResChk+")";

    /**
     * Returns true for every status except JLZT_inUse (51) and JLZT_inSus (55), so JLZT_inEdit (1)
     * and JLZT_onFile (81) also give true. This matches JLZT_inChkStr, which expands to JLZTM not
     * in(51,55); e.g. 22 gives true and 51 gives false.
     */
    public static boolean isInChkJLZT(int jlzt) {
        return jlzt != JLZT_inUse && jlzt != JLZT_inSus;//使用中的记录和挂死的记录
    }

    //数据公开方式
    public static final int
            XXGKFS_pers = 1,//不公开，内部使用
            XXGKFS_pub = 11,//完全公开,永久公开
            XXGKFS_site = 51;

    //数据类别
    public static final int FIELD_txtType = 1;//文本类型
    /**
     * The type codes are distinct consecutive ints from 1 to 12, so a new type needs an unused
     * number.
     */
    public static final int FIELD_numType = 2;//数值类型
    public static final int FIELD_timeType =3;//时间类型
    public static final int FIELD_boolType=4;//布尔类型
    public static final int FIELD_imgType = 5;//图片类型
    public static final int FIELD_img1Type = 6;//图片头像类型
    public static final int FIELD_pwdType = 7;//密码类型
    public static final int FIELD_htmlType = 8;//HTML类型
    public static final int FIELD_cmsType = 9;//cms类型资源
    public static final int FIELD_longTxtType = 10;//长文本类型
    /**
     * FIELD_dateType and FIELD_date39Type share a description but are separate codes, 11 and 12,
     * so a check against one does not match the other.
     */
    public static final int FIELD_dateType = 11;//日期类型
    public static final int FIELD_date39Type = 12;//日期类型

    //字段序号名
    public static final String
            FIELD_no = "ssFieldNo";

    //功能:功能关键字/功能播放描述
    public static final String
            FUNC_searchName = "search",

            FUNC_playName = "play",
            FUNC_playPobjName = "playPobj",
            FUNC_infoName = "info",
            FUNC_baseInfoName = "baseInfo",

            FUNC_prtName = "prt",

            FUNC_chgInfoName = "chgInfo",
            FUNC_chkChgName = "chkChg",
            FUNC_chgName = "chg",
            FUNC_chgCobjName = "chgCobj",
            FUNC_chgCobjBaseInfoName = "chgCobjBaseInfo",
            FUNC_chgBaseInfoName = "chgBaseInfo",
            FUNC_saveBaseInfoChgName = "saveBaseInfoChg",

            FUNC_addName = "add",
            FUNC_rcptName = "rcpt",

            FUNC_editDdpName = "editDdp",
            FUNC_editDdpDesc = "拖放选择",
            FUNC_sortSeqName = "sortSeq",
            FUNC_sortSeqDesc = "排序",

            FUNC_editName = "edit",
            FUNC_editBaseInfoName = "editBaseInfo",
            FUNC_saveBaseInfoName = "saveBaseInfo",

            FUNC_delName = "del",
            FUNC_delChildChgName = "delChildChg",

            FUNC_submAddName = "submAdd",
            FUNC_submChgName = "submChg",
            FUNC_submSusName="submSus",
            FUNC_submResName = "submRes",

            FUNC_agrCcName = "agrCc",
            FUNC_agrAddName = "agrAdd",
            FUNC_agrChgName = "agrChg",
            FUNC_agrSusName = "agrSus",
            FUNC_agrResName = "agrRes",
            FUNC_rejAddName = "rejAdd",
            FUNC_rejChgName = "rejChg",
            FUNC_rejSusName = "rejSus",
            FUNC_rejResName = "rejRes",

            FUNC_impName = "imp",
            FUNC_expName = "exp";

    //功能列表
    public static final List<String>
            FUNC_nameListBySubpage = List.of(
            FUNC_baseInfoName,
            FUNC_addName,
            FUNC_editBaseInfoName,
            FUNC_chgBaseInfoName,
            FUNC_chgCobjBaseInfoName),
            FUNC_nameListByTitle = List.of(
                    FUNC_playName,
                    FUNC_addName,
                    FUNC_editName,
                    FUNC_chgName,
                    "submRes",
                    "editDdp",
                    "sortSeq",
                    "chgCobj",
                    "chgCobjBaseInfo",
                    "end",
                    "jzpj",
                    "djcj",
                    "setDefPwd",
                    "editDdpRy",
                    "editDdpKc",
                    "editDdpZykc",
                    "editDdpBj",
                    "editDdpXy",
                    "editDdpWz",
                    "editDdpKcwz",
                    "editDdpZywz",
                    "editDdpHdwz",
                    "editDdpWpjldw",
                    "editDdpWp",
                    "zykc_combXzf",
                    "zykc_combKcb",
                    "hdkc_combXzf",
                    "hdkc_combKcb",
                    "zykc_combHdzb",
                    "hdkc_combHdzb",
                    "apzb",
                    "apzbByM",
                    "apmtcpByW",
                    "excelCj",
                    "excelXcdjl",
                    "bzrDm",
                    "prt_xjk",
                    "imp",
                    "exp",
                    "tx",
                    "dc",
                    "cz",
                    "fz"
            ),
            FUNC_nameListByNoTitle = List.of(
                    FUNC_searchName,
                    FUNC_rcptName,
                    FUNC_infoName,
                    FUNC_baseInfoName,
                    FUNC_chgInfoName,
                    FUNC_editBaseInfoName,
                    FUNC_chgBaseInfoName,
                    FUNC_chkChgName,
                    FUNC_prtName,

                    FUNC_saveBaseInfoName,
                    FUNC_saveBaseInfoChgName,

                    FUNC_delName,
                    FUNC_delChildChgName,

                    FUNC_submAddName,
                    FUNC_submChgName,
                    "submSus",
                    FUNC_agrCcName,
                    FUNC_agrAddName,
                    FUNC_agrChgName,
                    FUNC_agrSusName,
                    FUNC_agrResName,
                    FUNC_rejAddName,
                    FUNC_rejChgName,
                    FUNC_rejSusName,
                    FUNC_rejResName
            );

    //子表列表:子表关键字/子表类型字段名
    public static final String
            CHILD_chgName ="sq",
            CHILD_chgInfoName = "chgInfo",//子表变更详情关键字

            CHILD_type = "dataType",//子表类型,值=change变更，值=update，其它事物变化是一样的，归为一类
    CHILD_chgType = "change",
            CHILD_updType = "update",
            CHILD_playType = "play",
            CHILD_playChgType = "bdplay",//播放,其它事物变化是一样的，归为一类,变更后播放
    CHILD_normType = "normal";//子表正常播放类型

    /**
     * Parsed once at class load by Timestamp.valueOf, which reads the text in the JVM default time
     * zone, so its millisecond value depends on that zone. A malformed string here would make
     * class initialization fail.
     */
    public static final Timestamp
            USE_sysTime = Timestamp.valueOf("0001-01-01 00:00:00");
    //父表前缀,后缀。
    public static final String
            PRFX_persObjName = "p_",//父表前缀
            SFX_idName = "id",//后缀
            SFX_codeName = "m";//后缀m

}
