/*
 * Context for one search: the request, database handle, paging, logged-in user and department, the
 * object handed back to the JSP, ordering and filter collections, scope-permission flags and
 * accumulated results. Fields are public. Object fields start null and booleans false, with these
 * exceptions: hasScope starts true, scopeType starts at 0, and TypeNoField and dataMap start as
 * empty HashMaps, so callers can add to them without a null check.
 */
package ss.search;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ss.auth.RauthB;
import ss.auth.RauthUserB;
import ss.db.Db;
import ss.obj.ObjB;
import ss.obj.ObjFieldB;
import ss.obj.ObjFieldOrderB;
import ss.obj.ObjFuncB;
import ss.user.UserRunB;

public class SearchItemCacheB {

  // 建立查询的输入参数
  public
  HttpServletRequest request;
  
  // 数据库界面
  public
  Db gdba;
  
  // 分页信息
  public
  PagingB paging;

  //登录用户
  public
  UserRunB ry;
  
  //当前登录用户的部门ID
  public
  Long bmid;

  //对象，返回给JSP端
  public
  ObjB obj;
  
  //非操作职份
  public
  List<ObjFuncB> nofuncList;
  
  //关键字NO
  public
  Map<String,String> keywordNoField;

  //排序字段对象
  public
  List<ObjFieldOrderB> orderField=null; //排序
  
  public
  boolean  nonePlay; //不需要播放控制
  public boolean   noneChange; //可更新的对象，标志为true 表示无更新功能

  public boolean isFulltext;
  public boolean   isMultipleObject; //是否多对象查询
  public boolean   isviewService;
  // 是否有管理部门字段
  public boolean   isDepartment;
  
  public
  Map<String,String> magicData;
  public
  Map<String,String> reqParmMap; //解析后的请求数据

  public boolean hasScope=true; //是否有权限（过管理范围相关权限） 本人 所副/部副 
  public int scopeType=0; //过管理范围相关权限的授权类型：配置 局部-所副 局部-部副 
  
  public String pobjIdName; //功能请求类型的父对象唯一ID字段名；当父子对象service有过管理范围权限时不为null 
  public Map<String,String> isAnd;
  
  public List<String> nullFieldNameList;
  public List<String> notNullFieldNameList;
  public Map<String,String> notInMap;
  public Map<String,String> inMap;
  public boolean isAnd_all;
  
  public RauthUserB qCheck; //查询权限检查类
  
  /**
   * A boxed Long that starts at 0L rather than null, so adding to it needs no null check.
   */
  public  Long IDCOUNT=0L; //结果总数
  public  Map<String,List<ObjFieldB>> TypeNoField=new HashMap<String,List<ObjFieldB>>();
  
  public Map<String,RauthB> dataMap=new HashMap<String,RauthB>();

}
