/*
 * Constants for InpServ: the prefixes it passes to ObjU.wrBtnParmByReq for each kind of button,
 * and a save button label.
 */
package ss.inp;

public class InpC {

    // 参数前缀
    public static final String PARM_savePre = "save";
    public static final String PARM_delPre = "delete";
    public static final String PARM_submAddPre = "saveAndCommit";
    public static final String PARM_submSusPre = "disableSubmit";
    public static final String PARM_delChildChgPre = "delChildChg";

    public static final String BTN_saveDesc = "保存";

}
