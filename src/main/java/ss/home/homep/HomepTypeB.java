/*
 * A serializable bean of two public strings, name and desc, both null until set.
 */
package ss.home.homep;

import java.io.Serializable;

/**
 * 首页类型，由设计器序列化到homepTypeMap文件，启动时读入AppB.homepTypeMap；
 * name、desc 供以 cfgName="homepTypeMap" 配置的代码本使用
 */
public class HomepTypeB implements Serializable {
	private static final long serialVersionUID = 1L;
	public String name;
	public String desc;
}
