/*
 * Serializable data holder for one extension message: symbol name, description, a definition id, a
 * source list and a target list of field names, a URL type and a parameter string.
 */
package ss.ext;

import java.io.Serializable;
import java.util.List;

public class ExtMsgB implements Serializable{
  private static final long serialVersionUID = 6688477591424841537L;

  public String name;               //符号名：需要字段
  public String desc;               //描述：
  public String defId;
  public List<String> srcFieldNameList;
  public List<String> tgtFieldNameList;
  public int urlType;
  public String parmStr;            //管理参数串：需要kv
}
