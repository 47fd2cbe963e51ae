package ss.sys.bpm;

/**
 * 流程图上业务处理组件
 */
public class BpmDiagHandlerRunB {

	public String name;// 流程图上处理类型
	public String desc;// HandlPo取值
	public String playDesc;// 页面展示名称
	/**
	 * Only 0 and 1 are given a meaning here.
	 */
	public int type;// 0:默认处理人,1:手工指定处理人
}
