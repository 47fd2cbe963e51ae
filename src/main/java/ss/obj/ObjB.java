/*
 * Holds the metadata of one business object as a serializable set of public fields. It keeps
 * fields, functions and pages in maps, and fields with special roles in their own references.
 * Ordered field lists cover keyword, search, category, sort, auth, HTML and CMS use. It also holds
 * SQL text and links to child objects and to robj. Beyond a no-argument constructor and four
 * getters there is no logic, so whatever fills the fields decides every rule about their content.
 */
package ss.obj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ss.db.Po;

/**
 * 对象数据包
 */
public class ObjB implements Serializable {
    /**
	 * 系列版本UID
	 */
	private static final long serialVersionUID = 1433776310498677711L;

	/**
     * 对象名
     */
    public String name;

    /**
     * 对象业务关键字
     */
    public String biz;

    /**
     * 对象描述
     */
    public String desc;

    /**
     * 对象播放描述
     */
    public String playDesc;

    /**
     * 对象Po类型
     */
    public Class<? extends Po> poClazz;

    public String tabName;
    public String idName;

    public boolean sortable = false;
    public boolean isBox = false;
    public boolean isView = false;
    public boolean hasMenu = true;
    public boolean hasFts = true;
    public String ftsObjName;

    public boolean scannable = false;//是否扫描制证

    /**
     * fieldMap and funcMap are HashMaps with no defined iteration order, while pageMap keeps
     * insertion order.
     */
    public Map<String, ObjFieldB> fieldMap = new HashMap<>();
    public Map<String, ObjFuncB> funcMap = new HashMap<>();
    public Map<String, ObjPageB> pageMap = new LinkedHashMap<>();
    public String subpageKeyName;
    /**
     * Unlike the lists, these two sets start as null, so readers must check before use.
     */
    public Set<String> tabFilterFieldNameSet;
    public Set<String> funcFilterFieldNameSet;

    //上级对象Id字段，名称字段，编号字段，序号字段，摘要字段，正文字段，缩略图字段
    public ObjFieldB pobjIdField;
    public ObjFieldB nameField;
    public ObjFieldB snField;
    public ObjFieldB seqField;
    public ObjFieldB absField;
    public ObjFieldB bodyField;
    public ObjFieldB thnField;


    /**
     * This is a boxed Boolean, unlike the other flags, so if it is ever set to null, unboxing it
     * throws NullPointerException.
     */
    public Boolean isCcl = false;//是否支持cat情况
    public ObjFieldB cclParentField;//分类父主键字段
    public ObjFieldB cclCatField;//分类类别字段
    public List<String> cclOrderValList = new ArrayList<>();//分类主键Id排序列表
    public List<ObjFieldB> cclGrpFieldList = new ArrayList<>();//分类字段列表

    //关键字字段列表，查找字段列表，分类字段列表，排序字段列表
    public List<ObjFieldB> keywordFieldList = new ArrayList<>();
    public List<ObjFieldB> searchFieldList = new ArrayList<>();
    public List<ObjFieldB> catFieldList = new ArrayList<>();
    public List<ObjFieldOrderB> orderList = new ArrayList<>();
    public List<ObjFieldB> authFieldList = new ArrayList<>();
    public List<ObjFieldB> htmlFieldList = new ArrayList<>();

    public List<ObjFieldB> cmsFieldList = new ArrayList<>();

    //查父表数据集SQL/查子表数据集SQL/查子表草稿数据集SQL
    public String searchPobjDbSql;
    public String searchCobjSql;
    public String searchCobjDraftSql;

    //直接下级对象字符串/直接下级对象/直接上级对象字符串/直接上级对象/对象级别/是否是根对象
    public String childStr;

    /**
     * Insertion-ordered, so children come back in the order they were added.
     */
    public Map<String, ObjChildB> childMap = new LinkedHashMap<>();

    public String robjStr = null;
    public ObjB robj = null;
    public String lvlStr = null;
    /**
     * Starts true while robj starts null; nothing in this class keeps the two consistent.
     */
    public boolean isRoot = true;

    //加入到变更菜单中的列表,加入到变更根菜单中的列表
    public List<ObjFuncB> chgFuncList = new ArrayList<>();
    public List<ObjFuncB> chgRootFuncList = new ArrayList<>();
    public List<ObjFuncB> prtFuncList = new ArrayList<>();
    public List<ObjFuncB> statFuncList = new ArrayList<>();
    public List<ObjFuncB> rootFuncList = new ArrayList<>();
    public List<ObjFuncB> shortcutFuncList = new ArrayList<>();


    public boolean isDataObj = false;

    public boolean isDataPub= false;


    public ObjB() {
    }

    /**
     * These getters expose name, desc and the two field lists as bean properties, and the lists
     * are returned directly rather than copied.
     */
    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public List<ObjFieldB> getSearchFieldList() {
        return searchFieldList;
    }

    public List<ObjFieldB> getKeywordFieldList() {
        return keywordFieldList;
    }

}
