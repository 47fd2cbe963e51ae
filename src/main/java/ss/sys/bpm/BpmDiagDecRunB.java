/*
 * Public-field holder for a decision node, with a branch-value list that starts empty and mutable.
 */
package ss.sys.bpm;

import java.util.ArrayList;
import java.util.List;

/**
 * 流程判定组件执行业务bean
 */
public class BpmDiagDecRunB {

	public String name;// 流程图上处理类型
	public String desc;// HandlPo取值
	public String playDesc;// 页面展示名称
	public List<String> forkValList = new ArrayList<String>();// 分支取值

}
