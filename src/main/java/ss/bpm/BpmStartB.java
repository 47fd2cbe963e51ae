/*
 * Serializable holder for a process start, carrying only a function descriptor.
 */
package ss.bpm;

import java.io.Serializable;

/**
 * 流程启动数据
 */
public class BpmStartB implements Serializable {

  private static final long serialVersionUID = -5226839073896302643L;

  public BpmFuncB func;
}
