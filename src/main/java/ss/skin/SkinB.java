/*
 * Serializable record for one skin. SkinTag puts path in front of a file name to form a stylesheet
 * link, and the other fields hold description, default flag, role code, site and previews.
 */
package ss.skin;

import java.io.Serializable;
import java.util.List;

/***
 * 皮肤对象
 * 
 */
public class SkinB implements Serializable {
	private static final long serialVersionUID = 770011111208037494L;	
	
	/**
	 * ID
	 */
	public String name;

	/**
	 * 皮肤名称
	 */
	public String desc;
	
	/**
	 * 是否默认
	 */
	public Boolean isDef;
	
	/**
	 * 权限控制的角色代码
	 */
	public String auth;



	/**
	 * 对应网站
	 */
	public String site;
	
	/**
	 * 路径
	 */
	public String path;


	public List<String> previewList;



	
}
