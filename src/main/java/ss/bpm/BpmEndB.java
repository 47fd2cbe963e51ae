/*
 * Serializable holder for an end step: a BpmFuncB service call plus a message title and content,
 * all public and initially null.
 */
package ss.bpm;

import java.io.Serializable;

public class BpmEndB implements Serializable {
	// 增加版本id
	private static final long serialVersionUID = 674279404670424528L;
	// 本数据丛
	public BpmFuncB func;
	public String msgTitle;
	public String msgCont;
}
