/*
 * Orders files by canonical path, falling back to the absolute path, through FileU.rdPureFileName;
 * self is a shared instance.
 */
package ss.cmn.file;

import java.io.File;
import java.util.Comparator;

/**
 * 根据文件名比较的比较器
 * 
 */
public class FileNameCmper  implements Comparator<File> {
	
	public static FileNameCmper self = new FileNameCmper();
	
	@Override
	public int compare(File f1, File f2) {
		return FileU.rdPureFileName(f1).compareTo(FileU.rdPureFileName(f2));
	}
}
