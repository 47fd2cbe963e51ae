/*
 * Boots and tears down the web application from servlet container events. On startup it derives
 * the web and app root paths into static AppB fields and creates the data and log folders. It then
 * runs initApp, which restores serialized configuration, starts the timer, deploys the initial
 * jBPM process files and starts the full-text pool. Last, a background thread syncs the system
 * clock with ntpdate. The constructor stores the container-created listener in a static field so
 * that the static initApp can reach it. On shutdown it stops the timer and closes the index pool.
 */
package ss;

import base.SsC;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.ServletRequestEvent;
import jakarta.servlet.ServletRequestListener;
import jakarta.servlet.annotation.WebListener;
import jakarta.servlet.http.HttpSessionAttributeListener;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jbpm.api.Configuration;
import org.jbpm.api.ExecutionService;
import org.jbpm.api.ProcessDefinition;
import org.jbpm.api.ProcessEngine;
import org.jbpm.api.RepositoryService;

import ss.bpm.BpmU;
import ss.cmn.os.OsU;
import ss.cmn.ser.SerU;
import ss.dev.SsDev;
import ss.fts.FtsPool;
import ss.log.SsLog;
import ss.menu.MenuU;
import ss.page.PageB;
import ss.timer.SsTimer;
import ss.xml.XmlU;
import ss.xss.XssB;

/**
 * Registered by the annotation, so the container creates the instance and calls its context
 * callbacks; the request and session callbacks below are left empty.
 */
@WebListener
// 应用程序监听器
public class SsListener implements //
    ServletContextListener//
    , HttpSessionAttributeListener//
    , ServletRequestListener//
    , HttpSessionListener {//
  public SsListener() {
    instance = this;
  }

  /**
   * Last constructed listener; initApp dereferences it, so calling initApp before the container
   * has constructed this class throws NullPointerException.
   */
  protected static SsListener instance = null;
  // 日志
  private static final Logger log4j = LogManager.getLogger(SsListener.class);

  @Override
  // 初始化
  public void contextInitialized(ServletContextEvent event) {
    // One try covers path setup and initApp: a failure is logged and the remaining steps are
    // skipped, but initTime below still runs.
    try {
      // 初始化路径
      AppB.webRoot = StringUtils.appendIfMissing(event.getServletContext().getRealPath("/"), File.separator);
      if (OsU.isWindows) {
        AppB.appRoot = AppC.WIN_appRoot;
      } else {
        AppB.appRoot = AppC.LINUX_appRoot;
      }
      AppB.cfgSerDir = AppB.webRoot + "WEB-INF/cfg/ser/";
      AppB.cfgBpmDir = AppB.webRoot + "WEB-INF/cfg/bpm/";
      AppB.dcertDir = AppB.webRoot + "WEB-INF/dcert/";
      AppB.dcertStoreDir = AppB.webRoot + "WEB-INF/dcert/store/";
      AppB.editorBaseDir = AppB.appRoot + "data/editor/";
      AppB.imgBaseDir = AppB.appRoot + "data/img/";
      AppB.ulDir = AppB.appRoot + "_ul/";
      // mkdirs creates missing parents and leaves existing folders alone, so repeated starts need
      // no existence check.
      Stream.of(AppB.appRoot + "log/", AppB.editorBaseDir, AppB.imgBaseDir, AppB.ulDir).forEach(dir -> new File(dir).mkdirs());
      // 打印错误流
      if (!AppB.inDebug) {
        // Outside debug mode all stderr output goes to this file from here on; the log folder it
        // needs was created just above.
        System.setErr(new PrintStream(AppB.appRoot + "log/err.log.txt"));
      }
      SsLog.print(String.format("-------- %s --------", "初始化 SsListener"));
      // 初始化
      SsLog.log("init SS");
      // Must follow path setup, since deserialization and BPM deployment read cfgSerDir and
      // webRoot.
      initApp();
    } catch (Exception e) {
      log4j.error("SsListener.contextInitialized() 异常", e);
    }
    initTime();
    SsLog.print("SsListener 初始化完毕");
  }

  // 初始化应用
  public synchronized static void initApp() {
    // Synchronized on the class, so concurrent calls run the whole initialization one after
    // another.
    instance.doInitApp();
  }

  // 初始化应用
  protected void doInitApp() {
    // The steps run in this order inside one try; an exception in any step is logged and skips
    // every later step, so a failing deser leaves the timer and pool unstarted.
    try {
      // 启动rmi
      if (SsC.APP_type == SsC.APP_devtype) {
        // The HTTP client and RMI server are set up only when the app type is the development
        // type.
        SsDev.httpClient = HttpClients.createDefault();
        SsDev.startRmi(SsC.DEV_rmiPort);
      }
      // 反序列化
      deser(AppB.cfgSerDir);
      // 启动SsTimer
      SsTimer.start();
      // 加载有键的BPM集合
      BpmU.loadHasKeyBpmSet();
      // 跑一次BPM
      bpmRunOnce();
      // 索引队列初始化
      FtsPool.init();
    } catch (Exception e) {
      log4j.error("SsListener.doInitApp() 异常", e);
    }
  }

  // 跑一次BPM
  private static void bpmRunOnce() {
    // 跑jbpm
    try {
      // 引擎
      ProcessEngine processEngine = Configuration.getProcessEngine();
      // This first call builds the process engine; starting the placeholder key null.1 with an
      // empty parameter map is expected to fail, and the catch only prints that the engine came
      // up.
      ExecutionService executionService = processEngine.getExecutionService();
      // 启动试试
      Map<String, Object> paramMap = new HashMap<>();
      executionService.startProcessInstanceByKey("null.1", paramMap);
    } catch (Exception e) {
      System.out.println("JBPM 初始化成功 -- 不用理会上面的 Cannot assign field \"eachBmid\" because \"bpmParam\" is null");
    }
    // 部署初始流程
    try {
      // Seven initial process names, each read from a file such as csbm_zj.1.jpdl.xml in the same
      // folder as cfgBpmDir; one exception aborts every name not yet handled.
      String[] infoTypArr = { "csbm_zj", "csgw_zj", "csry_zj", "csbm_bd", "csgw_bd", "csry_bd", "null" };
      for (String processsName : infoTypArr) {
        // 发布流程文件
        String path = AppB.webRoot + "WEB-INF/cfg/bpm/";
        String jpdlPath = path + processsName + ".1.jpdl.xml";
        SsLog.print("发布初始流程：" + jpdlPath);
        File jpdlFile = new File(jpdlPath);
        // Each file is deleted after handling, so on later starts every name that was present
        // before takes the missing-file branch.
        if (!jpdlFile.exists()) {
          SsLog.print("JPDL 文件不存在：" + processsName);
        } else {
          // The deployment key comes from the key attribute of the JPDL root element, not from the
          // file name.
          String processKey = XmlU.rdByFile(jpdlFile, null).getRootElement().attributeValue("key");
          // 引擎
          ProcessEngine processEngine = Configuration.getProcessEngine();
          RepositoryService repositoryService = processEngine.getRepositoryService();
          // 已经部署则不再部署
          List<ProcessDefinition> list = repositoryService //
            .createProcessDefinitionQuery()//
            .processDefinitionKey(processKey)//
            .orderDesc("versionProperty.longValue")//
            .list();
          // 不存在则部署
          if (list.isEmpty()) {
            // Deployed only when no definition with this key exists, so an already deployed
            // process is not deployed again; the file is deleted in both cases.
            repositoryService.createDeployment().addResourceFromFile(new File(jpdlPath)).deploy();
          }
          // 删除
          FileUtils.deleteQuietly(jpdlFile);
        }
      }
    } catch (Exception e) {
      log4j.error("SsListener.bpmRunOnce() 异常", e);
    }
  }

  // 反序列化
  public static void deser(String serDir) {
    // 机构类型
    AppB.bizMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "bizMap")).orElse(new LinkedHashMap<>());
    // 首页类型
    AppB.homepTypeMap = (Map) Optional//
      .ofNullable((Map) SerU.doDeser(serDir + "homepTypeMap"))//
      .orElse(new LinkedHashMap<>());
    // 字典集合
    AppB.dictMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "dictMap")).orElse(new HashMap<>());
    // 答案集合
    AppB.ansMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "ansMap")).orElse(new HashMap<>());
    // 定时器
    AppB.timerMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "timerMap")).orElse(new HashMap<>());
    // BPM
    AppB.bpmMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "bpmMap")).orElse(new HashMap<>());
    // Xss
    AppB.xss = (XssB) SerU.doDeser(serDir + "xss");
    // 服务
    AppB.servMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "servMap")).orElse(new HashMap<>());
    // 权限
    AppB.authTreeList = (List) Optional.ofNullable((List) SerU.doDeser(serDir + "permissionList")).orElse(new LinkedList<>());
    // 对象集合
    AppB.objMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "objMap")).orElse(new HashMap<>());
    // Each entry is read from a file in serDir named after its key. When doDeser returns null the
    // field gets an empty collection, a LinkedHashMap where insertion order is kept, so callers
    // can iterate without null checks. xss above has no default and stays null when its file is
    // missing.
    AppB.noticeFuncList = (List) Optional.ofNullable((List) SerU.doDeser(serDir + "noticeFuncList")).orElse(new ArrayList<>());
    AppB.shortcutFuncList = (List) Optional.ofNullable((List) SerU.doDeser(serDir + "shortcutFuncList")).orElse(new ArrayList<>());
    // 文件集合
    AppB.fileMapMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "fileMapMap")).orElse(new HashMap<>());
    // 群组集合
    AppB.grpMapMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "grpMapMap")).orElse(new HashMap<>());
    // ccp页面
    AppB.ccpMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "ccpMap")).orElse(new HashMap<>());
    // 皮肤
    AppB.skinMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "skinMap")).orElse(new HashMap<>());
    // 接口校验类
    AppB.ichkerMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "ichkerMap")).orElse(new HashMap<>());
    // 接口校验集合
    AppB.ichkMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "ichkMap")).orElse(new HashMap<>());
    // 接口服务集合
    AppB.ichkServMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "ichkServMap")).orElse(new HashMap<>());
    // 编辑器定义集合
    AppB.editorDefMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "editorDefMap")).orElse(new HashMap<>());
    // 页面
    AppB.pageMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "pageMap")).orElse(new HashMap<>());
    // 批量反序列化 _inp
    Map<String, PageB> infoMap = new HashMap<>();
    // Only pageMap entries are scanned; pages whose name ends in _inp or _miniInp get their own
    // serialized file loaded.
    for (PageB page : AppB.pageMap.values()) {
      if (!(page.name.endsWith("_inp") // *_inp
          || page.name.endsWith("_miniInp"))) { // *_miniInp
        continue;
      }
      // 已有非系统生成的 _baseInfo/_miniInfo 时，不反序列化 _inp
      String pageName = page.name;
      String infoPageName = pageName//
        .replace("_inp", "_baseInfo")//
        .replace("_miniInp", "_miniInfo");
      PageB infoPage = AppB.pageMap.get(infoPageName);
      // A hand-made info page (bySys false) wins and the input page file is not read; a missing or
      // system-made info page lets it load.
      if (infoPage != null && !infoPage.bySys) {
        // 已有则不需处理
        continue;
      }
      // 反序列化
      PageB p = (PageB) SerU.doDeser(serDir + page.name);
      // A missing file is skipped, keeping the entry as it came from pageMap.
      if (p == null) {
        continue;
      }
      // Keyed by the deserialized page's own name, so putAll replaces the pageMap entry of that
      // name.
      infoMap.put(p.name, p);
    }
    // Collected first and merged after the loop, because putting into pageMap while iterating its
    // values can throw ConcurrentModificationException.
    AppB.pageMap.putAll(infoMap);
    // 首页页面
    AppB.homepPageMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "homepPageMap")).orElse(new HashMap<>());
    // SQL
    AppB.sqlMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "sqlMap")).orElse(new HashMap<>());
    // 回调业务
    AppB.cbMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "cbMap")).orElse(new HashMap<>());
    // 导航菜单
    AppB.menuMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "menuMap")).orElse(new LinkedHashMap<>());
    // 扩展业务
    AppB.extBizMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "extBizMap")).orElse(new LinkedHashMap<>());
    // 扩展消息分类
    AppB.extMsgMap = (Map) Optional.ofNullable((Map) SerU.doDeser(serDir + "extMsgMap")).orElse(new LinkedHashMap<>());
    // 配置导航
    MenuU.premakeCfgRunMenu();
    // 对象导航
    MenuU.premakeObjRunMenu();
  }

  // 初始化-同步系统时间
  private void initTime() {
    // 线程池
    Executors.newSingleThreadExecutor()//
      .execute(() -> {
        // windows不支持时间同步
        if (SystemUtils.IS_OS_WINDOWS) {
          // Checked inside the task, so on Windows the background thread only prints and ends
          // without running ntpdate.
          System.out.println("Windows 不支持时间同步");
          return;
        }
        // 设置线程名
        Thread.currentThread().setName("NTP 同步系统时间；");
        // 循环NTP服务器
        Stream.of(SsC.NTP_SERVER_ARRAY)//
          .anyMatch(server -> {
            // anyMatch tries SsC.NTP_SERVER_ARRAY in order and stops at the first server whose
            // lambda returns true; if none succeeds the task ends after logging each failure.
            try {
              // 进程
              String[] cmd = { "ntpdate", server };
              // An exec failure, such as a missing ntpdate command, lands in the catch below and
              // moves on to the next server.
              Process p = Runtime.getRuntime().exec(cmd);
              // 失败
              if (p.waitFor() != 0) {
                // A nonzero exit code counts as failure; its stderr text is logged and the next
                // server is tried.
                InputStream out = p.getErrorStream();
                String msg = IOUtils.toString(out, StandardCharsets.UTF_8);
                SsLog.print(msg);
                return false; // 继续循环
              }
              // 成功
              InputStream out = p.getInputStream();
              String msg = IOUtils.toString(out, StandardCharsets.UTF_8);
              SsLog.print(msg);
              // Exit code 0: stdout is logged and returning true ends the search.
              return true; // 结束循环
            } catch (Throwable e) {
              String x = "ntpdate同步失败：" + server + ":" + e.getMessage();
              System.out.println(x);
              return false; // 继续循环
            }
          });
      });
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    // Timer shutdown comes first; an exception there is logged and skips closing the pool.
    try {
      SsLog.print("SsListenserDestroyed");
      // 关闭定时器
      SsTimer.shutdown();
      // Closed only when non-null, so shutdown after a partial startup does not throw here.
      if (AppB.ftsPool != null) {
        AppB.ftsPool.close();
      }
      SsLog.print("WDListener注销完毕");
    } catch (Exception e) {
      log4j.error("SsListener.contextDestroyed() 异常", e);
    }
  }

  @Override
  public void requestInitialized(ServletRequestEvent event) {
  }

  @Override
  public void requestDestroyed(ServletRequestEvent event) {
  }

  @Override
  public void sessionCreated(HttpSessionEvent event) {
  }

  @Override
  public void sessionDestroyed(HttpSessionEvent event) {
  }
}
