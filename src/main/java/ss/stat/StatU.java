/*
 * Loads the statistic panels for an object code obj and refreshes the indicator values they show.
 * rdGrtjListByRefreshInd chooses the GRTJ rows from one of four sources: the user's own rows, the
 * template named in the GW row of the user's gwid, the default template, or an explicit template
 * id. It fills in detail rows for non-chart panels and passes chart panel ids to
 * refreshIndByGrtjid. That method gathers the related TJZB indicators, both ancestors and
 * descendants, and refreshIndByTjzb recomputes stale ones from the deepest level upward, writing
 * changed values back on a separate connection. initObjHome exposes the list as a request
 * attribute.
 */
package ss.stat;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.db.Db;
import ss.db.SqlB;
import ss.db.SqlCmd;
import ss.log.SsLog;
import ss.page.PageB;
import ss.user.UserRunB;

/**
 * 图形工具。
 */
public class StatU {

	private static final Logger log4j=LogManager.getLogger(StatU.class);

	/** 初始化统计图 */
	public static boolean initObjHome(String obj, UserRunB wdYh, Db gdba,
			HttpServletRequest request) {
		// Any failure is only logged; the attribute is then left unset, and true is returned in
		// every case.
		try{
			List<Map<String,Object>> grtjList=rdGrtjListByRefreshInd(obj,null,wdYh,gdba,request);
			request.setAttribute("grtjList",grtjList);
		}catch(Exception e){
			log4j.error("SearchServ.queryGraph() \u5f02\u5e38",e);
		}
		return true;
	}

	/** 查询GRTJ数据表记录及更新查询的指标数据 */
	public static List<Map<String,Object>> rdGrtjListByRefreshInd(
			String obj, Long grtjmbid, UserRunB wdYh, Db gdba,
			HttpServletRequest request) throws Exception{
		List<Map<String,Object>> result;
		
		String sql;
		SqlCmd cmd;
		// A null id means no template was requested, so the sources are tried in order: the user's
		// own rows, then the GW template, then the default template.
		if(grtjmbid==null){
			// 首先查询用户GRTJ表是否有数据，没有的话则查询模板
			sql="select GRTJID,GRTJLBM,MC,KD,GD from GRTJ where DXM=:dxm and YYRYID=:yyryid order by XH";
			cmd=new SqlCmd(sql);
			cmd.wrStrParm("dxm",obj);
			cmd.wrLongParm("yyryid",wdYh.ryid);
			result=gdba.doSelMapListByC(cmd);

			if(result==null || result.isEmpty()) {

				// 查询岗位统计图模板id
				sql="select GRTJMBID from GW where GWID=:gwid";
				cmd=new SqlCmd(sql);
				cmd.wrLongParm("gwid",wdYh.gwid);
				gdba.doSelByC(cmd);
				// doSelByC loads the row into gdba, and rdLongCol reads the column from it; null
				// means GW names no template.
				Long grtjmbid_=gdba.rdLongCol("grtjmbid");

				if(grtjmbid_!=null){
					//查询岗位关联的统计图
					sql="select GRTJID,GRTJLBM,MC,KD,GD from GRTJ where YYRYID is null and DXM=:dxm and GRTJMBID=:grtjmbid order by XH";
					cmd=new SqlCmd(sql);
					cmd.wrStrParm("dxm",obj);
					cmd.wrLongParm("grtjmbid",grtjmbid_);
					result=gdba.doSelMapListByC(cmd);
					// use_grtjmbid records which template supplied the rows; 0 marks the default
					// template.
					request.setAttribute("use_grtjmbid",grtjmbid_);
				}else{
					// 查询默认模板
					sql="select GRTJID,GRTJLBM,MC,KD,GD from GRTJ where YYRYID is null and DXM=:dxm and GRTJMBID is null order by XH";
					cmd=new SqlCmd(sql);
					cmd.wrStrParm("dxm",obj);
					result=gdba.doSelMapListByC(cmd);
					//标识使用的是默认模板
					request.setAttribute("use_grtjmbid",0L);
				}
			}
		}else if(grtjmbid==0){
			// An id of 0 selects the default template, matching the 0L marker set above.
			sql="select GRTJID,GRTJLBM,MC,KD,GD from GRTJ where YYRYID is null and DXM=:dxm and GRTJMBID is null order by XH";
			cmd=new SqlCmd(sql);
			cmd.wrStrParm("dxm",obj);
			result=gdba.doSelMapListByC(cmd);
		}else{
			sql="select GRTJID,GRTJLBM,MC,KD,GD from GRTJ where YYRYID is null and DXM=:dxm and GRTJMBID=:grtjmbid order by XH";
			cmd=new SqlCmd(sql);
			cmd.wrStrParm("dxm",obj);
			cmd.wrLongParm("grtjmbid",grtjmbid);
			result=gdba.doSelMapListByC(cmd);
		}

		List<Long> grtjtid = new ArrayList<>();
			// 遍历result，将类型为1（图表）的个人统计的id放入变量grtjtid中
			for (Map<String, Object> grtj : result) {
				// The type code is passed through String.valueOf before parsing, so numeric and
				// string column values are both accepted.
				int grtjlbm = Integer.parseInt(String.valueOf(grtj.get("grtjlbm")));
				// 个人统计类型（1.图表，51.表格图，其余的看图表模板）
				if (grtjlbm == 1) {
					// Only chart panels (type 1) have their indicators refreshed; every other type
					// gets its detail rows attached instead.
					grtjtid.add(Long.parseLong(String.valueOf(grtj.get("grtjid"))));
				} else {
					// 向mxList添加数据
					sql = "select grtjmx.BGMBID,grtjmx.MC,bgmb.MS,bgmb.LMMS,bgmb.SERV,bgmb.PAGE from GRTJMX join BGMB on bgmb.BGMBID=grtjmx.BGMBID where GRTJID=:grtjid";
					cmd = new SqlCmd(sql);
					cmd.wrLongParm("grtjid", grtj.get("grtjid"));
					List<Map<String, Object>> grtjmxList = gdba.doSelMapListByC(cmd);
					// 遍历mxList，添加每个page对应的宽高
					for (Map<String, Object> mxList : grtjmxList) {
						String page = String.valueOf(mxList.get("page"));
						PageB p = AppB.pageMap.get(page);
						// Each detail row gains the width and height of its page, taken from
						// AppB.pageMap.
						mxList.put("width", p.width);
						mxList.put("height", p.height);
					}
					// 向grtj中添加grtjmxList,用于表格图名称为空时作对应图的名称
					grtj.put("grtjmxList", grtjmxList);
				}

			}
		if(!grtjtid.isEmpty())
			refreshIndByGrtjid(grtjtid,gdba);

		return result;
	}

	/** 刷新指标 */
	public static void refreshIndByGrtjid(List<Long> grtjtids,Db gdba)throws Exception{
		if(grtjtids.isEmpty()){
			return;
		}

		// The ids are Longs, so joining them yields a plain list such as 5,7 for the IN clauses.
		String idsStr=StringUtils.join(grtjtids,",");

		String sql;
		// 递归取出所有指标
		sql="select TJZBM,SJTJZBM,JSGS,GXSJ,SL from TJZB where TJZBM in("
				+"select TJZBM from TJZB start with TJZBM in(select TJZBM from GRTJMX where GRTJID in("
				+idsStr+")) connect by prior tjzb.TJZBM=tjzb.SJTJZBM"
				+") or TJZBM in("
				+"select TJZBM from TJZB start with TJZBM in(select TJZBM from GRTJMX where GRTJID in("
				+idsStr+")) connect by prior tjzb.SJTJZBM=tjzb.TJZBM"
				+")";

		// 从数据库中查询指标
		SsLog.print(sql);
		// The query combines the CONNECT BY subtree under each indicator referenced by the panels'
		// details with each one's chain of ancestors, so every level needed for the sums is
		// loaded.
		List<Map<String,Object>> tjzbList=gdba.doSelMapList(sql);

		// 刷新从数据库中查询的指标信息
		refreshIndByTjzb(tjzbList,gdba);
	}

	/** 刷新指标 */
	private static void refreshIndByTjzb(List<Map<String,Object>> tjzbList,Db gdba)throws Exception{
		// 刷新指标
		long nowTime=Calendar.getInstance().getTime().getTime();
		// 共用的sql
		Map<String,SqlB> sqlMap=AppB.sqlMap;

		// tjzbList以3层为单位，按照表TJZB中SJTJZBM将这些指标分为1、2、3组，处于同一组的指标的增删改只受该组中的指标影响
		// 该数组用于将不同组中的指标归组
		List<List<Map<String,Object>>> groupList=new LinkedList<>();

		// 归组
		groupList.add(new LinkedList<>());
		groupList.add(new LinkedList<>());
		groupList.add(new LinkedList<>());
		// Groups by depth: pass 0 keeps the roots (no SJTJZBM), pass 1 their children, pass 2 the
		// grandchildren. A row whose parent is not in the previous group joins no group. Example:
		// A (root), B (parent A) and C (parent B) give the groups [A], [B], [C].
		for(int i=0;i<=2;i++){
			for(Map<String,Object> tjzb:tjzbList){
				Long sjtjzbid=tjzb.get("sjtjzbm")==null?null:Long.valueOf(tjzb.get("sjtjzbm").toString());

				if(i==0){
					// 第一组需要SJTJZBM为null
					if(sjtjzbid==null){
						groupList.get(i).add(tjzb);
					}
				}else{
					// 其余的数据需要匹配上一组
					for(Map<String,Object> pre_tjzb:groupList.get(i-1)){
						Long pre_tjzbid=Long.valueOf(pre_tjzb.get("tjzbm").toString());
						if(pre_tjzbid.equals(sjtjzbid)){
							groupList.get(i).add(tjzb);
							break;
						}
					}
				}
			}
		}

		// 刷新指标，第一组数据将获得第二组数据刷新后的SL进行刷新，第二组将获得第三组的数据刷新SL
		for(int i=2;i>=0;i--){
			// 刷新
			for(Map<String,Object> tjzb:groupList.get(i)){
				// Walking from the deepest group upward means each parent's sum can read the newSl
				// its children already received in this run.
				Timestamp gxsj=null;
				Object gxsjObj=tjzb.get("gxsj");
				if(gxsjObj!=null){
					// GXSJ is parsed from its string form, so Timestamp.valueOf needs the
					// yyyy-mm-dd hh:mm:ss[.f] layout.
					gxsj=Timestamp.valueOf(String.valueOf(gxsjObj));
				}

				// 若无需刷新，则继续循环
				if(gxsj!=null && nowTime-gxsj.getTime()<=StatC.IND_exp)
					continue;

				// Reaching this line means GXSJ is null or older than IND_exp (600000 ms); fresher
				// rows were skipped, get no newSl and are not written back.
				long tjzbm=Long.parseLong(tjzb.get("tjzbm").toString());
				// 若jsgs为空，或为“sum”时获得下一组数据求和，其余采用对应的sql求和
				String jsgs=tjzb.get("jsgs")==null?"":tjzb.get("jsgs").toString();
				long sl=0;
				try{
					// A blank or sum formula adds up the children in the next group, preferring
					// each child's newSl and falling back to its stored SL; missing values count
					// as 0. Example: one child with newSl 3 and one with only SL 4 give 7.
					if(StringUtils.isBlank(jsgs) || jsgs.equalsIgnoreCase(StatC.STAT_sum)){
						for(Map<String,Object> next_tjzb:groupList.get(i+1)){
							long next_sjtjzbid=Long.parseLong(next_tjzb.get("sjtjzbm").toString());
							if(tjzbm==next_sjtjzbid){
								Object next_slObject=next_tjzb.get("newSl");
								if(next_slObject==null){
									next_slObject=next_tjzb.get("sl");
								}
								long next_sl=next_slObject==null?0:Long.parseLong(String.valueOf(next_slObject));

								sl+=next_sl;
							}
						}
					}else{
						// Any other formula is a key into the shared AppB.sqlMap; an unknown key
						// or an empty result leaves sl at 0.
						SqlB sql=sqlMap.get(jsgs);
						if(sql==null){
							SsLog.log("tjzbm:"+tjzbm+" jsgs not found :"+jsgs);
						}else{
							SqlCmd cmd=new SqlCmd(sql);
							SsLog.print("tjzbm:"+tjzbm+" sql:"+cmd.doCmd);
							Object list=gdba.doSelFieldByC(cmd);
							if(list!=null){
								sl=Long.parseLong(String.valueOf(list));
							}else{
								SsLog.print("tjzbm:"+tjzbm+" jsgs result not found :"+jsgs);
							}
						}
					}
				}catch(Exception e){
					log4j.error("GraphU.cmptInd() \u5f02\u5e38",e);
					// A failing row is logged and skipped, so it gets no newSl, and its parent
					// falls back to the row's stored SL.
					continue;
				}

				// 保存刷新后的数据
				tjzb.put("newSl",sl);
			}
		}

		// 库中的数据需要更新
		boolean updateSuccess = false;
		// Updates run on a separate connection from Db.makeConn, which try-with-resources closes,
		// and are committed only when at least one row changed.
		try(Db updGdba=Db.makeConn()){
			// Every updated row gets the same timestamp, taken at the start of the refresh.
			Timestamp gxsj=new Timestamp(nowTime);
			for(Map<String,Object> tjzb:tjzbList){
				// 是否存在刷新后的数据
				Object newSlObject=tjzb.get("newSl");
				if(newSlObject==null) continue;

				// 是否刷新前后相同
				long newSl=Long.parseLong(String.valueOf(newSlObject));
				Object oldSlObject=tjzb.get("sl");
				// Unchanged values are not written, so their GXSJ keeps its older time.
				if(oldSlObject!=null && Long.parseLong(String.valueOf(oldSlObject))==newSl) continue;

				// 向数据库更新数据
				SqlCmd cmd=new SqlCmd("update TJZB set SL=:sl,GXSJ=:gxsj where TJZBM=:tjzbm");
				cmd.wrLongParm("sl",newSl);
				cmd.wrTimeParm("gxsj",gxsj);
				cmd.wrIntParm("tjzbm",tjzb.get("tjzbm"));

				updGdba.doModByC(cmd);
				// 任意指标发生改变后视为更新成功
				updateSuccess = true;
			}
			// 有任意指标发生更新则提交数据库
			if (updateSuccess)
				updGdba.commit();
		}
	}
}
