/*
 * Serializable plain holder for a sub-process definition: name, description, three service names,
 * a type and an info function descriptor.
 */
package ss.bpm;

import java.io.Serializable;

/**
 * 子流程
 */
public class BpmSubbpmB implements Serializable {

  private static final long serialVersionUID = -850870642197324568L;

  public String name;

  public String desc;

  public String servName;

  public String b4ServName;

  public String aftServName;

  public String type;

  public BpmFuncB infoFunc;
}
