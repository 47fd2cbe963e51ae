/*
 * Serializable holder of a name, a description and a cbName, all public and initially null.
 */
package ss.bpm;

import java.io.Serializable;

public class BpmKeyB implements Serializable {
	// 增加版本id
	private static final long serialVersionUID = -5339185800717380747L;
	public String name;
	public String desc;
	public String cbName;
}
