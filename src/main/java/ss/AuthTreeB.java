/*
 * Serializable holder for one service entry: code, description, parent service code and system
 * name.
 */
package ss;

import java.io.Serializable;

public class AuthTreeB implements Serializable {

	private static final long serialVersionUID = -5047454532686007550L;

	/**
	 * 系统内服务代码
	 */
	public String servName;
	/**
	 * 服务描述名，如"文件上传下载"
	 */
	public String servDesc;
	/**
	 * 上级服务代码
	 */
	public String servParent;
	/**
	 * 服务代码前面的系统名
	 */
	public String bizName;

}
