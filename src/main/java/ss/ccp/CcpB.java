/*
 * Defines one cascading selection: its name plus the combined field that lists the field used at
 * each level.
 */
package ss.ccp;

import java.io.Serializable;

/**
 * 级联选择（ccp）定义，由设计器序列化到ccpMap文件，启动时读入AppB.ccpMap
 */
public class CcpB implements Serializable {
	private static final long serialVersionUID = 1L;

	/* 级联名称 */
	public String name;

	/* 组合字段：级联各级对应的字段 */
	public CcpCombFieldB combField;
}
