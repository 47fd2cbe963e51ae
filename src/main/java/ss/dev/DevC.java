/*
 * Constant keys for the dev bridge: the request, host and port keys, plus the page and
 * session-check parameter names.
 */
package ss.dev;

/**
 * @ClassName DevC
 * @Note:常量
 */
public class DevC {
	
	public static final String REQ_key	="wd.dev.request";//requestReq键
	public static final String REQ_host	="wd.dev.host";
	public static final String REQ_port	="wd.dev.port";
	public static final String DEV_pageUrl= "wdDevOutputPage";//查看页面
	public static final String DEV_forceSess= "needSession";//是否校验session

}
