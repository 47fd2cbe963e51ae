/*
 * Service methods that produce option lists for codebooks. Each reads its inputs from this.req and
 * returns a map whose CbC.MAP_optKeyVal entry holds an ordered id-to-label map, the shape that CbU
 * copies into its options.
 */
package ss.cb;

import base.po.RyPo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cmn.str.StrBool;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.db.impl.ShPo;
import ss.serv.Serv;
import ss.user.UserU;

public class EnvCbServ extends Serv {
	private static final Logger log4j = LogManager.getLogger(EnvCbServ.class);
	/**
	 * 获取所有可选对象
	 */
	public Map<Integer,Map<String,String>> objByBiz() {
		HttpServletRequest request = this.req;
		Map<Integer,Map<String,String>> result = new HashMap<Integer,Map<String,String>>();
		
		try {
			if(StringUtils.isBlank(request.getParameter("upperValue")))
				return result;
			
			String business = request.getParameter("upperValue");
			
			Map<String,String> itemm = new LinkedHashMap<String,String>();
			// forEachOrdered keeps the sorted order while the parallel stream inserts into the
			// LinkedHashMap.
			AppB.objMap.values().parallelStream()
				.filter(obj -> !obj.name.startsWith("p_"))
				.filter(obj -> StringUtils.isBlank(business) || obj.biz.equals(business))
				.sorted(Comparator.comparing(obj -> obj.playDesc))
				.forEachOrdered(obj -> itemm.put(obj.name, obj.playDesc));
			
			result.put(CbC.MAP_optKeyVal, itemm);
			
		} catch (Exception e) {
			log4j.error("EnvCbServ.objByBiz() 异常",e);
		}
		
		return result;
	}
	/**
	 * 获取准备替换的人员代理人及本人信息
	 */
	public Map<Integer,Map<String,String>> ppRy() throws Exception {
		HttpServletRequest request = this.req;
		Db gdba =super.fetchDba();
		Map<Integer,Map<String,String>> result = new HashMap<Integer,Map<String,String>>();
		long shid = Long.parseLong(request.getParameter("shid"));
		long filterRyid = Long.parseLong(request.getParameter("ryid"));// 需要排除的人员id
		
		try {
			// 获取该人员对象
			RyPo ry = new RyPo();
			ry.setRyid(filterRyid);
			gdba.doSelPoByPo(ry, Set.of("rylbm","bmid"));
			
			if(ry.getRylbm() == 1100 || ry.getRylbm() == 1200) {
				return result;	
			}
			// 从csc配置中取service_url里的服务名
			ShPo sh = new ShPo();
			sh.setShid(shid);
			gdba.doSelPoByPo(sh, Collections.singleton("csc"));
	        Map<String,String> bl = new Gson().fromJson(sh.getCsc(), new TypeToken<Map<String, String>>(){}.getType());
	        // The service name is the text between "ssServ=" and "&" in service_url; for example
	        // "x?ssServ=abc&y=1" gives "abc".
	        String servName = StringUtils.substringBetween(bl.get("service_url"),"ssServ=", "&");
			// 准备同部门的可替换人员
			SqlCmd sqlc = new SqlCmd();
			String sql;
			// A null department needs "is null", because "=" against null matches no row in SQL.
			if(ry.getBmid() == null) {// 如果部门为空
				sql = "select RYID,XM,SFYZRY,DLRYID from RY where BMID is null and RYID!=:ryid and JLZTM in(51,22,25) and RYLBM not in(1100,1200)";
			} else {// 取该人员所属部门id	
				sql = "select RYID,XM,SFYZRY,DLRYID from RY where BMID=:bmid and RYID!=:ryid and JLZTM in(51,22,25) and rylbm not in(1100,1200)";
				sqlc.wrLongParm("bmid", ry.getBmid());
			}
			sqlc.wrLongParm("ryid", filterRyid);
			sqlc.init(sql);
			
			List<Map<String,Object>> list = gdba.doSelMapListByC(sqlc);
			
			Map<String, String> m = new LinkedHashMap<String, String> ();
			for(Map<String,Object> map : list) {
				String ryid = map.get("ryid").toString();
				String dlryid = map.get("dlryid")==null?null:map.get("dlryid").toString();
				boolean sfyzry = StrBool.toBool(map.get("sfyzry").toString() ,false);
				// 用户有权限
				if(UserU.chkSauthByRyid(Long.parseLong(ryid), servName, gdba)) {
					// 判断是否要代理人
					if(sfyzry) {
						// 没有代理人, 或者代理人已存在，不需要再加
						if(dlryid==null||m.containsKey(dlryid))
							continue;
						else
							ryid = dlryid;
					} 
					m.put(ryid,(String) map.get("xm"));
				}
			}
			
			result.put(CbC.MAP_optKeyVal, m);
			
		} catch (Exception e) {
			log4j.error("EnvCbServ.ppRy() 异常",e);
			// The error is logged and rethrown; unlike the other methods, failures here reach the
			// caller.
			throw e;
		}
		
		return result;
	}
	/**
	 * 根据key获取可选人员
	 */
	public Map<Integer,Map<String,String>> ryByKey() {
		HttpServletRequest request = this.req;
		String wdKeyword = request.getParameter("objectpickerinput");
		
		// 检查需要传的参数
		if(StringUtils.isBlank(wdKeyword)){
			request.setAttribute("msg", "需要录入 Key");
			return null;
		}
	
		Map<Integer,Map<String,String>> result = new HashMap<Integer,Map<String,String>>();
		try(Db gdba=Db.makeConn()) {
			// 按姓名或人员号模糊查询
			String sql = "select RYID,XM from RY where JLZTM in(51,22,25) and (XM like '%'||:xm||'%' or RYH like '%'||:ryh||'%')";
			SqlCmd sqlc = new SqlCmd(sql);
			sqlc.wrStrParm("ryh", wdKeyword);
			sqlc.wrStrParm("xm", wdKeyword);
			
			List<Map<String,Object>> list = gdba.doSelMapListByC(sqlc);
			
			Map<String, String> m = new LinkedHashMap<String, String> ();
			for(Map<String,Object> item : list) {
				String ryid = String.valueOf(item.get("ryid"));
				m.put(ryid,(String) item.get("xm"));
			}
			result.put(CbC.MAP_optKeyVal, m);
		} catch (SQLException e) {
			log4j.error("EnvCbServ.ryByKey() 异常",e);
		}
		
		return result;
	}

}
