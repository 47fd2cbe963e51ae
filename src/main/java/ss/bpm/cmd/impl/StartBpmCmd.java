/*
 * Defers a workflow start that was requested inside a running workflow call, and performs that
 * start once the call has ended and its queue is drained.
 */
package ss.bpm.cmd.impl;

import ss.bpm.Bpm;
import ss.bpm.BpmAddRunB;
import ss.bpm.cmd.Cmd;

/**
 * 在流程内部请求的启动，排到流程调用结束后（Bpm.relProc）再启动。
 */
public class StartBpmCmd extends Cmd {
	private final String bpmName;
	private final StartBpmRunB p;

	public StartBpmCmd(String bpmName, StartBpmRunB p) {
		this.bpmName = bpmName;
		this.p = p;
	}

	@Override
	public Void run() throws Exception {
		// relProc 排空队列时 inBpm 还在，不清掉的话 doStartBpm 又会把自己排进队列
		Bpm.inBpm.remove();
		// When no extra run settings were supplied, a fresh BpmAddRunB is passed so that
		// doStartBpm always receives a non-null value.
		BpmAddRunB addRun = p.addRun != null ? p.addRun : new BpmAddRunB();
		Bpm.doStartBpm(bpmName, p.objPo, p.sq, p.parmMap, addRun, p.userId, p.req, p.resp);
		return null;
	}
}
