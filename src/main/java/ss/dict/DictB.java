/*
 * Serializable description of a registered dictionary; DictU finds it by name in AppB.dictMap,
 * instantiates serv's class and runs its method.
 */
package ss.dict;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import ss.serv.ServB;

/**
 * @ClassName DictB
 * @Note:字典项描述信息
 * 
 */
public class DictB implements Serializable{

	private static final long serialVersionUID = 352461889053813446L;
	
	public String name;//字典名称
	public String desc;//字典描述
	public String playDesc;//链式字典编辑页面
	public int type;//字典类型：1-普通字典（依赖bpm应用）；2-转办字典；3-节点决策字典
	public ServB serv;//保存执行转办方法的类和方法描述信息
	/**
	 * When non-null, DictU.transDict merges these entries into the caller's parameter map.
	 */
	public Map<String, String> parmMap = null; //需要外部传入的参数
    public List<String> forkValList; //如果是节点，需要知道目标连线的ozr
}
