/*
 * Caches RegFsFilter instances keyed by include pattern, exclude pattern and the matchDir flag, so
 * repeated requests with the same arguments get the first stored filter.
 */
package ss.cmn.file;

import java.util.concurrent.ConcurrentHashMap;

import ss.cmn.file.impl.RegFsFilter;

/**
 * 路径过滤器缓存
 * 
 */
public class FsFilterMgr {

	private static final ConcurrentHashMap<String,FsFilter> fsFilterMap = new ConcurrentHashMap<>();
	  
	public static FsFilter newRegFsFilter(String include, String exclude, boolean matchDir) {
		String name = "WILDCARD" + include + "_" + exclude+(matchDir?"D":"F");
		fsFilterMap.putIfAbsent(name, new RegFsFilter(include, exclude, matchDir, false));
		return fsFilterMap.get(name);
	}
	
}
