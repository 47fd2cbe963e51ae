/*
 * Static helpers for the home desktop: they choose which page set a user sees, read its placed
 * pages from GRSY into DesktopPageB beans with load URLs, and write back layout edits, new pages,
 * copies and deletions. A page row belongs to a user through YYRYID or to a template through
 * GRSYMBID, and templates are rows of GRSYMB. The template being edited is read from the session
 * under DESKTOP_defIdByOf. savePage and rollbackPage compare an edited page list against an
 * original id set. Several methods commit on the Db they are given, and several log errors and
 * return null or an empty list instead of throwing.
 */
package ss.home;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.db.Db;
import ss.db.PoC;
import ss.db.SqlCmd;
import ss.db.impl.GrsyPo;
import ss.log.SsLog;
import ss.page.PageB;
import ss.token.TokenU;
import ss.user.UserRunB;

public class DesktopU {

	private static final Logger log4j = LogManager.getLogger(DesktopU.class);

	/**
	 * Returns the id of the GRSYMB row named DESKTOP_baseDefDesc. If that row is missing, it
	 * creates it with two pages: the info page at XH 1 and the task page at XH 2, each sized from
	 * its PageB width and height. It does not commit itself. A RuntimeException during creation,
	 * including a missing PageB, is logged, and the id returned may then be null or may point to a
	 * template whose pages were not all written.
	 */
	public static Long fetchBaseDesktopDef(Db gdba) throws Exception {
		Long dqymid = null;

		String ymselect_Sql = "select GRSYMBID from GRSYMB where MC='" + HomeC.DESKTOP_baseDefDesc + "'";
		gdba.doSel(ymselect_Sql);
		if (gdba.rowNum >= 1) {
			dqymid = gdba.rdLongCol("grsymbid");
		} else {
			String insertYm_Sql = "insert into GRSYMB(MC) values(:mc)";
			SqlCmd sqlcmd = new SqlCmd(insertYm_Sql);
			sqlcmd.wrStrParm("mc", HomeC.DESKTOP_baseDefDesc);

			try {
				// The generated grsymbid becomes the mbid parameter of both page inserts.
				dqymid = gdba.doInsByC(sqlcmd, "grsymbid");
				String insPage = "insert into GRSY(GRSYMBID,PAGE,XH,KD,GD) values(:mbid,:page,:xh,:kd,:gd)";
				sqlcmd = new SqlCmd(insPage);
				sqlcmd.wrLongParm("mbid", dqymid);

				PageB page = AppB.pageMap.get(HomeC.HOMEP_infoName);
				sqlcmd.wrStrParm("page", page.name);
				sqlcmd.wrIntParm("xh", 1);
				sqlcmd.wrIntParm("kd", page.width);
				sqlcmd.wrIntParm("gd", page.height);
				gdba.doInsByC(sqlcmd, "grsyid");

				// The SqlCmd is reused, so mbid keeps its value and only page, xh, kd and gd are
				// rebound.
				page = AppB.pageMap.get(HomeC.HOMEP_taskName);
				sqlcmd.wrStrParm("page", page.name);
				sqlcmd.wrIntParm("xh", 2);
				sqlcmd.wrIntParm("kd", page.width);
				sqlcmd.wrIntParm("gd", page.height);
				gdba.doInsByC(sqlcmd, "grsyid");
			} catch (RuntimeException e) {
				log4j.error("DesktopU.fetchBaseDesktopDef( 异常", e);
			}
		}
		return dqymid;
	}

	/**
	 * 定义使用个人首页还是岗位模板首页
	 * 
	 * @param wdyh
	 * @param request
	 */
	public static Long wrSrc(UserRunB wdyh, HttpServletRequest request, Db gdba) throws Exception {
		// Precedence: if the user has any GRSY rows of their own, the result is null and the
		// source is personal, so selPageList reads by user id. Otherwise the session template id
		// is returned and the source is the template. With neither, the result is null and
		// DESKTOP_src is left as it was.
		Long grsymb_gw = (Long) request.getSession().getAttribute(HomeC.DESKTOP_defIdByPers);
		boolean haveSymb = ((grsymb_gw == null) ? false : true);
		Long realymid;
		if (hasPage(wdyh.ryid, gdba)) {
			realymid = null;
			request.getSession().setAttribute(HomeC.DESKTOP_src, HomeC.DESKTOP_persSrc);
			SsLog.print(">>使用diy个人首页");
		} else if (haveSymb) {
			realymid = grsymb_gw;
			request.getSession().setAttribute(HomeC.DESKTOP_src, HomeC.DESKTOP_defSrc);
			SsLog.print(">>使用岗位模板首页");
		} else {
			realymid = null;
			SsLog.print("XXXXXXXX，找不到自定义个人首页，也找不到模板");
		}
		return realymid;
	}

	/**
	 * True for any GRSY row owned by the user, whatever its FWSBLBM. selPageList keeps only
	 * FWSBLBM=1, so this can be true while the personal page list comes back empty.
	 */
	public static boolean hasPage(long yhid, Db gdba) throws SQLException {
		boolean isYyGrsyYm = false;
		SqlCmd cmd = new SqlCmd("select * from GRSY where YYRYID=:yhid");
		cmd.wrLongParm("yhid", yhid);
		SsLog.print("查询diy首页：" + cmd.doCmd);
		gdba.doSelByC(cmd);
		if (gdba.rowNum > 0) {
			isYyGrsyYm = true;
		}
		return isYyGrsyYm;
	}

	/**
	 * A null defId selects the session user's own pages, and any other value selects that
	 * template's pages. Column values pass through String.valueOf before parsing, so a NULL column
	 * becomes "null", throws NumberFormatException, and that row is skipped.
	 */
	public static List<DesktopPageB> selPageList(Long defId, HttpServletRequest request, Db gdba) {
		List<DesktopPageB> list = new ArrayList<DesktopPageB>();
		String sqlcmd;
		UserRunB user = (UserRunB) request.getSession().getAttribute("ssOrigUser");
		try {
			if (defId == null)
				sqlcmd = "select GRSYID,XZB,YZB,KD,GD,PAGE from GRSY where YYRYID=" + user.ryid + " and FWSBLBM=1";
			else
				sqlcmd = "select GRSYID,XZB,YZB,KD,GD,PAGE from GRSY where GRSYMBID=" + defId + " and FWSBLBM=1";
			List<Map<String, Object>> bjList = gdba.doSelMapList(sqlcmd);
			for (Map<String, Object> m : bjList) {
				// Each row has its own try, so one bad row is logged and the remaining rows still
				// load.
				try {
					DesktopPageB bj = new DesktopPageB();
					bj.id = Long.valueOf(String.valueOf(m.get("grsyid")));
					bj.col = Integer.parseInt(String.valueOf(m.get("xzb")));
					bj.row = Integer.parseInt(String.valueOf(m.get("yzb")));
					bj.size_x = Integer.parseInt(String.valueOf(m.get("kd")));
					bj.size_y = Integer.parseInt(String.valueOf(m.get("gd")));
					bj.initurl = makeLoadPageUrl(String.valueOf(m.get("page")), bj.id, user);
					if (bj.id != null && StringUtils.isNotBlank(bj.initurl)) {
						list.add(bj);
					}
				} catch (Exception e) {
					log4j.error("DesktopU.selPageList( 异常", e);
				}
			}
		} catch (Exception e) {
			// A failed query or a missing session user ends here and returns the rows collected so
			// far, possibly none.
			log4j.error("DesktopU.selPageList( 异常", e);
		}
		return list;
	}

	/**
	 * A null ryid or mbid is concatenated as the SQL literal null, so the row can belong to only a
	 * user or only a template. Returns the generated grsyid after committing, or null on any
	 * error.
	 */
	public static Long insPage(Long ryid, Long mbid, String gnbjid, Db gdba) {
		Long result = null;

		try {
			String sqlcmd = "insert into GRSY(YYRYID,GRSYMBID,PAGE) values(" + ryid + "," + mbid + ",:page)";
			SsLog.print("DesignFunc---sqlcmd:::" + sqlcmd);
			SqlCmd sqlcommd = new SqlCmd(sqlcmd);
			sqlcommd.wrStrParm("page", gnbjid);
			Long newbjid = gdba.doInsByC(sqlcommd, "grsyid");
			gdba.commit();
			result = newbjid;
		} catch (Exception e) {
			log4j.error("DesktopU.insPage() 异常", e);
		}
		return result;
	}

	/**
	 * Each page with a stored id has its layout written back (col to XZB, row to YZB, size_x to
	 * KD, size_y to GD), and all updates are committed together. Ids in IdArrSrc that are absent
	 * from gs are then deleted. Example: IdArrSrc {5,7,9} with gs ids 5 and 9 updates 5 and 9,
	 * deletes 7, and stores {5,9} in the session.
	 */
	public static void savePage(HashSet<Long> IdArrSrc, List<DesktopPageB> gs, Db gdba, HttpServletRequest request)
			throws SQLException {
		HashSet<Long> IdArrDest = new HashSet<Long>();
		UserRunB user = (UserRunB) request.getSession().getAttribute("ssOrigUser");

		for (DesktopPageB g : gs) {
			// A null or 0 id marks a page with no stored row, which is neither updated nor kept in
			// the new id set.
			if (g.id != null && g.id != 0) {
				IdArrDest.add(g.id);
				// only the user's own parts, or those of the template being edited
				SqlCmd bjCmd = new SqlCmd("update GRSY set XZB=" + g.col + ",YZB=" + g.row + ",KD=" + g.size_x + ",GD=" + g.size_y
						+ " where GRSYID=" + g.id + " and (YYRYID=:ryid or GRSYMBID=:mbid)");
				bjCmd.wrLongParm("ryid", user.ryid);
				// If no template is being edited this binds null, and GRSYMBID=NULL never matches
				// in SQL, so only the user's own rows are updated.
				bjCmd.wrLongParm("mbid", request.getSession().getAttribute(HomeC.DESKTOP_defIdByOf));
				gdba.doModByC(bjCmd);
			}
		}
		gdba.commit();

		Iterator<Long> it = IdArrSrc.iterator();
		while (it.hasNext()) {
			// Each deletion has its own try, so one failure does not stop the rest.
			try {
				Long bjIdint = it.next();
				if (!IdArrDest.contains(bjIdint)) {
					DesktopU.delPage(bjIdint, gdba);
				}
			} catch (Exception e) {
				log4j.error("DesktopU.savePage( 异常", e);
			}
		}
		request.getSession().setAttribute(HomeC.DESKTOP_pageIdSet, IdArrDest);
	}

	/**
	 * Duplicates row bjid under the given user and template ids, inserting only the fields in
	 * GRSY_insFieldNameSet. It commits and returns the copy's grsyid as held by the bean, or null
	 * on any exception.
	 */
	public static Long copyPage(long bjid, Long yyryid, Long mbid, Db gdba) {
		String sqlcmd = "select * from GRSY where GRSYID=" + bjid;
		try {
			GrsyPo bj = gdba.doSelPoByC(new SqlCmd(sqlcmd), GrsyPo.class);
			bj.setYyryid(yyryid);
			bj.setGrsymbid(mbid);
			gdba.doInsPo(bj, PoC.GRSY_insFieldNameSet);
			gdba.commit();
			return bj.getGrsyid();
		} catch (Exception e) {
			log4j.error("DesktopU.copyPage( 异常", e);
		}
		return null;
	}

	public static void delPage(Long bjid, Db gdba) throws Exception {
		SsLog.print("个性化首页编辑[请求]: 删除");
		try {
			String delSql = "delete from GRSY where GRSYID=" + bjid;
			gdba.doMod(delSql);
			gdba.commit();
		} catch (RuntimeException e) {
			gdba.rollback();
			log4j.error("DesktopU.delPage( 异常", e);
		}
	}

	/**
	 * Undoes an edit by deleting pages that appear in the edited list but not in the original id
	 * set, if they are the user's own or the edited template's; original pages are left untouched.
	 */
	public static void rollbackPage(HashSet<Long> IdArrSrc, List<DesktopPageB> gs, Db gdba, HttpServletRequest request) {
		UserRunB user = (UserRunB) request.getSession().getAttribute("ssOrigUser");
		HashSet<Long> IdArrDest = new HashSet<Long>();
		for (DesktopPageB g : gs) {
			if (g.id != null && g.id != 0) {
				IdArrDest.add(g.id);
			}
		}
		// The direction is the reverse of savePage: it walks the edited ids and removes those
		// added during the edit.
		Iterator<Long> it = IdArrDest.iterator();
		while (it.hasNext()) {
			try {
				Long bjIdint = it.next();
				if (!IdArrSrc.contains(bjIdint)) {
					SqlCmd delCmd = new SqlCmd("delete from GRSY where GRSYID=:grsyid and (YYRYID=:ryid or GRSYMBID=:mbid)");
					delCmd.wrLongParm("grsyid", bjIdint);
					delCmd.wrLongParm("ryid", user.ryid);
					delCmd.wrLongParm("mbid", request.getSession().getAttribute(HomeC.DESKTOP_defIdByOf));
					gdba.doModByC(delCmd);
					// The commit follows each delete, so deletions already made remain if a later
					// one fails.
					gdba.commit();
				}
			} catch (Exception e) {
				log4j.error("DesktopU.rollbackPage( 异常", e);
			}
		}
	}

	/**
	 * The load service is set only when a service named page name plus "_load" is registered,
	 * configured or built in (ss.&lt;page&gt;_load); otherwise an empty service name goes into the token.
	 */
	public static String makeLoadPageUrl(String pageName, Long bjId, UserRunB wdYh) {
		String service = "";
		// servMap is checked first, so if both maps hold the name, the unprefixed service is used.
		if (AppB.servMap.containsKey(pageName + HomeC.HOMEP_loadSfx))
			service = pageName + HomeC.HOMEP_loadSfx;
		else if (AppB.servSsMap.containsKey(pageName + HomeC.HOMEP_loadSfx))
			service = "ss." + pageName + HomeC.HOMEP_loadSfx;
		// Example: pageName "infoHomep", bjId 12, and "infoHomep_load" in servMap give a token for
		// service "infoHomep_load" with params {bjId:"12"}. A null bjId gives the params
		// {bjId:"null"}.
		String url = "/service?ssToken="
				+ TokenU.makeToken(wdYh.ryid, service, "{bjId:\"" + bjId + "\"}", pageName, false);
		return url;
	}

}
