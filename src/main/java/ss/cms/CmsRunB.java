package ss.cms;

import java.io.Serializable;
import java.util.Map;

/**
 * 一个内容（cms）的运行参数，与其design文件相互转换
 */
public class CmsRunB implements Serializable {
	/**
	 * Changing this makes previously serialized CmsRunB objects fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	// cmsId，格式为 用户id-nrid，如 T-2745_2
	public String cmsId;
	// 用户id，缺省为"T"
	public String userId;
	// NR表id
	public long nrid;
	// 名称
	public String desc;
	// 内容类别码 NRLBM
	public int type;
	// 内容角色类别码 NRJSLBM
	public int ttype;
	// 数据文件名
	public String fileName;
	// 2分N的内容共用其1分内容的文件：被共用内容的cmsId
	public String baseId;
	// design文件的privateData：sequence、children
	public Map<String, Object> privateDataMap;
}
