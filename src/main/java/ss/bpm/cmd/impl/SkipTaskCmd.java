/*
 * Completes an audit task automatically, with no acting user, once the workflow call finishes. The
 * forward code returned by a pre-service decides which outcome the task ends with.
 */
package ss.bpm.cmd.impl;

import ss.bpm.Bpm;
import ss.bpm.cmd.Cmd;
import ss.log.SsLog;

/**
 * 前置服务返回 forward_* / fwd_* 时，流程调用结束后自动办结该审核（TaskAsg 排入）。
 * 不带人员（userId 为空不检查办理人），按 fwd 定结果。
 */
public class SkipTaskCmd extends Cmd {
	/** 前置服务返回的跳转码（BpmC.FWD_*） */
	public String fwd;
	/** 要办结的审核ID */
	public long fwdShid;

	@Override
	public Void run() throws Exception {
		// Each accepted code loses its prefix to become the outcome name; for example,
		// "forward_reject" becomes "reject" and "fwd_runRej" becomes "runRej".
		String outcome = switch (fwd) {
			case "forward_agree" -> "agree";
			case "forward_reject" -> "reject";
			case "fwd_runAgr" -> "runAgr";
			case "fwd_skipAgrByRedo" -> "skipAgrByRedo";
			case "fwd_runAgrByRej" -> "runAgrByRej";
			case "fwd_skipAgrByRedoByRej" -> "skipAgrByRedoByRej";
			case "fwd_runRej" -> "runRej";
			default -> null;
		};
		// An unrecognised code is only logged, and the task is left open.
		if (outcome == null) {
			SsLog.log("SkipTaskCmd 跳转码不对：" + fwd);
			return null;
		}
		// The user argument is null, so Bpm.endTask receives no handler to check.
		Bpm.endTask(fwdShid, null, null, outcome, null, null);
		return null;
	}
}
