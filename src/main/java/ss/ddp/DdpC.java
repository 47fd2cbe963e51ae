/*
 * String constants for the ddp code: request parameter names prefixed REQ_, the JSON key for ids,
 * and a class-name pattern.
 */
package ss.ddp;

public class DdpC {
	/**
	 * Key that DdpU.rdDdpIdSet reads from each JSON object in the selection array.
	 */
	public static final String DDP_idName = "ID";
	public static final String REQ_ddpSelId = "ddpSelectedId";//前台已选中的ddp的ID
	public static final String REQ_ddpThisObjName = "ddpThisObjName";
	public static final String REQ_ddpSaveServ = "ddpSaveServ";
	public static final String REQ_ddpSelPobjId = "ddpSelPobjId";
	public static final String REQ_ddpPobjIdVal = "ddpPobjIdVal";
	public static final String REQ_ddpSrcObjName = "ddpSrcObjName";
	public static final String REQ_ddpSrcTo = "ddpSrcTo";
	public static final String REQ_ddpSrcObjFilter = "ddpSrcObjFilter";
	public static final String REQ_ddpSrcObjParentFilter = "ddpSrcObjParentFilter";
	public static final String REQ_ddpSrcPobjName = "ddpSrcPobjName";
	public static final String REQ_ddpSrcPobjIdName = "ddpSrcPobjIdName";
	public static final String REQ_ddpSrcPobjFilter = "ddpSrcPobjFilter";
	public static final String REQ_ddpSrcPobjParentFilter = "ddpSrcPobjParentFilter";
	public static final String REQ_ddpTgtObjName = "ddpTgtObjName";
	public static final String REQ_ddpOptList = "ddpOptList";
	/**
	 * Takes two %s arguments, so String.format with "abc" and "Abc" gives biz.abc.AbcDdp.
	 */
	public static final String DDP_clazzName = "biz.%s.%sDdp";
	/**
	 * Sequence-selection counterparts of the ddpSelectedId and ddpSaveServ names above.
	 */
	public static final String REQ_seqSelId = "seqSelectedId";
	public static final String REQ_seqSaveServ = "seqSaveServ";
}
