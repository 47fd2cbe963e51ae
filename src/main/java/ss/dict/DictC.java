/*
 * Constant holder for the dictionary layer: integer codes for dictionary types and comparison
 * modes, and string keys for parameters and special dictionary names.
 */
package ss.dict;

/**
 * @ClassName DictC
 * @Note:常量
 *
 */
public class DictC {
	
	/**字典类型：1-普通字典（依赖bpm应用）；2-转办字典;3-节点决策字典;4-节点归并字典；5-部门id转换字典*/
	public static final int DICT_cmnType = 1;
	/**
	 * Type codes are not declared in numeric order; 5 sits next to 2 rather than after 4.
	 */
	public static final int DICT_bpmUserHandlerType = 2;
	public static final int DICT_bpmDeptHandlerType = 5;
	public static final int DICT_bpmDecType = 3;
	public static final int DICT_bpmMergeType = 4;
	
	/**
	 * Each value is the literal key string, so changing a value changes the key written and read,
	 * while renaming the constant does not.
	 */
	public static final String DICT_userId = "tjYhId";
	public static final String DICT_deptId = "tjBmId";
	public static final String DICT_orgId = "tjDwId";
	public static final String DICT_szbmName = "szbm";
	public static final String DICT_zdbmName = "zdbm";
	public static final String DICT_dwldName = "dwld";
	public static final String DICT_bmnName = "bmn";
	
	public static final String DICT_fromDeptTop = "pickUpMember";//从部门预选人的参数
	/**表达式间比较模式：默认、大于、等于、小于*/
	public static final int CMP_defMode = 0;
	/**
	 * Codes 0 to 3 are the values DictForkB.cmpMode holds, and 0 is its default.
	 */
	public static final int CMP_gtMode = 1;
	public static final int CMP_eqMode = 2;
	public static final int CMP_ltMode = 3;
	
	public static final String DICT_fieldName = "ssFieldName";//字典作用于哪个字段，从前台传过来，放进parm
	/**
	 * The next two keys name fields passed between links of a chain dictionary.
	 */
	public static final String DICT_nextObjName = "ssNextObjName";//链式之间转换的字段
	public static final String DICT_nextFieldName = "ssNextFieldName";//链式之间转换的字段名字的字段
	public static final String DICT_name = "ssDictName";//字典名称
	public static final String DICT_forkJson = "ssForkJson";//如果是节点，需要知道目标连线的ozr;
	
	//特殊字典名称
	public static final String SS_cmptBpmDec = "ss.cmptBpmDec";
	/**
	 * Dotted names keep these special dictionaries apart from plain dictionary names.
	 */
	public static final String SS_rdBpmHandler = "ss.rdBpmHandler";
}
