/*
 * Names the JobDataMap keys that JobRun reads, plus the pattern for keys that are not written as
 * fields.
 */
package ss.timer;

public class TimerC {

	/**
	 * 用于构建JobDetail，通过 JobExecutionContext 获取到后实例化执行job
	 */
	public static final String ATR_clazzName = "clazz";

	/**
	 * 用于实例化方法，从class.getDeclaredMethod()到method.invoke();
	 */
	public static final String ATR_methodName = "method";

	/**
	 * 不作为job字段写入的键
	 */
	public static final String REG_notParm = "(clazz|method)";
}
