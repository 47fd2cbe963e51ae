package ss.cms;

import java.util.Set;

/**
 * cms相关常量
 */
public class CmsC {
	// 预置用户：其内容目录为 用户id/用户id/（见CmsU.cmptDir）；系统生成的内容都用"T"
	public static final Set<String> CMS_ofPreSet = Set.of("T");

}
