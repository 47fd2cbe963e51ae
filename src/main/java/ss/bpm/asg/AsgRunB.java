/*
 * One resolved assignee: person ID, WBID text and GWID, as read from RY.
 */
package ss.bpm.asg;

public class AsgRunB {

  public long ryid;

  public String wbid;

  public long gwid;
}
