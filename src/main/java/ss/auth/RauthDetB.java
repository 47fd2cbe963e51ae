/*
 * One rule entry of a table permission definition, with name, description and per-attribute maps
 * of allowed values.
 */
package ss.auth;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 某表权限定义单条
 */
public class RauthDetB implements Serializable{
	private static final long serialVersionUID = 1L;

	/**  名称  
	 */
	public String name;
	
	/**  描述  
	 */
	public String desc;
	
	/**  属性  map:属性名,(值,是否满足)
	 */
	public Map<String,Map<Long, Boolean>> attribute=new HashMap<String,Map<Long, Boolean>>();
}
