/*
 * Request handler for the form module. It reads bgmbid and codebookstr from the request, keeps the
 * codebook string in the session under a key built from bgmbid, and returns the forward name
 * "default_forward".
 */
package ss.form;

import jakarta.servlet.http.HttpServletRequest;

import ss.db.SqlCmd;
import ss.log.SsLog;
import ss.serv.Serv;

public class FormServ extends Serv{
	/**
	 * 根据选择的设定，在执行打印操作前准备数据
	 * 将编码对照表（编码-对应列）保存在session 中
	 * 参数：	 
	 * 1、bgmbid	 
	 * 2、codebookstr：[编码-单选框id]
	 * 		codebookstr=0B001-_radio||0B002-_radio
	 */
  public String initBgmbDgn() throws Exception {
    try {
	    final HttpServletRequest request = req;
	    super.fetchDba();
			// A missing or non-numeric bgmbid makes parseLong throw; the catch below prints the
			// stack trace and rethrows it.
			long bgmbid = Long.parseLong(req.getParameter("bgmbid"));
			// The session key is the id followed by "bgmbcodebook", so bgmbid 7 gives
			// "7bgmbcodebook".
			request.getSession().setAttribute(bgmbid+"bgmbcodebook", req.getParameter("codebookstr"));
			SsLog.print(req.getParameter("codebookstr"));
			SsLog.print(String.valueOf(bgmbid));
			
			final SqlCmd cmd = new SqlCmd("select * from BGBJ where BGMBID=:bgmbid");
			cmd.wrLongParm("bgmbid", bgmbid);
			return "default_forward";
		} catch (final Exception e) {
			e.printStackTrace();
			throw e;
		}
  }
}
