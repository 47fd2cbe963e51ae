/*
 * Describes one changed field: its name, description, integer type code, original and new values,
 * a format string, and a list of maps. The getters only return the public fields, so callers can
 * set values directly and read them either way.
 */
package ss.bpm;

import java.util.List;
import java.util.Map;

import ss.cmn.annotation.KeepMbr;

/**
 * 变更字段
 */

@KeepMbr
public class ChgFieldB {

  public String name;

  public String desc;

  public int type;

  public Object origVal;

  public Object newVal;

  public String cbName;

  public String fmt;

  public List<Map<String, Object>> cmsChgList;

  public String getName() {
    return name;
  }

  public String getDesc() {
    return desc;
  }

  public int getType() {
    return type;
  }

  public Object getOrigVal() {
    return origVal;
  }

  public Object getNewVal() {
    return newVal;
  }

  public String getCbName() {
    return cbName;
  }

  public String getFmt() {
    return fmt;
  }

  public List<Map<String, Object>> getCmsChgList() {
    return cmsChgList;
  }
}
