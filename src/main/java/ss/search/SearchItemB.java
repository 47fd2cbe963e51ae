/*
 * Plain mutable holder for one item during a search: identifiers, object names, a view object, the
 * row, search and service parameter maps, and the fields used for grouping. Every field is public
 * and starts null, or false for isAbsParent.
 */
package ss.search;

import java.util.List;
import java.util.Map;

import ss.obj.ObjB;
import ss.obj.ObjFieldB;

/**
 * 查询过程内部用的对象
 */
public class SearchItemB {

  public boolean  isAbsParent=false;  
  public Long  id=null;  
  public String ssObjName=null;  //sstu_obj的name
  public String ssObjIdName=null;  //sstu_obj的objId字段的name
  public Long ssObjId=null;  
  public Long sjdxid=null;  
  public Integer jlztm=null;  
  public ObjB viewobject=null;
  public Map<String,Object> serviceParamData=null; 
  public Map<String,Object> rowData=null; 
  public Map<String,Object> searchData=null; 
  public String uniqueId=null;
  public Long pid=null;
  public Long categoryId=null;
  public List<ObjFieldB> groupField=null; //用于分组
  public Integer groupFieldNumber=null; //用于分组

}
