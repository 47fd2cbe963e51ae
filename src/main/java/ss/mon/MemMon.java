/*
 * Measures how much heap a request uses and keeps a ranking of the heaviest /service calls.
 * beforeRun takes a snapshot, then afterRun on the same instance compares free memory and prints a
 * line to standard output. A large enough /service request is added to the shared static list,
 * which is kept sorted largest first and trimmed to CAPTURE_NUMBER entries. Each time the list
 * changes, the whole list is rewritten to a report file.
 */
package ss.mon;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.user.UserRunB;

/**
 * 内存监听工具
 */
public class MemMon {

    /**
     * Admission threshold in bytes: zero while the ranking has fewer than CAPTURE_NUMBER entries,
     * otherwise the usage of the smallest kept entry.
     */
    public static Long MAXUSEMEMORY = 0L;

    public static int CAPTURE_NUMBER = 5;

    public static String DEFAULT_PRINT_PATH = "log/memory.txt";

    /**
     * 初始化打印路径
     */
    public static void initMemoryPrintPath() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss");
        // Each call replaces the report path with one stamped with the current time in the pattern
        // above, so later reports go to a new file instead of log/memory.txt.
        DEFAULT_PRINT_PATH = "log/memory." + sdf.format(System.currentTimeMillis()) + ".txt";
    }

    /**
     * Shared by all instances. In each element, index 0 holds the raw byte count as a decimal
     * string and the other elements are finished report lines.
     */
    public static List<String[]> MEMORYHISTORYS = Collections.synchronizedList(new LinkedList<>());

    Long startFreeMemory = 0L;
    Long startTotalMemory = 0L;
    Long startMaxMemory = 0L;

    Long afterFreeMemory = 0L;
    Long afterTotalMemory = 0L;
    Long afterMaxMemory = 0L;

    Long usingMemory = 0L;

    /**
     * Stores the start figures on this instance; afterRun reads them, so call this first on the
     * same object or the start values stay 0.
     */
    public void beforeRun() {
        startFreeMemory = Runtime.getRuntime().freeMemory();
        startMaxMemory = Runtime.getRuntime().maxMemory();
        startTotalMemory = Runtime.getRuntime().totalMemory();
    }

    public void afterRun(HttpServletRequest request) {
        try {
            String uri = request.getRequestURI();
            //剩余内存
            afterFreeMemory = Runtime.getRuntime().freeMemory();
            afterMaxMemory = Runtime.getRuntime().maxMemory();
            afterTotalMemory = Runtime.getRuntime().totalMemory();
            // This is zero or negative when collection or heap growth raised free memory in the
            // meantime, e.g. 120 MB free before and 150 MB after gives -30 MB, which is never
            // recorded.
            usingMemory = startFreeMemory - afterFreeMemory;
            System.out.println(" 空闲内存：" + afterFreeMemory / (1024 * 1024) + "MB 内存总量：" + afterTotalMemory / (1024 * 1024) + "MB " + "最大内存：" + afterMaxMemory / (1024 * 1024) + "MB" + " 燃烧内存:" + usingMemory / (1024 * 1024) + "MB 服务:" + request.getParameter("ssServ") + " RequestURI:" + request.getRequestURI());

            if (uri.equals("/service") && usingMemory > 0 && (usingMemory > MAXUSEMEMORY)) {
                Map<String, String[]> param = request.getParameterMap();
                StringBuilder serviceUrl = new StringBuilder(request.getRequestURL().toString() + "?\r\n");
                for (Map.Entry<String, String[]> entry : param.entrySet()) {
                    // Only the first value of each parameter is kept, and every pair ends with
                    // '&'.
                    serviceUrl.append(entry.getKey()).append("=").append(entry.getValue() == null ? "null" : entry.getValue()[0]).append("&");
                }
                // getSession() with no argument creates a session if none exists; a missing user
                // attribute is written as "null".
                UserRunB wdYh = (UserRunB) request.getSession().getAttribute("ssOrigUser");
                String[] data = new String[]{usingMemory.toString(), "消耗内存:" + usingMemory / 1048576.0 + "MB", "时间:" + DateFormat.getDateTimeInstance().format(System.currentTimeMillis()), "服务：" + serviceUrl, "用户ID:" + (wdYh == null ? "null" : String.valueOf(wdYh.ryid)),
                        "start可用最大内存:" + startMaxMemory / 1048576.0 + " MB",
                        "end  可用最大内存:" + afterMaxMemory / 1048576.0 + " MB",
                        "start    内存总量:" + startTotalMemory / 1048576.0 + " MB",
                        "end      内存总量:" + afterTotalMemory / 1048576.0 + " MB",
                        "start  空闲内存量:" + startFreeMemory / 1048576.0 + " MB",
                        "end    空闲内存量:" + afterFreeMemory / 1048576.0 + " MB"};
                MEMORYHISTORYS.add(data);

                // Sorts descending by the byte count in element 0, so trimming from the tail keeps
                // the largest consumers.
                MEMORYHISTORYS.sort((a, b) -> {
                    Long a1 = Long.parseLong(a[0]);
                    Long b1 = Long.parseLong(b[0]);
                    if (a1 - b1 > 0) {
                        return -1;
                    } else if (a1 - b1 < 0) return 1;
                    else return 0;
                });

                //如果超过最大长度
                while (MEMORYHISTORYS.size() > CAPTURE_NUMBER) {
                    MEMORYHISTORYS.remove(MEMORYHISTORYS.size() - 1);
                }

                // Example with CAPTURE_NUMBER 5: entries of 9, 8, 7, 6 and 5 MB set the threshold
                // to 5 MB. A 6.5 MB request passes, the 5 MB entry is trimmed, and the threshold
                // becomes 6 MB.
                MAXUSEMEMORY = MEMORYHISTORYS.size() < CAPTURE_NUMBER ? 0L : Long.parseLong(MEMORYHISTORYS.get(MEMORYHISTORYS.size() - 1)[0]);

                // Resolved under the app root's log/ (made by SsListener), outside the web
                // application root, so the report is not served over HTTP.
                String path = AppB.appRoot + MemMon.DEFAULT_PRINT_PATH;

                logMemoryHistory(path);
            }
        } catch (Exception e) {
            log4j.error("MemMon.afterRun() 异常", e);

        }
    }

    /**
     * Writes the current ranking to a path the caller chooses, not the path afterRun uses.
     */
    public static void print(String path) {
        logMemoryHistory(path);
    }

    /**
     * Synchronized on the class, so two report writes do not interleave.
     */
    private static synchronized void logMemoryHistory(String path) {

        File file = new File(path);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // The old file is deleted and recreated, so the report holds only the latest ranking.
        if (file.exists()) {
            try {
                file.delete();
                file.createNewFile();
            } catch (IOException e) {
                log4j.error("MemMon.logMemoryHistory() 异常", e);

            }
        }
        // Entries are listed by rank starting at 1, with each element on its own CRLF-ended line.
        try (FileOutputStream fs = new FileOutputStream(file, true); PrintWriter pw = new PrintWriter(fs);) {
            pw.write("*****************打印最大数量:" + CAPTURE_NUMBER + " 最近刷新时间:" + DateFormat.getDateTimeInstance().format(System.currentTimeMillis()) + "\r\n");
            for (int i = 0; i < MEMORYHISTORYS.size(); i++) {
                pw.write("燃烧内存排名: " + (i + 1) + "\r\n\r\n");
                for (String temp : MEMORYHISTORYS.get(i)) {
                    pw.write(temp + "\r\n");
                }
                pw.write("\r\n\r\n\r\n\r\n");
            }
        } catch (IOException e) {
            log4j.error("MemMon.logMemoryHistory() 异常", e);
        }
    }

    private static final Logger log4j = LogManager.getLogger(MemMon.class);
}
