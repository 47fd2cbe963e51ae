/*
 * Carries everything needed to start a workflow. The caller fills in the request, business object,
 * submitter and parameters; the start-up preparation then adds the versioned process key, the run
 * settings and the process variables. The same holder also describes the workflow that a
 * sub-process service starts.
 */
package ss.bpm.cmd.impl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.Serializable;
import java.util.Map;

import ss.bpm.BpmAddRunB;
import ss.bpm.BpmRunB;
import ss.db.Po;
import ss.db.impl.SqPo;

/**
 * 启动流程的参数。Bpm.doStartBpm 填入调用参数，BpmU.initStartParm 补上版本化的流程名、运行参数 run
 * 和流程变量 varMap；子流程服务（Subbpm.startBpmParm）也用它描述要启动的流程。
 */
public class StartBpmRunB implements Serializable {
	private static final long serialVersionUID = 3207493364418720961L;
	/** 流程名；initStartParm 之后为带版本的流程键（名称.版本） */
	public String bpmName;
	/** 申请 */
	public SqPo sq;
	/** 申请的业务对象 */
	public Po objPo;
	/** 提交人人员ID */
	public long userId;
	/** 流程参数（写入申请.参数串） */
	public Map<String, String> parmMap;
	public BpmAddRunB addRun;
	/**
	 * The servlet request and response are transient, so a serialized and restored copy has both
	 * fields null and cannot rely on them.
	 */
	public transient HttpServletRequest req;
	public transient HttpServletResponse resp;
	/** initStartParm 建的运行参数 */
	public BpmRunB run;
	/** initStartParm 建的流程变量 */
	public Map<String, Object> varMap;
}
