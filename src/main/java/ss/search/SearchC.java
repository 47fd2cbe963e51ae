/*
 * String keys for search mode, data source, keyword field, search button and scope request
 * attributes, plus integer scope codes for which records a search covers.
 */
package ss.search;

public class SearchC {

  public final static String MODE_admin="admin"; //管理模式标记
  public final static String SRC_db= "db"; //数据库查询
  public final static String FIELD_ssKeywordName= "ssKeyword"; //关键词搜索字段
  public final static String BTN_ssSearchName= "ssSearch"; //查询按钮
  public final static String REQ_hasScope= "hasScope"; //子对象查询功能，是否有过管理范围权限
  public final static String REQ_scopeType= "management"; //子对象查询功能，过管理范围权限的授权类型
  
  public final static int SCOPE_owner = 1; //拥有权
  public final static int SCOPE_dept = 2;
  public final static int SCOPE_handler = 3;
  public final static int SCOPE_inEdit = 4;
  /**
   * The scope codes are not consecutive: 1 to 4, then 55 and 99.
   */
  public final static int SCOPE_inSus = 55;
  
  public final static int SCOPE_all = 99; //全部

}
