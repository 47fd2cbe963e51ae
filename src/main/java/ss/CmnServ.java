/*
 * Service action that formats the current time as yyyy-MM-dd, stores it in the request attribute
 * defaultDate through the inherited req, and returns the default_forward outcome.
 */
package ss;

import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.serv.Serv;

/**
 * 通用服务
 */
public class CmnServ extends Serv {

	private static final Logger log4j = LogManager.getLogger(CmnServ.class);


	/**
	 * 取得系统运行的日期(yyyy-MM-dd)，放入请求属性 defaultDate。
	 *
	 * @return "default_forward"
	 */
	public String rdSysDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String now = sdf.format(System.currentTimeMillis());
		req.setAttribute("defaultDate", now);

		return "default_forward";
	}

}
