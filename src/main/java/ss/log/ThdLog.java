/*
 * Keeps one log file per thread in a ThreadLocal. makeFile closes any earlier file for the thread,
 * creates the directory, opens id plus ".log" for appending and writes a header. wrMsg writes only
 * while a file is open, and close writes a footer and releases the file.
 */
package ss.log;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Arrays;

import ss.user.ThdUser;

/**
 * 线程内的日志类
 *
 * 【使用方法】
 * 和想要跟踪的代码段放在：
 * try{
 *     ThdLog.makeFile(...);
 *     if ( ... ) 代码段
 *     else 其它代码点
 * } finally {
 *     ThdLog.close();
 * }
 *
 */
public class ThdLog {

    // 每个线程对象
    public static final ThreadLocal<ThdLogB> thdLog = new ThreadLocal<>();

    public static void makeFile(String id, String dirName) throws IOException {
        // A second makeFile on the same thread first finishes the earlier file with its footer.
        close();
        File logDir = new File(dirName);
        logDir.mkdirs();

        String fileName = id + ThdLogC.EXT_log;
        File file = new File(logDir, fileName);
        System.out.println("创建执行信息文件：" + file);
        ThdLogB logB = new ThdLogB(id, file);

        thdLog.set(logB);
        wrMsg(
                "----------------",
                "创建时间：" + LocalDateTime.now(),
                "创建用户：" + ThdUser.rdName()
        );
    }

    public static void close() {
        ThdLogB log = thdLog.get();
        if (log == null)
            return;
        // The footer goes out before the writer closes and before remove, because wrMsg needs the
        // thread's entry.
        wrMsg(
                "----------------",
                "关闭时间：" + LocalDateTime.now()
        );
        log.writer.flush();
        log.writer.close();
        log.isClose = true;

        // 从当前线程中移除
        thdLog.remove();
    }

    public static void wrMsg(Object... obj) {
        ThdLogB log = thdLog.get();
        if (log == null)
            return;
        Arrays.stream(obj).forEachOrdered(o -> log.writer.println(o));
    }

}
