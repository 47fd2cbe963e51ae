/*
 * A serializable request snapshot whose public fields hold the URI, URL, query string, remote host
 * and port, parameters and two attribute maps; getAttribute and setAttribute work only on atrMap.
 */
package ss.dev;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName RequestImpl
 * @Note:请求快照，经rmi在开发者实例与dev服务之间传递
 */
public class RequestImpl implements Serializable {
	private static final long serialVersionUID = 1L;

	public String reqUri;
	public StringBuffer reqUrl;
	public String queryStr;
	public String rmtHost;
	public int rmtPort;
	/**
	 * Left null until filled, unlike sessMap and atrMap.
	 */
	public Map<String, String> parmMap; //请求参数
	public Map<String, Object> sessMap = new HashMap<String, Object>(); //可传递的session属性
	public Map<String, Object> atrMap = new HashMap<String, Object>(); //请求属性

	public Object getAttribute(String name) {
		return atrMap.get(name);
	}

	public void setAttribute(String name, Object o) {
		atrMap.put(name, o);
	}
}
