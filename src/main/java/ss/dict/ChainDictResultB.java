/*
 * Serializable result of one chain-dictionary step, returned by the method DictU.transChainDict
 * invokes; unset flags stay false.
 */
package ss.dict;

import java.io.Serializable;
import java.util.Map;

/**
 * @ClassName ChainDictResultB
 * @Note:链式字典处理结果
 *
 */
public class ChainDictResultB implements Serializable{
	
	private static final long serialVersionUID = -1242663807436012778L;

	public boolean isSkip = false;
	public boolean isEnd = false;
	
	public Long bmid;
	public Map<String,Object> storage;//链条数据存储
	public Map<String,String> resultMap;
}
