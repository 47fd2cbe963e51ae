/*
 * String and integer constants for the service layer: service names and name suffixes, URL paths,
 * request parameter names for service calls and external services, keys for page results and
 * messages, error codes returned to clients, AJAX result codes and include-page markers.
 */
package ss.serv;

public class ServC {
  
  /**
   * 服务名称
   */
  //局部Serv
  public final static String SERV_notByA="notByA"; //非做成对象，Serv.byServ==false
  
  //外部Serv
  public final static String SS_searchObj= "ss.searchObj"; 
  
  public final static String SFX_searchObj= "_cx";  //查询对象
  public final static String SFX_inpObj= "_lr"; //录入对象
  
  public final static String SS_selById= "ss.selById"; //查单个对象
  public final static String SS_updById= "ss.updById"; //更新单个对象LR
  
  public final static String SS_saveThenSubmAdd= "ss.saveThenSubmAdd"; //LR对象保存后Submit
  public final static String SS_sureSubm= "ss.sureSubm"; //LR对象Submit时，需要确认的时候的。

  //登录+授权
  public final static String SS_login= "ss.login"; 
  
  //编辑+保存修改ddp
  public final static String SFX_editDdp= "_editDdp";  //编辑ddp
  /**
   * SFX_ values carry a leading underscore while the matching SS_ names do not, for example
   * _saveDdp versus saveDdp.
   */
  public final static String SFX_saveDdp= "_saveDdp";  //保存ddp
  public final static String SS_editDdpName= "editDdp";  //编辑ddp
  public final static String SS_saveDdpName= "saveDdp";  //保存ddp
  
  //编辑+保存修改seq
  public final static String SFX_sortSeq= "_sortSeq";  //编辑seq
  public final static String SFX_saveSeq= "_saveSeq";  //保存seq
  public final static String SS_sortSeqName= "sortSeq";  //编辑seq
  public final static String SS_saveSeqName= "saveSeq";  //保存seq
  
  // BPM相关
  public final static String SS_begBpm= "ss.begBpm";  //workflow begin
  public final static String SS_agrBpm= "ss.agrBpm";  //workflow agree
  public final static String SS_rejBpm= "ss.rejBpm";  //workflow return
  
  //提交修改要确认
  public final static String SERV_sureChg= "sureChgServName"; //sure chg page; 

  //请求的URL
  public final static String SPATH_root= "/service";
  public final static String SPATH_extRoot= "/extRoot";
  public final static String SPATH_qrcodeRoot= "/qrcodeRoot";
  
  //Call Service请求的生成参数
  public final static String URL_ssToken= "ssToken";
  public final static String URL_ssServ= "ssServ";
  /**
   * URL_ssMdServ and URL_ssMdDest are aliases with the same values as URL_ssServ and URL_ssDest,
   * so the managed variants send the same parameter names.
   */
  public final static String URL_ssMdServ= URL_ssServ;
  public final static String URL_ssIsMd= "ssIsMd";//是不是管理Dest
  public final static String URL_ssDest= "ssDest";
  public final static String URL_ssMdDest= URL_ssDest;
  public final static String URL_ssIsDemo= "ssIsDemo";
  
  //external Service
  public final static String URL_extType= "type";
  public final static String URL_extToken= "token";
  public final static String URL_extBiz= "biz";
  public final static String URL_extTitle= "title";
  public final static String URL_extDest= "dest";
  
  //返回关键字定义
  public final static String SERV_obj= "thisViewObject";
  public final static String REQ_resultMsg= "result";
  public final static String REQ_msg= "msg"; //页面上的信息
  public final static String REQ_errMsg= "errMsg"; //页面上的错误信息
  public final static String REQ_warnMsg= "warnMsg"; //页面上的警告信息
  /**
   * REQ_errMsg and SERV_errMsg are different keys, errMsg and errorMsg, so code reading one will
   * not find a value stored under the other.
   */
  public final static String SERV_errMsg= "errorMsg"; //页面上的错误信息
  public final static String SERV_errCode= "errorcode"; //返回客户端的错误代码
  /**
   * The codes are not consecutive (1, 11, 21, 31, 81), so clients must compare against these exact
   * values.
   */
  public final static int SERV_timeoutCode= 1; //超时
  public final static int SERV_dupLoginCode= 11; //重复登录
  public final static int SERV_noAuthCode= 21; //无权限
  public final static int SERV_nofindCode= 31; //无找到数据
  public final static int SERV_unknownCode= 81; //其他
  
  //AJAX调用专用的返回关键字定义
  public final static String AJAX_codeName= "ssCode"; //返回代码的关键字
  /**
   * These AJAX codes use 0 for success and 1 for failure, while RespC uses 0 for OK and -1 for a
   * server error.
   */
  public final static int AJAX_okCode= 0; //成功
  public final static int AJAX_failCode= 1; //失败
  
  //原请求URL
  public final static String SERV_fmrUrl= "oriRequestURL";

  //includepage.jsp相关的运行标记
  public final static String RUNNING_includePage= "includepage";
  public final static String RUNNING_hasTab= "hastab";
  
}
