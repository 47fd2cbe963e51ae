/*
 * Signals that a design file could not be found; it is a specialised file-not-found exception.
 */
package ss.cms;

import ss.cmn.file.FileNoFindExc;

/**
 * design文件不存在异常
 * 
 */
public class DgnFileNoFindExc extends FileNoFindExc {
	private static final long serialVersionUID = 1L;

	public DgnFileNoFindExc(String msg) {
		super(msg);
	}

}
