/*
 * Serializable holder for a node's runtime settings: chain, dictionary and parameter strings,
 * task-assignment flags, service, message, reject target, handling URL, sub-process and forwarding
 * values. Fields are public; only the two flags have defaults, both false, and every String starts
 * null.
 */
package ss.bpm;

import java.io.Serializable;

public class BpmDecRunB implements Serializable {
	// 增加版本id
	private static final long serialVersionUID = -3643976205283756842L;
	// 基本信息
	public String nodeId;
	public String chain; //流程链
	public String dictName;
	public String dictParmStr;
	public String nodeParmStr;
	// 分配任务
	public boolean isEach=false;
	public boolean eachAddable=false;
	// 系统服务
	public String servName;
	// 消息
	public String msgTitle;
	public String msgCont;
	// 拒绝跳转
	public String rejNode;
	// 人员处理
	public String handleUrl;
	// 子流程
	public String subbpmName;
	public String subbpmServName;
	public String subbpmAftServName;
	// 人员转发
	public String transmit;
}
