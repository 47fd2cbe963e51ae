/*
 * Servlet at /initDesktop that picks a desktop view from the session mode and resolves the
 * page-set id. It loads that set's pages into request JSON and stores their ids in the session,
 * then forwards to the matching JSP. It stores the mode and resolved id in the session before
 * loading, so later edits and saves see them.
 */
package ss.home;

import com.google.gson.Gson;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.db.Db;
import ss.log.SsLog;
import ss.user.UserRunB;
import ss.user.UserU;

@WebServlet(value = "/initDesktop")
public class InitDesktopS extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger log4j = LogManager.getLogger(InitDesktopS.class);

	protected void service(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		String forward = null;
		try (Db gdba = Db.makeConn();) {
			UserRunB wdyh = (UserRunB) session.getAttribute("ssOrigUser");
			Long realymid = null;
			// If the login check fails, the method returns without forwarding.
			if (!UserU.sureLogin(request, response))
				return;

			int editType = session.getAttribute(HomeC.DESKTOP_mode) == null ? HomeC.DESKTOP_playMode
					: (int) session.getAttribute(HomeC.DESKTOP_mode);

			switch (editType) {
			case HomeC.DESKTOP_playMode:
				// In play mode, a non-empty list from HomeU sends the user to xzDesktop.jsp and
				// leaves realymid null.
				List<Map<String, Object>> xzList = HomeU.loadXzList(wdyh.ryid);
				if (xzList == null || xzList.isEmpty()) {
					realymid = DesktopU.wrSrc(wdyh, request, gdba);
					forward = "/desktop.jsp";
				} else {
					request.setAttribute("xzList", xzList);
					forward = "/xzDesktop.jsp";
				}
				break;
			case HomeC.DESKTOP_persEditMode:
				realymid = DesktopU.wrSrc(wdyh, request, gdba);
				forward = "/desktop.jsp";
				break;
			case HomeC.DESKTOP_ofEditMode:
				realymid = setDataForGf(request);
				forward = "/page/desktopDefHome.jsp";
				break;
			default:
				break;
			}
			session.setAttribute(HomeC.DESKTOP_mode, editType);
			// This overwrites the session template id with the resolved one, so after a
			// personal-source load it becomes null and the next wrSrc sees no template.
			session.setAttribute(HomeC.DESKTOP_defIdByPers, realymid);
			// This runs for every branch, and with a null id the user's own pages are loaded.
			initAndSetGridster(realymid, request, gdba);
			request.getRequestDispatcher(forward).forward(request, response);
		} catch (Exception e) {
			// Errors, including those raised during the forward, are only logged.
			log4j.error("InitDesktopS.service( 异常", e);
		}
	}
	
	/**
	 * 从数据库查询组件数据
	 * 
	 * @param request
	 */
	private static void initAndSetGridster(Long realymid, HttpServletRequest request, Db gdba) {
		List<DesktopPageB> list = DesktopU.selPageList(realymid, request,gdba);// 获取组件列表
		// 查询首页条件对应的组件ID数组
		HashSet<Long> bjIdArr = new HashSet<Long>();
		for (DesktopPageB desktopPageB : list) {
			bjIdArr.add(desktopPageB.id);
		}
		Gson gson = new Gson();
		request.setAttribute("json", gson.toJson(list));
		// 将组件ID数组存入session
		request.getSession().setAttribute(HomeC.DESKTOP_pageIdSet, bjIdArr);
		SsLog.print("首页action初始化gridster[“json”]：" + gson.toJson(list));
		SsLog.print("首页action初始化gridster[“realymid”]：" + realymid);
	}
	
	/**
	 * Returns the session's DESKTOP_defIdByOf value as it is, null included, and exposes it as
	 * request attribute gfymid only when it is set.
	 */
	private static Long setDataForGf(HttpServletRequest request) {
		Long gfymid = (Long) request.getSession().getAttribute(HomeC.DESKTOP_defIdByOf);
		Long realymid;
		if (gfymid != null) {
			realymid = gfymid;
			request.setAttribute("gfymid", gfymid);
		} else {
			realymid = null;
		}
		return realymid;
	}
	

}
