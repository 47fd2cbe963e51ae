/*
 * Description of one service: business area, name, descriptions, the class and method to call,
 * declared parameter keys, flags and dependency links. clone is shallow, so a copy shares parmMap
 * and bedepList with the original. The four-argument constructor sets only name, class name,
 * method name and isPub.
 */
package ss.serv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServB implements Serializable, Cloneable {

  private static final long serialVersionUID = 439481938705603344L;

  public String  biz;
  public String  name;
  public String  desc;
  public String  playDesc;
  public boolean  isFullDesc=false; //是精确描述，还是匹配“部分内容”的描述
  public String  type;
  public String  clazzName;
  public String  methodName;
  public Map<String,String>  parmMap=new HashMap<String,String>(); //需要事先声明好参数KEY，实际调用时，传入相应键值
  /**
   * rptable defaults to true, while every other boolean flag defaults to false.
   */
  public boolean  rptable =true;
  public boolean  isSureChg=false; //需要确认的修改，如：导入 初始化数据
  public boolean  isPub=false;
  public boolean  authable=false;
  
  public String  dep;
  public String  parent;
  public String  topParent;
  public List<String>  bedepList=new ArrayList<String>();

  @Override
  public ServB clone() throws CloneNotSupportedException
  {
     return (ServB)super.clone();
  }
  
  public ServB() {
  }
  
  public ServB(String name, String clazz, String func, boolean isPub) {
    this.name= name;
    this.clazzName= clazz;
    this.methodName= func;
    this.isPub= isPub;
  }
}
