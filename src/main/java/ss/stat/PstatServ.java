/*
 * Handles requests that build, edit, copy and delete GRTJ records and their GRTJMX detail rows.
 * Each request answers either with JSON through ServU or by setting request attributes and
 * returning default_forward. For GRTJLBM 1, detail rows hold TJZB indicator codes, which SJTJZBM
 * arranges into three levels under one top-level code; for GRTJLBM 51 they hold BGMB ids. Setting
 * pages first find the top-level code, then split indicators into selected (yxList) and still
 * selectable (kxList) lists. Saves and deletes may first copy a whole GRTJMBID-linked set to the
 * current user through ifCopyPstatDef, then rewrite the detail rows and commit once.
 */
package ss.stat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.db.Db;
import ss.db.PoC;
import ss.db.SqlCmd;
import ss.db.impl.GrtjPo;
import ss.db.impl.GrtjmxPo;
import ss.ddp.DdpU;
import ss.log.SsLog;
import ss.serv.Serv;
import ss.serv.ServU;
import ss.user.UserU;

/**
 * Public methods read their input from the request held by the base class. Private helpers take
 * the Db handle as a parameter, so a whole save or copy runs on one connection and is committed
 * once by the caller.
 */
public class PstatServ extends Serv {
	private static final Logger log4j = LogManager.getLogger(PstatServ.class);

	/**
	 * Writes a chart's data as JSON: the GRTJ Po under grtj and the selected indicators under
	 * dataArray. Any exception is only logged, so on failure this method writes no reply.
	 */
	public void wrPchtPlayByA()
	{
		try {
			HttpServletRequest request = super.req;
			Db gdba = super.fetchDba();
			Writer writer = super.fetchWriter();

			// 个人统计图数据
			String grtjidStr = request.getParameter("grtjid");
			if (StringUtils.isBlank(grtjidStr)) {
				SsLog.print("没有指定个人统计图");
				ServU.wrErrMsgByAjax(null, "没有指定个人统计图", writer);
				return;
			}

			long grtjid = Long.parseLong(grtjidStr);
			GrtjPo grtj = new GrtjPo();
			grtj.setGrtjid(grtjid);
			// Loads only the MC and TJTLBM fields into the Po that is later sent to the client as
			// grtj.
			gdba.doSelPoByPo(grtj, Set.of("mc", "tjtlbm"));

			//图表数据对象
			Map<String, Object> eChartsData = new HashMap<>();
			eChartsData.put("grtj", grtj);

			//获取一级指标名
			Long yjtjzbm = selFstTjzb(grtjid, gdba);

			// selFstTjzb needs a root detail row whose indicator has no parent. When the chart's
			// root rows point at second-level indicators instead, the fallback returns the parent
			// of the first such indicator.
			if(yjtjzbm == null) {
				yjtjzbm = selFstTjzbByNoSave(grtjid, gdba);//当个人统计图未保存到明细
			}

			if(yjtjzbm == null) {
				SsLog.print("统计图未选择一级指标");
				ServU.wrErrMsgByAjax(null, "统计图未选择一级指标", writer);
				return;
			}
			//选中的指标数组
			List<Map<String, Object>> yxlist = new ArrayList<>();

			// A chart must contain at least one direct child of the top-level code. A selection
			// made only of third-level indicators is refused with an error message.
			if(!hasSndTjZb(grtjid, yjtjzbm, gdba)) {
				SsLog.print("统计图未选择二级指标");
				ServU.wrErrMsgByAjax(null, "统计图未选择二级指标", writer);
				return;
			}

			//选中了二级指标
			loadSelSndTjzb(yxlist, grtjid, yjtjzbm, gdba);

			//在选中了或没有二级指标的情况下是否有三级指标
			if(hasTrdTjzb(grtjid, yjtjzbm, gdba)) {
				//有三级统计指标时（包括选中了二级指标)
				loadSelTrdTjzb(yxlist, grtjid, yjtjzbm, true, gdba);
			}

			// dataArray holds the selected second-level entries in GRTJMX order. When the chart
			// also holds third-level indicators, each entry carries a sanjzblist of its selected
			// children.
			eChartsData.put("dataArray", yxlist);

			ServU.wrOkDataByAjax(eChartsData, writer);

		} catch (Exception e) {
			log4j.error("PstatServ.wrPchtPlayByA() 异常",e);
		}
	}

	//复制个人统计图基础定义的
	public String addPcht() {
		// Copies the whole GRTJMBID set named by use_grtjmbid to the current user, but only when
		// no grtjmbid parameter was sent. Otherwise it just commits and reports success.
		// changegrtjid is null here, and Long.equals(null) is false, so copyPstatDef returns null
		// and the result is not needed.
		HttpServletRequest request = super.req;
		try (Db gdba = Db.makeConn()) {
			Long userId = UserU.rdUserIdByReq(request);

			String dxm = request.getParameter("dxm");
			String grtjmbid = request.getParameter("grtjmbid");
			String use_grtjmbid = request.getParameter("use_grtjmbid");

			if (grtjmbid == null && StringUtils.isNotBlank(use_grtjmbid)) {
				copyPstatDef(1, Long.parseLong(use_grtjmbid), dxm, userId, null, gdba);
			}

			gdba.commit();
			request.setAttribute("msg", "增加成功");
		} catch (Exception e) {
			request.setAttribute("msg", "增加失败");
			log4j.error("PstatServ.addPcht() 异常",e);
		}
		return "default_forward";
	}

	/**
	 * 根据传递的grtjmbid（个人统计图定义id）复制个人统计图(复制多个)
	 * @param grtjmbid
	 * @return
	 * @throws SQLException
	 */
	public  Long copyPstatDef(int grtjlbm, long grtjmbid, String dxm, long yyryid, Long changegrtjid, Db gdba) throws SQLException {
		try {
			SqlCmd sqlC;
			// A template id of 0 selects the shared rows that have neither an owner nor a
			// GRTJMBID. Any other id selects the unowned rows linked to that GRTJMBID. Both
			// queries also filter by DXM and by the given GRTJLBM, which is spliced into the text
			// as an int.
			if (grtjmbid == 0) {
			    //创建系统通用的
                String sql = "select GRTJID from GRTJ where YYRYID is null and GRTJMBID is null and DXM=:dxm and GRTJLBM="+grtjlbm;
                sqlC = new SqlCmd(sql);
                sqlC.wrStrParm("dxm", dxm);
            } else {
			    //创建授权给自己的
				String sql = "select GRTJID from GRTJ where YYRYID is null and GRTJMBID=:mbid and DXM=:dxm and GRTJLBM="+grtjlbm;
				sqlC = new SqlCmd(sql);
				sqlC.wrLongParm("mbid", grtjmbid);
				sqlC.wrStrParm("dxm",dxm);
			}
			// The ids are gathered into a list before any copying starts. The copies run their own
			// queries on the same Db, so they must not read from this result while it is still in
			// use.
			gdba.doSelByC(sqlC);

			List<Long> oldid = new ArrayList<>();

			//需要复制的个人统计图
			Long newgrtjid = null;
			//倒序获取复制的id
			for (int i = gdba.rowNum - 1; i >= 0; i--) {
				oldid.add(gdba.rdLongCol("grtjid"));
				gdba.toNext();
			}

			SsLog.print("oldid: " + oldid);
			//把每一个都复制
			for(Long id : oldid) {
				Long newId = copyGrtjByDef(grtjlbm, id, yyryid, gdba);
				if(id.equals(changegrtjid)) {
					//复制的是改变的图表
					newgrtjid = newId;
				}
			}

			return newgrtjid;

		} catch (RuntimeException e) {
			// copyGrtjByDef wraps its failures in RuntimeException, so this catch sees them too.
			// They are logged and rethrown, so the caller never reaches its commit.
			log4j.error("PstatServ.copyPstatDef( 异常",e);
			throw e;
		}
	}

	/**
	 * 根据传递的grtjid（个人统计图id）对个人图表表和明细表复制
	 * @param grtjlbm 人员统计类别码
	 * @param grtjid 个人统计图id
	 * @param yyryid 运营人员id
	 */
	public  Long copyGrtjByDef(int grtjlbm, long grtjid, long yyryid, Db gdba)
	{
		// Loads the source row in full, then inserts it again as a new row owned by yyryid with
		// GRTJMBID cleared. The id read back from the Po after doInsPo is taken as the new GRTJID
		// and returned.
		try {
			GrtjPo grtj = new GrtjPo();
			grtj.setGrtjid(grtjid);
			gdba.doSelPoByPo(grtj, null);
			grtj.setYyryid(yyryid);
			grtj.setGrtjmbid(null);
			gdba.doInsPo(grtj, PoC.GRTJ_insFieldNameSet);
			long newgrtjid = grtj.getGrtjid();

			// For GRTJLBM 51, detail rows are copied one by one and SJGRTJMXID is not touched.
			// Other values rebuild the parent links further below.
			if (grtjlbm == 51) {
				String sqlcmd = "select GRTJMXID from GRTJMX where GRTJID=:grtjid";
				SqlCmd sqlcommand = new SqlCmd(sqlcmd);
				sqlcommand.wrLongParm("grtjid", grtjid);
				List<Object> mxIdList = gdba.doSelListByC(sqlcommand);
				for (Object mxId : mxIdList) {
					copyGrtjmxByDef(Long.parseLong(String.valueOf(mxId)), newgrtjid, null, gdba);
				}
			}else {

			//获取父sjgrtjmxid不为空的grtjmxid列表
			String sqlcmd = "select SJGRTJMXID,GRTJMXID from GRTJMX where SJGRTJMXID is not null and GRTJID=:grtjid";
			SqlCmd sqlcommand = new SqlCmd(sqlcmd);
			sqlcommand.wrLongParm("grtjid", grtjid);
			List<Map<String,Object>> mxList_hasSj = gdba.doSelMapListByC(sqlcommand);


			//获取父sjgrtjmxid为空的grtjmxid列表
            sqlcmd = "select GRTJMXID from GRTJMX where SJGRTJMXID is null and GRTJID=:grtjid";
            sqlcommand = new SqlCmd(sqlcmd);
			sqlcommand.wrLongParm("grtjid", grtjid);
			List<Object> mxList_notSj = gdba.doSelListByC(sqlcommand);

			//逐条拷贝父不为空的数据，记录新旧明细id
			Map<Long, Long> newMxIds = new HashMap<>();
			for (Map<String, Object> hasSjMxMap : mxList_hasSj) {
                long hasSjMxid = Long.parseLong(String.valueOf(hasSjMxMap.get("grtjmxid")));
                newMxIds.put(hasSjMxid, copyGrtjmxByDef(hasSjMxid, newgrtjid, null, gdba));
            }
            SsLog.print("mxList_notSj.Size:"+mxList_notSj.size());
			//拷贝父为空的数据
			if(!mxList_notSj.isEmpty()) {
				for (Object noSjMxMap : mxList_notSj) {
					newMxIds.put(Long.parseLong(String.valueOf(noSjMxMap)), copyGrtjmxByDef(Long.parseLong(String.valueOf(noSjMxMap)), newgrtjid, null, gdba));
				}
			}
			//把复制的明细挂到复制后的父明细
			for (Map<String, Object> hasSjMxMap : mxList_hasSj) {
				// Example: old root 7 is copied as 107, and old child 9, whose parent is 7, is
				// copied as 109. The update then sets SJGRTJMXID of 109 to 107. When the old
				// parent is not among this chart's copies, the lookup gives null and no update is
				// issued.
				Long newSjMxid = newMxIds.get(Long.parseLong(String.valueOf(hasSjMxMap.get("sjgrtjmxid"))));
				if (newSjMxid != null) {
					SqlCmd updCmd = new SqlCmd("update GRTJMX set SJGRTJMXID=:sjmxid where GRTJMXID=:mxid");
					updCmd.wrLongParm("sjmxid", newSjMxid);
					updCmd.wrLongParm("mxid", newMxIds.get(Long.parseLong(String.valueOf(hasSjMxMap.get("grtjmxid")))));
					gdba.doModByC(updCmd);
				}
			}
			}
			return newgrtjid;

		} catch (Exception e) {
			log4j.error("PstatServ.copyPcht( 异常",e);
			// Checked failures are wrapped here, so copyPstatDef, which only catches
			// RuntimeException, can log and rethrow them.
			throw new RuntimeException(e);
		}
	}


	/**
	 * 根据传递的grtjmxid，newgrtjid(复制后的个人图表id),sjgrtjmxid(父个人统计表明细id)复制个人统计图明细
	 */
	public Long copyGrtjmxByDef(long grtjmxid, long grtjid, Long sjgrtjmxid, Db gdba) {
		// Loads the source detail row, moves it to the target GRTJID and inserts it as a new row.
		// SJGRTJMXID is overwritten only when a non-null parent is passed, and every caller here
		// passes null. Returns the GRTJMXID read back after the insert.
		try {
			GrtjmxPo grtjmx = new GrtjmxPo();
			grtjmx.setGrtjmxid(grtjmxid);
			gdba.doSelPoByPo(grtjmx, null);
			grtjmx.setGrtjid(grtjid);
			if(sjgrtjmxid != null) {
			    grtjmx.setSjgrtjmxid(sjgrtjmxid);
            }
			gdba.doInsPo(grtjmx, PoC.GRTJMX_insFieldNameSet);
			return grtjmx.getGrtjmxid();

		} catch (Exception e) {
			log4j.error("PstatServ.copyPchtDet( 异常", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取个人统计图一级指标下二级指标及三级指标数据
	 */
	public void wrPchtSetByA()
	{
		// Answers with JSON: yxList holds the selected indicators under one top-level code, and
		// kxList holds those still selectable. grtjid is parsed without a blank check, and any
		// failure is only logged, with no reply written.
		try {
			HttpServletRequest request = super.req;
			//获取db
			Db gdba = super.fetchDba();
			Writer writer = super.fetchWriter();

			//个人统计图ID
			long grtjid = Long.parseLong(request.getParameter("grtjid"));
			String yjtjzbmStr = request.getParameter("yjtjzbm");
			String dxm = request.getParameter("dxm");
			request.getParameter("grtjmbid");

            // Only a blank code is rejected here. The code is then parsed with Integer.parseInt,
            // so a value beyond the int range fails in the catch even though it is held as a long.
            if(StringUtils.isBlank(yjtjzbmStr)) {
            	SsLog.print("一级统计指标码不能为空");
				ServU.wrErrMsgByAjax(null, "个人统计图ID或用户ID或一级指标ID不能为空", writer);
				return;
			}

			//一级统计指标
			long yjtjzbm = Integer.parseInt(yjtjzbmStr);

			//结果数组
			List<Map<String, Object>> yxList = new ArrayList<>();
			List<Map<String, Object>> kxList = new ArrayList<>();


			// There are two layouts. If second-level indicators are selected, they are loaded with
			// their selected children, and their ids exclude them from the options. If not, the
			// selected entries are the third-level ones found two levels under the top code, and
			// every second-level code is offered.
			if (hasSndTjZb(grtjid, yjtjzbm, gdba)) {

				//有选中的二级指标
				loadSelSndTjzb(yxList, grtjid, yjtjzbm, gdba);

				//选中了二级指标和可选的二级指标
				String ids = loadSelTrdTjzb(yxList, grtjid, yjtjzbm, true, gdba);

				// hasSndTjZb and loadSelSndTjzb filter the same indicators, so yxList is non-empty
				// here and ids is a comma list such as 10,20.
				loadOptSndTjzb(kxList, yjtjzbm, ids, gdba);

				//返回一级指标下二级指标和三级指标集合
				loadOptTrdTjzb(kxList, grtjid, yjtjzbm, ids, dxm, gdba);

			}else {
				//获取选中的三级指标
				loadSelTrdTjzb(yxList, grtjid, yjtjzbm, false, gdba);

				loadOptSndTjzb(kxList, yjtjzbm, null, gdba);

				//没有选中二级指标（即有可选的二级指标和三级指标）
				loadOptTrdTjzb(kxList, grtjid, yjtjzbm, null, dxm, gdba);
			}

			SsLog.print("已选的指标:-----------------" + yxList);
			SsLog.print("可选的指标:-----------------" + kxList);

			Map<String, Object> dataMap = new HashMap<>();
			dataMap.put("yxList",yxList);
			dataMap.put("kxList",kxList);

			ServU.wrOkDataByAjax(dataMap, writer);
		} catch (Exception e) {
			log4j.error("PstatServ.wrPchtSetByA() 异常",e);
		}
	}



	/**
	 * 初始化个人图表设置
	 */
    public String initPchtSet() {
	    try {
            // Prepares the settings page through the request attributes grtjid, grtj, isInit,
            // yjtjzbm, yxlist and kxlist. Every path, including a logged exception, returns
            // default_forward.
            HttpServletRequest request = super.req;
            Db gdba = super.fetchDba();

            String grtjidStr = request.getParameter("grtjid");
            if(StringUtils.isBlank(grtjidStr)) {
            	//表未能生成
				return "default_forward";
			}

            String dxm = request.getParameter("dxm");

			//图表ID
			long grtjid = Long.parseLong(grtjidStr);
            request.setAttribute("grtjid", grtjid);

				//选中的指标集合
			List<Map<String, Object>> yxList = new LinkedList<>();
			List<Map<String, Object>> kxList = new ArrayList<>();

            String sql = "select YJTJZBM,MC,TJTLBM from GRTJ where GRTJID=:grtjid";
            SqlCmd sqlc = new SqlCmd(sql);
            sqlc.wrLongParm("grtjid",grtjid);
            Map<String, Object> grtj = gdba.doSelMapByC(sqlc);
            request.setAttribute("grtj",grtj);

            Long yjtjzbm = null;
            // The stored YJTJZBM is used only when the chart has no detail rows. In that case
            // selNullFstTjzb confirms the code exists, or falls back to the first parentless TJZB
            // for the DXM. With nothing selected, every indicator under that code becomes an
            // option.
            Object yjtjzbmObj = grtj.get("yjtjzbm");
            if (yjtjzbmObj != null) {
                yjtjzbm = Long.parseLong(String.valueOf(yjtjzbmObj));
            }

            //跳转至个人圖表詳細設置
			if(isNullPcht(grtjid, gdba)){
				//当个人统计图未保存到明细
				request.setAttribute("isInit",true);
				//获取默认一级指标
				yjtjzbm = selNullFstTjzb(yjtjzbm, dxm, gdba);
				if(yjtjzbm == null) {
					SsLog.log("获取不到当前对象的一级指标");
					return "default_forward";
				}
				SsLog.print("一级统计指标:-----------------" + yjtjzbm);
				request.setAttribute("yjtjzbm", yjtjzbm);
				//个人统计图未保存到明细，没有开始选择，全部都是可选指标
				loadOptSndTjzb(kxList, yjtjzbm, null, gdba);
				//返回一级指标下二级指标和三级指标集合
				loadOptTrdTjzb(kxList, grtjid, yjtjzbm, null, dxm, gdba);
				request.setAttribute("kxlist", kxList);
				return "default_forward";
			}

			//获取一级指标名
			yjtjzbm = selFstTjzb(grtjid, gdba);

			// For a chart with details, the stored YJTJZBM is replaced by the code derived from
			// the details, as in wrPchtPlayByA.
			if(yjtjzbm == null) {
				yjtjzbm = selFstTjzbByNoSave(grtjid, gdba);//当个人统计图未保存到明细
				if(yjtjzbm == null) {
					SsLog.log("找不到一级指标");
					request.setAttribute("msg", "找不到对应的一级指标");
					return "default_forward";
				}
			}

            SsLog.print("一级统计指标:-----------------" + yjtjzbm);
			request.setAttribute("yjtjzbm", yjtjzbm);

			if(hasSndTjZb(grtjid, yjtjzbm, gdba)) {
				//有选中的二级指标
				SsLog.print("---------已选了二级统计指标!");
				loadSelSndTjzb(yxList, grtjid, yjtjzbm, gdba);

				//选中了二级指标和可选的二级指标
				String ids = loadSelTrdTjzb(yxList, grtjid, yjtjzbm, true, gdba);

				loadOptSndTjzb(kxList, yjtjzbm, ids, gdba);

				//返回一级指标下二级指标和三级指标集合
				loadOptTrdTjzb(kxList, grtjid, yjtjzbm, ids, dxm, gdba);

			}else {
				SsLog.print("---------没有选二级统计指标!");
				//获取选中的三级指标
				loadSelTrdTjzb(yxList, grtjid, yjtjzbm, false, gdba);

				loadOptSndTjzb(kxList, yjtjzbm, null, gdba);
				//没有选中二级指标（即有可选的二级指标和三级指标）
				loadOptTrdTjzb(kxList, grtjid, yjtjzbm, null, dxm, gdba);
			}


			SsLog.print("已选的指标:-----------------" + yxList);
			SsLog.print("可选的指标:-----------------" + kxList);

			request.setAttribute("yxlist", yxList);
            request.setAttribute("kxlist", kxList);
        } catch (Exception e) {
            log4j.error("PstatServ.initPchtSet() 异常",e);
        }
        return "default_forward";
    }


    /**
     * 返回二级指标集合（二级指标下是否有三级指标，这里不知道)
     */
    private void loadOptSndTjzb(List<Map<String, Object>> kxlist,
								long yjtjzbm, String yxejids, Db gdba)
			throws SQLException
	{
		// Appends the children of the top-level code in XH order, with a missing SL read as 0.
		// yxejids is a comma list of codes already selected and is spliced into a not in clause. A
		// null value skips the exclusion.
		if(yxejids != null) {
			String sql = "select TJZBM,SJTJZBM,MC,MS,XH,nvl(SL,0) sl,JSGS,DXM from TJZB where TJZBM not in ("
					+ yxejids + ") and SJTJZBM=:tjzbm order by XH";
			SqlCmd sqlc = new SqlCmd(sql);
			sqlc.wrLongParm("tjzbm", yjtjzbm);
			List<Map<String, Object>> templist = gdba.doSelMapListByC(sqlc);
			kxlist.addAll(templist);
		}else {
			String sql = "select TJZBM,SJTJZBM,MC,MS,XH,nvl(SL,0) sl,JSGS,DXM from TJZB where SJTJZBM=:tjzbm order by XH";
			SqlCmd sqlc = new SqlCmd(sql);
			sqlc.wrLongParm("tjzbm", yjtjzbm);
			List<Map<String, Object>> templist = gdba.doSelMapListByC(sqlc);
			kxlist.addAll(templist);
		}
	}


	/**
	 * 返回二级指标下可选的三级指标集合
	 */
	private void loadOptTrdTjzb(List<Map<String, Object>> kxlist, long grtjid, long yjtjzbm,
								String yxEjzbids, String dxm, Db gdba) throws SQLException {

		// The branch depends on whether kxlist already holds second-level options, not on whether
		// any were selected. If it is empty, a flat list of the top code's grandchildren not yet
		// in the chart is appended. If not, each option gets its unselected children as
		// sanjzblist.
		if(kxlist.isEmpty()) {
			//没有选中二级指标
			SqlCmd sqlc = new SqlCmd();
			// The SQL text is finished first because the DXM clause is optional. Only then is it
			// handed to init.
			String sql = "select TJZBM,SJTJZBM,MC,MS,XH,nvl(SL,0) sl,JSGS,DXM from TJZB where "
					+ "TJZBM not in (select TJZBM from GRTJMX where GRTJID=:grtjid) and "
					+ "SJTJZBM in(select TJZBM from TJZB where SJTJZBM=:yjtjzbm)";
			if (StringUtils.isNotBlank(dxm)) {
				sql += " and DXM=:dxm";
				sqlc.wrStrParm("dxm", dxm);
			}
			sql += " order by XH";
			sqlc.wrLongParm("yjtjzbm", yjtjzbm);
			sqlc.wrLongParm("grtjid", grtjid);
			sqlc.init(sql);
			List<Map<String, Object>> tempList = gdba.doSelMapListByC(sqlc);
			kxlist.addAll(tempList);

		}else {
			//选中了可选的二级指标
			SqlCmd sqlc = new SqlCmd();
			String sql = "select TJZBM,SJTJZBM,MC,MS,XH,nvl(SL,0) sl,JSGS,DXM from TJZB where "
					+ "TJZBM not in (select TJZBM from GRTJMX where GRTJID=:grtjid) and "
					+ "SJTJZBM=:tjzbm";
			if (StringUtils.isNotBlank(dxm)) {
				sql += " and DXM=:dxm";
				sqlc.wrStrParm("dxm", dxm);
			}
			sql += " order by XH";
			sqlc.wrLongParm("grtjid", grtjid);

			// One SqlCmd is reused for every option. tjzbm is rewritten and init is called again
			// each time, while the grtjid and dxm values written above stay in place.
			for (Map<String, Object> kx : kxlist) {
				sqlc.wrLongParm("tjzbm", Long.parseLong(String.valueOf(kx.get("tjzbm"))));
				sqlc.init(sql);
				List<Map<String, Object>> tempList = gdba.doSelMapListByC(sqlc);
				kx.put("sanjzblist", tempList);
			}
			// The unselected children of the selected second-level codes are appended to kxlist as
			// flat rows. This query has no DXM filter and no ordering.
			if (StringUtils.isNotBlank(yxEjzbids)) {
				sql = "select TJZBM,SJTJZBM,MC,MS,XH,nvl(SL,0) sl,JSGS,DXM from TJZB where SJTJZBM in"
						+ " (" + yxEjzbids + ") and TJZBM not in (select TJZBM from GRTJMX where GRTJID=:grtjid)";
				sqlc = new SqlCmd(sql);
				sqlc.wrLongParm("grtjid", grtjid);
				kxlist.addAll(gdba.doSelMapListByC(sqlc));
			}
		}
	}

	//获取有选中的二级指标
	private void loadSelSndTjzb(List<Map<String, Object>> yxlist,long grtjid, long yjtjzbm, Db gdba) throws SQLException {
		// MC and XH come from GRTJMX, so entries show the name and position saved with the chart,
		// not the TJZB defaults. The other columns come from TJZB.
		String sql = "select tjzb.TJZBM,tjzb.SJTJZBM,grtjmx.MC,tjzb.MS,grtjmx.XH,nvl(SL,0) sl,JSGS,tjzb.DXM "
				+ "from TJZB inner join GRTJMX on grtjmx.TJZBM=tjzb.TJZBM "
				+ "where GRTJID=:grtjid and SJTJZBM=:tjzbm order by grtjmx.XH";
		SqlCmd sqlc = new SqlCmd(sql);
		sqlc.wrLongParm("grtjid", grtjid);
		sqlc.wrLongParm("tjzbm", yjtjzbm);
		List<Map<String, Object>> tempList = gdba.doSelMapListByC(sqlc);
		yxlist.addAll(tempList);
	}

	/**
	 * 获取已选了的三级指标
	 * @param hasSnd 是否有选择二级指标
	 * @return 是选中了的二级指标id（没有则返回null）
	 */
	private String loadSelTrdTjzb(List<Map<String, Object>> yxlist,long grtjid,long yjtjzbm,boolean hasSnd, Db gdba)
			throws SQLException {
		// With hasSnd, walks the second-level entries already in yxlist and attaches each one's
		// selected children as sanjzblist. It returns their codes joined by commas, or an empty
		// string when yxlist is empty. Without hasSnd, it appends the selected grandchildren of
		// the top code directly, naming them with MC from TJZB, and returns null.
		SqlCmd sqlc = new SqlCmd();

		if(hasSnd) {
			//选中了二级指标
			StringBuilder ejzbid = new StringBuilder();

			String sql = " select tjzb.TJZBM,tjzb.SJTJZBM,grtjmx.MC,tjzb.MS,grtjmx.XH,nvl(SL,0) sl,JSGS,DXM from "
					+ "TJZB inner join GRTJMX on grtjmx.TJZBM=tjzb.TJZBM "
					+ " where GRTJID=:grtjid and SJTJZBM=:tjzbm order by grtjmx.XH";

			for(int i=0;i<yxlist.size();i++)
			{
				Map<String, Object> yx =  yxlist.get(i);
				sqlc.init(sql);
				sqlc.wrLongParm("grtjid", grtjid);
				sqlc.wrLongParm("tjzbm", Long.parseLong(String.valueOf(yx.get("tjzbm"))));
				List<Map<String, Object>> tempList = gdba.doSelMapListByC(sqlc);
				yx.put("sanjzblist", tempList);

				// The comma goes only between codes: for codes 10, 20 and 30 the result is
				// 10,20,30.
				if(i == yxlist.size()-1)
				{
					ejzbid.append(yx.get("tjzbm"));
				} else {
					ejzbid.append(yx.get("tjzbm")).append(",");
				}
			}
			return ejzbid.toString();
		} else {
			//选中三级指标
			String sql = " select tjzb.TJZBM,tjzb.SJTJZBM,tjzb.MC,tjzb.MS,grtjmx.XH,"
					+ "nvl(SL,0) sl,JSGS,DXM from TJZB inner join GRTJMX on grtjmx.TJZBM=tjzb.TJZBM "
					+ "where GRTJID=:grtjid and SJTJZBM in("
					+ "select TJZBM from TJZB where SJTJZBM=:tjzbm) ";
			sql += " order by grtjmx.xh ";
			sqlc.init(sql);
			sqlc.wrLongParm("grtjid", grtjid);
			sqlc.wrLongParm("tjzbm", yjtjzbm);
			List<Map<String, Object>> templist = gdba.doSelMapListByC(sqlc);
			yxlist.addAll(templist);
		}
		return null;
	}

	/**
	 * 获取个人统计图明细为空数据的一级指标
	 * @param tjzbm 原有tjzbm（可以为空）
	 * @return 找到适合的tjzbm(获取不到为null)
	 */
	private Long selNullFstTjzb(Long tjzbm, String dxm, Db gdba)
			throws SQLException {
		// A given code is only checked for existence and returned as is. A null code falls back to
		// the first parentless TJZB row read, limited to the DXM when one is given. No ORDER BY is
		// used, so the database decides which row comes first.
		if(tjzbm != null) {
			String sql = "select TJZBM from TJZB where TJZBM=:tjzbm";
			SqlCmd sqlc = new SqlCmd(sql);
			sqlc.wrLongParm("tjzbm", tjzbm);
			gdba.doSelByC(sqlc);
			if(gdba.rowNum > 0) {
				return gdba.rdLongCol("tjzbm");
			}else {
				return null;
			}
		}else {
			SqlCmd sqlc = new SqlCmd();
			String sql = "select TJZBM from TJZB where SJTJZBM is null";
			if (StringUtils.isNotBlank(dxm)) {
				sql += " and dxm=:dxm";
				sqlc.wrStrParm("dxm", dxm);
			}
			sqlc.init(sql);
			gdba.doSelByC(sqlc);

			if(gdba.rowNum > 0) {
				return gdba.rdLongCol("tjzbm");
			}else {
				return null;
			}
		}
	}

	/**
	 * 获取个人统计图的一级指标ID
	 * @param grtjid 个人统计图ID
	 * @param gdba gdba
	 * @return 一级指标ID (找不到一级指标ID则返回null)
	 */
	private Long selFstTjzbByNoSave(long grtjid, Db gdba) throws SQLException {

		//当个人统计图未保存到明细，获取他的第一级指标ID
		String sql = "select TJZBM from TJZB where TJZBM=(select SJTJZBM from TJZB where TJZBM="
				+ "(select TJZBM from (select TJZBM from GRTJMX where SJGRTJMXID is null and GRTJID=:grtjid)" +
				" where rownum=1))";
		// Takes one root detail row of the chart through the Oracle rownum filter, then returns
		// the parent code of its indicator. It returns null when the chart has no root rows or
		// when that indicator has no parent.
		SqlCmd sqlc = new SqlCmd(sql);
		sqlc.wrLongParm("grtjid", grtjid);
		gdba.doSelByC(sqlc);
		if(gdba.rowNum > 0) {
			return gdba.rdLongCol("tjzbm");
		}else {
			return null;
		}
	}

	/**
	 * Returns a code that is used by a root detail row of the chart and is itself a parentless
	 * TJZB row. If several rows match, the first one read is returned; if none match, the result
	 * is null.
	 */
	private Long selFstTjzb(long grtjid, Db gdba)
			throws SQLException {
		String sql = "select TJZBM from TJZB where TJZBM in "
				+ "(select TJZBM from GRTJMX where GRTJID=:grtjid and SJGRTJMXID is null )"
				+ " and SJTJZBM is null";
		SqlCmd sqlc = new SqlCmd(sql);
		sqlc.wrLongParm("grtjid", grtjid);
		gdba.doSelByC(sqlc);
		if(gdba.rowNum > 0) {
			return gdba.rdLongCol("tjzbm");
		}else {
			return null;
		}
	}

	/**
	 * 保存个人统计图
	 */
	public void savePchtByA() throws IOException {
		// Saves one chart on its own connection. The steps are an optional copy of the template
		// set, an insert or update of GRTJ, a full replacement of its GRTJMX rows, and then the
		// parent links. There is a single commit at the end, and any failure is logged and
		// answered with an error message.
		try (Db gdba = Db.makeConn()) {
			HttpServletRequest request = super.req;
			Writer writer = super.fetchWriter();
			Long userId = UserU.rdUserIdByReq(request);
			String ids = request.getParameter("ids");//选中的指标ID集合
			Long grtjid = null;

			String grtjidStr = request.getParameter("grtjid") ;//个人图表ID
			if (StringUtils.isNotBlank(grtjidStr)) {
				grtjid = Long.parseLong(grtjidStr);
			}

			String tjtlbmStr = request.getParameter("tjtlbm") ;//图形类别码
			String dxm = request.getParameter("dxm");
			String grtjmbidStr = request.getParameter("grtjmbid");//个人统计图定义id

			// An empty selection only clears the detail rows. The GRTJ row itself stays.
			if(StringUtils.isBlank(ids)) {
				//没有选中选中选中指标
				delGrtjmxByGrtjid(grtjid, gdba);//删除原有明细数据
				gdba.commit();
				ServU.wrOkMsgByAjax("保存成功", writer);
				return;
			}

			// 形如 3,8,5,6
			if(!ids.matches("\\d+(,\\d+)*")) {
				// Reached when ids is anything other than digit groups joined by single commas,
				// for example one with a space or a trailing comma. This check matters because ids
				// is later spliced into SQL text.
				ServU.wrErrMsgByAjax(null, "参数不合法："+ids, writer);
				return;
			}

			if(StringUtils.isBlank(tjtlbmStr)) {
				ServU.wrErrMsgByAjax(null, "没有选择统计图类别", writer);
				return;
			}

			int tjtlbm = Integer.parseInt(tjtlbmStr);
			//grtjmbID传的是0或者没有数据时，为自专属的图表，需要复制新的个人图表到grtj和grtjmx

			Long grtjmbid = null;

			if (StringUtils.isNotBlank(grtjmbidStr)) {
				//使用grtjmbid数据
				grtjmbid = Long.valueOf(grtjmbidStr);
			}

			// When no grtjmbid parameter is sent and the chart being edited carries a GRTJMBID,
			// its whole template set is copied to the user first. The edit then goes to the user's
			// copy of this chart.
			if (grtjmbid == null) {
				Long new_grtjid = null;
				if (grtjid != null) {
					new_grtjid = ifCopyPstatDef(1, grtjid, dxm, userId, gdba);//复制临时的个人图表、明细
				}
				if (new_grtjid != null) {
					grtjid = new_grtjid;
				}
			}

			//保存到grtj
			String mc = request.getParameter("mc");
			// A new row takes its top-level code from the tjzbm parameter. Owner and template
			// depend on grtjmbid. A null value makes the user the owner. A value of 0 gives a row
			// with neither owner nor GRTJMBID. Any other value links the row to that GRTJMBID with
			// no owner.
			if(grtjid == null) {
				//新增
				long tjzbm = Long.parseLong(request.getParameter("tjzbm"));//一级指标ID

				GrtjPo grtjNew = new GrtjPo();
				grtjNew.setGrtjlbm(1);
				grtjNew.setTjtlbm(tjtlbm);
				grtjNew.setXh(0);
				grtjNew.setKd(300);
				grtjNew.setGd(300);
				grtjNew.setMc(mc);
				grtjNew.setDxm(dxm);
				grtjNew.setYjtjzbm(tjzbm);

				Set<String> fieldNameSet = new HashSet<String>(Set.of("grtjlbm", "tjtlbm", "xh",
						"kd", "gd", "mc", "dxm", "yjtjzbm"));
				if (grtjmbid == null) {
					grtjNew.setYyryid(userId);
					fieldNameSet.add("yyryid");
				} else if (grtjmbid.equals(0L)) {
					grtjNew.setYyryid(null);
					fieldNameSet.add("yyryid");
				} else {
					grtjNew.setYyryid(null);
					grtjNew.setGrtjmbid(grtjmbid);
					fieldNameSet.add("yyryid");
					fieldNameSet.add("grtjmbid");
				}

				grtjid = gdba.doInsPo(grtjNew, fieldNameSet);
			}else{
				//修改
				//不能修改grtjlbm,xh,kd,gd,dxm,grtjmbid,yyryid
				SqlCmd sqlC = new SqlCmd("update grtj set tjtlbm=:tjtlbm,mc=:mc where grtjid=:grtjid");
				sqlC.wrIntParm("tjtlbm", tjtlbm);
				sqlC.wrStrParm("mc", mc);
				sqlC.wrLongParm("grtjid", grtjid);
				gdba.doModByC(sqlC);
			}

			// Details are replaced as a whole rather than merged, so a code left out of ids loses
			// its row.
			delGrtjmxByGrtjid(grtjid, gdba);//删除原有明细数据
			//保存到grtjmx
			String sql = "insert into GRTJMX(GRTJID,TJZBM,MC,XH) select :grtjid,tjzbm,mc,row_number() over(order by num) xh"
					+ " from (select tjzbm,mc,instr(',"+ids+",',','||tjzbm||',') num from tjzb where tjzbm in("+ids+"))";
			// XH follows the order of ids. For 3,8,5 the search string is ,3,8,5, so instr finds
			// ,3, at 1, ,8, at 3 and ,5, at 5, and row_number gives XH 1, 2 and 3. Codes that are
			// not in TJZB are dropped by the in clause.
			SqlCmd sqlC = new SqlCmd(sql);
			sqlC.wrLongParm("grtjid", grtjid);
			gdba.doModByC(sqlC);

			//获取当前图表所有指标ID
			sql = "select GRTJMXID,TJZBM from GRTJMX where GRTJID=:grtjid";
			sqlC = new SqlCmd(sql);
			sqlC.wrLongParm("grtjid", grtjid);
			List<Map<String,Object>> mxList = gdba.doSelMapListByC(sqlC);

			String sqlUpd = "update GRTJMX set SJGRTJMXID=:sjmxid where GRTJMXID=:mxid";
			sql = "select GRTJMXID from GRTJMX where TJZBM=(select SJTJZBM from TJZB where TJZBM=:tjzbm) and GRTJID=:grtjid";
			// Each new detail is linked to the detail of the same chart whose code is its
			// indicator's SJTJZBM. Example: with ids 4,12, where TJZB 12 has parent 4, the row for
			// 12 gets the GRTJMXID of the row for 4. Row 4 stays unlinked if its own parent was
			// not selected.
			for (Map<String,Object>mx : mxList) {
				sqlC = new SqlCmd(sql);
				sqlC.wrLongParm("tjzbm", mx.get("tjzbm"));
				sqlC.wrLongParm("grtjid", grtjid);
				gdba.doSelByC(sqlC);
				if(gdba.rowNum > 0) {
					sqlC = new SqlCmd(sqlUpd);
					sqlC.wrLongParm("sjmxid", gdba.rdLongCol("grtjmxid"));
					sqlC.wrLongParm("mxid", mx.get("grtjmxid"));
					gdba.doModByC(sqlC);
				}
			}

			gdba.commit();
			ServU.wrOkMsgByAjax("保存成功", writer);
		} catch (Exception e) {
			log4j.error("PstatServ.savePchtByA() 异常",e);
			ServU.wrErrMsgByAjax(null, "保存失败", this.writer);
		}
	}



	//判断当前的图表grtjid对应级别的grtj有grtjmbid,是否需要复制
	public  Long ifCopyPstatDef(int grtjlbm, long changegrtjid, String dxm, long yyryid, Db gdba) throws SQLException {
		// Returns null when the chart has no GRTJMBID for this GRTJLBM. Otherwise it copies every
		// unowned chart that shares that GRTJMBID and DXM, and returns the copy of changegrtjid.
		// That result is null when changegrtjid is not in the copied set.
		try {
				String sql = "select GRTJMBID from GRTJ where GRTJMBID is not null and GRTJID=:grtjid and GRTJLBM="+grtjlbm;
				SqlCmd sqlC = new SqlCmd(sql);
				sqlC.wrLongParm("grtjid", changegrtjid);
				gdba.doSelByC(sqlC);
				if (gdba.rowNum > 0) {
					return copyPstatDef(grtjlbm, gdba.rdLongCol("grtjmbid"), dxm, yyryid, changegrtjid, gdba);
				}else{
					return null;
				}

		} catch (RuntimeException e) {
			log4j.error("PstatServ.ifCopyPstatDef( 异常",e);
			throw e;
		}
	}

	//删除明细表数据
	private void delGrtjmxByGrtjid(long grtjid, Db gdba)
			throws SQLException
	{
		// Removes every detail row of the chart inside the caller's transaction. Nothing is
		// committed here.
		String sql = "delete from grtjmx where grtjid=:grtjid";
		SqlCmd sqlc = new SqlCmd(sql);
		sqlc.wrLongParm("grtjid", grtjid);
		gdba.doModByC(sqlc);
	}

	/**
     * 保存个人统计图的宽度、高度和序号
     */
    public String savePstatSizeByA() throws Exception {
        // Updates KD, GD and XH of several GRTJ rows from the JSON array in grtjSize; each entry
        // holds kd, gd, xh and grtjid as strings. The update runs when a grtjmbid parameter is
        // present or use_grtjmbid is blank. Otherwise nothing changes and an empty JSON object is
        // written.
        HttpServletRequest request = super.req;
        Writer writer = super.fetchWriter();
        Gson gson = new Gson();
        Map<String, String> result = new HashMap<String, String>();

        UserU.rdUserIdByReq(request);
        request.getParameter("dxm");
        //个人统计图定义id
        String grtjmbidStr = request.getParameter("grtjmbid");
        String use_grtjmbid = request.getParameter("use_grtjmbid");

        if (grtjmbidStr != null || StringUtils.isBlank(use_grtjmbid)) {
            List<Map<String, String>> list = gson.fromJson(request.getParameter("grtjSize"), new TypeToken<List<Map<String, String>>>() {
            }.getType());
            try (Db gdba = Db.makeConn()) {
                // One SqlCmd is reused: all four parameters are rewritten before each doModByC,
                // and a single commit covers the whole list.
                SqlCmd cmd = new SqlCmd("update GRTJ set KD=:kd,GD=:gd,XH=:xh where GRTJID=:grtjid");

                for (Map<String, String> grtj : list) {
                    cmd.wrIntParm("kd", grtj.get("kd"));
                    cmd.wrIntParm("gd", grtj.get("gd"));
                    cmd.wrIntParm("xh", grtj.get("xh"));
                    cmd.wrLongParm("grtjid", grtj.get("grtjid"));
                    gdba.doModByC(cmd);
                }

                gdba.commit();
            }
            result.put("msg", "保存成功");
        }
        writer.write(gson.toJson(result));
        return null;
    }

    /**
     * 刷新统计图数据
     */
    public void refreshIndByA() throws Exception {
        // Recomputes one chart's data by passing a one-element list to StatU.refreshIndByGrtjid,
        // then writes a JSON message under the key MSG.
        HttpServletRequest request = super.req;
        Db gdba = super.fetchDba();
        Writer writer = super.fetchWriter();
        // 个人统计Id
        StatU.refreshIndByGrtjid(List.of(Long.parseLong(request.getParameter("grtjid"))), gdba);
        Map<String, Object> m = new HashMap<>();
        m.put("MSG", "更新统计图数据成功");
        writer.write(new Gson().toJson(m));
        writer.flush();
    }

	public String delPstat() {
		HttpServletRequest request = super.req;

		try (Db gdba = Db.makeConn()) {
			Long userId = UserU.rdUserIdByReq(request);

			long grtjid = Long.parseLong(request.getParameter("grtjid"));//个人图表ID
			String dxm = request.getParameter("dxm");
			String grtjmbid = request.getParameter("grtjmbid");//个人统计图定义id

			// Without a grtjmbid parameter, a template-linked chart is first copied to the user,
			// and the copy is deleted instead, so the shared rows stay. Detail rows are deleted
			// before the GRTJ row, and both deletions share one commit.
			if(StringUtils.isBlank(grtjmbid)) {
				Long new_grtjid = ifCopyPstatDef(1, grtjid, dxm, userId, gdba);//复制临时的个人图表、明细
				if(new_grtjid != null) {
					grtjid = new_grtjid;
				}
			}
			delGrtjmxByGrtjid(grtjid, gdba);//删除原有明细数据
			SqlCmd sqlC = new SqlCmd("delete from GRTJ where GRTJID=:grtjid");
			sqlC.wrLongParm("grtjid", grtjid);
			gdba.doModByC(sqlC);

			gdba.commit();
		} catch (Exception e) {
			log4j.error("PstatServ.delPstat() 异常",e);
			request.setAttribute("msg","删除出错");
		}
		return "default_forward";
	}

	//是否有选择二级指标
	private boolean hasSndTjZb(long grtjid,
							   long yjtjzbm, Db gdba) throws SQLException {
		// Counts the chart's indicators whose direct parent is the top-level code. Returns true
		// when at least one exists.
		String sql = "select count(1) as zs from TJZB where TJZBM in (select TJZBM from GRTJMX"
				+ " where GRTJID=:grtjid) and SJTJZBM=:sjtjzbm";
		SqlCmd sqlc = new SqlCmd(sql);
		sqlc.wrLongParm("grtjid", grtjid);
		sqlc.wrLongParm("sjtjzbm", yjtjzbm);
		gdba.doSelByC(sqlc);
		if(gdba.rowNum > 0)
		{
			return gdba.rdIntCol("zs") > 0;
		}else
		{
			return false;
		}
	}

	/**
	 * Callers pass the top-level TJZB code as yjgrtjmxid. Returns true when the chart holds an
	 * indicator two levels below that code.
	 */
	private boolean hasTrdTjzb(long grtjid, long yjgrtjmxid, Db gdba) throws SQLException {

		String sql = "select count(*) as zs from TJZB where TJZBM in (select TJZBM from GRTJMX"
				+ " where GRTJID=:grtjid) and SJTJZBM in (select TJZBM from TJZB where SJTJZBM=:yjgrtjmxid)";
		SqlCmd sqlc = new SqlCmd(sql);
		sqlc.wrLongParm("grtjid", grtjid);
		sqlc.wrLongParm("yjgrtjmxid", yjgrtjmxid);
		gdba.doSelByC(sqlc);
		if(gdba.rowNum > 0)
		{
			return gdba.rdIntCol("zs") > 0;
		}else
		{
			return false;
		}
	}

	/**
	 * 是否为空的个人图表
	 * @param gdba
	 * @throws SQLException 
	 */
	public boolean isNullPcht(long grtjid, Db gdba) throws SQLException
	{
		// Counts the chart's GRTJMX rows. A count of zero means nothing has been selected yet,
		// which sends initPchtSet to its initial layout.
		String sql  = "select count(1) as zs from grtjmx where grtjid=:grtjid";
		SqlCmd sqlc = new SqlCmd(sql);
		sqlc.wrLongParm("grtjid", grtjid);
		gdba.doSelByC(sqlc);
		if(gdba.rowNum > 0)
		{
			return gdba.rdIntCol("zs") == 0;
		}else
		{
			//当前不存在个人图表应为空个人图表
			return true;
		}
	}

	/**
	 * GRTJLBM 51 counterpart of addPcht: it copies the use_grtjmbid set when no grtjmbid is given,
	 * then commits. With nothing selected yet, every BGMB for the DXM that passes the SERV check
	 * becomes an option.
	 */
	public String addPform() {
		HttpServletRequest request = super.req;
		try (Db gdba = Db.makeConn()) {
			Long userId = UserU.rdUserIdByReq(request);

			String dxm = request.getParameter("dxm");
			String grtjmbid = request.getParameter("grtjmbid");
			String use_grtjmbid = request.getParameter("use_grtjmbid");

			if (grtjmbid == null && StringUtils.isNotBlank(use_grtjmbid)) {
				copyPstatDef(51, Long.parseLong(use_grtjmbid), dxm, userId, null, gdba);
			}

			gdba.commit();
			List<Map<String, Object>> yxList = new ArrayList<>();
			request.setAttribute("yxlist", yxList);
			request.setAttribute("kxlist", rdPformOpt(dxm, yxList, gdba, request));
			request.setAttribute("msg","增加成功");
		} catch (Exception e) {
			request.setAttribute("msg","增加失败");
			log4j.error("PstatServ.addPcht() 异常",e);
		}
		return "default_forward";
	}

	public String initPformSet() {
		try {
			HttpServletRequest request = super.req;
			//获取db
			Db gdba = super.fetchDba();

			String grtjidStr = request.getParameter("grtjid");
			if(StringUtils.isBlank(grtjidStr)) {
				//表未能生成
				return "default_forward";
			}

			String dxm = request.getParameter("dxm");

			//图表ID
			long grtjid = Long.parseLong(grtjidStr);
			request.setAttribute("grtjid", grtjid);

			// For GRTJLBM 51 the detail rows hold BGMB ids. The selected ones, in XH order, become
			// yxlist, and rdPformOpt offers every other permitted BGMB for the DXM.
			String sql = "select BGMBID,MC from GRTJMX where GRTJID=:grtjid order by XH";
			SqlCmd sqlc = new SqlCmd(sql);
			sqlc.wrLongParm("grtjid", grtjid);

			//选中的报告
			List<Map<String, Object>> yxList = gdba.doSelMapListByC(sqlc);
			request.setAttribute("yxlist", yxList);
			request.setAttribute("kxlist", rdPformOpt(dxm, yxList, gdba, request));
		} catch (Exception e) {
			log4j.error("PstatServ.initPformSet() 异常",e);
		}
		return "default_forward";
	}

	/**
	 * Follows the same steps as savePchtByA for GRTJLBM 51, with four differences. The selection
	 * comes from DdpU as a set of ids, there is no TJTLBM, new rows default to KD 500, and no
	 * parent links are built. Failures are logged and rethrown instead of being reported.
	 */
	public String savePform() throws Exception {
		try (Db gdba = Db.makeConn()) {
			HttpServletRequest request = super.req;
			super.fetchWriter();
			Long userId = UserU.rdUserIdByReq(request);
			Set<String> ddpSelectedId = DdpU.rdDdpIdSet("ddpSelectedId", request);//选中的报告ID集合
			Long grtjid = null;

			String grtjidStr = request.getParameter("grtjid") ;//个人表格ID
			if (StringUtils.isNotBlank(grtjidStr)) {
				grtjid = Long.parseLong(grtjidStr);
			}

			String dxm = request.getParameter("dxm");
			String grtjmbidStr = request.getParameter("grtjmbid");//个人统计表格定义id

			// With no report selected, only the detail rows are cleared; the GRTJ row is left in
			// place.
			if(ddpSelectedId.isEmpty()) {
				//没有选中选中选中指标
				delGrtjmxByGrtjid(grtjid, gdba);//删除原有明细数据
				gdba.commit();
				request.setAttribute("msg","保存成功");
				return "default_forward";
			}

			// XH later follows this joined order, which is the iteration order of the returned
			// set.
			String ids = String.join(",", ddpSelectedId);

			// ids 会拼接到SQL中，只允许数字ID
			if(!ids.matches("\\d+(,\\d+)*")) {
				request.setAttribute("msg","参数不合法");
				return "default_forward";
			}

			//grtjmbID传的是0或者没有数据时，为自专属的图表，需要复制新的个人图表到grtj和grtjmx

			Long grtjmbid = null;

			if (StringUtils.isNotBlank(grtjmbidStr)) {
				//使用grtjmbid数据
				grtjmbid = Long.valueOf(grtjmbidStr);
			}

			if (grtjmbid == null) {
				Long new_grtjid = null;
				if (grtjid != null) {
					new_grtjid = ifCopyPstatDef(51, grtjid, dxm, userId,gdba);//复制临时的个人图表、明细
				}
				if (new_grtjid != null) {
					grtjid = new_grtjid;
				}
			}

			//保存到grtj
			String mc = request.getParameter("mc");
			if(grtjid == null) {
				//新增
				GrtjPo grtjNew = new GrtjPo();
				grtjNew.setGrtjlbm(51);
				grtjNew.setXh(0);
				grtjNew.setKd(500);
				grtjNew.setGd(300);
				grtjNew.setMc(mc);
				grtjNew.setDxm(dxm);

				Set<String> fieldNameSet = new HashSet<>(Set.of("grtjlbm", "xh", "kd", "gd", "mc", "dxm"));
				if (grtjmbid == null) {
					grtjNew.setYyryid(userId);
					fieldNameSet.add("yyryid");
				} else if (grtjmbid.equals(0L)) {
					grtjNew.setYyryid(null);
					fieldNameSet.add("yyryid");
				} else {
					grtjNew.setYyryid(null);
					grtjNew.setGrtjmbid(grtjmbid);
					fieldNameSet.add("yyryid");
					fieldNameSet.add("grtjmbid");
				}

				grtjid = gdba.doInsPo(grtjNew, fieldNameSet);
			}else{
				SqlCmd sqlC = new SqlCmd("update grtj set mc=:mc where grtjid=:grtjid");
				sqlC.wrStrParm("mc", mc);
				sqlC.wrLongParm("grtjid", grtjid);
				gdba.doModByC(sqlC);
			}

			delGrtjmxByGrtjid(grtjid, gdba);//删除原有明细数据
			//保存到grtjmx
			String sql = "insert into GRTJMX(GRTJID,BGMBID,MC,XH) select :grtjid,bgmbid,mc,row_number() over(order by num) xh"
					+ " from (select BGMBID,MC,instr(',"+ids+",',','||BGMBID||',') num from BGMB where BGMBID in("+ids+"))";
			// Uses the same ordering as savePchtByA: instr finds each ,id, in the comma-wrapped
			// list, giving its position, and row_number turns that position into XH.
			SqlCmd sqlC = new SqlCmd(sql);
			sqlC.wrLongParm("grtjid", grtjid);
			gdba.doModByC(sqlC);

			gdba.commit();
			request.setAttribute("msg","保存成功");
			return "default_forward";
		} catch (Exception e) {
			log4j.error("PstatServ.savePchtByA() 异常",e);
			throw e;
		}
	}

	/**
	 * Builds the exclusion clause from the selected bgmbid values. With 5 and 9 the WHERE reads
	 * BGMBID not in (5,9) and DXM=:dxm; with none it is just DXM=:dxm.
	 */
	private List<Map<String, Object>> rdPformOpt(String dxm, List<Map<String, Object>> yxList, Db gdba, HttpServletRequest request) throws SQLException {
		String notIn = "";
		if (!yxList.isEmpty()) {
			StringBuilder yxIdStr = new StringBuilder();
			for (int i = 0; i < yxList.size(); i++) {
				Map<String, Object> yx = yxList.get(i);
				yxIdStr.append(yx.get("bgmbid"));
				if(i < yxList.size()-1)
				{
					yxIdStr.append(",");
				}
			}
			notIn = " BGMBID not in ("+yxIdStr+") and";
		}
		String sql = "select BGMBID,MC,SERV from BGMB where" + notIn + " DXM=:dxm";
		SqlCmd sqlc = new SqlCmd(sql);
		sqlc.wrStrParm("dxm", dxm);
		List<Map<String, Object>> kxList = new ArrayList<>();
		for(Map<String, Object> bgmb : gdba.doSelMapListByC(sqlc)) {
			Object servObject = bgmb.get("serv");
			// A BGMB row without SERV is never offered. The others are kept only when
			// UserU.chkSauthByLogin accepts that SERV for this request.
			if (servObject != null && UserU.chkSauthByLogin(String.valueOf(servObject), null, null, request)) {
				kxList.add(bgmb);
			}
		}
		return kxList;
	}
}
