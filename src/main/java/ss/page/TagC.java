/*
 * Collects string constants used by page code as keys: object-picker options, data names, and
 * request names for including input pages and codebook key/value pairs.
 */
package ss.page;

public class TagC {

    public static final String OBJP_serv = "loadObjpOpt";
    public static final String OBJP_pulldown = "objectpickerdropdown";
    public static final String OBJP_filterField = "objectpickerfilterField";
    public static final String DATA_miniInfo = "miniInfo";

    public static final String DATA_inp = "inp";
    public static final String DATA_pobjBaseInfoByChgCobj = "pobjBaseInfoByChgCobj";
    public static final String REQ_inpPageName = "include_input";
    public static final String DATA_obj = "obj";
    public static final String MINI_INPUT_WDGROUP = "wdgroup";
    public static final String REQ_cbCode = "codebookKey";
    public static final String REQ_cbDesc = "codebookValue";
}
