/*
 * Handles the AJAX requests of the desktop template editor, with the `serviceType` parameter
 * choosing one case per request. Each request opens one `Db` connection for its duration. It reads
 * the current template id (`GxhGFDqSyMbid`) and the id set `GridsterIdArr` from the session, then
 * writes a JSON object of string pairs. Cases that load, copy or delete a template put the
 * resulting id back under `GxhGFDqSyMbid`, so later requests act on it. `Edit-Type` is set to 2 on
 * init, load and save-as, and to 0 on save and exit.
 */
package ss.home;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.log.SsLog;
import ss.page.PageB;
import ss.user.UserRunB;

@WebServlet("/desktopDef")
public class DesktopDefS extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger log4j = LogManager.getLogger(DesktopS.class);

	public void service(HttpServletRequest request, HttpServletResponse response) {
	
			HttpSession session = request.getSession();
			// Read once before the switch, so in cases 6 and 12 this local still holds the source
			// template id even after the session value is replaced.
			Long GfDqSyMbid = (Long)session.getAttribute("GxhGFDqSyMbid");
			UserRunB wdyh = (UserRunB) session.getAttribute("ssOrigUser");
			try (Db gdba = Db.makeConn();) {
			response.setContentType("text/javascript;charset=utf-8");
			PrintWriter out = response.getWriter();
			Gson gson = new Gson();
			// Every case stores only string values here, and the map is written as a JSON object
			// at the end; a case that adds nothing, or an unmatched `serviceType`, yields "{}".
			Map<String, String> map = new HashMap<String, String>();//-------分装需要返回页面的内容
			@SuppressWarnings("unchecked")
			HashSet<Long> IdArrSrc = (HashSet<Long>) session.getAttribute("GridsterIdArr");//----用来存储更改之后的布局
			Long dqymid = null;// 当前页面Id
			// A missing or non-numeric `serviceType` throws here; the outer catch logs it and
			// nothing is written to the response.
			int serviceType = Integer.parseInt(request.getParameter("serviceType"));
			switch (serviceType) {
			case 0:// --------初始化系统官⽅编辑的首页
				try {
					session.setAttribute("Edit-Type", 2);
					// The base template id becomes the session's current template; on failure the
					// connection is rolled back and `needFlush` is not returned.
					dqymid = DesktopU.fetchBaseDesktopDef(gdba);// 系统管理员第一套模板id
					gdba.commit();
					session.setAttribute("GxhGFDqSyMbid", dqymid);// 个人首页模板id
					map.put("needFlush", "1");
				} catch (Exception e1) {
					gdba.rollback();
					log4j.error("DesktopDefS.service( 异常", e1);
				}
				break;
			case 2: {// 新增,在Gridster新增部件
					String bjLb = request.getParameter("sybjsjLb");// ---- 页面名+参数
					String sybjm = request.getParameter("sybjsyId");// ---- 页面名
					SsLog.print("个性化首页编辑[请求]: 新增");
					// This call sits outside the inner try, so if it throws, the outer catch
					// handles it and no JSON is written; failures in the lookups below roll back
					// and return a map without the size keys.
					Long newBjId = DesktopU.insPage(null, GfDqSyMbid, sybjm, gdba);
					// ---- 是数据库的bjId
					try {
						PageB pageobj = AppB.pageMap.get(sybjm);
						String serviceUrl = DesktopU.makeLoadPageUrl(pageobj.name, newBjId, wdyh);//获取需要局部刷新的serviceUrl
						map.put("size_x", String.valueOf(pageobj.width));
						map.put("size_y", String.valueOf(pageobj.height));
						map.put("bjId", String.valueOf(newBjId));// 数据库的id
						map.put("bjLb", bjLb);
						map.put("serviceUrl", serviceUrl);
					} catch (Exception e) {
						gdba.rollback();
						log4j.error("DesktopDefS.service( 异常", e);
					}
				}
				break;
			case 4:// 编辑模板
				try {
					String json = request.getParameter("json");
					gdba.commit();
					SsLog.print("个性化首页编辑[请求]: 保存");
					SsLog.print("个性化首页编辑.保存[json]：" + json);
					// The JSON is a list of `DesktopPageB` layout entries; `savePage` receives
					// both the session id set and this list.
					List<DesktopPageB> gs = (List<DesktopPageB>) gson.fromJson(json,new TypeToken<List<DesktopPageB>>() {}.getType());
					session.setAttribute("Edit-Type",0);
					DesktopU.savePage(IdArrSrc,gs,gdba,request);
				} catch (Exception e) {
					gdba.rollback();
					log4j.error("DesktopDefS.service( 异常", e);
					map.put("msg", "Gridster保存错误!");
				}
				break;
			case 6: {// 另存为模板
					try {
						// Passing null for the layout copies the current template's widgets as
						// stored, without first writing new positions.
						copyDesktopDef(GfDqSyMbid, null, request.getParameter("grsymbh"), request.getParameter("newMc"),request.getParameter("ms"), session, gdba);
						map.put("needFlush", "1");
					} catch (Exception e1) {
						gdba.rollback();
						log4j.error("DesktopDefS.service( 异常", e1);
					}
				}
				break;
			case 7:{// 删除模板
					try {
						// Rows that reference the template are cleared, then its widget rows are
						// removed, and the template row is deleted last.
						gdba.doMod("update GW set GRSYMBID=null where GRSYMBID=" + GfDqSyMbid);
						delDesktopDef(GfDqSyMbid, gdba);
						gdba.doMod("delete GRSYMB where GRSYMBID=" + GfDqSyMbid);
						gdba.commit();
					} catch (Exception e1) {
						gdba.rollback();
						log4j.error("DesktopDefS.service( 异常", e1);
					}
					// This runs even when the delete above failed: the session always switches to
					// the base template and `needFlush` is returned.
					SsLog.print("官方编辑删除模板成功[个人首页模板id]：" + GfDqSyMbid);
					session.setAttribute("GxhGFDqSyMbid", DesktopU.fetchBaseDesktopDef(gdba));
					gdba.commit();
					map.put("needFlush", "1");
				}
				break;
			case 9: {// 官⽅模板加载
					try {
						SqlCmd sqlcmd = new SqlCmd("select GRSYMBID from GRSYMB where GRSYMBID=:mbid");
						// If the `select` parameter is not a number, the catch leaves `dqymid`
						// null, and the session's current template id is then set to null.
						sqlcmd.wrLongParm("mbid", Long.valueOf(request.getParameter("select")));//从下拉列表获取模板id
						gdba.doSelByC(sqlcmd);
						dqymid = gdba.rdLongCol("grsymbid");//当前页面Id
					} catch (Exception e1) {
						log4j.error("DesktopDefS.service( 异常", e1);
					}
					session.setAttribute("Edit-Type",2);
					session.setAttribute("GxhGFDqSyMbid", dqymid);
					map.put("needFlush", "1");
				}
				break;
			case 10:{// --------------- 退出
					try {
						String json = request.getParameter("json");
						List<DesktopPageB> gs = (List<DesktopPageB>) gson.fromJson(json,new TypeToken<List<DesktopPageB>>() {}.getType());
						// `Edit-Type` reset and `needFlush` below are applied even when this
						// rollback throws.
						DesktopU.rollbackPage(IdArrSrc,gs,gdba,request);
					} catch (Exception e) {
						gdba.rollback();
						map.put("msg", "Gridster退出时保存错误");
						log4j.error("DesktopDefS.service( 异常", e);
					}
					session.setAttribute("Edit-Type",0);
					map.put("needFlush", "1");
				}
				break;
			case 12: {//---------- 部件另存为
					try {
						String bjjson = request.getParameter("bjjson");
						List<DesktopPageB> gs = (List<DesktopPageB>) gson.fromJson(bjjson, new TypeToken<List<DesktopPageB>>() {}.getType());
						// The submitted layout is written into the current template before it is
						// copied, so the new template takes the on-screen positions; the new id
						// and name are returned as `newValue` and `newMc`.
						Long mbid = copyDesktopDef(GfDqSyMbid, gs, request.getParameter("grsymbh"),request.getParameter("newMc"), request.getParameter("ms"),session, gdba);
						map.put("newValue",String.valueOf(mbid));
						map.put("newMc", request.getParameter("newMc"));
						session.setAttribute("GxhGFDqSyMbid", mbid);
						map.put("needFlush", "1");
					} catch (Exception e) {
						gdba.rollback();
						log4j.error("DesktopDefS.service( 异常", e);
					}
				}
				break;
			// 获取首页部件的长宽
			case 20: {
					String sybjm = request.getParameter("sybjsyId");// 部件id
					// There is no inner try here: an invalid id, or a page name absent from
					// `AppB.pageMap`, reaches the outer catch and nothing is written.
					SqlCmd cmd = new SqlCmd("select PAGE from GRSY where GRSYID=:grsyid");
					cmd.wrLongParm("grsyid", Long.parseLong(sybjm));
					gdba.doSelByC(cmd);
					PageB p = AppB.pageMap.get(gdba.rdStrCol("page"));// 获取Page
					map.put("size_x", String.valueOf(p.width));
					map.put("size_y", String.valueOf(p.height));
				}
				break;
			}
			out.write(gson.toJson(map));
			SsLog.print("官方模板编辑[ajax请求返回的map]：" + gson.toJson(map));
		} catch (Exception e) {
			log4j.error("DesktopDefS.service( 异常", e);
		}
	}
	/**
	 * Writes each submitted entry's `col`, `row`, `size_x` and `size_y` into `XZB`, `YZB`, `KD`
	 * and `GD` of its `GRSY` row, limited to rows of `dqMbid` and skipping entries without an id.
	 * It then inserts the new `GRSYMB` row, copies every widget of `dqMbid` into it through
	 * `copyPage`, and makes it the session's current template.
	 */
	private Long copyDesktopDef(Long dqMbid, List<DesktopPageB> gs, String newMbh, String newMc, String newMs,HttpSession session, Db gdba) throws SQLException {
		if (gs != null && !gs.isEmpty()){
			for (DesktopPageB g : gs) {
				if (g.id == null)
					continue;
				SqlCmd bjCmd = new SqlCmd("update GRSY set XZB=" + g.col + ",YZB=" + g.row
						+ ",KD=" + g.size_x + ",GD=" + g.size_y + " where GRSYID="
						+ g.id + " and GRSYMBID=:mbid");
				bjCmd.wrLongParm("mbid", dqMbid);
				gdba.doModByC(bjCmd);
			}
			gdba.commit();
		}

		String newGrsymb_sql = "insert into GRSYMB(GRSYMBH,MC,MS) values(:mbh,:mc,:ms)";
		SqlCmd sqlcmd = new SqlCmd(newGrsymb_sql);
		sqlcmd.wrStrParm("mbh", newMbh);
		sqlcmd.wrStrParm("mc", newMc);
		sqlcmd.wrStrParm("ms", newMs);
		// The returned `grsymbid` of the inserted row is the target template passed to every
		// `copyPage` call below.
		Long createdGrsymbid = gdba.doInsByC(sqlcmd, "grsymbid");
		gdba.commit();
		List<Long> oldid = new ArrayList<Long>();
		try{
			gdba.doSel("select GRSYID from GRSY where GRSYMBID=" + dqMbid);
			// Reads the current row and then advances, once per row: with `rowNum` 3, `i` runs 2,
			// 1, 0 and three ids are collected. A `RuntimeException` is logged, and any ids
			// gathered before it are still copied.
			for (int i = gdba.rowNum - 1; i >= 0; gdba.toNext(), i--)
				oldid.add(gdba.rdLongCol("grsyid"));
			SsLog.print("oldid：" + oldid);
		}catch(RuntimeException e){
			log4j.error("DesktopDefS.service( 异常", e);
		}
		for (Long aLong : oldid) {
			DesktopU.copyPage(aLong, null, createdGrsymbid,gdba);
		}
		session.setAttribute("Edit-Type",2);
		session.setAttribute("GxhGFDqSyMbid", createdGrsymbid);
		return createdGrsymbid;
	}
	/**
	 * Collects all widget ids of the template first, then deletes each through `delPage`; one
	 * failed delete is logged and the rest continue, and a single commit follows. An
	 * `SQLException` is rolled back and logged, not rethrown, so the caller goes on to delete the
	 * template row.
	 */
	private void delDesktopDef(Long dqMbid, Db gdba) throws Exception {
		try {
			SqlCmd sqlC = new SqlCmd("select GRSYID from GRSY where GRSYMBID=:mbid");
			sqlC.wrLongParm("mbid",dqMbid);
			gdba.doSelByC(sqlC);
			List<Long> bjidList = new ArrayList<Long>();
			// Needed because the do-while reads a row before testing; with zero rows it would
			// otherwise read once.
			if(gdba.rowNum>0){
				do{
					bjidList.add(gdba.rdLongCol("grsyid"));
				}while(gdba.toNext());
			}
			for(Long bjid : bjidList){
				try{
				DesktopU.delPage(bjid, gdba);
				}catch(Exception e){
					log4j.error("DesktopDefS.delDesktopDef( 异常", e);
				}
			}
			gdba.commit();
		} catch (SQLException e) {
			gdba.rollback();
			log4j.error("DesktopDefS.delDesktopDef( 异常", e);
		}
	}
}
