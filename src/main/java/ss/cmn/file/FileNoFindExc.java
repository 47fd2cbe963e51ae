/*
 * Unchecked exception for a missing file, with a message built from the file's path or from given
 * text.
 */
package ss.cmn.file;

import java.io.File;

/**
 * 文件不存在异常
 * 
 */
public class FileNoFindExc extends RuntimeException{
	private static final long serialVersionUID = 1L;
 
	public FileNoFindExc(File file) {
	    this("文件 " + file + " 不存在");
	}
	
	public FileNoFindExc(String msg) {
	    super(msg);
	}

}
