/*
 * Holds one thread's log id and its writer, which appends to the file and flushes on each println;
 * ThdLog.close sets isClose.
 */
package ss.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ThdLogB {

    public String id;
    // 是否已停止
    public boolean isClose = false;
    public PrintWriter writer;

    public ThdLogB(String id, File logFile) throws IOException {
        this.id = id;
        writer = new PrintWriter(new FileWriter(logFile, true), true);
    }
}
