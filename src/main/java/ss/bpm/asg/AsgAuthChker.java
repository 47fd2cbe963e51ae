/*
 * Resolves workflow assignees from a translated result map and checks their service permissions.
 * rdRyChain reads yhid, bmid and dwid from resultMap and uses Db to load three lists: direct
 * persons, department members and unit members. filterBySauth merges them, keeping direct persons
 * as they are and filtering the other two by permission, then copies the remaining keys into
 * shCscMap. collRyList flattens all three lists into person IDs. resultMap and dba must be set
 * before rdRyChain, and rdRyChain must run before the other two methods, whose lists are otherwise
 * null.
 */
package ss.bpm.asg;

import base.SsC;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.bpm.Bpm;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.log.SsLog;
import ss.serv.ServB;
import ss.serv.ServU;
import ss.user.UserU;

/**
 * 分配人员解析及权限检测
 */
public class AsgAuthChker {

  /**
   * Set only when a bmid value is present, for example 0 for the top-level unit; otherwise it
   * stays null.
   */
  public Long bmid;

  public String bmMc = "";

  public String dwMc = "";

  public List<AsgRunB> ryList;// 直接人员列表

  public List<AsgRunB> deptRyList;// 部门人员列表

  public List<AsgRunB> orgRyList;// 单位人员列表

  public Db dba;

  /**
   * Must be assigned before rdRyChain; its keys other than yhid, bmid and dwid end up in shCscMap.
   */
  public Map<String, String> resultMap;

  // resultMap 中除 yhid、bmid、dwid 以外的参数
  public Map<String, String> shCscMap = new HashMap<>();

  private final static Logger log4j = LogManager.getLogger(AsgAuthChker.class);

  // 按 resultMap 中的 yhid、bmid、dwid 解析人员
  public AsgAuthChker rdRyChain() throws Exception {
    // Results are built in local lists and assigned to the fields only at the end, so an exception
    // thrown partway leaves the previous lists untouched.
    List<AsgRunB> ryList = new LinkedList<>();
    List<AsgRunB> bm_ryList = new LinkedList<>();
    List<AsgRunB> dw_ryList = new LinkedList<>();
    String resultMap_ryid = resultMap.get("yhid");
    String resultMap_bmid = resultMap.get("bmid");
    // Strips every non-digit character from the whole value, so "bm_12" becomes "12" and "1,2"
    // becomes "12".
    if (resultMap_bmid != null) resultMap_bmid = resultMap_bmid.replaceAll("[^0-9]", "");// 只保留数字
    String resultMap_dwid = resultMap.get("dwid");
    if (resultMap_dwid != null) resultMap_dwid = resultMap_dwid.replaceAll("[^0-9]", "");
    // Only absent keys count here; an empty string passes this check and is skipped later by the
    // isNotBlank tests.
    if (resultMap_ryid == null && resultMap_bmid == null && resultMap_dwid == null) {
      throw new Exception("字典翻译结果为空！！！！");
    }

    if (resultMap_ryid != null) {
      // Each comma-separated piece is cleaned separately: "1001,,x1002" gives 1001 and 1002. A
      // piece with no digits at all becomes an empty string, and parseLong throws.
      String[] result_yhid = resultMap_ryid.split(",");
      for (String rys : result_yhid) {
        if (!rys.isEmpty()) {
          long ryid = Long.parseLong(rys.replaceAll("[^0-9]", ""));
          AsgRunB asg = new AsgRunB();
          asg.ryid = ryid;
          SqlCmd cmd = new SqlCmd("select WBID,GWID from RY where RYID=:ryid");
          cmd.wrLongParm("ryid", ryid);
          dba.doSelByC(cmd);
          // If no RY row matches, the person is still added, with gwid 0 and wbid null.
          if (dba.rowNum > 0) {
            asg.gwid = dba.rdLongCol("gwid");
            asg.wbid = dba.rdStrCol("wbid");
          }
          ryList.add(asg);
        }
      }
    }

    if (StringUtils.isNotBlank(resultMap_bmid)) {
      // bmid 为 0 表示一级单位，对应 BMID 为空的人员
      if (String.valueOf(0L).equals(resultMap_bmid)) {
        bmMc = SsC.ORG_headDesc;
      } else {
        dba.doSel("select MC from BM where bmid=" + resultMap_bmid);
        if (dba.rowNum > 0) {
          bmMc = dba.rdStrCol("mc");
        }
      }
      String bmidV = String.valueOf(0L).equals(resultMap_bmid) ? " is null" : "=" + resultMap_bmid;
      // Only persons whose JLZTM is one of the three listed codes are taken.
      SqlCmd cmd = new SqlCmd("select RYID,WBID,GWID from RY where JLZTM in(51,22,25) and BMID" + bmidV);
      List<Map<String, Object>> result = dba.doSelMapListByC(cmd);
      SsLog.print(cmd.doCmd);
      // An empty department aborts the whole resolution, even if direct persons were already
      // found.
      if (result.isEmpty()) {
        throw new Exception(bmMc + "部门没有任何人");
      }
      loadAsgList(bm_ryList, result);
    }

    if (StringUtils.isNotBlank(resultMap_dwid)) {
      dba.doSel("select MC from DW where DWID=" + resultMap_dwid);
      if (dba.rowNum > 0) {
        dwMc = dba.rdStrCol("mc");
      }
      SqlCmd cmd = new SqlCmd("select RYID,WBID,GWID from RY where JLZTM in(51,22,25) and DWID=" + resultMap_dwid);
      List<Map<String, Object>> result = dba.doSelMapListByC(cmd);
      SsLog.print(cmd.doCmd);
      if (result.isEmpty()) {
        throw new Exception(dwMc + "单位没有任何人");
      }
      loadAsgList(dw_ryList, result);
    }
    this.ryList = ryList;
    this.deptRyList = bm_ryList;
    this.orgRyList = dw_ryList;
    if (StringUtils.isNotBlank(resultMap_bmid)) {
      bmid = Long.valueOf(resultMap_bmid);
    }
    return this;
  }

  /**
   * Each row becomes one AsgRunB. A null ryid or gwid column becomes the text "null" and makes
   * parseLong throw, while a null wbid is left null.
   */
  private void loadAsgList(List<AsgRunB> dw_ryList, List<Map<String, Object>> result) {
    for (Map<String, Object> map : result) {
      AsgRunB asg = new AsgRunB();
      asg.ryid = Long.parseLong(String.valueOf(map.get("ryid")));
      asg.gwid = Long.parseLong(String.valueOf(map.get("gwid")));
      Object wbid = map.get("wbid");
      if (wbid != null) {
        asg.wbid = String.valueOf(wbid);
      }
      dw_ryList.add(asg);
    }
  }

  // 直接人员不过滤，部门和单位人员按服务权限过滤
  public List<AsgRunB> filterBySauth(String service) {
    // Starts from a copy of the direct persons, which are never permission-checked.
    List<AsgRunB> result = new LinkedList<>(ryList);
    if (!deptRyList.isEmpty()) {
      List<AsgRunB> ryInBm = doFilterBySauth(service, deptRyList);
      // A null result means the permission lookup failed, and that whole group is dropped without
      // error.
      if (ryInBm != null) {
        result.addAll(ryInBm);
      }
    }
    if (!orgRyList.isEmpty()) {
      List<AsgRunB> ryInDw = doFilterBySauth(service, orgRyList);
      if (ryInDw != null) {
        result.addAll(ryInDw);
      }
    }
    // Returns early, so shCscMap is not filled when nobody qualifies.
    if (result.isEmpty()) {
      SsLog.print("？？？，" + dwMc + bmMc + "没有人有权限：" + service);
      return result;
    }
    // Extra keys are put into the same map on every call, so repeated calls overwrite earlier
    // values rather than reset the map.
    for (Map.Entry<String, String> entry : resultMap.entrySet()) {
      String key = entry.getKey();
      if (!"yhid".equals(key) && !"bmid".equals(key) && !"dwid".equals(key)) {
        shCscMap.put(key, entry.getValue());
      }
    }
    return result;
  }

  /**
   * Returns an empty list for an unknown service, the given list itself for a public service, only
   * the members whose loaded permission set contains the service otherwise, and null on any
   * exception.
   */
  private static List<AsgRunB> doFilterBySauth(String service, List<AsgRunB> yhidList) {
    List<AsgRunB> result = new LinkedList<>();
    try {
      ServB serviceInstance = ServU.rdServB(service, AppB.servMap);
      if (serviceInstance == null) {
        SsLog.print("service.xml没有此服务，默认认为没有权限:" + service);
        return result;
      }
      if (serviceInstance.isPub) {// 公共服务直接放行
        return yhidList;
      }
      // One Db handle is fetched and reused for every member's permission load.
      Db gdba = Bpm.fetchDba();
      for (AsgRunB ry : yhidList) {
        Set<String> servSet = UserU.loadAuth(ry.ryid, ry.gwid, gdba, null);
        if (servSet.contains(service)) {
          result.add(ry);
        }
      }
      SsLog.print(">>>" + service + "，result：" + result.size() + "/" + yhidList.size());
      return result;
    } catch (Exception e) {
      SsLog.print("出现这个是因为ry表在yh表没有两个id相同的记录，会默认地认为这个人没有没有此权限+");
      log4j.error("AsgAuthChker.doFilterByAuth( 异常", e);
      return null;
    }
  }

  /**
   * No permission filtering and no de-duplication; IDs are listed in the order direct, department,
   * unit.
   */
  public List<Long> collRyList() {
    List<Long> result = new LinkedList<>();
    result.addAll(ryList.stream().map(l -> l.ryid).toList());
    result.addAll(deptRyList.stream().map(l -> l.ryid).toList());
    result.addAll(orgRyList.stream().map(l -> l.ryid).toList());
    return result;
  }

}
