/*
 * Constant sets of lowercase field names, grouped by table and action; Set.of makes them immutable
 * with unspecified iteration order.
 */
package ss.db;

import java.util.Set;

public class PoC {
	/**
	 * This set includes sqid, while SH_insFieldNameSet leaves out shid.
	 */
	public static final Set<String> SQ_insFieldNameSet = Set.of("sqid", "jlztm", "wblp", "mc", "lbm", "lcztm", "dxm", "dxid", "sjdxm", "sjdxid", "sqryid",
			"csc", "mswj", "fjid", "zbs", "dqb");
	
	/**
	 * This equals SH_insFieldNameSet plus shid.
	 */
	public static final Set<String> SH_selFieldNameSet = Set.of("shid", "jlztm", "sjshid", "sqid", "wblp", "shh", "shlbm", "shfsm", "shyjm", "sfbx", "fsryid", "shryid", "shrywbid", "shbmid", "dlryid", "dlrywbid", "csc", "sm", "fjid", "ynrid", "jdid", "jzsj", "shsj");
	
	// 审核表选插动作SQL字段；除主键;
	public static final Set<String> SH_insFieldNameSet = Set.of("jlztm", "sjshid", "sqid", "wblp", "shh", "shlbm", "shfsm", "shyjm", "sfbx", "fsryid",
			"shryid", "shrywbid", "shbmid", "dlryid", "dlrywbid", "csc", "sm", "fjid", "ynrid", "jdid", "jzsj","shsj");
	// grsy动作SQL字段;
	public static final Set<String> GRSY_insFieldNameSet = Set.of("jlztm", "grsymbid", "yyryid", "fwsblbm", "page", "xh","kd","gd","xzb","yzb");
	// grtj动作SQL字段;
	public static final Set<String> GRTJ_insFieldNameSet = Set.of("jlztm", "grtjlbm", "grtjmbid", "yjtjzbm","yyryid", "mc", "dxm", "tjtlbm","xh","kd","gd");
	// grtjmx动作SQL字段;
	public static final Set<String> GRTJMX_insFieldNameSet = Set.of("jlztm", "grtjid", "sjgrtjmxid", "tjzbm", "bgmbid", "mc", "xh");
}
