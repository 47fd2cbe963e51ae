/*
 * Accepts a file when its name fully matches the include regex and does not match the optional
 * exclude regex. Exclusion is checked first and wins.
 */
package ss.cmn.file.impl;

import java.io.File;

import ss.cmn.file.FsFilter;

public class RegFsFilter extends FsFilter {
	
	private final String inclReg;
	private final String exclReg;
	
	public RegFsFilter(String include, String exclude, boolean matchDir, boolean matchDirName) {
		super(matchDir, matchDirName);
		this.inclReg = include == null ? "^.*$" : include;
		this.exclReg = exclude;
	}
	
	@Override
	public boolean isMatch(File file) {
		if (exclReg != null && file.getName().matches(exclReg)) {
			return false;
		}
		return file.getName().matches(inclReg);
	}

}
