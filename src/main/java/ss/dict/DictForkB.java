/*
 * Routing data for one dictionary branch: a comparison mode with its numeric operand, plus the
 * value to match.
 */
package ss.dict;

import java.io.Serializable;

/**
 * @ClassName DictForkB
 * @Note:字典项路由信息
 *
 */
public class DictForkB implements Serializable{

	private static final long serialVersionUID = 6901439599115518347L;
	
	public int cmpMode = 0;//0:默认、1：大于、2：等于、3：小于
	public String cmpVal = null;//数值类型比较时填写的值
	
	public String val;//上自字段分支判断的值
	
}
