/*
 * Serializable holder for one named validation set: the object it targets, its field checks and
 * the script files its browser checks load.
 */
package ss.ichk;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class IchkB implements Serializable {
	private static final long serialVersionUID = 4429663998793445744L;

	/* 校验集合名称 */
	public String name;

	/* 对象名称 */
	public String objName;

	/* 校验域信息列表 */
	public List<IchkFieldB> fieldList;

	/* 需要加载js类型的校验程序js路径的集合 */
	public Set<String> jsFileSet;
}
