package ss.ddp;

public class DdpRunB {
	public String cobjName;
	public String cobjIdName;
	public String tgtObjName;//目标对象名
	public String tgtObjIdName;//目标对象的idName
	public String srcObjName;//复制的数据库对象名
	public String srcObjIdName;//复制的数据库对象的idName
	public String pobjName;//父对象名
	public String pobjIdName;//对应父级对象的idName
	/**
	 * Primitive, so 0 when no parent value was set.
	 */
	public long pobjIdVal;//对应父级对象的id的值
}
