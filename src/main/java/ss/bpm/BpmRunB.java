/*
 * Mutable, serializable bag of runtime state for one workflow step: the current application and
 * audit records, the audited object and its PO, the people involved, the action and opinion, task
 * identifiers, database and HTTP handles, split-order children and sub-process start data. All
 * fields are public, and callers read and write them directly. The only method, clone, copies that
 * state into a fresh instance.
 */
package ss.bpm;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ss.bpm.cmd.impl.StartBpmRunB;
import ss.db.Db;
import ss.db.Po;
import ss.db.impl.ShPo;
import ss.db.impl.SqPo;
import ss.obj.ObjB;

/**
 * BPM运行时数据
 */
public class BpmRunB implements Serializable {

  private static final long serialVersionUID = -1596641624962480478L;

  /** 当前申请单 */
  public SqPo sq = new SqPo();

  /** 当前审核表 */
  public ShPo sh;

  /** 当前审核表对应的对象 */
  public ObjB obj;

  /** 当前审核表对应对象的PO实例 */
  public Po objPo;

  /** 正在处理当前任务 */
  public boolean inHandle = false;

  /** 提交人人员ID */
  public Long submRyid;

  /** 审核人人员ID */
  public Long chkRyid;

  /** 上一步审核人人员ID */
  public Long lastRyid;

  /** 下一步任务人人员ID */
  public Long nextRyid;

  /** 用户ID */
  public Long userId;
  /** 上一步审核ID */
  public Long lastShid;

  /** 工作流参数 */
  public Map<String, String> parmMap;

  /** 当前审核模式 */
  public Integer shfsm;

  /** 计账时间 */
  public Timestamp jzsj;

  /** 各分单 */
  public List<String> eachParmList;

  /** 操作名 */
  public String actn;

  /** 审核动作类型 */
  public Integer actnType;

  /** 修改记录的类型 */
  public Integer chgType;

  /** 审核意见 */
  public String dec;

  /** 强制完结流程 */
  public boolean forceComp = false;

  /**
   * 当前任务ID
   */
  public String taskId;

  /**
   * 任务执行ID
   */
  public String taskExecutionId;
  /**
   * 任务数
   */
  public Integer taskNum;

  /**
   * 任务序号
   */
  public Integer taskNo;

  /**
   * SS_SH.BMID
   */
  public Long eachBmid;

  /**
   * SS_TASK.USG
   */
  public String taskUsage;

  /**
   * 数据库访问
   */
  public Db dba;

  /**
   * HTTP请求
   */
  public HttpServletRequest req;

  /**
   * HTTP响应
   */
  public HttpServletResponse resp;

  /**
   * SS_SH.RYID
   */
  public Long eachRyid;

  /**
   * SS_SH.DWID
   */
  public Long eachDwid;
  /**
   * 处理页面URL
   */
  public String handleUrl;
  /**
   * 是否是分单审核
   */
  public boolean isEach = false;
  /**
   * 所有的分单
   */
  public List<SqChildB> sqChildList = new ArrayList<>();
  /**
   * 启动子流程的启动参数
   */
  public StartBpmRunB startSubbpmParm;
  /**
   * 启动子流程的新申请ID
   */
  public Long startSubbpmSqid;
  /**
   * 批量审核的父审核ID
   */
  public Long convShid;

  /** 是否从驳回节点重启流程 */
  public boolean fromRejNode = false;
  /** 是否从流转节点流转 */
  public boolean fromTransmitNode = false;

  /**
   * 审核附加参数
   */
  public Map<String, String> shCscMap;

  /**
   * 并行审核的审核列表
   */
  public List<ShPo> shList;

  /**
   * Builds a new instance field by field instead of calling super.clone, which would throw
   * CloneNotSupportedException because the class does not implement Cloneable. The copy is
   * shallow: maps, lists, PO objects, Db and the request and response are shared references, so a
   * change to sqChildList, parmMap or shList made through the copy is also seen by the original.
   */
  @Override
  public BpmRunB clone() {
    BpmRunB np = new BpmRunB();
    np.dba = dba;
    np.objPo = objPo;
    np.taskId = taskId;
    np.req = req;
    np.resp = resp;
    np.actn = actn;
    np.actnType = actnType;
    np.chgType = chgType;
    np.dec = dec;
    np.nextRyid = nextRyid;
    np.submRyid = submRyid;
    np.chkRyid = chkRyid;
    np.lastShid = lastShid;
    np.lastRyid = lastRyid;
    np.fromRejNode = fromRejNode;
    np.fromTransmitNode = fromTransmitNode;
    np.sqChildList = sqChildList;
    np.obj = obj;
    np.parmMap = parmMap;
    // Replaces the empty SqPo created by the field initializer, so both instances point to the
    // same application record.
    np.sq = sq;
    np.taskNum = taskNum;
    np.taskNo = taskNo;
    np.shfsm = shfsm;
    np.jzsj = jzsj;
    np.taskUsage = taskUsage;
    np.taskExecutionId = taskExecutionId;
    np.forceComp = forceComp;
    np.eachParmList = eachParmList;
    // inHandle is carried over, so a copy made during handling still reports the task as being
    // handled.
    np.inHandle = inHandle;
    np.shCscMap = shCscMap;
    np.isEach = isEach;
    np.shList = shList;
    np.startSubbpmParm = startSubbpmParm;
    np.sh = sh;
    np.convShid = convShid;
    np.eachRyid = eachRyid;
    np.eachBmid = eachBmid;
    np.eachDwid = eachDwid;
    np.startSubbpmSqid = startSubbpmSqid;
    np.userId = userId;
    return np;
  }
}
