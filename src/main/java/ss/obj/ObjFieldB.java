/*
 * Describes one field of a business object as serializable public properties. These cover its
 * name, description and type codes; role flags such as key, id, name or sequence; display size and
 * format; editing options; option, SQL and dictionary sources; and import and export settings. The
 * getters only return fields.
 */
package ss.obj;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * DBODY流程数据对象--字段对象信息类
 */
public class ObjFieldB implements Serializable {

    /**
	 * 系列版本UID
	 */
	private static final long serialVersionUID = 3331690619292756463L;

	/**
     * 字段名,描述,类型,数据库类型
     */
    public String name;
    public String desc;
    public int type;
    public int dbtype;
    /**
     * 是否主键
     */
    public boolean isKey = false;
    /**
     * 是否查找Id字段
     */
    public boolean isId = false;

    /**
     * 是否上级子表对象Id字段
     */
    public boolean isPobjId = false;

    /**
     * 是否名称字段,代码,序号,摘要,正文,缩略图
     */
    public boolean isName = false, isSn = false, isSeq = false, isAbs = false, isBody = false, isThn = false;

    /*
     * 关键字字段序号
     */
    public int keywordNo = 0;

    /**
     * 是否姓名字段
     */
    public boolean isXm = false;

    /**
     * 显示样式,模板
     */
    public String fmt;

    /**
     * 宽度,高度,最大长度
     */
    public Integer width = 0;
    /**
     * Like width, height and maxLen are boxed Integers that start at 0, while expNo below starts
     * as null.
     */
    public Integer height = 0;
    public Integer maxLen = 0;

    /**
     * 是否可编辑,是否可授权,是否日期天
     */
    public boolean editable = true, isWdEdit = true, authable = false, isDate39 = false;
    public boolean isLongTxt = false, isMultiline = false, hasCaptcha = false;

    /**
     * 选项
     */
    public Map<Integer, String> optMap = new HashMap<>();

    /**
     * 是否可空
     */
    public boolean nullable = false;

    /**
     * 对象名称,下拉名称
     */
    public String objName, ccName;
    public String cbName = null;

    /*过滤字段字符串*/
    public String filterFieldStr;

    /*文本输入联动函数名*/
    public String inpCbName;
    public String cbParmStr;//回调函数的参数字符串
    public boolean inpable = false, addable = false;//是否可输入，是否可输入和增加

    /**
     * sql,参数
     */
    public String sqlName;
    public Map<String, String> sqlParmMap = new HashMap<>();

    /*字典*/
    public String dictName;
    public String dictParmStr;


    /**
     * 导入描述,键,外部描述,外部键字段号,外部对象关键字
     */
    public String impDesc;
    public boolean isImpKey = false;
    public String expDesc;
    /**
     * Boxed and null until set, so unboxing it to an int without a check throws
     * NullPointerException.
     */
    public Integer expNo;
    public String impObjKey;

    public ObjFieldB() {
    }

    public String getCbName() {
        return cbName;
    }

    public String getFmt() {
        return fmt;
    }

    public String getDesc() {
        return desc;
    }

    public String getDictName() {
        return dictName;
    }

    public String getDictParmStr() {
        return dictParmStr;
    }

    public String getName() {
        return name;
    }

    public Integer getWidth() {
        return width;
    }

    public String getFilterFieldStr() {
        return filterFieldStr;
    }

    /**
     * Returns the raw int code; no mapping to a named type happens here.
     */
    public int getType() {
        return type;
    }

    /**
     * Named getIsDate39 rather than isDate39, so bean-property lookup sees a property called
     * isDate39, not date39.
     */
    public boolean getIsDate39() {
        return isDate39;
    }

}
