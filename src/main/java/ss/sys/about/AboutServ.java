/*
 * Serves the about page and the program version from the BB rows whose BBLBM is 10000, newest GXSJ
 * first. loadAbout gathers every such row, reads its release text from a file under AppB.webRoot,
 * and forwards the list as JSON. rdVer writes only the newest BBH straight to the response. Query
 * and file failures are only logged, so callers still get whatever was gathered: a partial or
 * empty list, or an empty string.
 */
package ss.sys.about;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cmn.file.FileU;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.editor.EditorContU;
import ss.serv.Serv;

/**
 * 关于
 */
public class AboutServ extends Serv {
	
    private static final Logger log4j = LogManager.getLogger(AboutServ.class);
	
    /**
     * 查询更新信息
     * @return
     */
	public String loadAbout() {
		HttpServletRequest request = this.req;
		HttpServletResponse response = this.resp;
		response.setContentType("json/html");
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// The connection comes from the base class and is released by super.close() in finally,
		// whether or not the loop fails.
		Db gdba = super.fetchDba();
		try {
			SqlCmd sqlCmd = new SqlCmd("select * from BB where BBLBM=10000 order by GXSJ desc");
			gdba.doSelByC(sqlCmd);
			// The do-while reads the row under the cursor before toNext advances it, so the first
			// row is consumed without an initial move.
			do {
				String bbh = gdba.rdStrCol("BBH");//版本号
				String gxsm = AppB.webRoot + gdba.rdStrCol("GXSM");//更新说明子文件地址
				String gxsj = gdba.rdStrCol("GXSJ");//更新时间

				Map<String, Object> resultMap = new HashMap<String, Object>();
				resultMap.put("bbh", bbh);
				resultMap.put("gxsj", gxsj);
				String aboutContent = FileU.rdStr(gxsm);//读取更新说明		
				// Blank content gets a fixed not-found message instead of being passed to
				// compToPlay.
				if (StringUtils.isNotBlank(aboutContent)) {
					aboutContent = EditorContU.compToPlay(aboutContent);
					resultMap.put("aboutContent", aboutContent);
				} else {
					resultMap.put("aboutContent", "更新说明文件不存在！");
				}
				result.add(resultMap);
			} while (gdba.toNext());
		} catch (Exception e) {
			log4j.error("AboutServ.loadAbout() 异常",e);
		} finally {
			super.close();
		}
		request.setAttribute("aboutlist", new Gson().toJson(result));
		return "default_forward";
	}
	
    /**
     * 查询程序版本号
     * @throws Exception 
     */
	public String rdVer() throws Exception {
		HttpServletRequest request = this.req;
		HttpServletResponse response = this.resp;
		response.setContentType("json/html");
		String bbh = "";
		// A separate connection, closed by try-with-resources rather than by the base-class close.
		try (Db gdba = Db.makeConn()) {
			String sql = "select BBH from BB where BBLBM=:bblbm order by GXSJ desc";
			SqlCmd sqlCmd = new SqlCmd(sql);
			sqlCmd.wrIntParm("bblbm",10000);
			gdba.doSelByC(sqlCmd);
			if (gdba.rowNum > 0) {//取最新的版本号
				bbh = gdba.rdStrCol("bbh");					
			}
		} catch (Exception e) {
			log4j.error("AboutServ.rdVer() 异常",e);
		}
		request.setAttribute("bbh", bbh);
		// Gson writes the value as a JSON string literal, so an empty result is sent as two quote
		// characters.
		this.fetchWriter().write(new Gson().toJson(bbh));
		return "default_forward";
	}
}
