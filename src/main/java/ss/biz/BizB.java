/*
 * A serializable name and description pair, with public fields and matching getters.
 */
package ss.biz;

import java.io.Serializable;

public class BizB implements Serializable {
	private static final long serialVersionUID = 2917158578698534978L;
	public String name;
	public String desc;
	
	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}
}
