/*
 * Carries the extra per-call inputs for starting or ending a process: request and response, user
 * and submitter ids, the SH record being acted on, merged parameter maps and lists for parallel
 * nodes. Bpm.endTask fills it from the SH and SQ records and the request, and doStartBpm fills
 * gwid and keyObj only when unset.
 */
package ss.bpm;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import ss.db.impl.ShPo;

/**
 * 补充参数，配合run类使用。把其中一些公共参数归拢在一起
 *
 */
public class BpmAddRunB {
	public String dxm; // 业务编码 子提交业务对象
	public ShPo sh;// 上一级审核对象
	public boolean inHandle = false; // 中间审核步骤，做完任务留在当前代办界面
	public Long gwid; 
	public Long sqryid;
	public Long shryidNext;// 下一步动作的审核人id
	public Long userId;
	public Object keyObj;
	public Map<String, String> parmMap;
	public Map<String, String> shCscMap;
	public Integer shfsm; // 审核方式码
	public Timestamp jzsj;
	public List<Long> ryidEachList;
	public List<Long> bmidEachList;
	public List<Long> dwidEachList;
	public List<String> eachParmList;
	public boolean findKey = false;
	public Object findKeyObject;
	public HttpServletRequest req;
	public HttpServletResponse resp;
}
