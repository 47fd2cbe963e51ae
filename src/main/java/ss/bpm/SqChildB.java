/*
 * Groups one child application with its object and that object's PO instance.
 */
package ss.bpm;

import ss.db.Po;
import ss.db.impl.SqPo;
import ss.obj.ObjB;

public class SqChildB {

  public SqPo sq;
  public ObjB obj;
  public Po objPo;
}
