/*
 * Drives jBPM process work on the calling thread. doStartBpm starts an instance and links it to an
 * SQ record. endTask loads an SH record, checks who may act on it, and passes a task completion
 * through doEndTask and preendTask to the engine. Per-thread state lives in the ThreadLocals below
 * and in AppB.bpmRunMap, keyed by thread id, and must be released by relProc, which runs the
 * queued Cmd objects, clears that state and closes the connection; a start that was only queued
 * skips relProc. depBpm deploys a process definition file and reports its newest version.
 */
package ss.bpm;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jbpm.api.Configuration;
import org.jbpm.api.ExecutionService;
import org.jbpm.api.JbpmException;
import org.jbpm.api.ProcessDefinition;
import org.jbpm.api.ProcessEngine;
import org.jbpm.api.ProcessInstance;
import org.jbpm.api.ProcessInstanceQuery;
import org.jbpm.api.RepositoryService;
import org.jbpm.api.TaskService;
import org.jbpm.api.task.Task;

import ss.AppB;
import ss.bpm.cmd.Cmd;
import ss.bpm.cmd.EndTaskCmd;
import ss.bpm.cmd.MakeDbaCmd;
import ss.bpm.cmd.impl.RdNextTaskCmd;
import ss.bpm.cmd.impl.StartBpmCmd;
import ss.bpm.cmd.impl.StartBpmRunB;
import ss.btc.BtcU;
import ss.db.Db;
import ss.db.DbU;
import ss.db.Po;
import ss.db.impl.ShPo;
import ss.db.impl.SqPo;
import ss.log.SsLog;

public class Bpm {
	/**
	 * Process key the thread is working on. preendTask refuses to run while it is set, and relProc
	 * clears it after each batch of queued commands so that a queued command can set it again.
	 */
	private static final ThreadLocal<String> curBpm  = new ThreadLocal<>();
	/**
	 * While set, doStartBpm only queues a start; doEndTask sets it just before the engine call and
	 * clearDba removes it.
	 */
	public static ThreadLocal<Long> inBpm = new ThreadLocal<>();
	/**
	 * Gate for fetchDba: both entry points set it first, and clearDba removes it.
	 */
	private static final ThreadLocal<Long> inBpmDb  = new ThreadLocal<>();
	/**
	 * Connection opened lazily by fetchDba; clearDba closes it and removes it.
	 */
	private static final ThreadLocal<Db> dba = new ThreadLocal<>();
	/**
	 * Connection obtained from the engine and cached by fetchBpmDba; relProc only drops the
	 * reference and does not close it.
	 */
	private static final ThreadLocal<Db> bpmDba = new ThreadLocal<>();
	/**
	 * Commands deferred until relProc; addBpmCmd creates the list on first use.
	 */
	private static final ThreadLocal<List<Cmd>> cmdList = new ThreadLocal<>();
	private static final Logger log4j = LogManager.getLogger(Bpm.class);

	/**
	 * Starts process bpmName for applyObj and ties the new instance to sq. If the thread is
	 * already inside a process, it only queues a StartBpmCmd. relProc runs afterwards, except
	 * on that early return, where the outer call's relProc runs the queued start.
	 */
	public static void doStartBpm(String bpmName, Po applyObj,SqPo sq, Map<String,String> paramMap,BpmAddRunB addrun,long userId,HttpServletRequest request,HttpServletResponse response) throws Exception {
		// Becomes true only on the queued early return, so finally skips relProc and leaves the
		// queued command for the outer call's relProc to run.
		boolean queued = false;
		try {
			inBpmDb.set(1L);
			// The request value is used only when the caller gave no gwid. A blank bpmtjgwid
			// leaves it null; a non-numeric one throws, and relProc still runs in finally.
			if(request != null && addrun.gwid == null) {
				String tjgwid = request.getParameter("bpmtjgwid");
				addrun.gwid = StringUtils.isNotBlank(tjgwid) ? Long.parseLong(tjgwid):null;
			}
			if(request != null && request.getAttribute("REQUESTFINDOBJECT")!=null && addrun.keyObj ==null) {
				addrun.keyObj = request.getAttribute("REQUESTFINDOBJECT");
			}
			StartBpmRunB startinstanceparam = new StartBpmRunB();
			startinstanceparam.bpmName = bpmName;
			startinstanceparam.sq = sq;
			startinstanceparam.objPo = applyObj;
			startinstanceparam.userId = userId;
			startinstanceparam.parmMap = paramMap;
			startinstanceparam.addRun = addrun;
			startinstanceparam.req = request;
			startinstanceparam.resp = response;
			
			// The first key set on the thread is kept; a nested call does not overwrite it.
			if (curBpm.get() == null) {
				curBpm.set(bpmName);
			}
			
			// 已在流程内部时，排队到流程结束后再启动
			if (inBpm.get() != null) {
				// The command keeps the whole parameter object, request and response included, so
				// the deferred start sees the same inputs.
				StartBpmCmd sap = new StartBpmCmd(bpmName, startinstanceparam);
				addBpmCmd(sap);
				queued = true;
				return ;
			}

			// bpmName is reread from the parameter object afterwards, so any change made here
			// becomes the key that is started.
			BpmU.initStartParm(startinstanceparam);// 初始化提交实体信息
			// Registering the run before the engine call lets fetchBpmDba, which looks runs up by
			// thread id, find it during the start.
			AppB.bpmRunMap.put(Thread.currentThread().getId(), startinstanceparam.run);// 登记当前线程的运行参数
			
			Map<String, Object> variables = startinstanceparam.varMap;
			bpmName = startinstanceparam.bpmName;
			
			// Set only after the queuing check, so nested starts made while the engine runs are
			// queued instead of recursing.
			inBpm.set(1L);
			ProcessEngine processEngine = Configuration.getProcessEngine();

			ExecutionService executionService = processEngine.getExecutionService();

			ProcessInstance processInstance = executionService.startProcessInstanceByKey(bpmName,variables);
			
			// Stores the new instance id on the SQ record with this sqid.
			BpmU.updBpmIdBySqCsc(processInstance.getId(),startinstanceparam.sq.getSqid());

			// RdNextTaskCmd is queued only for request-driven starts, and it runs in relProc after
			// the instance exists.
			if (startinstanceparam.req != null ) {
				RdNextTaskCmd my = new RdNextTaskCmd(userId, startinstanceparam.sq,startinstanceparam.req);
				addBpmCmd(my);
			}
		} catch (JbpmException e) {
			// The engine's missing-definition error is turned into a plain Exception that names
			// bpmName; any other JbpmException is rethrown unchanged.
			if (e.getMessage().contains("no process definition")) {
				throw new Exception("\u6d41\u7a0b\u672a\u53d1\u5e03\uff1a" + bpmName);
			}
			throw e;
		} finally {
			if (!queued) {
				relProc();
			}
		}
	}

	/**
	 * 审核操作
	 * 
	 * @param shid
	 * @param userId
	 * @param paramMap
	 * @param outcome
	 * @param request
	 * @throws Exception
	 */
	public static void endTask(long shid, Long userId, Map<String, String> paramMap, String outcome, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			inBpmDb.set(1L);
			// A shid of 0 is rejected before any lookup.
			if(shid == 0L) {
				throw new Exception("shid \u4e0d\u80fd\u4e3a\u7a7a");
			}
			
			Map<String, String> sqlb = null;
			BpmAddRunB extra = new BpmAddRunB();
			
			ShPo sh2=null;
			// Loads the SH record, then the SQ record's csc map, DXM and SQRYID on the thread
			// connection. Any failure here is logged and becomes the not-found exception below.
			try {// 尝试以shid获取审核domain对象
				Db gdban = fetchDba();
				sh2 = new ShPo();
				sh2.setShid(shid);
				gdban.doSelPoByPo(sh2, null);
				sqlb = BpmU.rdSqCscMapById(sh2.getSqid(), gdban);// 获取申请业务对象的具体内容map
				gdban.doSel("select DXM,SQRYID from SQ where SQID="+sh2.getSqid());
				extra.dxm = gdban.rdStrCol("dxm");
				extra.sqryid = gdban.rdLongCol("sqryid");
			} catch (Exception e) {
				sh2=null;
				log4j.error("Bpm.endTask( \u5f02\u5e38", e);
			}
			if (sh2==null) {
				throw new Exception("\u627e\u4e0d\u5230\u5ba1\u6838\u8bb0\u5f55");
			}
			
			// An SH record can be acted on only while its shyjm is 1, except for runAgr,
			// skipAgrByRedo, runAgrByRej, skipAgrByRedoByRej and runRej, which pass regardless.
			// For example, shyjm 51 with "agree" throws, while the same record with "runAgr"
			// continues.
			if (sh2.getShyjm() !=1 && !"runAgr".equals(outcome) && !"skipAgrByRedo".equals(outcome) && !"runAgrByRej".equals(outcome) && !"skipAgrByRedoByRej".equals(outcome) && !"runRej".equals(outcome)) {
				throw new Exception("\u5ba1\u6838\u5df2\u7ecf\u5b8c\u6210\uff0c\u8bf7\u5237\u65b0\u9875\u9762\uff01");
			}
			
			// The new record takes only its form fields from the request; the fields set below
			// from sh2 overwrite whatever the request supplied. Without a request, only sm is
			// copied over.
			ShPo sh = new ShPo(); 
			if (request !=null) {
				if ("1".equals(request.getParameter("notFinish"))) extra.inHandle = true;
				
				DbU.loadPoFieldByReq(sh, null, ShPo.class, request);
				
				String valStr = request.getParameter("shfjid");
				if(StringUtils.isNotBlank(valStr)){
					sh.setFjid(Long.parseLong(valStr));
				}
				 
				valStr = request.getParameter("shsm");
				if(StringUtils.isNotBlank(valStr)){
					sh.setSm(valStr);
				} 
				valStr = request.getParameter("shynrid");
				if(StringUtils.isNotBlank(valStr)){
					sh.setYnrid(Long.parseLong(valStr));
				} 
				
				valStr = request.getParameter("nextshryid");
				// A request attribute named nextshryid takes precedence over the parameter of the
				// same name.
				Object valObj = request.getAttribute("nextshryid");
				if (valObj !=null) {
					valStr = String.valueOf(valObj);
				}
				if(StringUtils.isNotBlank(valStr)){
					extra.shryidNext = Long.parseLong(valStr);
				} 
			}else {
				sh.setSm(sh2.getSm());
			}
			
			// 以下审核对象属性不取自请求，以数据库中的审核记录为准
			sh.setShid(shid);
			sh.setSjshid(sh2.getSjshid());
			sh.setJzsj(sh2.getJzsj());
			sh.setShfsm(sh2.getShfsm());
			sh.setShryid(sh2.getShryid());
			sh.setShrywbid(sh2.getShrywbid());
			sh.setSqid(sh2.getSqid());
			sh.setShlbm(sh2.getShlbm());
			
			Gson gson = new Gson();		
			// The SH csc column is a JSON object of string pairs; taskid and task_executionId are
			// read from it later.
			Map<String, String> shbl = gson.fromJson(sh2.getCsc(), new TypeToken<Map<String, String>>() {}.getType());
			
			// A caller other than the assigned shryid passes only when they are the dlryid and are
			// not the submitter. For example, with shryid 10, dlryid 20 and sqryid 20, userId 20
			// is rejected. A null userId skips the check.
			if (userId != null && !userId.equals(sh2.getShryid())) {
				if (!userId.equals(sh2.getDlryid()) || userId.equals(extra.sqryid) ) {
					SsLog.log("\u5f53\u524d\u64cd\u4f5c\u4eba\u4e0d\u662f\u5ba1\u6838\u4eba\u5458\u6216\u4ee3\u7406\u4eba,yhid:" + userId + ",shid:" + shid);
					throw new Exception("\u5f53\u524d\u64cd\u4f5c\u4eba\u4e0d\u662f\u6539\u5f53\u524d\u5ba1\u6838\u8282\u70b9\u7684\u5ba1\u6838\u4eba\u6216\u8005\u4ee3\u7406\u4eba");
				}
			}
			extra.userId =  userId ;
			extra.sh = sh;
			// rdEachParmByReq returns the object that is used from here on, replacing extra.
			if(request != null)extra = BpmU.rdEachParmByReq(extra,request);
			// Caller entries overwrite keys of the same name taken from the SQ csc map.
			if(paramMap != null) sqlb.putAll(paramMap);
			extra.parmMap = sqlb;
			extra.shCscMap = shbl;
			extra.jzsj = sh.getJzsj();
			extra.shfsm = sh.getShfsm();
			/****处理前端提交 起始****/
			extra.req = request;
			extra.resp = response;
			/****处理前端提交 结束****/
			
			String taskid = shbl.get("taskid");
			// A blank taskid becomes null; the shlbm 95 path in preendTask does not need it to
			// find the execution.
			if(StringUtils.isBlank(taskid))taskid = null;
			doEndTask(taskid, outcome, extra);	// 调用第二级end方法
			// The engine has committed: the step's messages are marked done and the home counts
			// refreshed (BtcU reads SH on its own connection).
			BtcU.refreshByBpm(shid);
		} catch (Exception e) {
			// The error is logged and rethrown; relProc still runs in finally, and an exception
			// thrown there replaces this one.
			log4j.error("Bpm.endTask( \u5f02\u5e38", e);
			throw e;
		} finally {
			relProc();
		}
	}
	
	/**
	 * 审核操作第二级
	 * @param taskId
	 * @param outcome
	 * @param extra
	 * @throws Exception
	 */
	private static void doEndTask(String taskId, String outcome, BpmAddRunB extra) throws Exception {
		try {
			// The outcome is validated and mapped to the engine transition first; only then is
			// inBpm set and the task ended inside the engine.
			String realoutcome = preendTask(taskId, outcome, extra);	// 执行前置端方法
			inBpm.set(1L);
			ProcessEngine processEngine2 = Configuration.getProcessEngine();
			processEngine2.execute(new EndTaskCmd(taskId, realoutcome));
		} catch (Exception e) {
			log4j.error("Bpm.doEndTask( \u5f02\u5e38", e);
			throw e;
		}
	}
	
	/**
	 * 审核操作的前置执行
	 * @param taskId
	 * @param outcome
	 * @param extra
	 */
	private static String preendTask(String taskId, String outcome, BpmAddRunB extra) throws Exception {
		// A fresh run replaces any run registered for this thread, so code that looks runs up by
		// thread id during EndTaskCmd sees this task's data.
		BpmRunB bpm = new BpmRunB();
		AppB.bpmRunMap.put(Thread.currentThread().getId(), bpm);
		ProcessEngine processEngine2 = Configuration.getProcessEngine();

		TaskService taskService = processEngine2.getTaskService();
		ExecutionService executionService = processEngine2.getExecutionService();

		ShPo sh = extra.sh;
		if (sh ==null || sh.getShid()==0) throw new Exception("extra\u7684\u83b7\u5f97\u7684\u5ba1\u6838\u5bf9\u8c61sh\u4e3a\u7a7a");

		bpm.sh= sh;
		
		String executionId =null;
		
		// shlbm 95 sets forceComp and takes the execution id from the csc map's task_executionId.
		// Other kinds look up the task, and a missing task means it was already completed.
		if (sh.getShlbm() != null && sh.getShlbm().intValue() == 95) {
			bpm.forceComp = true;
			// 任务执行的执行id从sh的csc上面获取，尝试强制结束
			executionId = extra.shCscMap.get("task_executionId");
			bpm.taskExecutionId = executionId;
		}else {
			Task task= taskService.getTask(taskId);
			if (task == null) {// 任务不存在，说明已经结束，不能重复提交完成
				throw new Exception("\u5ba1\u6838\u5df2\u7ecf\u5b8c\u6210\uff01\u8bf7\u5237\u65b0\u9875\u9762");
			}
			executionId = task.getExecutionId();
		}
		
		if (StringUtils.isBlank(executionId))throw new Exception("\u641c\u7d22\u5f53\u524d\u6d41\u7a0b\u5931\u8d25!");

		bpm.sq.setSqid(extra.sh.getSqid());
		
		bpm.taskId = taskId;
		bpm.userId = extra.userId;
		bpm.nextRyid =  extra.shryidNext;
		bpm.req = extra.req;
		bpm.resp = extra.resp;
		bpm.chkRyid = extra.sh.getShryid();
		bpm.lastShid = extra.sh.getShid();
		bpm.submRyid = extra.sqryid;
		// A null parameter map becomes an empty one.
		bpm.parmMap = extra.parmMap==null?(new HashMap<>()):extra.parmMap;
		bpm.jzsj = extra.jzsj;
		bpm.shfsm=extra.shfsm;
		
		// Null when dxm has no entry in AppB.objMap.
		bpm.obj = AppB.objMap.get(extra.dxm);
		
		// 处理并行节点情况

		extra.eachParmList = BpmU.combEachParm(extra);
		List<String> foreachCollection = extra.eachParmList;

		if (foreachCollection != null && !foreachCollection.isEmpty()) {
			executionService.setVariable(executionId, "users", foreachCollection);
			executionService.setVariable(executionId, "taskNum", foreachCollection.size());
			bpm.eachParmList = foreachCollection;
		}

		
		String bpmKey = executionService.getVariable(executionId, "bpmKey").toString();
		// Runs only when no process is current on the thread, for example not between a doStartBpm
		// and its relProc. It rebuilds the Po by instantiating objClass through its no-arg
		// constructor and giving it the id read from the execution variable named by idName.
		if (curBpm.get() == null) {
			curBpm.set(bpmKey);
			String objClass = executionService.getVariable(executionId, "objClass").toString();
			Class<?> clazz = Class.forName(objClass);
			Po applyObj = (Po) clazz.getDeclaredConstructor().newInstance();
			String ObjectIdName = applyObj.idName;
			long objectId = Long.parseLong(executionService.getVariable(executionId, ObjectIdName).toString());
			applyObj.wrIdVal(objectId);
			bpm.objPo = applyObj;
		} else {
			throw new Exception("\u6b63\u5728\u6d41\u7a0b\u5185\u90e8:" + curBpm.get());
		}
		
		// 按审核结果设置审核意见码
		switch (outcome) {
		case "agree":
			bpm.actn  = "agree";
			bpm.dec  = "agree";
			sh.setShyjm(51);
			return "agree";
		case "runAgr":// 执行成功
			bpm.actn  = "runAgr";
			bpm.dec  = "agree";
			sh.setShyjm(71);
			if(StringUtils.isBlank(sh.getSm())) {
				sh.setSm("\u6267\u884c\u6210\u529f");
			}
			return "agree";
		case "skipAgrByRedo":// 重做时手动越过
			bpm.actn  = "skipAgrByRedo";
			bpm.dec  = "agree";
			sh.setShyjm(73);
			if(StringUtils.isBlank(sh.getSm())) {
				sh.setSm("\u91cd\u505a\u65f6\u624b\u52a8\u8d8a\u8fc7");
			}
			return "agree";
		case "runAgrByRej":// 执行成功，但后来被驳回
			bpm.actn  = "runAgrByRej";
			bpm.dec  = "agree";
			sh.setShyjm(72);
			if(StringUtils.isBlank(sh.getSm())) {
				sh.setSm("\u6267\u884c\u6210\u529f");
			}
			return "agree";
		case "skipAgrByRedoByRej":// 重做时手动越过，但后来被驳回
			bpm.actn  = "skipAgrByRedoByRej";
			bpm.dec  = "agree";
			sh.setShyjm(74);
			if(StringUtils.isBlank(sh.getSm())) {
				sh.setSm("\u91cd\u505a\u65f6\u624b\u52a8\u8d8a\u8fc7");
			}
			return "agree";
		case "handagree":
			bpm.actn  = "handagree";
			bpm.dec  = "agree";
			sh.setShyjm(53);
			return "agree";
		case "timeoutagree":
			bpm.actn  = "timeoutagree";
			bpm.dec  = "agree";
			sh.setShyjm(54);
			sh.setSm("\u5230\u4e86\u622a\u6b62\u65f6\u95f4\uff0c\u5ba1\u6838\u4eba\u8fd8\u6ca1\u5ba1\uff0c\u81ea\u52a8\u8d8a\u8fc7");
			return "agree";
		case "reject":
			bpm.actn  = "reject";
			bpm.dec  = "reject";
			sh.setShyjm(55);
			return "reject";
		case "runRej":// 执行失败，被驳回
			bpm.actn  = "runRej";
			bpm.dec  = "reject";
			sh.setShyjm(75);
			if(StringUtils.isBlank(sh.getSm())) {
				sh.setSm("\u6267\u884c\u5931\u8d25");
			}
			return "reject";
		case "timeoutreject":
			bpm.actn  = "timeoutreject";
			bpm.dec  = "reject";
			sh.setShyjm(58);
			sh.setSm("\u5230\u4e86\u622a\u6b62\u65f6\u95f4\uff0c\u5ba1\u6838\u4eba\u8fd8\u6ca1\u5ba1\uff0c\u81ea\u52a8\u6536\u56de");
			return "reject";
		case "handreject":
			bpm.actn  = "handreject";
			bpm.dec  = "reject";
			sh.setShyjm(57);
			return "reject";
		case "transmit":
			bpm.actn  = "agree";
			bpm.dec  = "transmit";
			sh.setShyjm(51);
			return "transmit";
		default:
			throw new Exception("outcome\u8bbe\u7f6e\u4e0d\u6b63\u786e\uff1a" + outcome);
		}	
	}
	
	/**
	 * Keeps one Db per thread while inBpmDb is set; later calls reuse it until clearDba closes it.
	 */
	public static Db fetchDba() throws Exception {
		if (inBpmDb.get() == null) {
			throw new Exception("\u4e0d\u5728\u6d41\u7a0b\u5185\u90e8,\u83b7\u53d6\u8fde\u63a5\u5931\u8d25");
		}else {
			if (dba.get() == null) {
				Db dba2 = Db.makeConn();
				dba.set(dba2);
			}
		}
		return dba.get();
	}
	
	/**
	 * Attaches a connection to the thread's registered run. It keeps one already on the run,
	 * otherwise reuses the cached bpmDba, and otherwise asks the engine through MakeDbaCmd and
	 * caches the result. A run must already be in AppB.bpmRunMap for this thread.
	 */
	public static void fetchBpmDba() {
		BpmRunB bpm = AppB.bpmRunMap.get(Thread.currentThread().getId());
		Db gdba =  bpm.dba;
		if (gdba!=null)return;
		
		if (bpmDba.get() !=null) {
			gdba= bpmDba.get();
		}else {
			ProcessEngine processEngine2 = Configuration.getProcessEngine();
			gdba  =  (Db) processEngine2.execute(new MakeDbaCmd());
			bpmDba.set(gdba);
		}
		
		bpm.dba = gdba;
	}
	
	private static void clearDba() {
		inBpmDb.remove();
		inBpm.remove();
		try {
			// The reference is removed before close, so a failed close still leaves no connection
			// on the thread; the failure is only logged.
			Db gdba = dba.get();
			if (gdba != null) {
				dba.remove();
				gdba.close();
			}
		} catch (Exception e) {
			log4j.error("Bpm.clearDba() \u5f02\u5e38", e);
		}
	}

	/**
	 * 清理当前线程的流程状态，执行排队的bpm任务，最后关闭数据库连接；有任务出错时，其余任务照常执行，之后抛出第一个错误
	 */
	public static void relProc() throws Exception {
		SsLog.print("nnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn");
		long threadID = Thread.currentThread().getId();
		// Leaves no run registered for this thread.
		AppB.bpmRunMap.remove(threadID);

		if (curBpm.get() != null) {
			curBpm.remove();
		}
		if (bpmDba.get() != null) {
			bpmDba.remove();
		}
		
		Exception failure = null;
		try {
			// Each pass takes the list off the thread before running it, so commands queued by
			// running commands form a new list for the next pass. For example, if A queues B, pass
			// one runs A and pass two runs B.
			while (cmdList.get() != null && !cmdList.get().isEmpty()) {
				List<Cmd> list = cmdList.get();
				cmdList.remove();
				for (Cmd cmd : list) {
					try {
						cmd.run();
					} catch (Exception e) {
						log4j.error("Bpm.relProc() \u5f02\u5e38", e);
						if (failure == null) {
							failure = e;
						}
					}
				}
				if (curBpm.get() != null) {
					curBpm.remove();
				}
			}
		} catch (Exception e) {
			log4j.error("Bpm.relProc() \u5f02\u5e38", e);
		} finally {
			// In finally, so the fetchDba connection is closed even if the loop itself throws.
			clearDba();
		}
		// Only the first command failure is thrown, after cleanup; later failures are only logged.
		if (failure != null) {
			throw failure;
		}
	}

	public static void addBpmCmd(Cmd fcmd) {
		if (cmdList.get() == null) {
			cmdList.set(new ArrayList<Cmd>());
		}
		SsLog.print("\u6dfb\u52a0\u4e00\u6761bpm\u4efb\u52a1\uff1a" + fcmd.getClass().getName());
		// Commands run in insertion order when relProc drains the list.
		cmdList.get().add(fcmd);
	}

	public static String depBpm(String jpdlPath, Writer writer) throws IOException {
		String deploymentId = null;
		File file = new File(jpdlPath);
		try {
			ProcessEngine processEngine2 = Configuration.getProcessEngine();
			RepositoryService repositoryService = processEngine2.getRepositoryService();

			// The file is deployed first and then read again to find its key. Each failure writes
			// its own message to writer and is rethrown.
			deploymentId = repositoryService.createDeployment().addResourceFromFile(file).deploy();
			SsLog.print("deployid:" + deploymentId);

			String jpdlxml = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			String key = getKeyFromString(jpdlxml);

			// Sorted newest first, so list.get(0) is the version reported as deployed.
			List<ProcessDefinition> list = repositoryService.createProcessDefinitionQuery().processDefinitionKey(key)
					.orderDesc("versionProperty.longValue").list();

			// a process instance query to query process instances
			ProcessInstanceQuery pq = processEngine2.getExecutionService().createProcessInstanceQuery();
			SsLog.print("\u6240\u6709\u7248\u672c\uff1a");
			for (ProcessDefinition pd : list) {
				SsLog.print("\u7248\u672c\u53f7\uff1a" + pd.getName() + " " + pd.getVersion());

				// get the number of process instances of this process
				// definition version
				SsLog.print("\u5b9e\u4f8b\u6570\uff1a" + pq.processDefinitionId(pd.getId()).list().size());
			}

			writer.write("\u53d1\u5e03\u6210\u529f\uff0c\u7248\u672c\uff1a" + list.get(0).getVersion());
		} catch (IOException e) {
			writer.write("\u53d1\u5e03\u5931\u8d25\uff0c\u627e\u4e0d\u5230\u6587\u4ef6");
			throw e;
		} catch (JbpmException e) {
			writer.write("\u53d1\u5e03\u5931\u8d25,\u5de5\u4f5c\u6d41\u6587\u4ef6\u51fa\u9519");
			throw e;
		} catch (Exception e) {
			writer.write("\u53d1\u5e03\u5931\u8d25\uff0c\u672a\u77e5\u539f\u56e0");
			throw e;
		}

		return deploymentId;
	}

	/**
	 * Returns the text between the first key=" and the next quote; for example, <process
	 * key="leave"> gives "leave". Input shorter than the marker gives "".
	 */
	private static String getKeyFromString(String xml) {
		String mark = "key=\"";
		if (xml.length() < mark.length())
			return "";
		int first = xml.indexOf(mark);
		String one = xml.substring(first + mark.length());
		int second = one.indexOf("\"");
		return one.substring(0, second);
	}
}
