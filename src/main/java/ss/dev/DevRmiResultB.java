package ss.dev;

/**
 * @ClassName DevRmiResultB
 * @Note:服务调用结果
 */
public class DevRmiResultB {
	public RequestImpl req; //请求缓存
	public SessionImpl sess = new SessionImpl(); //session缓存
	public String fwdPath = null;
	public String cont = null; //输出内容
}
