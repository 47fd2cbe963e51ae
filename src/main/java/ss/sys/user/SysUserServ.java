/*
 * Removes the sys person (the RY row whose RYLBM is 9998), along with its person, post and
 * department categories and the posts and departments tied to them. Before removing it, everything
 * sys created is handed to the first person sys created. The database steps share one connection
 * and are committed together. After that, the destSysUser menu entry is dropped from the persisted
 * menu map and the in-memory menu list, and process deployments with the six cs*_zj/cs*_bd id
 * prefixes are deleted. The outcome is reported through the request attribute msg, and every path
 * returns default_forward.
 */
package ss.sys.user;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jbpm.api.Configuration;
import org.jbpm.api.ProcessDefinition;
import org.jbpm.api.ProcessEngine;
import org.jbpm.api.RepositoryService;

import ss.AppB;
import ss.cmn.ser.SerU;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.log.SsLog;
import ss.menu.MenuCatE;
import ss.menu.MenuRunB;
import ss.serv.Serv;

public class SysUserServ extends Serv {
	private static final Logger log4j = LogManager.getLogger(SysUserServ.class);

	public String destSysUser() {
		HttpServletRequest request = req;
		String csryXm = null;
		try (Db gdba = Db.makeConn()) {
			SqlCmd sqlCmd = new SqlCmd("select RYID from RY where RYLBM=:lbm");
			sqlCmd.wrIntParm("lbm", 9998);
			gdba.doSelByC(sqlCmd);
			// Without a sys row the method stops here, before any update or commit.
			if (gdba.rowNum < 1) {
				request.setAttribute("msg", "没有找到 sys 用户");
				return "default_forward";
			}
			Long sysRyid = gdba.rdLongCol("ryid");
			// Ordering by RYID decides which created person's XM, RYID and BMID are read when sys
			// created several.
			sqlCmd = new SqlCmd("select XM,RYID,BMID from RY where CJRYID=:sysid order by RYID");
			sqlCmd.wrLongParm("sysid", sysRyid);
			gdba.doSelByC(sqlCmd);
			if (gdba.rowNum < 1) {
				request.setAttribute("msg", "没有找到 sys 用户创建的 初始人员");
				return "default_forward";
			}
			csryXm = gdba.rdStrCol("xm");
			Long csryid = gdba.rdLongCol("ryid");
			Long csbmid = gdba.rdLongCol("bmid");
			// Moving CJRYID and GLBMID in RY, GW and BM to the inheriting person before the
			// deletes keeps those rows owned by someone who still exists.
			sqlCmd = new SqlCmd("update RY set CJRYID=:cjryid, GLBMID=:glbmid where CJRYID=:sysid");
			sqlCmd.wrLongParm("cjryid", csryid);
			sqlCmd.wrLongParm("glbmid", csbmid);
			sqlCmd.wrLongParm("sysid", sysRyid);
			gdba.doModByC(sqlCmd);
			sqlCmd = new SqlCmd("update GW set CJRYID=:cjryid, GLBMID=:glbmid where CJRYID=:sysid");
			sqlCmd.wrLongParm("cjryid", csryid);
			sqlCmd.wrLongParm("glbmid", csbmid);
			sqlCmd.wrLongParm("sysid", sysRyid);
			gdba.doModByC(sqlCmd);
			sqlCmd = new SqlCmd("update BM set CJRYID=:cjryid, GLBMID=:glbmid where CJRYID=:sysid");
			sqlCmd.wrLongParm("cjryid", csryid);
			sqlCmd.wrLongParm("glbmid", csbmid);
			sqlCmd.wrLongParm("sysid", sysRyid);
			gdba.doModByC(sqlCmd);
			// SQ references to the sys RYID are cleared, and its LSMM and GRCD rows are removed,
			// so nothing is left pointing at the RY row deleted next.
			sqlCmd = new SqlCmd("update SQ set SQRYID=null where SQRYID=:ryid");
			sqlCmd.wrLongParm("ryid", sysRyid);
			gdba.doModByC(sqlCmd);
			sqlCmd = new SqlCmd("delete LSMM where RYID=:ryid");
			sqlCmd.wrLongParm("ryid", sysRyid);
			gdba.doModByC(sqlCmd);
			sqlCmd = new SqlCmd("delete GRCD where YYRYID=:ryid");
			sqlCmd.wrLongParm("ryid", sysRyid);
			gdba.doModByC(sqlCmd);
			sqlCmd = new SqlCmd("delete RY where RYLBM=:lbm");
			sqlCmd.wrIntParm("lbm", 9998);
			gdba.doModByC(sqlCmd);
			sqlCmd = new SqlCmd("delete GW where GWLBM=:lbm");
			sqlCmd.wrIntParm("lbm", 98);
			gdba.doModByC(sqlCmd);
			sqlCmd = new SqlCmd("delete BM where BMLBM=:lbm");
			sqlCmd.wrIntParm("lbm", 98);
			gdba.doModByC(sqlCmd);
			sqlCmd = new SqlCmd("delete RYLB where RYLBM=:lbm");
			sqlCmd.wrIntParm("lbm", 9998);
			gdba.doModByC(sqlCmd);
			sqlCmd = new SqlCmd("delete GWLB where GWLBM=:lbm");
			sqlCmd.wrIntParm("lbm", 98);
			gdba.doModByC(sqlCmd);
			sqlCmd = new SqlCmd("delete BMLB where BMLBM=:lbm");
			sqlCmd.wrIntParm("lbm", 98);
			gdba.doModByC(sqlCmd);
			// An exception in any statement above skips this commit.
			gdba.commit();
			
			AppB.menuMap.remove("destSysUser");
			// Writes the changed map back to cfgSerDir + "menuMap" so the removal is stored, not
			// only held in memory.
			SerU.doSer(AppB.menuMap, AppB.cfgSerDir + "menuMap");
			List<MenuRunB> menuList = AppB.sysMenuRunMap.get(2).get(MenuCatE.sys);//超级管理员 功能菜单
			// Counts entries until the one named destSysUser, so idx becomes that entry's position
			// in the list.
			int idx = 0;
			for (MenuRunB menu : menuList)
				if ("destSysUser".equals(menu.name))
					break;
				else
					idx++;
			menuList.remove(idx);
		} catch (Exception e) {
			log4j.error("SysUserServ.destSysUser() 异常", e);
			request.setAttribute("msg", "销毁 sys 用户失败");
			return "default_forward";
		}
		
		//销毁和sys用户相关功能界面流程 ======
		ProcessEngine processEngine = Configuration.getProcessEngine();
		RepositoryService repositoryService = processEngine.getRepositoryService();
		List<ProcessDefinition> list = repositoryService.createProcessDefinitionQuery().list();
		for (ProcessDefinition processDefinition : list) {
			String curId = processDefinition.getId();
			// Only definitions whose id starts with one of these six prefixes are removed; all
			// others are skipped.
			if (!curId.startsWith("csbm_zj") && !curId.startsWith("csgw_zj") && !curId.startsWith("csry_zj") && 
					!curId.startsWith("csbm_bd") && !curId.startsWith("csgw_bd") && !curId.startsWith("csry_bd"))
				continue;
			String curDepId = processDefinition.getDeploymentId();
			// Removes the whole deployment together with its dependent process data, not just this
			// one definition.
			repositoryService.deleteDeploymentCascade(curDepId);
			SsLog.print("删除流程定义 id=" + curId);
			SsLog.print("    流程部署Id:" + curDepId);
		}
		
		request.setAttribute("msg", "成功销毁 sys 用户\r\n已把 sys 用户创建的初始部门、初始岗位、初始人员的管理权限归入 " + csryXm);
		
		return "default_forward";
	}
}
