/*
 * Pairs a field with a sort number and an ascending flag.
 */
package ss.obj;

import java.io.Serializable;

/**
 * DBODY流程数据对象--排序字段对象信息类
 */
public class ObjFieldOrderB implements Serializable {
    /**
	 * 系列版本UID
	 */
	private static final long serialVersionUID = 6418953662258230906L;

	/**
     * 排序字段,排序号,是否是升序
     */
    public ObjFieldB field;
    public int no;

    public boolean isAsc = true;

    /**
     * The only constructor sets all three values, so the true default of isAsc is always replaced.
     */
    public ObjFieldOrderB(ObjFieldB field, int no, boolean isAsc) {
        this.field = field;
        this.no = no;
        this.isAsc = isAsc;
    }
}
