package ss.dict;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.bpm.BpmRunB;
import ss.db.Db;
import ss.db.Po;
import ss.obj.ObjB;
import ss.serv.Serv;
import ss.serv.ServU;

/**
 * @ClassName DictU
 * @Note:对上层业务的字典接口
 * 
 */
public class DictU {
	private static final Logger log4j=LogManager.getLogger(DictU.class);
	/**
	 * @Method: transDict 转办字典
	 * @Note:
	 * @param params 传入的参数Map
	 * @param service 服务名。由于与service有关联，作用于不同的service有不同的dict实现,在dict取
	 * @param key 当前节点key。当前节点是一个分支节点，由dict取标签key
	 * @param option 不同环节转办，需要传入不同的key值
	 * @return Map<String, String>
	 * @exception: Exception
	 */
	public static Map<String, String> transDict(String mc, Map<String, String> params, String service, String key, Map<String, String> option) throws Exception {
		// Stays null when no dictionary is registered under mc.
		Map<String, String> result = null;
		DictB bpms = AppB.dictMap.get(mc);
		// Keyed by current thread id. It must be set for this thread first, or the dba assignment
		// below throws.
		BpmRunB bpmparam = AppB.bpmRunMap.get(Thread.currentThread().getId());
		if (bpms != null) {
			// The class needs a public no-argument constructor and must extend Dict.
			Class<?> c = Class.forName(bpms.serv.clazzName);
			Object o = c.getDeclaredConstructor().newInstance();
			Dict trans = (Dict) o;
			trans.selMap = option;
			trans.bpmName = key;
			trans.servName = service;
			trans.parmMap = params;
			
			//运行字典追加参数
			if( bpms.parmMap != null ) {
				// Mutates the caller's params. A null params map throws here when extra parameters
				// exist.
				trans.parmMap.putAll(bpms.parmMap);
			}
			
			Serv baseTransaction = (Serv) o; 
			baseTransaction.dba=bpmparam.dba;

			// Failures are logged and rethrown unchanged.
			try {
				//框架运行自定义方法
				result = (Map<String, String>) ServU.runMethod(baseTransaction,bpms.serv.methodName,null,false);
			} catch (Exception e) {
				log4j.error("BpmU.transDict( 异常",e);
				throw e;
			} 
		}
		return result;
	}
	
	/**
	 * @Method: transChainDict 链式字典
	 * @Note:
	 * @param params 传入的参数Map
	 * @param service 服务名。由于与service有关联，作用于不同的service有不同的dict实现,在dict取
	 * @param key 当前节点key。当前节点是一个分支节点，由dict取标签key
	 * @param option 不同环节转办，需要传入不同的key值
	 * @param storage 链条数据存储
	 * @param check 是否来自校验
	 * @return ChainDictResultB
	 * @exception: Exception
	 */
	public static ChainDictResultB transChainDict(Map<String, String> params, String service, String key, Map<String, String> option, Map<String, Object> storage, boolean check) throws Exception{
		ChainDictResultB result = null;
		// Always uses the "bmn" dictionary, whatever the caller's context.
		DictB bpms = AppB.dictMap.get("bmn");
		BpmRunB bpmparam = AppB.bpmRunMap.get(Thread.currentThread().getId());
		if(bpms != null){
			Class<?> c = Class.forName(bpms.serv.clazzName);
			Object o = c.getDeclaredConstructor().newInstance();
			Dict trans = (Dict) o;
			trans.bpmName = key;
			trans.servName = service;
			trans.selMap = option;
			trans.storage = storage;
			// Taken from the current thread's run state.
			trans.fromRejNode = bpmparam.fromRejNode;
			trans.isCheck = check;
			trans.parmMap = params;
			
			Serv baseTransaction = (Serv) o; 
			baseTransaction.dba=bpmparam.dba;
			
			try {
				// The method must return ChainDictResultB, or this cast throws.
				result = (ChainDictResultB) ServU.runMethod(baseTransaction,bpms.serv.methodName,null,false);
			} catch (Exception e) {
				log4j.error("BpmU.transChainDict() 异常",e);
				throw e;
			}
		}
		
		return result;
	}
	
	/**
	 * 
	* @Method: trans 转换
	* @Note:
	* -特殊转化方法
	* @param dictionName 字典名称
	* @param viewobject frame
	* @param applyObj 业务对象
	* @param globalValue 其它参数
	* @param gdba 数据库连接
	* @return T
	* @exception: Exception
	 */
	@SuppressWarnings("unchecked")
	public static <T> T trans(String dictionName,ObjB viewobject, Po applyObj, Map<String, String> globalValue, Db gdba)throws Exception{
		DictB dic=AppB.dictMap.get(dictionName);
		// An unknown name yields null, not an exception.
		if(dic==null) return null;
		// The cast is unchecked; a class that does not extend DictTranser fails on the next line.
		Class<DictTranser> cl=(Class<DictTranser>) Class.forName(dic.serv.clazzName);
		DictTranser translator=cl.getDeclaredConstructor().newInstance();
		return translator.trans(viewobject, applyObj, globalValue, gdba);
	}
}
