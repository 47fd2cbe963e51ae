/*
 * Keeps session attributes in the public map atrMap; setAttribute puts into it, so a repeated name
 * keeps only the later value.
 */
package ss.dev;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName SessionImpl
 * @Note:session快照，随服务调用结果经rmi传回
 */
public class SessionImpl implements Serializable {
	private static final long serialVersionUID = 1L;

	public Map<String, Object> atrMap = new HashMap<String, Object>(); //session属性

	public void setAttribute(String name, Object o) {
		atrMap.put(name, o);
	}
}
