/*
 * Desktop lock-screen handlers: loadDeskImg returns one random image with its like count and the
 * user's like state, wrLockStat and wrUnlockStat set and clear two session attributes, and
 * unlockByPwd checks a password for the session's original user, counting failures until the
 * account locks.
 */
package ss.desk;

import base.SsC;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.cms.CmsU;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.serv.RespB;
import ss.serv.Serv;
import ss.user.UserRunB;

public class DeskServ extends Serv{
	private final static Logger log4j=LogManager.getLogger(DeskServ.class);
	
	//随机取一张桌面图片，并附带点赞数及当前用户是否已点赞
	public void loadDeskImg() throws Exception {
		HttpServletRequest request=super.req;
		HttpSession session = request.getSession();
		UserRunB ry = (UserRunB)session.getAttribute("ssUser");
		
		// Falls back to the ryid request parameter when no user is in the session; a missing or
		// non-numeric value throws NumberFormatException.
		long ryid;
		if(ry==null) {
			ryid=Long.parseLong(request.getParameter("ryid")); 
		}else {
			ryid=ry.ryid;
		}
		// The inner query shuffles the matching rows; ROWNUM=1 must sit outside it so that it
		// applies after the random ordering.
		String sql="select NRID,MC from (select NRID,MC from NR where JLZTM in(51,22,25) and NRLBM>=809001 "+
			"and NRLBM<809101 and NRJSLBM IN(310,320,330,340) and XXGKFSM>=11 order by dbms_random.value) "+
			"where ROWNUM=1";
		SqlCmd sqlc=new SqlCmd(sql);
		Db gdba=super.fetchDba();
		Map<String,Object> ret=gdba.doSelMapByC(sqlc);
		
		if(!ret.isEmpty()) {
			long nrid=Long.parseLong(ret.get("nrid").toString());
			String filePath=null;
			// A failed path lookup is only logged, which leaves filePath null in the response.
			try {
				filePath=CmsU.rdPlayFileName("T-"+nrid);
			} catch (Exception e) {
				log4j.error("DeskServ.loadDeskImg() 异常",e);
			} 
			// Selecting from dual gives one row: dzs counts likes in the listed states, and jlztm
			// is this user's own like state, null when there is none.
			sql="select (select count(NRDZID) from NRDZ where NRID=:nrid1 and JLZTM in(51,22,25)) as dzs," +
				" (select JLZTM from NRDZ where NRID=:nrid2 and DZRYID=:ryid) as jlztm from dual";
			sqlc=new SqlCmd(sql);
			sqlc.wrLongParm("nrid1", nrid);
			sqlc.wrLongParm("nrid2", nrid);
			sqlc.wrLongParm("ryid", ryid);
			
			Map<String,Object> result=new HashMap<String, Object>();
			Map<String,Object> retForDz=gdba.doSelMapByC(sqlc);
			if(!retForDz.isEmpty()) {
				long jlztm;
				if(retForDz.get("jlztm")!=null) {
					jlztm=Long.parseLong(retForDz.get("jlztm").toString());
				}else {
					// With no row for this user, jlztm becomes 55, and isLike is true only for
					// state 51.
					jlztm=55L;
				}
				if(jlztm==51) result.put("isLike", true); else result.put("isLike", false);
				
				Long dzs=Long.parseLong(retForDz.get("dzs").toString());
				result.put("dzs", dzs);
			}
			result.put("nrid", nrid);
			result.put("mc", ret.get("mc"));
			result.put("filePath", filePath);
			super.wrJsonByResp(new RespB(0, result));
		}else {
			super.wrJsonByResp(new RespB(-1, null));
		}
	}
	//在会话中标记锁屏状态
	public void wrLockStat() {
		req.getSession().setAttribute("LOCK_SESSION_STATUS",1);
		req.getSession().setAttribute("isLockScreen",Boolean.TRUE.toString());
	}
	
	public static void wrUnlockStat(HttpSession session){
		session.setAttribute("LOCK_SESSION_STATUS",2);
		session.removeAttribute("isLockScreen");
	}
	public void unlockByPwd() throws Exception{
		HttpSession session = super.req.getSession();
		String mm=super.req.getParameter("mm");
		HashMap<String,Object> result=new HashMap<String,Object>();
		if(StringUtils.isBlank(mm)) {
			result.put("code", -1);
			result.put("msg", "密码不能为空");
		}else {
			// The MD5 hex of the input is compared with mm on ssOrigUser, not on ssUser.
			mm=DigestUtils.md5Hex(mm);
			UserRunB wdYh=(UserRunB) session.getAttribute("ssOrigUser");
			if(wdYh==null) {
				result.put("code", -1);
				result.put("msg", "登录已经过时");
			}else {
				Db gdba = super.fetchDba();
				UserRunB yh=wdYh;
				int sydlcs=0;
				// Once the count is at the limit, the password is not checked at all.
				if(yh.dlcwcs>=SsC.LOGIN_maxNum) {
					result.put("code", -1);
					result.put("sydlcs", sydlcs);
					result.put("zcs", SsC.LOGIN_maxNum);
					result.put("msg", "用户已被锁定。请联系系统管理员。");
				}else
				if(!mm.equals(yh.mm)){
					int dlcwcs=yh.dlcwcs;
					dlcwcs++;
					yh.dlcwcs=dlcwcs;
					gdba.doMod("update RY set DLCWCS="+dlcwcs+" where RYID="+yh.ryid);
					gdba.commit();
	                sydlcs=SsC.LOGIN_maxNum-dlcwcs;
	                String x="密码错误,剩余"+sydlcs+"次机会";
					if(dlcwcs>=SsC.LOGIN_maxNum) {
						sydlcs=0;
		                x="用户已被锁定。请联系系统管理员。";
					}					
					if(SsC.LOGIN_maxNum-dlcwcs==1) {
						x="密码错误。再次错误将会锁定用户！";
					}
					result.put("code", -1);
					result.put("sydlcs", sydlcs);
					result.put("zcs", SsC.LOGIN_maxNum);
					result.put("msg", x);
				}else {
					result.put("code", 0);
					result.put("msg", "解锁成功");
					wrUnlockStat(session);
				}
			}
		}
		super.wrJsonByResp(result);
	}
}
