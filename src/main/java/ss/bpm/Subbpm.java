/*
 * Abstract base that holds the start variables, the sub-process variables, and the parent's start
 * parameters and runtime data.
 */
package ss.bpm;

import java.util.Map;

import ss.bpm.cmd.impl.StartBpmRunB;

public abstract class Subbpm {

  /** 启动流程变量 */
  public Map<String, ?> varMap;

  /** 子流程变量 */
  public Map<String, ?> subvarMap;

  /** 父BPM的startBpmParm */
  public StartBpmRunB startBpmParm;

  /** 父的BpmRunB */
  public BpmRunB bpmParm;
}
