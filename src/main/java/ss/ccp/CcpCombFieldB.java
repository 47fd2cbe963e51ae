/*
 * Describes the combined field of a cascade: a name, a combination rule and the per-level fields
 * in level order.
 */
package ss.ccp;

import java.io.Serializable;
import java.util.List;

/**
 * 级联的组合字段：由各级字段组合而成
 */
public class CcpCombFieldB implements Serializable {
	private static final long serialVersionUID = 1L;

	/* 组合字段名称 */
	public String name;

	/* 组合规则 */
	public String rule;

	/* 级联各级字段，按级次排列 */
	public List<CcpFieldB> fieldList;
}
