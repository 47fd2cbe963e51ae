/*
 * Holds the suffix that ThdLog.makeFile appends to each log id.
 */
package ss.log;

public class ThdLogC {

    // 日志文件后缀
    public static final String EXT_log = ".log";

}
