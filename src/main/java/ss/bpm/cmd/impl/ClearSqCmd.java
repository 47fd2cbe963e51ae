/*
 * Deletes a finished request's audit rows and then the request row itself. It opens its own
 * connection and commits on it, because it runs after the workflow call has already released the
 * workflow's connection.
 */
package ss.bpm.cmd.impl;

import ss.bpm.cmd.Cmd;
import ss.db.Db;
import ss.db.SqlCmd;

/**
 * 清理只带二级对象变动的申请（变动类别11、自身无变动字段）：流程结束后删除该申请及其审核记录。
 * 同意时审核记录已复制给各子申请（BpmListener.updSqChild）。
 */
public class ClearSqCmd extends Cmd {
	private final long sqid;

	public ClearSqCmd(long sqid) {
		this.sqid = sqid;
	}

	@Override
	public Void run() throws Exception {
		// 在 Bpm.relProc 里运行，流程的连接已经放掉，用自己的连接并提交
		try (Db gdba = Db.makeConn()) {
			SqlCmd cmd = new SqlCmd("delete from SH where SQID=:sqid");
			cmd.wrLongParm("sqid", sqid);
			gdba.doModByC(cmd);
			cmd = new SqlCmd("delete from SQ where SQID=:sqid");
			cmd.wrLongParm("sqid", sqid);
			gdba.doModByC(cmd);
			// Both deletes become durable together here; an exception thrown by either delete
			// skips this commit.
			gdba.commit();
		}
		return null;
	}
}
