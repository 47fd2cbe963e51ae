/*
 * Holds the application's process-wide state as public static fields: configuration paths,
 * metadata registries keyed by string, runtime caches for menus, editors and workflows, and the
 * online socket sessions and tokens. Any class can read or replace these fields directly, and
 * nothing here loads them. Metadata maps declared without an initializer stay null until other
 * startup code assigns them, while the runtime maps start out empty. Two static blocks fill final
 * registries when the class is first initialized: one maps built-in service keys to a handler
 * class and method, the other maps validator names to a script function and a server check.
 */
package ss;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.util.ConcurrentHashSet;

import ss.ans.AnsB;
import ss.biz.BizB;
import ss.bpm.BpmB;
import ss.bpm.BpmJsonB;
import ss.bpm.BpmRunB;
import ss.cb.CbB;
import ss.ccp.CcpB;
import ss.db.PoSetMethodB;
import ss.db.SqlB;
import ss.dict.DictB;
import ss.editor.EditorDefB;
import ss.editor.EditorDefRunB;
import ss.ext.ExtBizB;
import ss.ext.ExtMsgB;
import ss.home.homep.HomepTypeB;
import ss.ichk.IchkB;
import ss.ichk.IchkerB;
import ss.ichk.IchkerPrgB;
import ss.menu.MenuB;
import ss.menu.MenuCatE;
import ss.menu.MenuRunB;
import ss.obj.ObjB;
import ss.obj.ObjFuncB;
import ss.page.PageB;
import ss.serv.ServB;
import ss.serv.ServTagB;
import ss.skin.SkinB;
import ss.timer.TimerB;
import ss.token.AolTokenB;
import ss.xss.XssB;

/**
 * Every member is static, so each field is one shared copy per class loader. Every thread and
 * request sees the same field, and a write by one is seen by all later readers of that field.
 */
public class AppB {
    /**
     * Not final and not volatile, so any code may switch it at runtime; another thread is not
     * guaranteed to see a change immediately.
     */
    public static boolean inDebug=true;
    /**
     * Starts as "developer" but is mutable, so code reading it must accept whatever value was last
     * assigned.
     */
    public static String wechatpState="developer";

    /**
     * Null until startup code assigns it. A string concatenation done before then yields the text
     * "null", so webRoot + "/x" gives "null/x" rather than failing.
     */
    public static String webRoot;
    /**
     * Same rule as webRoot: null until assigned, and never set in this class.
     */
    public static String appRoot;
    /**
     * Read once from System.lineSeparator() during class initialization. It is "\n" on Unix-like
     * hosts and "\r\n" on Windows, so text built with it differs by host.
     */
    public static String LS=System.lineSeparator();

    /**
     * Configuration directory paths; both are null until assigned elsewhere.
     */
    public static String cfgSerDir;
    public static String cfgBpmDir;

    public static String dcertDir;//数字证书在文件中的存储路径
    /**
     * Null until assigned, like dcertDir above.
     */
    public static String dcertStoreDir;

    /**
     * Base directories for editor content, images and uploads; each is null until assigned.
     */
    public static String editorBaseDir;
    public static String imgBaseDir;
    public static String ulDir;

    /**
     * Has no initializer, like the other metadata maps below. Calling get() on it before startup
     * assigns it throws NullPointerException, not a null result.
     */
    public static Map<String, BizB> bizMap;

    /**
     * String-keyed registries filled from outside this class; each stays null until assigned.
     */
    public static Map<String, HomepTypeB> homepTypeMap;
    public static Map<String, DictB> dictMap;
    public static Map<String, AnsB> ansMap;

    //定时任务
    public static Map<String, TimerB> timerMap;

    //流程
    public static Map<String, BpmB> bpmMap;//流程元数据集

    /**
     * A single shared instance for the whole application; null until assigned.
     */
    public static XssB xss ;

    /**
     * A separate map from the final servSsMap registry below. This class never merges the two, so
     * a key found in one may be absent from the other.
     */
    public static Map<String, ServB> servMap;//服务元数据集

    //========全局权限==============
    public static List<AuthTreeB> authTreeList;

    //对象
    public static Map<String, ObjB> objMap;//实体对象元数据集
    /**
     * Lists shared by all callers. They are null until assigned, and no copy is made here, so a
     * caller that mutates the list changes it for everyone.
     */
    public static List<ObjFuncB> noticeFuncList;
    public static List<ObjFuncB> shortcutFuncList;


    /**
     * Maps one string to another; null until assigned.
     */
    public static Map<String, String> fileMapMap;

    /**
     * Each key holds a list of strings; the map itself is null until assigned.
     */
    public static Map<String, List<String>> grpMapMap;
    /**
     * String-keyed registry; null until assigned.
     */
    public static Map<String, CcpB> ccpMap;

    //===================皮肤===============
    public static Map<String, SkinB> skinMap;

    //==数据质量检查============
    public static Map<String, IchkerB> ichkerMap;
    /**
     * Validators that are configured elsewhere; the built-in ones live in ichkerSsMap below.
     */
    public static Map<String, IchkB> ichkMap;
    /**
     * Each value is a Set, so adding the same IchkB twice to one key keeps a single entry, as
     * judged by IchkB's equals and hashCode.
     */
    public static Map<String, Set<IchkB>> ichkServMap;

    /**
     * Registries of editor definitions and pages; both are null until assigned.
     */
    public static Map<String, EditorDefB> editorDefMap;
    public static Map<String, PageB> pageMap;

    //首页
    public static Map<String, List<PageB>> homepPageMap;

    //SQL映射数据
    public static Map<String, SqlB> sqlMap;

    /**
     * String-keyed registry; null until assigned.
     */
    public static Map<String, CbB> cbMap;

    //菜单信息
    public static Map<String, MenuB> menuMap;//菜单元数据信息

    //外部接口的接收端
    public static Map<String, ExtBizB> extBizMap;

    //外部接口的接收信息映射
    public static Map<String, ExtMsgB> extMsgMap;

    //========运行时注入参数=================
    //===========运行时页面装配嵌套参数map
    public static Map<String, Map<String, Object>> htmlFithParmMap = new HashMap<>();

    //系统级权限
    public static Map<Integer, Map<MenuCatE, List<MenuRunB>>> sysMenuRunMap = new LinkedHashMap<>();
    //业务级权限
    public static Map<String, MenuRunB> bizMenuRunMap = new HashMap<>();
    //对象级权限
    public static Map<MenuCatE, List<MenuRunB>> objMenuRunMap = new HashMap<>();


    //服务执行标记
    public static Map<String, ServTagB> servTagMap = new ConcurrentHashMap<>();

    //===========token===================
    public static Set<AolTokenB> aolTokenSet = new ConcurrentHashSet<>();

    //ES连接池
    public static GenericObjectPool<ElasticsearchClient> ftsPool;

    //PO动态方法
    public static Map<String, Map<String, PoSetMethodB>> poSetMethodMap=new ConcurrentHashMap<>();

    // ================================编辑器的运行时方案数据===========================================
    public static Map<String, Map<String, EditorDefRunB>> editorDefRunMap = new HashMap<>();

    // bpm运行时
    public static Map<Long, BpmRunB> bpmRunMap = new HashMap<>();
    /**
     * A plain HashSet: adding an id twice keeps one entry, and access is not synchronized.
     */
    public static Set<String> hasKeyBpmSet = new HashSet<>();//有节点主键的bpm_id集合
    /**
     * Unlike the concurrent maps nearby, this is a plain HashMap that starts empty at class load.
     */
    public static Map<String, BpmJsonB> bpmJsonMap = new HashMap<>();

    //===========socket, 在线用户=========
    public static Map<Long, List<IoSession>> userMap = new ConcurrentHashMap<>();

    /**
     * Only the outer map is a ConcurrentHashMap; each inner HashMap keyed by IoSession is a plain
     * map. ConcurrentHashMap rejects null keys and values, so a put with a null user id throws.
     */
    public static Map<Long, HashMap<IoSession, Long>> nmUserMap = new ConcurrentHashMap<>();

    //在线设备
    public static Map<String, IoSession> devMap = new ConcurrentHashMap<>();

    //登录用户在手机上的在线情况
    public static Map<Long, List<IoSession>> mdUserMap = new ConcurrentHashMap<>();

    /**
     * A plain mutable string that starts equal to its own field name, "asId"; it is not final.
     */
    public static String asId ="asId";

    //手机扫码登录
    public static Map<String, Map<String, Object>> qrcodeLoginMap = new ConcurrentHashMap<>();
    //我的二维码
    public static Map<String, Map<String, Object>> myQrcodeMap = new ConcurrentHashMap<>();

    /**
     * The reference is final, but the HashMap behind it can still be changed by put or remove.
     * Class initialization finishes this static block before any other class can read the field,
     * so the first read already sees every entry.
     */
    public static final Map<String,ServB> servSsMap;
    static {
        // Filled in the textual order of the puts. If a key were repeated, the later put would
        // replace the earlier entry.
        servSsMap = new HashMap<>();
        // Each ServB gets the lookup key, a fully qualified class name, a method name on that
        // class, and a flag. Every entry in this block passes true for the flag.
        servSsMap.put("login" , new ServB("login"   , "ss.user.UserServ", "login", true));
        // The key and the method name need not match: a lookup of "exit" resolves to
        // UserServ.exitByA. Callers use the key, never the method name.
        servSsMap.put("exit", new ServB("exit", "ss.user.UserServ", "exitByA", true));
        servSsMap.put("gateExit", new ServB("gateExit", "ss.user.UserServ", "gateExit", true));
        servSsMap.put("chkPwd", new ServB("chkPwd", "ss.user.UserServ", "chkPwdByA", true));
        servSsMap.put("updPwd", new ServB("updPwd", "ss.user.UserServ", "updPwd", true));
        servSsMap.put("sureDefPwdSet", new ServB("sureDefPwdSet", "ss.user.UserServ", "sureDefPwdSet", true));
        servSsMap.put("chkDevState", new ServB("chkDevState", "ss.user.UserServ", "chkDevState", true));
        servSsMap.put("initChildAcct", new ServB("initChildAcct", "ss.user.UserServ", "initChildAcct", true));
        servSsMap.put("bindChildAcct", new ServB("bindChildAcct", "ss.user.UserServ", "bindChildAcct", true));
        servSsMap.put("unbindChildAcct", new ServB("unbindChildAcct", "ss.user.UserServ", "unbindChildAcct", true));

        // ========================菜单区================
        servSsMap.put("wrMenuList", new ServB("wrMenuList", "ss.menu.MenuServ", "wrMenuListByA", true));

        // 以下为首页
        servSsMap.put("infoHomep_load", new ServB("infoHomep_load", "ss.home.homep.InfoHomepServ", "load", true));
        // The homepage services share the method name "load", so the key alone tells
        // TaskHomepServ.load and UrgeHomepServ.load apart.
        servSsMap.put("taskHomep_load", new ServB("taskHomep_load", "ss.home.homep.TaskHomepServ", "load", true));
        servSsMap.put("urgeHomep_load", new ServB("urgeHomep_load", "ss.home.homep.UrgeHomepServ", "load", true));
        servSsMap.put("urgeHomep_searchTask", new ServB("urgeHomep_searchTask", "ss.home.homep.UrgeHomepServ", "searchTask", true));
        // Unlike the loaders above, this entry routes through the common homepage service and uses
        // the key as its method name.
        servSsMap.put("homepByType", new ServB("homepByType", "ss.home.homep.CmnHomepServ", "homepByType", true));

        // Single entry for InpServ, keyed by its own method name.
        servSsMap.put("initInp", new ServB("initInp", "ss.inp.InpServ", "initInp", true));

        // Generic record operations in DbServ. For each one the key equals the method name, so a
        // key such as "selById" calls DbServ.selById.
        servSsMap.put("saveBaseInfo", new ServB("saveBaseInfo", "ss.db.DbServ", "saveBaseInfo", true));
        servSsMap.put("saveThenSubmAdd", new ServB("saveThenSubmAdd", "ss.db.DbServ", "saveThenSubmAdd", true));
        servSsMap.put("selById", new ServB("selById", "ss.db.DbServ", "selById", true));
        servSsMap.put("selRefById", new ServB("selRefById", "ss.db.DbServ", "selRefById", true));
        // Insert, update and delete are looked up by the short keys ins, updById and delById.
        servSsMap.put("ins", new ServB("ins", "ss.db.DbServ", "ins", true));
        servSsMap.put("updById", new ServB("updById", "ss.db.DbServ", "updById", true));
        servSsMap.put("delById", new ServB("delById", "ss.db.DbServ", "delById", true));

        // Editor services. The key "loadEditorBody" calls EditorServ.loadBody, so the key is not
        // the method name here.
        servSsMap.put("loadEditorBody", new ServB("loadEditorBody", "ss.editor.EditorServ", "loadBody", true));
        servSsMap.put("makePsCms", new ServB("makePsCms", "ss.editor.EditorServ", "makePsCms", true));
        // Both this entry and the next map a key without the "ByA" suffix to a method that has it.
        servSsMap.put("savePsCont", new ServB("savePsCont", "ss.editor.EditorServ", "savePsContByA", true));
        servSsMap.put("wrPsCmsPlay", new ServB("wrPsCmsPlay", "ss.editor.EditorServ", "wrPsCmsPlayByA", true));
        servSsMap.put("makeAttCms", new ServB("makeAttCms", "ss.editor.EditorServ", "makeAttCms", true));

        // Content services in CmsServ. The key "regCms" calls regCmsBySess.
        servSsMap.put("saveCms", new ServB("saveCms", "ss.cms.CmsServ", "saveCms", true));
        servSsMap.put("regCms", new ServB("regCms", "ss.cms.CmsServ", "regCmsBySess", true));
        servSsMap.put("chkCmsNrid", new ServB("chkNridBySess", "ss.cms.CmsServ", "chkNridBySess", true));

        // The list and play keys map to methods whose names end in "ByA"; the edit, save and
        // delete keys below use their own names as method names.
        servSsMap.put("wrCmsList", new ServB("wrCmsList", "ss.cms.CmsServ", "wrCmsListByA", true));
        servSsMap.put("wrCcmsList", new ServB("wrCcmsList", "ss.cms.CmsServ", "wrCcmsListByA", true));
        servSsMap.put("wrCmsPlay", new ServB("wrCmsPlay", "ss.cms.CmsServ", "wrCmsPlayByA", true));
        servSsMap.put("wrHasCcms", new ServB("wrHasCcms", "ss.cms.CmsServ", "wrHasCcmsByA", true));
        servSsMap.put("wrNrjslbm", new ServB("wrNrjslbm", "ss.cms.CmsServ", "wrNrjslbmByA", true));
        // The key and method name are the same for this entry and the two after it.
        servSsMap.put("initCcmsEdit", new ServB("initCcmsEdit", "ss.cms.CmsServ", "initCcmsEdit", true));
        servSsMap.put("saveCcms", new ServB("saveCcms", "ss.cms.CmsServ", "saveCcms", true));
        servSsMap.put("delCcms", new ServB("delCcms", "ss.cms.CmsServ", "delCcms", true));

        // One search entry, keyed by its own method name.
        servSsMap.put("searchObj", new ServB("searchObj", "ss.search.SearchServ", "searchObj", true));


        // Upload and download services in FtpServ; each key equals its method name.
        servSsMap.put("ulByA", new ServB("ulByA", "ss.ftp.FtpServ", "ulByA", true));
        servSsMap.put("dlByHttp", new ServB("dlByHttp", "ss.ftp.FtpServ", "dlByHttp", true));

        // The key "loadObjpOpt" calls ObjpServ.loadOptByA.
        servSsMap.put("loadObjpOpt", new ServB("loadObjpOpt", "ss.objp.ObjpServ", "loadOptByA", true));

        // Page services. The next entry calls makeFuncParmByA, and "wrTabState" goes to TabServ.
        servSsMap.put("loadPageParm", new ServB("loadPageParm", "ss.page.PageServ", "loadPageParm", true));
        servSsMap.put("makeFuncParm", new ServB("makeFuncParm", "ss.page.PageServ", "makeFuncParmByA", true));
        servSsMap.put("wrTabState", new ServB("wrTabState", "ss.page.TabServ", "wrTabStateByA", true));

        // Desk services in DeskServ; each key equals its method name.
        servSsMap.put("wrLockStat", new ServB("wrLockStat", "ss.desk.DeskServ", "wrLockStat", true));
        servSsMap.put("unlockByPwd", new ServB("unlockByPwd", "ss.desk.DeskServ", "unlockByPwd", true));
        servSsMap.put("loadDeskImg", new ServB("loadDeskImg", "ss.desk.DeskServ", "loadDeskImg", true));

        // One message service, keyed by its own method name.
        servSsMap.put("playMsg", new ServB("playMsg", "ss.msg.MsgServ", "playMsg", true));

        // One token service, keyed by its own method name.
        servSsMap.put("clearPageToken", new ServB("clearPageToken", "ss.token.TokenServ", "clearPageToken", true));

        // These six keys all resolve to methods of the same class, ss.dict.impl.EnvDict, each with
        // a matching method name.
        servSsMap.put("rdSzbm", new ServB("rdSzbm", "ss.dict.impl.EnvDict", "rdSzbm", true));
        servSsMap.put("rdZdbm", new ServB("rdZdbm", "ss.dict.impl.EnvDict", "rdZdbm", true));
        servSsMap.put("rdBmn", new ServB("rdBmn", "ss.dict.impl.EnvDict", "rdBmn", true));
        servSsMap.put("rdSqry", new ServB("rdSqry", "ss.dict.impl.EnvDict", "rdSqry", true));
        servSsMap.put("cmptBpmDec", new ServB("cmptBpmDec", "ss.dict.impl.EnvDict", "cmptBpmDec", true));
        servSsMap.put("rdBpmHandler", new ServB("rdBpmHandler", "ss.dict.impl.EnvDict", "rdBpmHandler", true));

        // The three keys here and below all route to EnvCbServ.
        servSsMap.put("objByBiz", new ServB("objByBiz", "ss.cb.EnvCbServ", "objByBiz", true));

        servSsMap.put("ppRy", new ServB("ppRy", "ss.cb.EnvCbServ", "ppRy", true));
        servSsMap.put("ryByKey", new ServB("ryByKey", "ss.cb.EnvCbServ", "ryByKey", true));


        // =======================菜单定义区===================
        servSsMap.put("editMenuDef", new ServB("editMenuDef", "ss.sys.menu.MenuServ", "editMenuDef", true));
        // A menu-definition service in ss.sys.menu. That is a different class from the
        // ss.menu.MenuServ used by "wrMenuList".
        servSsMap.put("saveMenuDef", new ServB("saveMenuDef", "ss.sys.menu.MenuServ", "saveMenuDef", true));

        // ============================系统操作======================
        servSsMap.put("destSysUser", new ServB("destSysUser", "ss.sys.user.SysUserServ", "destSysUser", true));

        // Both entries go to AboutServ, and each key equals its method name.
        servSsMap.put("loadAbout", new ServB("loadAbout", "ss.sys.about.AboutServ", "loadAbout", true));
        servSsMap.put("rdVer", new ServB("rdVer", "ss.sys.about.AboutServ", "rdVer", true));

        //==============bpm diag=====================
        servSsMap.put("initBpmDiag", new ServB("initBpmDiag", "ss.sys.bpm.BpmDiagServ", "initBpmDiag", true));
        // The diagram keys from here to "bpmForm" all map to BpmDiagServ, each with a matching
        // method name.
        servSsMap.put("initJsonBpm", new ServB("initJsonBpm", "ss.sys.bpm.BpmDiagServ", "initJsonBpm", true));
        servSsMap.put("initTaskAtr", new ServB("initTaskAtr", "ss.sys.bpm.BpmDiagServ", "initTaskAtr", true));
        servSsMap.put("initDecAtr", new ServB("initDecAtr", "ss.sys.bpm.BpmDiagServ", "initDecAtr", true));
        servSsMap.put("saveJsonBpm", new ServB("saveJsonBpm", "ss.sys.bpm.BpmDiagServ", "saveJsonBpm", true));
        servSsMap.put("rlsBpm", new ServB("rlsBpm", "ss.sys.bpm.BpmDiagServ", "rlsBpm", true));
        servSsMap.put("initBpmKey", new ServB("initBpmKey", "ss.sys.bpm.BpmDiagServ", "initBpmKey", true));
        servSsMap.put("editBpmKey", new ServB("editBpmKey", "ss.sys.bpm.BpmDiagServ", "editBpmKey", true));
        servSsMap.put("saveBpmKey", new ServB("saveBpmKey", "ss.sys.bpm.BpmDiagServ", "saveBpmKey", true));
        servSsMap.put("transServStr", new ServB("transServStr", "ss.sys.bpm.BpmDiagServ", "transServStr", true));
        servSsMap.put("jsonBpmByBiz", new ServB("jsonBpmByBiz", "ss.sys.bpm.BpmDiagServ", "jsonBpmByBiz", true));
        servSsMap.put("usableBpmByBiz", new ServB("usableBpmByBiz", "ss.sys.bpm.BpmDiagServ", "usableBpmByBiz", true));
        //=================bpmForm=================
        servSsMap.put("bpmForm", new ServB("bpmForm", "ss.sys.bpm.BpmDiagServ", "bpmForm", true));

        //======================bpm   流程===================
        servSsMap.put("submStateChg", new ServB("submStateChg", "ss.bpm.BpmServ", "submStateChg", true));
        // Workflow runtime keys from here through "sureChildChgDel" all call ss.bpm.BpmServ
        // methods named the same as the key.
        servSsMap.put("sureSubm", new ServB("sureSubm", "ss.bpm.BpmServ", "sureSubm", true));
        servSsMap.put("sureChildSubm", new ServB("sureChildSubm", "ss.bpm.BpmServ", "sureChildSubm", true));
        servSsMap.put("begBpm", new ServB("begBpm", "ss.bpm.BpmServ", "begBpm", true));

        // Approval and rejection come in two forms: one for a whole process (agrBpm, rejBpm) and
        // one for a single task (agrTask, rejTask).
        servSsMap.put("agrBpm", new ServB("agrBpm", "ss.bpm.BpmServ", "agrBpm", true));
        servSsMap.put("rejBpm", new ServB("rejBpm", "ss.bpm.BpmServ", "rejBpm", true));
        servSsMap.put("agrTask", new ServB("agrTask", "ss.bpm.BpmServ", "agrTask", true));
        servSsMap.put("rejTask", new ServB("rejTask", "ss.bpm.BpmServ", "rejTask", true));
        servSsMap.put("forceRejTask", new ServB("forceRejTask", "ss.bpm.BpmServ", "forceRejTask", true));
        servSsMap.put("forceClBpm", new ServB("forceClBpm", "ss.bpm.BpmServ", "forceClBpm", true));
        servSsMap.put("surePp", new ServB("surePp", "ss.bpm.BpmServ", "surePp", true));

        // Keys for the change flow; each calls the BpmServ method of the same name.
        servSsMap.put("saveBaseInfoChg", new ServB("saveBaseInfoChg", "ss.bpm.BpmServ", "saveBaseInfoChg", true));
        servSsMap.put("submChg", new ServB("submChg", "ss.bpm.BpmServ", "submChg", true));
        servSsMap.put("sureChg", new ServB("sureChg", "ss.bpm.BpmServ", "sureChg", true));
        servSsMap.put("selChgInfo", new ServB("selChgInfo", "ss.bpm.BpmServ", "selChgInfo", true));

        // Two more keys, each calling the BpmServ method of the same name.
        servSsMap.put("sureSus", new ServB("sureSus", "ss.bpm.BpmServ", "sureSus", true));
        servSsMap.put("sureRes", new ServB("sureRes", "ss.bpm.BpmServ", "sureRes", true));

        // Query and redo entries; each key equals its BpmServ method name.
        servSsMap.put("selSq", new ServB("selSq", "ss.bpm.BpmServ", "selSq", true));
        servSsMap.put("selSqById", new ServB("selSqById", "ss.bpm.BpmServ", "selSqById", true));
        servSsMap.put("selSh", new ServB("selSh", "ss.bpm.BpmServ", "selSh", true));
        servSsMap.put("updThenSubmEnd", new ServB("updThenSubmEnd", "ss.bpm.BpmServ", "updThenSubmEnd", true));
        servSsMap.put("initRedo", new ServB("initRedo", "ss.bpm.BpmServ", "initRedo", true));

        //会签
        servSsMap.put("vetoEach", new ServB("vetoEach", "ss.bpm.BpmServ", "vetoEach", true));
        // This key and "vetoEach" map to same-named BpmServ methods.
        servSsMap.put("sureJoin", new ServB("sureJoin", "ss.bpm.BpmServ", "sureJoin", true));

        // The last pair of BpmServ entries, again keyed by method name.
        servSsMap.put("delChildChg", new ServB("delChildChg", "ss.bpm.BpmServ", "delChildChg", true));
        servSsMap.put("sureChildChgDel", new ServB("sureChildChgDel", "ss.bpm.BpmServ", "sureChildChgDel", true));

        // =====================pstat====================
        servSsMap.put("delPstat", new ServB("delPstat", "ss.stat.PstatServ", "delPstat", true));
        // For PstatServ entries, some keys drop the "ByA" suffix of their method: "savePstatSize"
        // calls savePstatSizeByA.
        servSsMap.put("savePstatSize", new ServB("savePstatSize", "ss.stat.PstatServ", "savePstatSizeByA", true));
        servSsMap.put("wrPchtPlay", new ServB("wrPchtPlay", "ss.stat.PstatServ", "wrPchtPlayByA", true));
        servSsMap.put("addPcht", new ServB("addPcht", "ss.stat.PstatServ", "addPcht", true));
        servSsMap.put("wrPchtSet", new ServB("wrPchtSet", "ss.stat.PstatServ", "wrPchtSetByA", true));

        // This key calls initPchtSet directly, while "savePcht" and "refreshInd" call methods
        // ending in "ByA".
        servSsMap.put("initPchtSet", new ServB("initPchtSet", "ss.stat.PstatServ", "initPchtSet", true));
        servSsMap.put("savePcht", new ServB("savePcht", "ss.stat.PstatServ", "savePchtByA", true));
        servSsMap.put("refreshInd", new ServB("refreshInd", "ss.stat.PstatServ", "refreshIndByA", true));

        // These three keys use their own names as PstatServ method names.
        servSsMap.put("addPform", new ServB("addPform", "ss.stat.PstatServ", "addPform", true));
        servSsMap.put("initPformSet", new ServB("initPformSet", "ss.stat.PstatServ", "initPformSet", true));
        servSsMap.put("savePform", new ServB("savePform", "ss.stat.PstatServ", "savePform", true));

        // =========================微信===================
        servSsMap.put("sendWechatNotice", new ServB("sendWechatNotice", "ss.co.wechat.WechatServ", "sendWechatNotice", true));
        // Both notice senders live in WechatServ.
        servSsMap.put("sendWecomCcNotice", new ServB("sendWecomCcNotice", "ss.co.wechat.WechatServ", "sendWecomCcNotice", true));

        // =====================数据监测================
        servSsMap.put("chkNotDup", new ServB("chkNotDup", "ss.ichk.IchkServ", "chkNotDup", true));
        // "chkNotDup" and "chkNotMatch" have server entries here. Their entries in ichkerSsMap
        // below carry only key 2, with no server class or method.
        servSsMap.put("chkNotMatch", new ServB("chkNotMatch", "ss.ichk.IchkServ", "chkNotMatch", true));

        // The key "selNewDqm" calls IchkServ.selNewDqmByA.
        servSsMap.put("selNewDqm", new ServB("selNewDqm", "ss.ichk.IchkServ", "selNewDqmByA", true));


        // ====================================ddp=========================================
        servSsMap.put("editDdp", new ServB("editDdp", "ss.ddp.DdpServ", "editDdp", true));
        // DdpServ entries. The key "searchDdpPobj" calls searchPobjByA; the other keys equal their
        // method names.
        servSsMap.put("saveDdp", new ServB("saveDdp", "ss.ddp.DdpServ", "saveDdp", true));
        servSsMap.put("searchDdpPobj", new ServB("searchDdpPobj", "ss.ddp.DdpServ", "searchPobjByA", true));
        servSsMap.put("sortSeq", new ServB("sortSeq", "ss.ddp.DdpServ", "sortSeq", true));
        servSsMap.put("saveSeq", new ServB("saveSeq", "ss.ddp.DdpServ", "saveSeq", true));

        //===============obj======================
        servSsMap.put("noCobjRow", new ServB("noCobjRow", "ss.obj.ObjServ", "noCobjRow", true));

    }

    //验证器注册Map
    public static final Map<String,IchkerB> ichkerSsMap;
    static {
        // Built-in validators keyed by name; the reference is final but the map contents can still
        // change. It is filled after servSsMap, because static blocks run in textual order.
        ichkerSsMap=new HashMap<>();
        //非空
        Map<Integer,IchkerPrgB> prgMap=new HashMap<>();
        // Entries under key 2 carry a script path and a dotted function name, with a null class.
        // Entries under key 1 carry a class and method name, with a null script.
        prgMap.put(2,new IchkerPrgB(2,"/ss/validator/commonValidator.js",null,"wd.commonValidator.notNull"));
        prgMap.put(1,new IchkerPrgB(1,null,"ss.ichk.IchkServ","chkNotBlank"));
        // The second constructor argument is null for every validator except chkIdcardNo.
        ichkerSsMap.put("chkNotBlank",new IchkerB("chkNotBlank",null,prgMap));

        //中文字母数字
        prgMap=new HashMap<>();
        // prgMap was reset to a fresh HashMap on the line above. Reusing the old map would put
        // these entries into the map already held by chkNotBlank and change that validator too.
        prgMap.put(2,new IchkerPrgB(2,"/ss/validator/commonValidator.js",null,"wd.commonValidator.chkAlo"));
        prgMap.put(1,new IchkerPrgB(1,null,"ss.ichk.IchkServ","chkAlo"));
        ichkerSsMap.put("chkAlo",new IchkerB("chkAlo",null,prgMap));

        //身份证号
        prgMap=new HashMap<>();
        prgMap.put(2,new IchkerPrgB(2,"/ss/validator/commonValidator.js",null,"wd.commonValidator.idCard"));
        prgMap.put(1,new IchkerPrgB(1,null,"ss.ichk.IchkServ","chkIdcardNo"));
        // Only this validator receives a field-name array, holding the four strings sfzh, csrq,
        // xbm and sfzjlbm.
        ichkerSsMap.put("chkIdcardNo",new IchkerB("chkIdcardNo",new String[]{"sfzh","csrq","xbm","sfzjlbm"},prgMap));

        //整数
        prgMap=new HashMap<>();
        prgMap.put(2,new IchkerPrgB(2,"/ss/validator/commonValidator.js",null,"wd.commonValidator.int"));
        prgMap.put(1,new IchkerPrgB(1,null,"ss.ichk.IchkServ","chkInt"));
        // Same two-entry layout as the validators above: a script function under key 2 and an
        // IchkServ method under key 1.
        ichkerSsMap.put("chkInt",new IchkerB("chkInt",null,prgMap));

        //浮点数
        prgMap=new HashMap<>();
        prgMap.put(2,new IchkerPrgB(2,"/ss/validator/commonValidator.js",null,"wd.commonValidator.float"));
        prgMap.put(1,new IchkerPrgB(1,null,"ss.ichk.IchkServ","chkFloat"));
        // Same two-entry layout again, with chkFloat on the server under key 1.
        ichkerSsMap.put("chkFloat",new IchkerB("chkFloat",null,prgMap));

        //货币
        prgMap=new HashMap<>();
        prgMap.put(2,new IchkerPrgB(2,"/ss/validator/commonValidator.js",null,"wd.commonValidator.money"));
        prgMap.put(1,new IchkerPrgB(1,null,"ss.ichk.IchkServ","chkMoney"));
        // Same layout; the server check is IchkServ.chkMoney.
        ichkerSsMap.put("chkMoney",new IchkerB("chkMoney",null,prgMap));

        //异步验证非重复
        prgMap=new HashMap<>();
        // Only key 2 is filled here. A lookup of key 1 in this map returns null.
        prgMap.put(2,new IchkerPrgB(2,"/ss/validator/commonValidator.js",null,"wd.commonValidator.exists"));
        ichkerSsMap.put("chkNotDup",new IchkerB("chkNotDup",null,prgMap));

        //验证不匹配
        prgMap=new HashMap<>();
        prgMap.put(2,new IchkerPrgB(2,"/ss/validator/commonValidator.js",null,"wd.commonValidator.chkNotMatch"));
        // Also holds only key 2; its server method is registered in servSsMap under the key
        // "chkNotMatch" instead.
        ichkerSsMap.put("chkNotMatch",new IchkerB("chkNotMatch",null,prgMap));

    }

}
