package ss.db;

import java.lang.reflect.Method;

/**
 * Po属性的set方法及参数类型；<br>
 */
public class PoSetMethodB {
	/**
	 * 反射参数-set的方法；
	 */
	public Method method;
	
	/**
	 * 参数类型； 
	 */
	public int parmType;
}
