/*
 * A serializable description of a process: its biz, name, type, start node, agr and rej end nodes,
 * tasks, sub-processes, keys, dictionary entries and end command.
 */
package ss.bpm;

import java.io.Serializable;
import java.util.List;

import ss.dict.DictB;

public class BpmB implements Serializable {
	private static final long serialVersionUID = -8791393658397691777L;
	public String biz;
	public String name;
	public String desc;
	public int type;
	public BpmStartB start;
	public BpmEndB agr;
	public BpmEndB rej;
	public List<BpmTaskB> taskList;
	public List<BpmSubbpmB> subbpmList; 
	public List<BpmKeyB> keyList;
	public List<DictB> dictList;
	public BpmEndCmdB endCmd;
}
