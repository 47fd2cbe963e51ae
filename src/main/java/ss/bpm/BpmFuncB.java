/*
 * Serializable holder for one service call: a service name, a destination string and a parameter
 * string, all public and initially null.
 */
package ss.bpm;

import java.io.Serializable;

public class BpmFuncB implements Serializable {
	// 增加版本id
	private static final long serialVersionUID = 5924817177172630876L;
	// 本数据丛
	public String servName;
	public String dest;  // json:[[mainServ,aftServ],foreachServ]，cond用不到
	public String parm;
}
