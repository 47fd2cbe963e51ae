/*
 * Holds the workflow module's shared constants: status and opinion codes with the fixed remark
 * texts for some of them, front-end button values, request parameter names, process-variable keys,
 * file suffixes and separators for task service strings. There is no state or behaviour; other
 * code reads these static finals directly. Every field is a compile-time constant, so classes
 * compiled against them carry the values inline, and changing one requires recompiling those
 * callers.
 */
package ss.bpm;

// ===业务流程常量
public class BpmC {
	// ===流程二次定义值
	public static final String PRFX_sqid="51";
	
	// ===jpdl文件扩展名
	public static final String SFX_xmlFile=".bpm.xml";
	public static final String SFX_jsonFile=".bpm.json";
	/**
	 * Both this suffix and SFX_xmlFile end in ".xml", so a test for ".xml" alone matches either
	 * kind of file; only the full suffix tells them apart.
	 */
	public static final String SFX_jpdlFile=".jpdl.xml";
	public static final String SFX_shidList="_SHIDLIST";
	// ===前端请求中的流程定义参数名称
	public static final String REQ_bpmName="fileName";
	public static final String REQ_jsonData="jsonData";
	public static final String REQ_jpdlData="jpdlXML";
	
	// ===流程状态值
	public static final int LCZT_inEdit=1;
	public static final int LCZT_inChk=11;
	/**
	 * LCZT_agr, LCZT_rej and LCZT_cl share 51, 55 and 59 with SHYJ_agr, SHYJ_rej and SHYJ_forceCl,
	 * and the CHG types reuse 1, 11, 51 and 55, so one number means different things in different
	 * groups and must be read together with the field it came from.
	 */
	public static final int LCZT_agr=51;
	public static final int LCZT_rej=55;
	public static final int LCZT_cl=59;
	// ===审批方式常量
	public static final int SHFS_norm=1;
	public static final int SHFS_timeoutRej=11;
	public static final int SHFS_timeoutAgr=21;
	public static final int SHFS_autoRun=51;
	// ===审批意见值
	public static final int SHYJ_wait=1;
	/**
	 * Agreeing outcomes take 51 to 54 and rejecting ones 55 to 58, with 59, 61 and 71 to 75 after
	 * them; any comparison by numeric range over these codes depends on that layout, so a new code
	 * placed inside a range joins that family.
	 */
	public static final int SHYJ_agr=51;
	/**
	 * Most codes from here on are followed by an ...Sm remark text for that code; SHYJ_forceAgr,
	 * SHYJ_rej and SHYJ_forceRej have none, and SHYJ_timeoutArjSm is the text for SHYJ_timeoutAgr.
	 */
	public static final int SHYJ_skipAgr=52;
	public static final String SHYJ_skipAgrSm="部门没人审，自动越过";
	public static final int SHYJ_forceAgr=53;
	public static final int SHYJ_timeoutAgr=54;
	public static final String SHYJ_timeoutArjSm="到了截止时间，审核人还没审，自动越过";
	public static final int SHYJ_rej=55;
	public static final int SHYJ_vetoByOth=56;
	public static final String SHYJ_vetoByOthSm="一票否决的并行办理时，已有人否决，收回待办";
	/**
	 * Starts with a space and a marker rather than a full sentence, so it reads as a suffix to an
	 * existing remark; SHYJ_vetoByOthSm is the standalone text.
	 */
	public static final String SHYJ_vetoByOthAddSm=" >>> 一票否决的并行办理时，被后面的人否决";
	public static final int SHYJ_forceRej=57;
	public static final int SHYJ_timeoutRej=58;
	public static final String SHYJ_timeoutRejSm="到了截止时间，审核人还没审，自动收回";
	public static final int SHYJ_forceCl=59;
	public static final String SHYJ_forceClSm="被申请人终止";
	public static final int SHYJ_handleByOth=61;
	public static final String SHYJ_handleByOthSm="并行办理时，已有人办理，收回待办";
	public static final int SHYJ_runAgr=71;
	public static final String SHYJ_runAgrSm="执行成功";
	public static final int SHYJ_runAgrByRej=72;
	/**
	 * Same text as SHYJ_runAgrSm, and the two redo-skip texts below are likewise identical, so
	 * only the numeric code distinguishes these outcomes.
	 */
	public static final String SHYJ_runAgrByRejSm="执行成功";
	public static final int SHYJ_skipAgrByRedo=73;
	public static final String SHYJ_skipAgrByRedoSm="重做时手动越过";
	public static final int SHYJ_skipAgrByRedoByRej=74;
	public static final String SHYJ_skipAgrByRedoByRejSm="重做时手动越过";
	public static final int SHYJ_runRej=75;
	public static final String SHYJ_runRejSm="执行失败";
	// ===审批检查值_前端按钮值
	public static final String CHK_agr="agree";  /*同意*/
	public static final String CHK_runAgr="runAgr";  /*同意，执行成功*/
	public static final String CHK_skipAgrByRedo="skipAgrByRedo";  /*同意，手动越过*/
	public static final String CHK_runAgrByRej="runAgrByRej";  /*同意，执行成功*/
	public static final String CHK_skipAgrByRedoByRej="skipAgrByRedoByRej";  /*同意，手动越过*/
	public static final String CHK_forceAgr="handagree";  /*手动同意*/
	public static final String CHK_timeoutAgr="timeoutagree";  /*定自动同意*/
	public static final String CHK_rej="reject";  /*拒绝*/
	public static final String CHK_runRej="runRej";  /*拒绝*/
	public static final String CHK_forceRej="handreject";  /*手动代拒绝*/
	public static final String CHK_timeoutRej="timeoutreject";  /*定自动拒绝*/
	public static final String CHK_proxy="transmit";  /*转发*/
	// ===申请变更值
	public static final String CHG_addName="add";
	public static final String CHG_chgName="chg";
	public static final String CHG_susName="sus";
	public static final String CHG_resName="res";
	public static final int CHG_addType=1;
	public static final int CHG_chgType=11;
	public static final int CHG_susType=51;
	public static final int CHG_resType=55;
	/**
	 * Unlike the four types above, CHG_onlyCobjType has a description but no name string, and
	 * CHG_othDesc has neither a type nor a name.
	 */
	public static final int CHG_onlyCobjType=81;
	public static final String CHG_addDesc="创建";
	public static final String CHG_chgDesc="变动关键信息";
	public static final String CHG_susDesc="停用";
	public static final String CHG_resDesc="启用";
	public static final String CHG_onlyCobjDesc="仅变动二级对象";
	public static final String CHG_othDesc="申请";
	// ===审核列表（审理过程、审批约束条件、附加动作）
	public static final int SHLB_gg=1;
	public static final int SHLB_nb=11;
	public static final int SHLB_ps=51;  // 属于gg，运行时用
	public static final int SHLB_zhlr=91;
	public static final int SHLB_bb=95;  // 仅for变批审过程
	// ===审核参数常量
	public static final String SHCSC_convShid="encode_shid";
	public static final String SHCSC_xhByPsyj="psyj_xh";
	public static final String SHCSC_xhByPslk="pslk_xh";
	public static final String SHCSC_sfsxps="sfsxps";
	public static final String SHCSC_taskId="taskid";
	public static final String SHCSC_taskExecutionId="task_executionId";
	public static final String SHCSC_token="token";
	public static final String SHCSC_chgField="wdObject";
	public static final String SHCSC_servPrfx="service_";
	// ===申请参数常量
	public static final String SQCSC_token="token";
	public static final String SQCSC_chgField="wdObject";
	public static final String SQCSC_objDetName="wdObjectDetailName";
	public static final String SQCSC_objDet="wdObjectDetail";
	// ===JBPM无流程定义时的消息
	public static final String JBPM_noBpmMsg="no process definition";
	// ===请求中常用内容
	public static final String REQ_chkRs="sfty";
	/**
	 * These values are Strings, not ints, so a request value is compared as text; an Integer 1
	 * does not equal REQ_agrChk.
	 */
	public static final String REQ_agrChk="1";
	public static final String REQ_rejChk="0";
	public static final String REQ_proxyChk="2";
	public static final String BPM_userId="tjYhId";
	public static final String BPM_objId="ssObjId";
	public static final String BPM_sqid="sqid";
	public static final String BPM_parentSqid="p_sqid";
	/**
	 * BPM_shid holds "shid", the same value as REQ_shid, so the process variable and the request
	 * parameter named by these two constants use one key string.
	 */
	public static final String BPM_shid="shid";  // 运行期暂用审核流程
	public static final String JBPM_clazzName="objClass";
	public static final String JBPM_parentParmMap="parent_parammap";  // 父流程的参数值MAP
	public static final String JBPM_parentActiveConcurrent="p_activeconcurrent";  // 父流程的否决时并行任务值！
	public static final String JBPM_user="user";
	public static final String JBPM_dec="DecisionDescription";
	// ===动作
	public static final int JBPM_startActn=1;
	public static final int JBPM_agrActn=2;
	public static final int JBPM_rejActn=3;
	public static final int JBPM_endTaskActn=4;
	public static final int JBPM_taskActn=5;
	// ===任务分配
	public static final String JBPM_eachHandler="users";
	public static final String JBPM_eachNum="taskNum";
	public static final String JBPM_eachBegNum="startNum";
	public static final String JBPM_eachEndNum="endNum";
	// ===父流程结束运行后运行参数值（split,foreach都可用到）
	public static final String JBPM_name="bpmKey";
	public static final String JBPM_id="bpmId";
	public static final String JBPM_eachId="foreachid";
	// ===任务结束后运行参数值（split,foreach都可用到）
	public static final String JBPM_ryidPrfx="ryid";      // foreach里的，修改属性值key
	public static final String JBPM_bmidPrfx="bmid";      // foreach里的，修改属性值key
	public static final String JBPM_dwidPrfx="dwid";      // foreach里的，修改属性值key
	// ===子流程相关（包括父流程结束运行后）
	public static final String JBPM_subbpmClazzName="subhandle";
	public static final String JBPM_subbpmResult="subprocessresult";
	// ===任务相关
	public static final String TASK_echoAtr="messagereceipt";
	public static final String TASK_redoAtr="sfRedo";
	public static final String TASK_runAtr="sfRun";
	// ===任务结束后运行参数值（split,foreach都可用到）
	public static final String TASK_jdidAtr="jdid";
	// ===流程节点参数
	public static final String REQ_inHandle="notFinish";
	// ===审核参数
	public static final String REQ_shid="shid";
	public static final String REQ_shFjid="shfjid";
	public static final String REQ_shSm="shsm";
	public static final String REQ_shYnrid="shynrid";
	public static final String REQ_nextShryid="nextshryid";
	public static final String REQ_bpmDesc="applicationName";
	public static final String REQ_gwid="bpmtjgwid";
	public static final String REQ_sqMc="sqmc";
	public static final String REQ_sqMswj="sqmswj";
	public static final String REQ_sqFjid="sqfjid";
	public static final String REQ_keyObj="REQUESTFINDOBJECT";
	// ===流程多角色任务（仅在设计页面JSON里使用）
	public static final String REQ_eachUserIdList="ryidList";
	public static final String REQ_eachDeptIdList="bmidList";
	public static final String REQ_eachOrgIdList="dwidList";
	/**
	 * Each value is "foreach_" followed by the ASG_ryid, ASG_bmid or ASG_dwid string declared
	 * below, so renaming one side breaks that correspondence.
	 */
	public static final String EACH_userId="foreach_yhid";
	public static final String EACH_deptId="foreach_bmid";
	public static final String EACH_orgId="foreach_dwid";
	// ===JPDL流程关键字（与JBPM中不重合的）
	public static final String JPDL_endCmdField="finishService";
	// ===审核执行系统任务服务串内容字符串
	public static final String ASG_grpSep="|";
	public static final String ASG_mbrSep=":";
	public static final String ASG_serv="service";
	/**
	 * Holds "yhid", not "ryid" as JBPM_ryidPrfx does, so the user key here differs from the
	 * foreach attribute prefix.
	 */
	public static final String ASG_ryid="yhid";
	public static final String ASG_bmid="bmid";
	public static final String ASG_dwid="dwid";
	// ===自定义dict中的SERV_桶内容
	public static final String Task_Usage_Redistribution="redistribution";
	public static final String Task_Usage_Distributor="distributor";
	// ==附加操作枚举值
	public static final String FWD_agr="forward_agree";
	public static final String FWD_rej="forward_reject";
	public static final String FWD_runAgr="fwd_runAgr";
	public static final String FWD_skipAgrByRedo="fwd_skipAgrByRedo";
	public static final String FWD_runAgrByRej="fwd_runAgrByRej";
	public static final String FWD_skipAgrByRedoByRej="fwd_skipAgrByRedoByRej";
	public static final String FWD_runRej="fwd_runRej";
	// ==动作行为枚举值
	public static final String CHAIN_going="chaincontinue";
}
