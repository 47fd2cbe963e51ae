package ss.dict;

import java.util.Map;

import ss.serv.Serv;

/**
 * @ClassName Dict
 * @Note: 字典基类
 *
 */
public class Dict  extends Serv {
	public String bpmName;//当前节点名称
	public String servName;// 用于不同的字典需要用不同的服务名来区分
	public Map<String,String> selMap;//筛选节点用
	public Map<String,Object> storage;//链条数据存储
	public boolean fromRejNode = false;//是不是从驳回节点过来的
	public boolean isCheck = false;//来自校验
	/**
	 * transDict merges DictB.parmMap into this map in place, so the caller's map changes.
	 */
	public Map<String, String> parmMap;//传入的参数Map
}
