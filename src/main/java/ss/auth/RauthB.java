/*
 * Serializable permission definition for one table, holding a sequence value and its rule entries
 * keyed by index number.
 */
package ss.auth;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 某表权限定义
 */
public class RauthB implements Serializable{
	private static final long serialVersionUID = 3275679092180962323L;
	
	/**  文件流水  
	 */
	public Long sequence;
	
	/**  明细  
	 */
	public Map<Long,RauthDetB> index=new HashMap<Long,RauthDetB>();
}
