/*
 * Handles jBPM node events by driving status changes on an application (SQ), its audit records
 * (SH), its business object, child applications and CMS content files. Each call to notify takes
 * the run state that was registered for the current thread in AppB.bpmRunMap, maps the configured
 * action to a code, and branches: start saves the application, task completion updates audit data,
 * agree writes changed fields, and reject only refreshes. It then optionally invokes a configured
 * service, and for agree and reject it sets the application's flow status (51 or 55) and sends a
 * notice. Several helpers mutate the shared BpmRunB and rewrite the "design" JSON file of each CMS
 * content field.
 */
package ss.bpm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jbpm.api.listener.EventListener;
import org.jbpm.api.listener.EventListenerExecution;

import ss.AppB;
import ss.bpm.cmd.impl.ClearSqCmd;
import ss.cms.CmsU;
import ss.db.Db;
import ss.db.DbU;
import ss.db.Po;
import ss.db.PoC;
import ss.db.SqlCmd;
import ss.db.impl.ShPo;
import ss.db.impl.SqPo;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.obj.ObjFieldB;
import ss.serv.ServB;
import ss.serv.ServU;

/**
 * BPM事件监听器。<br>
 * 在流程图中配置，流程开始、同意、拒绝和完成任务时更新申请、审核记录、子记录和内容的状态，并可执行配置的服务。
 */
public class BpmListener implements EventListener {

    private static final long serialVersionUID = 1L;
    /**
     * 1、变动类型码
     */
    private String chgType;
    /**
     * 2、节点参数（JSON），可含 bgmbid、bgmbidList
     */
    private String nodeParm;
    /**
     * 3、执行的服务名称
     */
    private String servName;
    /**
     * 4、任务数
     */
    private String taskNum;
    /**
     * 5、第几个节点
     */
    private String taskNo;
    /**
     * 6、类型（start=1,agree=2,reject=3,completeTask=4)
     */
    private String actnType;
    /**
     * 7、流程结束命令
     */
    private String endCmdStr;
    /**
     * 8、标题
     */
    private String msgTitle;
    /**
     * 9、消息内容
     */
    private String msgCont;
    /**
     * 日志纪录器。
     */
    private static final Logger log4j = LogManager.getLogger(BpmListener.class);

    /**
     * Reads its configuration from the string fields that the process definition injects. It also
     * reads and writes the per-thread BpmRunB shared with BpmU and Bpm, so that run bean must
     * already be in AppB.bpmRunMap for this thread when the event fires.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void notify(EventListenerExecution execution) throws Exception {
        BpmRunB bpmParam = AppB.bpmRunMap.get(Thread.currentThread().getId());
        // The numeric fields are parsed with Integer.valueOf, so a non-numeric value throws
        // NumberFormatException; an unset field stays null.
        Integer chgType = this.chgType == null ? null : Integer.valueOf(this.chgType);
        Integer taskNum = this.taskNum == null ? null : Integer.valueOf(this.taskNum);
        Integer taskNo = this.taskNo == null ? null : Integer.valueOf(this.taskNo);
        // A switch on a String throws NullPointerException when actnType is unset. An "agree" node
        // whose run action is "runAgrByRej" or "skipAgrByRedoByRej" is handled as reject (3), so
        // its data is treated as rejected even though the node is configured as agree.
        int actnType = switch (this.actnType) {//1开始 2同意 3拒绝 4完成人力工作节点
            case "start" -> 1;
            case "agree" -> {
                if ("runAgrByRej".equals(bpmParam.actn) || "skipAgrByRedoByRej".equals(bpmParam.actn)) {
                    yield 3;
                }
                yield 2;
            }
            case "reject" -> 3;
            case "completeTask" -> 4;
            default -> 0;
        };
        // An unrecognised action type is only logged and the listener ends, so the service, status
        // and notice steps all stay skipped.
        if (actnType == 0) {
            SsLog.log("XXXXXXXX，actnType 值超出范围：" + this.actnType);
            return;
        }
        // The run bean is reused across listener calls in this thread, so the per-instance markers
        // are cleared before each event recomputes them.
        bpmParam.eachBmid = null;
        bpmParam.eachDwid = null;
        bpmParam.eachRyid = null;
        bpmParam.isEach = false;
        Map<String, String> parentMap = null;
        // isEach becomes true if the parent parameter map has p_activeconcurrent set to "1", or if
        // the execution carries a "user" variable.
        if (execution.hasVariable("parent_parammap")) {
            parentMap = (Map<String, String>) execution.getVariable("parent_parammap");
        }
        if (parentMap != null && "1".equals(parentMap.get("p_activeconcurrent"))) {
            bpmParam.isEach = true;
        }
        if (execution.hasVariable("user")) {
            bpmParam.isEach = true;//不是组任务用户任务就是多实例的
        }
        bpmParam.actnType = actnType;
        // gdba is read from bpmParam.dba only after this call.
        Bpm.fetchBpmDba();
        Db gdba = bpmParam.dba;
        if (actnType == 1) {  //BPM 开始
            // nodeParm is parsed as a flat string map, and Gson returns null for null input, so
            // both lookups below are null-guarded. Only bgmbid and bgmbidList are copied into
            // parmMap.
            Map<String, String> desc = (Map<String, String>) new Gson().fromJson(nodeParm, new TypeToken<Map<String, String>>() {
            }.getType());
            if (desc != null && desc.containsKey("bgmbid")) {
                bpmParam.parmMap.put("bgmbid", desc.get("bgmbid"));
            }
            if (desc != null && desc.containsKey("bgmbidList")) {
                bpmParam.parmMap.put("bgmbidList", desc.get("bgmbidList"));
            }
            bpmParam.chgType = chgType;
            // bdlbm is filled only when it is absent. String.valueOf on a null Integer gives the
            // text "null".
            bpmParam.parmMap.computeIfAbsent("bdlbm", k -> String.valueOf(chgType));
            bpmParam.taskNum = taskNum;
            // Order matters here: the application is saved first, then the child list is rebuilt
            // from it, and only then does start reload and process both.
            BpmU.saveSqByBpmListener(bpmParam);
            BpmU.refreshSqChildList(bpmParam, execution);
            start(bpmParam);
        } else if (actnType == 4) {  //BPM任务  
            bpmParam.taskNo = taskNo;
            BpmU.updTaskNoBySqDqb(taskNo, bpmParam);
            BpmU.updSh(bpmParam, execution.getVariables());
            BpmU.updBpmParmBySqCsc(bpmParam);
            // When the node's decision parameters allow adding instances and an audit record
            // exists under a parent execution, the listener copies that audit row as a new one.
            BpmDecRunB descript = BpmU.rdDecParm(execution);
            if (descript != null && descript.eachAddable && bpmParam.sh != null && bpmParam.sh.getShid() > 0 && execution.getParent() != null) {
                Gson gson = new Gson();
                long shid = bpmParam.sh.getShid();
                ShPo sh = new ShPo();
                sh.setShid(shid);
                bpmParam.dba.doSelPoByPo(sh, PoC.SH_selFieldNameSet);
                Map<String, String> shbl = gson.fromJson(sh.getCsc(), new TypeToken<Map<String, String>>() {
                }.getType());
                // In the copy, taskid is dropped from the CSC JSON and task_executionId is set to
                // the parent's process instance id. The copy is given shyjm 1 and shlbm 95, and
                // its shid is reset to 0 before the insert so that it does not reuse the source
                // id.
                shbl.remove("taskid");
                shbl.put("task_executionId", execution.getParent().getProcessInstance().getId());
                sh.setCsc(gson.toJson(shbl));
                sh.setShyjm(1);
                sh.setShlbm(95);
                sh.setShid(0L);
                bpmParam.dba.doInsPo(sh, PoC.SH_insFieldNameSet);
            }
        } else if (actnType == 2) { //同意
            // Both agree and reject rebuild the child list before the handler reads
            // bpmParam.sqChildList.
            BpmU.refreshSqChildList(bpmParam, execution);
            agr(bpmParam, true);
        } else { //拒绝
            BpmU.refreshSqChildList(bpmParam, execution);
            rej(bpmParam);
        }

        //执行节点配置的服务。
        if (StringUtils.isNotBlank(servName)) {
            SsLog.print(this.actnType + ":" + servName);
            HttpServletRequest request = bpmParam.req;
            HttpServletResponse response = bpmParam.resp;
            // An unknown service name throws at once, which aborts the event. The service runs
            // only when both its class name and method name are non-blank.
            ServB srb = ServU.rdServB(servName, AppB.servMap);
            if (srb == null) {
                throw new Exception("服务 " + servName + " 不存在，请检查service.xml有没写错！");
            }
            String className = srb.clazzName;
            String funcName = srb.methodName;
            if (StringUtils.isNotBlank(className) && StringUtils.isNotBlank(funcName)) {
                SsLog.print(this.actnType + "---" + srb.name + ":" + className + "." + funcName);
                ServU.runServByParmByC(srb, null, null, gdba, request, response);
                long thdId = Thread.currentThread().getId();
                if (AppB.bpmRunMap.get(thdId) == null) {
                    BpmRunB nb = new BpmRunB();
                    nb.dba = gdba;
                    AppB.bpmRunMap.put(thdId, BpmU.addVarByJbpm(nb, execution.getVariables()));
                    AppB.bpmRunMap.get(thdId).req = request;
                    AppB.bpmRunMap.get(thdId).resp = response;
                }
            }
        }
        if (actnType == 2) {
            // Agree sets the flow status to 51, then applies the node's end command. Field values
            // are written when hasFieldVal is set, and files are saved only when the command is in
            // use and the object has FTS data.
            agrBpm(bpmParam);
            //执行末端业务。
            BpmEndCmdB bpmFinishService = BpmU.convEndCmd(endCmdStr);
            BpmRunB bpmRun = AppB.bpmRunMap.get(Thread.currentThread().getId());
            if (bpmFinishService.hasFieldVal) { //更新对应字段。
                BpmU.updFieldByBpmEndCmd(bpmFinishService, bpmRun);
            }
            if (bpmFinishService.inUse && bpmRun.obj != null && bpmRun.obj.hasFts) { //需要扭转文件
                BpmU.saveFts(bpmRun.obj, bpmRun.objPo);
            }
        } else if (actnType == 3) { //拒绝
            rejBpm(bpmParam);
        }
        //同意或拒绝时发送消息。
        if (actnType == 2 || actnType == 3) {
            // Only agree and reject send a notice, using the node's title and content templates.
            BpmU.sendNotice(actnType, msgTitle, msgCont, null, bpmParam);
        }
    }

    /**
     * 开始。刷新子记录并记录内容变动消息。
     *
     * @param bpmParam
     * @throws Exception
     */
    private void start(BpmRunB bpmParam) throws Exception {
        // For type 1, updSqChild only reloads the business object and the application; child
        // records are left unchanged.
        updSqChild(bpmParam, 1);
        addCcmsChgMsg(1, bpmParam);
    }

    /**
     * 同意。按申请参数里的变动字段更新业务对象，更新子记录并记录内容变动消息。
     *
     * @param bpmParam
     * @param clearSq 无变动字段且有子记录时是否清理申请
     * @throws Exception
     */
    public static void agr(final BpmRunB bpmParam, boolean clearSq) throws Exception {
        Db gdba = bpmParam.dba;
        Map<String, List<String>> wdobject = null;
        // Application types 1, 51 and 55 skip field writing. For other types, the changed fields
        // are read from the application's CSC map.
        int lbm = bpmParam.sq.getLbm();
        if (lbm != 1 && lbm != 51 && lbm != 55) {
            final Map<String, String> sqblMap = BpmU.rdSqCscMapById(bpmParam.sq.getSqid(), gdba);
            wdobject = BpmU.rdChgField(sqblMap);
            if (wdobject != null && !wdobject.isEmpty()) {
                Set<String> pSet = new HashSet<>();
                for (Map.Entry<String, List<String>> entry : wdobject.entrySet()) {
                    final String pName = entry.getKey();
                    // Index 1 of each entry's list is the value that gets written. For example,
                    // "mc" -> ["a","b"] writes "b", and a list with one element writes null.
                    final String pValue = entry.getValue().size() > 1 ? entry.getValue().get(1) : null;
                    pSet.add(pName);
                    DbU.wrPoField(pName, pValue, bpmParam.objPo);
                }
                // Only the columns named in the change map are updated on the business object.
                gdba.doUpdPo(bpmParam.objPo, pSet);
            }
        }
        updSqChild(bpmParam, 2);
        addCcmsChgMsg(2, bpmParam);
        // For type 11 with no changed fields but with child applications, a ClearSqCmd is queued
        // through Bpm, and only when the caller passes clearSq.
        if (clearSq && lbm == 11 && (wdobject == null || wdobject.isEmpty()) && !bpmParam.sqChildList.isEmpty()) {
            Bpm.addBpmCmd(new ClearSqCmd(bpmParam.sq.getSqid()));
        }
    }

    /**
     * 同意后将申请的流程状态码改为51。
     *
     * @param bpmParam
     * @throws Exception
     */
    private void agrBpm(BpmRunB bpmParam) throws Exception {
        Db gdba = bpmParam.dba;
        // 51 is the code that the rest of this class treats as agreed, for example when updSqChild
        // skips children at 51.
        updLcztmBySqid(51, bpmParam.sq.getSqid(), gdba);
    }

    /**
     * 拒绝。更新子记录并记录内容变动消息。
     *
     * @param bpmParam
     * @throws Exception
     */
    private void rej(BpmRunB bpmParam) throws Exception {
        Db gdba = bpmParam.dba;
        Map<String, List<String>> wdObject = null;
        int lbm = bpmParam.sq.getLbm();
        // Unlike agr, reject reads the change fields only to decide whether to clear; nothing is
        // written to the business object.
        if (lbm != 1 && lbm != 51 && lbm != 55) {
            final Map<String, String> sqblMap = BpmU.rdSqCscMapById(bpmParam.sq.getSqid(), gdba);
            wdObject = BpmU.rdChgField(sqblMap);
        }
        updSqChild(bpmParam, 3);
        addCcmsChgMsg(3, bpmParam);
        // Reject queues the ClearSqCmd under the same conditions as agr, but without a clearSq
        // switch.
        if (lbm == 11 && (wdObject == null || wdObject.isEmpty()) && !bpmParam.sqChildList.isEmpty()) {
            Bpm.addBpmCmd(new ClearSqCmd(bpmParam.sq.getSqid()));
        }
    }

    /**
     * 拒绝后将申请的流程状态码改为55，发起类申请另存一份草稿。
     *
     * @param bpmParam
     * @throws Exception
     */
    private void rejBpm(BpmRunB bpmParam) throws Exception {
        Db gdba = bpmParam.dba;
        // The status is set to 55 before the object check, so it changes even when there is no
        // business object.
        updLcztmBySqid(55, bpmParam.sq.getSqid(), gdba);
        if (bpmParam.obj == null) { //没有对象时不处理。
            return;
        }
        // A draft copy is made only for type 1 applications whose wblp is blank.
        if (bpmParam.sq.getLbm() == 1) {
            if (StringUtils.isNotBlank(bpmParam.sq.getWblp())) {
                return;
            }
            //发起类申请被拒绝时复制为草稿。
            insDraft(bpmParam);
        }
    }

    /**
     * 复制申请为草稿
     *
     * @param bpmParam
     */
    private void insDraft(BpmRunB bpmParam) {
        try {
            // The clone receives status 1 and a fresh id from BpmU.rdNextSqid, and the rejected
            // application keeps its own id. Any failure is logged and swallowed, so the rejection
            // itself still completes.
            SqPo sq = (SqPo) bpmParam.sq.clone();
            sq.setLcztm(1);  //草稿状态，使用新的申请id。
            sq.setSqid(BpmU.rdNextSqid(bpmParam.dba));
            bpmParam.dba.doInsPo(sq, PoC.SQ_insFieldNameSet);
        } catch (Exception e) {
            log4j.error("BpmListener.insDraft( 异常", e);
        }
    }

    /**
     * 按申请id修改流程状态码。
     *
     * @param lcztm
     * @param sqID
     * @param gdba
     * @throws Exception
     */
    private void updLcztmBySqid(Integer lcztm, Long sqID, Db gdba) throws Exception {
        // The status and id are bound as named parameters, and the row is matched by SQID alone.
        String sql = "update SQ set LCZTM=:lcztm where SQID=:sqid";
        SqlCmd sqlCmd = new SqlCmd(sql);
        sqlCmd.wrIntParm("lcztm", lcztm);
        sqlCmd.wrLongParm("sqid", sqID);
        gdba.doModByC(sqlCmd);
        SsLog.print("修改流程状态码：" + sqlCmd.doCmd);
    }

    /**
     * 重新读取申请和业务对象；同意时更新子申请和子对象的状态码及变动字段。
     *
     * @param type 1：开始 2：同意 3：拒绝
     * @throws Exception
     */
    private static void updSqChild(BpmRunB bpmParam, int type) throws Exception {
        Db gdba = bpmParam.dba;
        // Every type first reloads the business object and the application from the database, so
        // later steps see the saved values. The method returns early when there is no object or
        // the object has no children.
        gdba.doSelPoByPo(bpmParam.objPo, null);
        gdba.doSelPoByPo(bpmParam.sq, null);
        ObjB viewobject = bpmParam.obj;
        if (viewobject == null || viewobject.childMap.isEmpty()) {
            return;
        }

        if (type == 2) {//只在同意时处理子记录
            // The main application's audit rows are loaded once. The same ShPo instances are then
            // re-pointed and inserted again for each qualifying child.
            String sql = "select " + String.join(",", PoC.SH_selFieldNameSet) + " from SH where SQID=" + bpmParam.sq.getSqid();
            final List<ShPo> shList = gdba.doSelPoListByC(new SqlCmd(sql), ShPo.class);

            for (SqChildB child : bpmParam.sqChildList) {
                try {
                    // A child is skipped when its object has no jlztm field or its application is
                    // already at status 51.
                    if (!child.obj.fieldMap.containsKey("jlztm")) {//没有记录状态码字段的子对象跳过
                        continue;
                    }
                    final Set<String> beanSet = new HashSet<>();//需要更新的字段
                    beanSet.add("jlztm");
                    final SqPo sq = child.sq;
                    if (sq.getLcztm() == 51) {
                        SsLog.print(type + " 忽略二级对象 sq" + sq.getSqid());
                        continue; //已同意的跳过。
                    }
                    final Po bean = child.objPo;
                    // getDeclaredMethod finds setJlztm only on the Po's own class. If the method
                    // is missing, the per-child catch logs the error and moves on to the next
                    // child.
                    final Method targetMethod = bean.getClass().getDeclaredMethod("setJlztm", int.class);
                    targetMethod.setAccessible(true);
                    // Mapping from child application type to record status: 1 -> 51, 51 -> 55, 55
                    // -> 51, and any other -> 51. In the other case, the changed fields are also
                    // written and the main audit rows are copied to the child.
                    if (sq.getLbm() == 1) {
                        targetMethod.invoke(bean, 51);
                    } else if (sq.getLbm() == 51) {
                        targetMethod.invoke(bean, 55);
                    } else if (sq.getLbm() == 55) {
                        targetMethod.invoke(bean, 51);
                    } else {
                        targetMethod.invoke(bean, 51);
                        final Map<String, List<String>> wdObject = BpmU.rdChgField(BpmU.rdSqCscMapById(sq.getSqid(), gdba));
                        if (wdObject != null) {
                            for (final Map.Entry<String, List<String>> en : wdObject.entrySet()) {
                                try {
                                    beanSet.add(en.getKey());
                                    // A field that fails to write is logged and skipped, but its
                                    // name is still in beanSet and is updated with whatever value
                                    // the bean holds.
                                    DbU.wrPoField(en.getKey(), en.getValue().get(1), bean);
                                } catch (Exception e) {
                                    log4j.error("BpmListener.updSqChild( 异常", e);
                                }
                            }
                        }
                        //把主申请的审核记录复制给子申请。
                        for (ShPo sh : shList) {
                            // Resetting shid to 0 and setting sqid to the child's id turns each
                            // loaded audit row into a new row for this child.
                            sh.setShid(0L);
                            sh.setSqid(sq.getSqid());
                            gdba.doInsPo(sh, PoC.SH_insFieldNameSet);
                        }
                    }
                    // The child application is marked 51 and the object's jlztm plus any changed
                    // columns are saved. Its CMS content is then updated with the main
                    // application's time.
                    sq.setLcztm(51);
                    gdba.doUpdPo(sq, Collections.singleton("lcztm"));
                    gdba.doUpdPo(bean, beanSet);
                    addCcmsChgMsgByCmsField(type, bpmParam.sq.getSqsj(), child.obj, child.objPo);
                } catch (Exception e) {
                    log4j.error("BpmListener.updSqChild( 异常", e);
                }
            }
        }
    }

    /**
     * 单据的内容变动消息。
     *
     * @param bpmType
     * @param bpmParam
     * @throws Exception
     */
    private static void addCcmsChgMsg(int bpmType, BpmRunB bpmParam) throws Exception {
        // Reloading here makes the CMS update use the stored application time and the stored
        // content ids.
        bpmParam.dba.doSelPoByPo(bpmParam.objPo, null);
        bpmParam.dba.doSelPoByPo(bpmParam.sq, null);
        addCcmsChgMsgByCmsField(bpmType, bpmParam.sq.getSqsj(), bpmParam.obj, bpmParam.objPo);
    }

    /**
     * 单据的所有内容字段，修改change消息。
     *
     * @param bpmType
     * @param sqsj 流程申请时间
     * @param viewobject 对象
     * @param bean B
     * @throws Exception
     */
    private static void addCcmsChgMsgByCmsField(int bpmType, Timestamp sqsj, ObjB viewobject, Po bean) throws Exception {
        if (viewobject == null) {
            return;
        }
        // Each CMS field holds a content id whose "design" JSON file is read and rewritten. Blank
        // ids, missing files, and files without privateData.children are skipped.
        for (final ObjFieldB f : viewobject.cmsFieldList) {
            try {
                Object nriddd = DbU.rdFieldValByPo(f.name, bean);
                final String nrid = nriddd == null ? null : nriddd.toString();
                if (StringUtils.isNotBlank(nrid)) {
                    final String path = CmsU.cmptDir("T-" + nrid) + "design";
                    File file = new File(AppB.appRoot + path);
                    if (!file.isFile()) {
                        continue;
                    }
                    String designjson = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                    JsonObject jsonobj = JsonParser.parseString(designjson).getAsJsonObject();
                    if (!jsonobj.has("privateData")) {
                        SsLog.print("privateData is null, nrid:" + nrid + " field:" + f.name);
                        continue;
                    }
                    JsonObject privateData = jsonobj.get("privateData").getAsJsonObject();
                    if (!privateData.has("children")) {
                        SsLog.print("找不到子内容 nrid:" + nrid + " field:" + f.name);
                        continue;
                    }
                    JsonArray children = privateData.get("children").getAsJsonArray();
                    for (int i = 0; i < children.size(); i++) {
                        JsonObject child = children.get(i).getAsJsonObject();
                        doAddCcmsChgMsgByC(bpmType, sqsj, child);
                    }
                    // The whole file is written back once every child has been processed, even if
                    // no child changed.
                    FileUtils.writeStringToFile(file, jsonobj.toString(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                log4j.error("BpmListener.addChgMsgByCmsField( 异常", e);
                // An error is logged and then rethrown, so one failing content field stops the
                // remaining fields and fails the caller.
                throw e;
            }
        }
    }

    /**
     * 单个的子内容。
     *
     * @param bpmType
     * @param sqsj 流程申请时间
     * @param child children下面的子内容
     * @throws Exception 同意或拒绝时子内容没有记录状态码
     */
    private static void doAddCcmsChgMsgByC(int bpmType, Timestamp sqsj, JsonObject child) throws Exception {
        Gson gson = new Gson();
        List<Map<String, String>> change = null;
        // "change" is stored as a JSON string inside the child object, not as an array, so it is
        // parsed from the string and later written back as a string.
        JsonElement chg = child.get("change");
        if (chg != null) {
            change = (List<Map<String, String>>) gson.fromJson(chg.getAsString(), new TypeToken<List<Map<String, String>>>() {
            }.getType());
        }
        if (change == null) {
            change = new LinkedList<>();
        }

        //jlztm/lbm/lcztm 的新值，0 表示不更新。
        Map<String, Integer> rules = new HashMap<>();
        // Children with status 1, 22 or 25, or with no status (0), are processed; any other status
        // returns without change.
        int jlztm = child.has("jlztm") ? child.get("jlztm").getAsInt() : 0;
        //只处理未设状态或状态为1、22、25的子内容。
        if (jlztm > 0 && jlztm != 1 && jlztm != 22 && jlztm != 25) {
            return;
        }
        // Each of the three codes is computed by the converter for the event type, and a result of
        // 0 means that code is left unchanged. For example, agree with jlztm 25 gives jlztm 55, no
        // lbm, and lcztm 51.
        if (bpmType == 1) {//1：开始
            rules.put("jlztm", convCodeByStart("jlztm", jlztm));
            rules.put("lbm", convCodeByStart("lbm", jlztm));
            rules.put("lcztm", convCodeByStart("lcztm", jlztm));
        } else if (bpmType == 2) {//2：同意
            rules.put("jlztm", convCodeByAgr("jlztm", jlztm));
            rules.put("lbm", convCodeByAgr("lbm", jlztm));
            rules.put("lcztm", convCodeByAgr("lcztm", jlztm));
        } else if (bpmType == 3) {//3：拒绝
            rules.put("jlztm", convCodeByRej("jlztm", jlztm));
            rules.put("lbm", convCodeByRej("lbm", jlztm));
            rules.put("lcztm", convCodeByRej("lcztm", jlztm));
        }
        //当前申请时间对应的变动记录
        Map<String, String> currentchange = null;
        // Change entries are matched by the application time formatted to the second. If several
        // entries match, the last one wins; if none match, a new entry with that time is appended.
        final String MatchedCondition = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(sqsj.getTime()));
        for (Map<String, String> c : change) {//申请时间相同的。
            if (MatchedCondition.equals(c.get("sqsj"))) {
                currentchange = c;
            }
        }
        if (currentchange == null) {
            currentchange = new HashMap<>();
            currentchange.put("sqsj", MatchedCondition);
            change.add(currentchange);
        }
        // jlztm is written on the child itself, while lbm and lcztm go into the matching change
        // entry as strings.
        if (rules.get("jlztm") > 0) {
            child.addProperty("jlztm", rules.get("jlztm"));
        }
        if (rules.get("lbm") > 0) {
            currentchange.put("lbm", String.valueOf(rules.get("lbm")));
        }
        if (rules.get("lcztm") > 0) {
            currentchange.put("lcztm", String.valueOf(rules.get("lcztm")));
        }
        // Every entry with the same time receives the merged values, so duplicate entries stay
        // identical.
        for (Map<String, String> chgMap : change) {
            if (MatchedCondition.equals(chgMap.get("sqsj"))) {//申请时间相同的。
                chgMap.putAll(currentchange);
            }
        }
        child.addProperty("change", gson.toJson(change));
    }

    /**
     * 开始时按子内容的记录状态码计算新的码，0 表示不更新。
     *
     * @param ruleOption jlztm/lbm/lcztm
     * @param jlztm
     * @return
     */
    private static int convCodeByStart(String ruleOption, int jlztm) {
        // At start, jlztm is set to 1 only when the child has none, lcztm always becomes 1, and
        // lbm becomes 51 for 25, 55 for 22, and 1 otherwise. An unknown option gives 0.
        if ("jlztm".equals(ruleOption)) {
            if (jlztm == 0) {
                return 1;
            }
        } else if ("lcztm".equals(ruleOption)) {
            if (jlztm == 0) {
                return 1;
            }
            return 1;
        } else if ("lbm".equals(ruleOption)) {
            if (jlztm == 25) {
                return 51;
            }
            if (jlztm == 22) {
                return 55;
            }
            if (jlztm == 0) {
                return 1;
            }
            return 1;
        }
        return 0;
    }

    /**
     * 同意时按子内容的记录状态码计算新的码，0 表示不更新。
     *
     * @param ruleOption jlztm/lbm/lcztm
     * @param jlztm
     * @return
     * @throws java.lang.Exception
     */
    private static int convCodeByAgr(String ruleOption, int jlztm) throws Exception {
        // Agree and reject need an existing status, so a child without jlztm aborts the whole
        // content update.
        if (jlztm == 0) {
            throw new Exception("子内容 记录状态码为空！");
        }
        if ("jlztm".equals(ruleOption)) {
            // On agree, jlztm goes 1 or 22 -> 51 and 25 -> 55, lcztm always becomes 51, and lbm is
            // never changed.
            if (jlztm == 1 || jlztm == 22) {
                return 51;
            }
            if (jlztm == 25) {
                return 55;
            }
        } else if ("lcztm".equals(ruleOption)) {
            return 51;
        }
        return 0;
    }

    /**
     * 拒绝时按子内容的记录状态码计算新的码，0 表示不更新。
     *
     * @param ruleOption jlztm/lbm/lcztm
     * @param jlztm
     * @return
     * @throws java.lang.Exception
     */
    private static int convCodeByRej(String ruleOption, int jlztm) throws Exception {
        if (jlztm == 0) {
            throw new Exception("子内容 记录状态码为空！");
        }
        if ("jlztm".equals(ruleOption)) {
            // On reject, jlztm goes 22 -> 55 and 25 -> 51, status 1 is left as is, lcztm always
            // becomes 55, and lbm is never changed.
            if (jlztm == 22) {
                return 55;
            }
            if (jlztm == 25) {
                return 51;
            }
        } else if ("lcztm".equals(ruleOption)) {
            return 55;
        }
        return 0;
    }
}
