package ss.bpm.cmd;

/**
 * Base for the custom commands; run takes no arguments and returns Void.
 */
public abstract class Cmd {
	// 这里抽象的cmd 叫 run() 没有任何参数 返回Void
	public abstract Void run() throws Exception;
}
