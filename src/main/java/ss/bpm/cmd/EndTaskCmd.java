/*
 * Completes a task or, in foreach multi-task flows, creates extra concurrent executions for each
 * user id in the thread's eachParmList. It reads the per-thread BpmRunB from AppB.bpmRunMap and
 * calls Bpm.fetchBpmDba before using it. With forceComp set, it adds executions under the
 * concurrent root and returns without completing any task. Otherwise it adds sibling executions
 * under the task's parent and then completes the task with the decision, unless inHandle is set.
 * addEachBySh, which writes a reviewer's outcome onto a review row, is public and static so other
 * code can call it.
 */
package ss.bpm.cmd;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jbpm.api.JbpmException;
import org.jbpm.api.cmd.Environment;
import org.jbpm.api.model.Activity;
import org.jbpm.pvm.internal.cmd.AbstractCommand;
import org.jbpm.pvm.internal.model.ActivityImpl;
import org.jbpm.pvm.internal.model.ExecutionImpl;
import org.jbpm.pvm.internal.model.TransitionImpl;
import org.jbpm.pvm.internal.session.DbSession;
import org.jbpm.pvm.internal.task.TaskImpl;

import ss.AppB;
import ss.bpm.Bpm;
import ss.bpm.BpmRunB;
import ss.bpm.BpmU;
import ss.cms.CmsU;
import ss.db.Db;
import ss.db.PoC;
import ss.db.SqlCmd;
import ss.db.impl.ShPo;

//现在主要用于多任务时自动创建下一个并行任务。
public class EndTaskCmd extends AbstractCommand<Void> {
	private static final long serialVersionUID = 1L;
    /**
     * taskId must parse as a long; dec is the outcome passed to task.complete, and a blank dec
     * means the default completion.
     */
    public String taskId, dec;
    
    public EndTaskCmd(String taskId,String outcome) {
      this.taskId = taskId;
      this.dec = outcome;
    }

    @Override
    public Void execute(Environment environment) throws Exception {
      DbSession dbSession = environment.get(DbSession.class);
      BpmRunB bpmparam = AppB.bpmRunMap.get(Thread.currentThread().getId());
      Bpm.fetchBpmDba();
      List<String> eachList = bpmparam.eachParmList;
      // bpmparam.sh must be non-null here, even on paths that do not use shid.
      long shid = bpmparam.sh.getShid();
      if(bpmparam.forceComp) {
    	  Gson gson = new Gson();
    	  // In the forced case with no users selected, an existing review row (shid > 0) is
    	  // required.
    	  if(eachList==null||eachList.isEmpty()) {
    		  if(shid<=0) throw new Exception("ForeachCollection not find !");
    		  // 超级管理员进行 完成任务 !!! 
			  // 没选人--- 模拟加移交！
			  addEachBySh(bpmparam, bpmparam.sh, bpmparam.dba);
			  // Reloads the row, removes taskid from its CSC JSON and inserts a copy as a new row
			  // by resetting shid to 0.
			  ShPo sh = new ShPo();
			  sh.setShid(shid);
			  bpmparam.dba.doSelPoByPo(sh, null);
			  // 删除taskid
	    	  Map<String,String> map = gson.fromJson(sh.getCsc(), new TypeToken<Map<String,String>>() {}.getType());
	    	  map.remove("taskid");
	    	  sh.setCsc(gson.toJson(map));
			  sh.setShyjm(1);
			  sh.setShlbm(95);
			  sh.setShid(0);
			  bpmparam.dba.doInsPo(sh, PoC.SH_insFieldNameSet);
    	  }
    	  // shid = 0 不能证明 不算Foreach
    	  ExecutionImpl exec = (ExecutionImpl)dbSession.findExecutionById(bpmparam.taskExecutionId);
    	  // Forced completion only works on an execution whose state is exactly
    	  // "inactive-concurrent-root".
    	  if(!exec.getState().equals("inactive-concurrent-root")) throw new Exception("补发失败,检查状态无效:"+exec.getState());
          // 操作的是root
          Map<String, ? extends Activity> map = exec.getProcessDefinition().getActivitiesMap();
          // foreachid is the prefix of both the counter variable and the activity: for example,
          // "n1" gives "n1taskNum" and "n1Foreach". The taskNum variable must exist, because it is
          // unboxed below.
          String foreachid = exec.getVariable("foreachid").toString();
          Integer taskNum = (Integer)exec.getVariable(foreachid + "taskNum");
          ActivityImpl activity = (ActivityImpl)map.get(foreachid + "Foreach");
          // Names continue from the current child count so they do not clash with existing
          // children, e.g. 3 children give new names "3", "4" and so on. A null eachList adds
          // no executions.
          for(int i = exec.getExecutions().size(),j=0,size=(eachList==null?0:eachList.size()); j<size;i++,j++) {
        	  String ryid = eachList.get(j);
              ExecutionImpl newExec = exec.createExecution(Integer.toString(i));
              newExec.setActivity(activity);
              newExec.setState("active-concurrent");
              newExec.createVariable("user", ryid);
              newExec.take(activity.getDefaultOutgoingTransition());
          }
          // The counter grows by the number of new executions; for example, 2 plus 3 selected
          // users gives 5.
          taskNum += (eachList==null?0:eachList.size());
          exec.setVariable(foreachid + "taskNum", taskNum);
          
          // When users were selected and a row exists, the row is updated and copied the same way
          // as in the no-user case.
          if(shid>0 && eachList!=null && !eachList.isEmpty()) {
			  // 有勾选人员复审查找---移交和复审不停⏩组合
			  addEachBySh(bpmparam, bpmparam.sh, bpmparam.dba);
			  ShPo sh = new ShPo();
			  sh.setShid(shid);
			  bpmparam.dba.doSelPoByPo(sh, null);
	    	  Map<String,String> shMap = gson.fromJson(sh.getCsc(), new TypeToken<Map<String,String>>() {}.getType());
	    	  shMap.remove("taskid");
	    	  sh.setCsc(gson.toJson(shMap));
			  sh.setShyjm(1);
			  sh.setShlbm(95);
			  sh.setShid(0);
			  bpmparam.dba.doInsPo(sh, PoC.SH_insFieldNameSet); 
          }
    	  return null;
      }

      if (StringUtils.isBlank(this.taskId)) {
          throw new JbpmException("Cannot complete a task with a null or empty taskId");
      } else {
          TaskImpl task = (TaskImpl)dbSession.get(TaskImpl.class, Long.parseLong(this.taskId));
          if (task == null) {
              throw new JbpmException("No task with id " + this.taskId + " was found");
          } else {
              // A non-null but empty list adds no executions, but the state check still applies.
              if(eachList!=null) {
            	  // 此处进行多任务分发
            	  ExecutionImpl exec = task.getExecution();
            	  // Only an active-concurrent execution spawns siblings; active-root passes
            	  // through unchanged, and any other state throws.
            	  if(exec.getState().equals("active-concurrent")) {
                        ExecutionImpl parentExec = task.getExecution().getParent();
                        Map<String, ? extends Activity> map = parentExec.getProcessDefinition().getActivitiesMap();
                        String foreachid = parentExec.getVariable("foreachid").toString();
                        Integer taskNum = (Integer)parentExec.getVariable(foreachid + "taskNum");
                        ActivityImpl activity = (ActivityImpl)map.get(foreachid + "Foreach");
                        int ix = parentExec.getExecutions().size();
                        TransitionImpl transitionTo = activity.getDefaultOutgoingTransition();

                        ExecutionImpl newExec;
                        // take runs in the loop's update clause, so each new execution leaves the
                        // Foreach activity along its default transition right after it is created.
                        for(Iterator<String> it = eachList.iterator(); it.hasNext(); newExec.take(transitionTo)) {
                            String s = (String)it.next();
                            newExec = parentExec.createExecution(Integer.toString(ix++));
                            newExec.setActivity(activity);
                            newExec.setState("active-concurrent");
                            newExec.createVariable("user", s);
                        }

                        taskNum = Integer.valueOf(taskNum.intValue() + eachList.size());
                        parentExec.setVariable(foreachid + "taskNum", taskNum);
                    } else if (!exec.getState().equals("active-root")) {
                        throw new Exception("转发失败,检查状态无效:" + exec.getState());
                    }
              }
              // In hand-over mode the method returns after spawning, and the task stays open.
              if(bpmparam.inHandle) return null;//移交不停
              // 特殊 单多任务--根据决策，调用task.complete的那个complete(String decision)
              if (StringUtils.isNotBlank(this.dec))
                  task.complete(this.dec);
              else
                  task.complete();
          }
          return null;
      }
    }
    
    public static void addEachBySh(BpmRunB bpmparam,ShPo sh,Db gdba) throws Exception{
		  // dlryid is null when the row's reviewer is the current user; otherwise the current user
		  // id is written as DLRYID. It is inlined into the SQL as a number or the literal null.
		  Long dlryid = (sh.getShryid()==bpmparam.userId.longValue())?null:bpmparam.userId;
		  // 复审多选，每个人执行 只是SHRYID不一样
		  String sql ="update SH set SHSJ=:shsj,SHYJM=:shyjm,SHRYID=:shryid"+
				  		(sh.getSm()!=null?",SM=:sm":"")+
				  		(sh.getYnrid()!=null?",YNRID=:ynrid":"")+
				  		(sh.getFjid()!=null?",FJID=:fjid":"")+
				  		",DLRYID="+(dlryid==null?"null":dlryid)+" where SHID=:shid";
		  SqlCmd cmd = new SqlCmd(sql);
		  cmd.wrLongParm("shid", sh.getShid());
		  cmd.wrIntParm("shyjm", sh.getShyjm());
		  cmd.wrLongParm("shryid", sh.getShryid());
		  cmd.wrTimeParm("shsj", new Timestamp(System.currentTimeMillis()));
		  if(sh.getFjid()!=null) cmd.wrLongParm("fjid", sh.getFjid());
		  if(sh.getSm()!=null) cmd.wrStrParm("sm", sh.getSm());
		  if(sh.getYnrid()!=null) cmd.wrLongParm("ynrid", sh.getYnrid());
		  gdba.doModByC(cmd);
		// 处理待办里的文章
		if (sh.getYnrid() != null && CmsU.isTxtonly(sh.getYnrid(), gdba)) {
			// 针对多任务，分别保存意见，可能重复保存多次，但待办只需要最后的意见。
			BpmU.updShSmByCms(sh.getYnrid(), sh.getShid(), gdba);
		}
	}
}
