/*
 * Serializable data holder for one extension business entry: symbol name, description, object
 * name, handler field name, child-name string, input mode, destinations and a parameter string.
 */
package ss.ext;

import java.io.Serializable;

public class ExtBizB implements Serializable{
  private static final long serialVersionUID = -5239661418997804402L;
  
  public String name;               //符号名：需要字段
  public String desc;               //描述：
  public String objName;            //对象名：需要字段
  public String handlerFieldName;   //经办人字段名
  public String childNameStr;       //orm子对象列表
  public int inpMode;
  public String initDest;
  public String dest;
  public String parmStr;            //管理参数串：需要kv
}
