/*
 * Serializable holder whose two flags start false and whose field-to-value map starts null, so
 * fieldValMap is absent until assigned.
 */
package ss.bpm;

import java.io.Serializable;
import java.util.Map;

public class BpmEndCmdB implements Serializable {
	// 增加版本id
	private static final long serialVersionUID = -7109808838126311068L;
	public boolean inUse=false;
	public boolean hasFieldVal=false;
	public Map<String,String> fieldValMap;
}
