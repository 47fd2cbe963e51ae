/*
 * Writes debug text to standard output only when AppB.inDebug is set. log also appends each
 * message with a time stamp to log/ss.log.txt under AppB.appRoot.
 */
package ss.log;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;

public class SsLog {

    private static final Logger log4j = LogManager.getLogger(SsLog.class);

    // 开发中测试数据
    public static void print(String msg) {
        if (AppB.inDebug) {
            System.out.println(msg);
        }
    }

    public static void log(String msg) {
        print(msg);
        // The file is opened in append mode and closed on each call; a write failure is logged,
        // not thrown.
        try (var pw = new PrintWriter(
                new FileWriter(AppB.appRoot + "log/ss.log.txt", true),
                true)) {
            DateFormat df = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd");
            pw.println(msg + " " + df.format(System.currentTimeMillis()));
        } catch (Exception e) {
            log4j.error("SsLog.log() 异常", e);
        }
    }
}
