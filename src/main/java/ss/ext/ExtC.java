/*
 * Integer codes and string keys for extension entries, grouped into numbered bands: input modes,
 * input types, check types, start types and task types, plus task parameter keys and field names.
 */
package ss.ext;

public class ExtC {
  public final static int
  INP_normMode = 1,
  INP_presetMode = 2,
  INP_valetMode = 3;

  /**
   * The bounds 0 and 8 bracket the input-type codes below, which run from 1 to 8 with 7 unused.
   */
  public final static int
  INP_minType = 0,
  INP_maxType = 8;
  public final static int
  EXT_initPresetInpType = 1,
  EXT_inpType = 2,
  EXT_inpSaveType = 3,
  EXT_inpSubmType = 4,
  EXT_initInpSureSubmType = 5,
  EXT_inpSureSubmType = 6,
  EXT_ccInfoType = 8;
  public final static String
  SFX_ccInfoExtBiz = "_ccInfo";

  public final static int
  EXT_passType = 11,
  EXT_initChkType = 12,
  EXT_chkType = 13,
  EXT_chkSaveType = 14,
  EXT_rejType = 18,
  EXT_dropType = 19;

  /**
   * The bounds 20 and 25 bracket the start-type codes 21 to 25 below.
   */
  public final static int
  START_minType = 20,
  START_maxType = 25;
  public final static int
  EXT_initMeType = 21,
  EXT_initInpType = 22,
  EXT_initValetInpType = 23,
  EXT_myQrcodeType = 25;


  /**
   * The bounds 30 and 40 enclose the task-type codes 31 and 32.
   */
  public final static int
  TASK_minType = 30,
  TASK_maxType = 40;
  public final static int
  EXT_taskType = 31,
  EXT_redoTaskType = 32;
  /**
   * Keys for a task's parameters, with "fzryid" as the handler field name.
   */
  public final static String
  TASK_destKey = "dest", TASK_authKey = "auth",
  TASK_handlerKey = "handler", TASK_handlerKeyKey = "key", TASK_handlerTableKey = "tab",
  TASK_handlerFieldName = "fzryid",
  TASK_timeKey = "time",
  TASK_warnKey = "warn",
  TASK_titleKey = "title", TASK_contKey = "cont", TASK_mgrKey = "mgr", TASK_bpmKey = "bpm";

  public final static String
  FIELD_wbidName = "wbid", FIELD_wblpName = "wblp", FIELD_cjsjName = "cjsj";
}
