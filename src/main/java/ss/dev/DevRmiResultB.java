/*
 * Serializable result that runServ sends back over RMI: request and session snapshots, a forward
 * path and the output content.
 */
package ss.dev;

import java.io.Serializable;

/**
 * @ClassName DevRmiResultB
 * @Note:服务调用结果
 */
public class DevRmiResultB implements Serializable {
	private static final long serialVersionUID = 1L;

	public RequestImpl req; //请求缓存
	public SessionImpl sess = new SessionImpl(); //session缓存
	public String fwdPath = null;
	public String cont = null; //输出内容
}
