/*
 * Serializable plain holder for a task node: text fields, four boolean flags, a filter, six
 * function descriptors, a message title and content, and a nested sub-process definition.
 */
package ss.bpm;

import java.io.Serializable;

/**
 * 任务节点
 */
public class BpmTaskB implements Serializable {

  private static final long serialVersionUID = -715973123513605552L;

  public String name;

  public String desc;

  public String handler;

  public boolean check;

  public boolean iService;

  public boolean cService;

  public boolean eachable;

  public String filter;

  public BpmFuncB func;

  public BpmFuncB formFunc;

  public BpmFuncB grpFunc;

  public BpmFuncB infoFunc;

  public BpmFuncB b4Serv;

  public BpmFuncB aftServ;

  public String msgTitle;

  public String msgCont;

  public BpmSubbpmB subbpm;

}
