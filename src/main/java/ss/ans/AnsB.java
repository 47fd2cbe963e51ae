/*
 * Serializable holder of public fields describing one response-handling service, identified by its
 * unique name, with default flag, permission, website and action location.
 */
package ss.ans;

import java.io.Serializable;

/**
 * 应答处理对象
 */
public class AnsB implements Serializable{
	private static final long serialVersionUID = 5213718836526113595L;
	
	/**  名称:服务名称(唯一键) 
	 */
	public String name;
	
	/**  描述  
	 */
	public String desc;
	
	/**  默认  
	 */
	public Boolean isDefault;
	
	/**  权限  
	 */
	public String auth;
	
	/**  网址  
	 */
	public String website;
	
	/**  动作类所在目录 
	 */
	public String actionDir;
	
	/**  执行文件 
	 */
	public String actionFile;
}
