/*
 * Base filter usable as both FileFilter and FilenameFilter. Files pass by isMatch; directories
 * pass only when matchDir is set, and then they also need isMatch when matchDirName is set.
 */
package ss.cmn.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * 文件/目录过滤器
 * 
 */
public abstract class FsFilter implements FileFilter, FilenameFilter {

	private final boolean matchDir, matchDirName;
	
	protected FsFilter(final boolean matchDir, final boolean matchDirName) {
		this.matchDir = matchDir; 
		this.matchDirName = matchDirName;
	}
	
	public abstract boolean isMatch(File path);
	
	@Override
	public boolean accept(File pathname) {
		// Delegates to the two-argument form through the parent and the name.
		return accept(pathname.getParentFile(), pathname.getName());
	}
	
	@Override 
	public boolean accept(File dir, String name) {
		File theFile = new File(dir, name);
		if(theFile.isDirectory()) {
			return matchDir ? (!matchDirName || isMatch(theFile)) : false;
		}
		return isMatch(theFile);
	}
	
	
}
