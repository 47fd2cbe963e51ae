/*
 * After a workflow has started and committed, looks up an open audit task on the new request that
 * the submitter can handle as auditor or as deputy. If one exists, its id and service URL are
 * placed on the HTTP request so that the result page can open that task directly.
 */
package ss.bpm.cmd.impl;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import ss.bpm.BpmU;
import ss.bpm.cmd.Cmd;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.db.impl.SqPo;

/**
 * 读下一步任务：流程启动（并已提交）后，若提交人自己就是第一步的审核人或代理人，
 * 把该待办放到请求属性 shid、service_url 上，结果页可直接打开它。
 */
public class RdNextTaskCmd extends Cmd {
	private final long userId;
	private final SqPo sq;
	private final HttpServletRequest req;

	public RdNextTaskCmd(long userId, SqPo sq, HttpServletRequest req) {
		this.userId = userId;
		this.sq = sq;
		this.req = req;
	}

	@Override
	public Void run() throws Exception {
		// 流程引擎已提交，这里用自己的连接读
		try (Db gdba = Db.makeConn()) {
			// The same user id is bound twice because the auditor column and the deputy column
			// each take their own named parameter; ordering by SHID puts the earliest matching
			// audit row first.
			SqlCmd cmd = new SqlCmd("select SHID,CSC from SH where SQID=:sqid and SHYJM=1 and (SHRYID=:ryid or DLRYID=:dlryid) order by SHID");
			cmd.wrLongParm("sqid", sq.getSqid());
			cmd.wrLongParm("ryid", userId);
			cmd.wrLongParm("dlryid", userId);
			Map<String, Object> row = gdba.doSelMapByC(cmd);
			// When no row matches, both attributes stay unset and the result page has no task to
			// open.
			if (row != null && !row.isEmpty()) {
				req.setAttribute("shid", row.get("shid"));
				// The service URL is not a plain column; BpmU.rdShCscMapByMap derives it from the
				// row's CSC value.
				req.setAttribute("service_url", BpmU.rdShCscMapByMap(row).get("service_url"));
			}
		}
		return null;
	}
}
