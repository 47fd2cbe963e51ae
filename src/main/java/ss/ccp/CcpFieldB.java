/*
 * Holds the field name used for one level of a cascade.
 */
package ss.ccp;

import java.io.Serializable;

/**
 * 级联中一级对应的字段
 */
public class CcpFieldB implements Serializable {
	private static final long serialVersionUID = 1L;

	/* 字段名称 */
	public String name;
}
