/*
 * Handles a user's own desktop over AJAX, with `serviceType` choosing the case. Init builds the
 * desktop only when the user has no widgets yet, copying them from the session template
 * `GxhGWGrSyMbid`. The other cases add a widget, save or discard the edited layout, or return a
 * widget's size. Responses are the same JSON map of strings as the template editor's.
 * `RuntimeException`s are logged and rethrown to the container, while checked exceptions are only
 * logged.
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

/**
 * Servlet implementation class DesktopS
 */
@WebServlet("/desktop")
public class DesktopS extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger log4j = LogManager.getLogger(DesktopS.class);

	/**
	 * @see HttpServlet#service(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response){
		HttpSession session = request.getSession();
		try(Db gdba = Db.makeConn()){
			response.setContentType("text/javascript;charset=utf-8");
			PrintWriter out = response.getWriter();
			Gson gson = new Gson();
			// Its `ryid` identifies the user in cases 0 and 2.
			UserRunB wdyh = (UserRunB) session.getAttribute("ssOrigUser");
			Map<String, String> map = new HashMap<String, String>();
			Long gwmbId = (Long) session.getAttribute("GxhGWGrSyMbid");
			@SuppressWarnings("unchecked")
			HashSet<Long> IdArrSrc = (HashSet<Long>) session.getAttribute("GridsterIdArr");//-----------用来存储更改之后的布局
			int serviceType = Integer.parseInt(request.getParameter("serviceType"));
			switch (serviceType) {
				case 0:{//-------------初始化个⼈⾸⻚，加载GF首页布局
					session.setAttribute("Edit-Type", 1);
					// A null or zero template id both mean no source template. `srcYmid` is then
					// null, the select in `makeDesktop` compares `GRSYMBID` with null, SQL matches
					// no rows, and nothing is copied.
					boolean yyGwmb = gwmbId != null && gwmbId != 0L;
					Long srcYmid = yyGwmb ? gwmbId : null;
					// `needFlush` is "1" only when a desktop was just built; an existing desktop
					// is left untouched.
					boolean sfScGrBj = DesktopU.hasPage(wdyh.ryid, gdba);
					if (!sfScGrBj) {
						makeDesktop(wdyh, srcYmid, gdba);
						map.put("needFlush", "1");
					}else
						map.put("needFlush", "0");
				}
					break;
				case 2: {// -------------新增
					String bjLb = request.getParameter("sybjsjLb");//---- 页面名+参数
					String sybjm = request.getParameter("sybjsyId");//---- 页面名
					SsLog.print("个性化首页编辑[请求]: 新增");
					try {
						// The widget is tied to the user with a null template, the reverse of the
						// template editor's call.
						Long newBjId = DesktopU.insPage(wdyh.ryid, null, sybjm,gdba);//---- 是数据库的bjId
						PageB pageobj = AppB.pageMap.get(sybjm);
						String serviceUrl = DesktopU.makeLoadPageUrl(pageobj.name,newBjId, wdyh);//获取需要局部刷新的serviceUrl
						map.put("size_x", String.valueOf(pageobj.width));
						map.put("size_y", String.valueOf(pageobj.height));
						map.put("bjId", String.valueOf(newBjId));// 数据库的id
						map.put("bjLb", bjLb);
						map.put("serviceUrl", serviceUrl);
					} catch (Exception e) {
						log4j.error("DesktopS.service( 异常", e);
						gdba.rollback();
					}
				}
					break;
				case 4: {// --------------- 保存
					try {
						String json = request.getParameter("json");
						List<DesktopPageB> gs = (List<DesktopPageB>) gson.fromJson(json,new TypeToken<List<DesktopPageB>>() {}.getType());
						session.setAttribute("Edit-Type",0);
						DesktopU.savePage(IdArrSrc,gs,gdba,request);
						// The success message is set only if `savePage` returns normally, while
						// `isForwardGf` below is returned whatever the outcome.
						map.put("msg", "保存布局成功!");
					} catch (Exception e) {
						log4j.error("DesktopS.service( 异常", e);
						gdba.rollback();
						map.put("msg", "Gridster保存错误!");
					}
					map.put("isForwardGf", "1");
				}
					break;
				case 5: {// --------------- 退出
					try {
						String json = request.getParameter("json");
						List<DesktopPageB> gs = (List<DesktopPageB>) gson.fromJson(json,new TypeToken<List<DesktopPageB>>() {}.getType());
						DesktopU.rollbackPage(IdArrSrc,gs,gdba,request);
						// `Edit-Type` is reset only when the rollback succeeds; on failure it
						// keeps its previous value.
						session.setAttribute("Edit-Type",0);
					} catch (Exception e) {
						log4j.error("DesktopS.service( 异常", e);
						gdba.rollback();
						map.put("msg", "Gridster退出时保存错误");
					}
				}
					break;
				case 20: {// 获取List部件的长宽
					String sybjm = request.getParameter("sybjsyId");// 部件id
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
			SsLog.print("个性化首页编辑[ajax请求返回的map]："+gson.toJson(map));
		} catch (RuntimeException e) {
			log4j.error("DesktopS.service( 异常", e);
			throw e;
		} catch (Exception e) {
			log4j.error("DesktopS.service( 异常", e);
		}
	}
	/**
	 * Collects the ids of the source template's widgets, then copies each to the user through
	 * `copyPage`. A `RuntimeException` while reading is logged, and any ids already collected are
	 * still copied.
	 */
	private static void makeDesktop(UserRunB wdyh, Long srcYmid, Db gdba) throws SQLException {
		String bjsql_Select = "select GRSYID from GRSY where GRSYMBID=" + srcYmid;//获取需要复制的部件Id
		SsLog.print("查询要复制的部件：" + bjsql_Select);
		List<Long> oldid = new ArrayList<>();
		try {
			gdba.doSel(bjsql_Select);
			for (int i = gdba.rowNum - 1; i >= 0; gdba.toNext(), i--)
				oldid.add(gdba.rdLongCol("grsyid"));
			SsLog.print("oldid: " + oldid);
		} catch (RuntimeException e) {
			log4j.error("DesktopS.makeDesktop( 异常", e);
		}
		for (Long id : oldid)
			DesktopU.copyPage(id, wdyh.ryid, null, gdba);
	}
}
