/*
 * Supplies workflow dictionary values for the current process step: a user's department, the
 * submitter, a branch value picked by comparing a record field with fork rules, a handler read
 * from a record field, and the next handler along a department's leadership chain. Several methods
 * take the running process context from AppB.bpmRunMap by the current thread id and query through
 * its database connection. The chain path runs rdBmn then rdChain, which loads department members
 * with their superiors and ranks them into levels through transferToMap, adjust and addChild.
 * analysisLeaderRankDesc keeps only permitted members in those levels, and the next handler comes
 * from a level or from analysisDirectlyLeader.
 */
package ss.dict.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.bpm.BpmRunB;
import ss.bpm.asg.AsgAuthChker;
import ss.bpm.asg.AsgRunB;
import ss.cmn.stream.StreamU;
import ss.db.Db;
import ss.db.Po;
import ss.db.SqlCmd;
import ss.dict.ChainDictResultB;
import ss.dict.Dict;
import ss.dict.DictForkB;
import ss.dict.DictU;
import ss.log.SsLog;
import ss.obj.ObjB;

public class EnvDict extends Dict {
	private static final Logger log4j = LogManager.getLogger(EnvDict.class);

	/**所在部门
	 * */
	public Map<String,String> rdSzbm() throws Exception{
		SsLog.print("所在部门》》》》》》");
		Map<String,String> result = new HashMap<>();
		// Long.parseLong throws NumberFormatException when tjYhId is missing or not numeric, so
		// the caller must supply it.
		long yhid = Long.parseLong(parmMap.get("tjYhId"));
		SsLog.print("yhid>>>>>>："+yhid);
		Db gdba = super.fetchDba();
		Long bmid = null;
		SqlCmd cmd = new SqlCmd("select BMID from RY where RYID=:ryid");
		cmd.wrLongParm("ryid", yhid);
		gdba.doSelByC(cmd);
		// Both a missing RY row and a null BMID leave bmid null, and either case falls through to
		// the "0" result below.
		if(gdba.rowNum > 0) {
			bmid = gdba.rdLongCol("bmid");
		}
		if(bmid != null) {
			result.put("bmid", bmid.toString());
		}else {
			//无部门时部门id记为0
			SsLog.print("可能是校领导");
			result.put("bmid", String.valueOf(0L));
		}
		return result;
	}
	
	/**直接返回已选的值
	 * 
	 * */
	public Map<String,String> rdZdbm(){
		// Returns the selection map field itself, so any change a caller makes to it also changes
		// this dictionary's selection.
		return selMap;
	}

	/**
	 * Returns a chain result for one node: a skip, an end, or a resultMap holding the next handler
	 * ids, always with storage attached so the next call can tell it is not the initial one.
	 */
	public ChainDictResultB rdBmn() throws Exception {
		int gllbm = 1;//默认按层级找
		BpmRunB bpmparam = AppB.bpmRunMap.get(Thread.currentThread().getId());
		Db gdba = bpmparam.dba;//流程的数据库连接
		try {
			// GLLBM decides which superior column transferToMap reads: 0 or 1 reads SJRYID, 2
			// reads DSJRYID.
			String sql = "select GLLBM from " + bpmparam.objPo.tabName + " where " +
					bpmparam.objPo.idName + "=" + bpmparam.objPo.rdIdVal();
			gdba.doSel(sql);
			if(gdba.rowNum == 1) {
				gllbm = gdba.rdIntCol("gllbm");
			}
		}catch(SQLException e) {
			//查询失败时使用默认的gllbm
		}
		boolean isInitialization = false;//是否为初始化节点
		Map<String,Object> storage = this.storage;
		// Storage is empty only on the first call for this node. The marker, passed back through
		// result.storage, makes later calls see non-empty storage and take the non-initial
		// branches.
		if(storage.isEmpty()) {//标记初始化节点（要提交的节点），内容随便写
			storage.put("iiiiii", 1234455);
			isInitialization = true;
		}
		
		if(this.selMap.get("bmid") == null) {
			if(bpmparam.eachBmid != null) {//遍历部门
				this.selMap.put("bmid", String.valueOf(bpmparam.eachBmid));
			}else if(bpmparam.eachRyid != null) {//遍历人员
				// When iterating over people, that person is the handler and no chain is built.
				// Every call except the initial one also ends the node.
				this.selMap.put("yhid", String.valueOf(bpmparam.eachRyid));
				ChainDictResultB result = new ChainDictResultB();
				result.resultMap = this.selMap;
				result.storage = this.storage;
				if(!isInitialization) {
					result.isEnd = true;
				}
				return result;
			}
		}
		// True when the department came from the selection or from eachBmid; rdChain then walks
		// the levels downward from the top instead of upward.
		boolean fromTheTop = (this.selMap.get("bmid") != null);
		if(this.selMap.get("bmid") == null) {
			this.selMap = DictU.transDict("szbm", 
					parmMap, servName, bpmName, this.selMap);
		}
		
		//1部门内所有的人员
		AsgAuthChker transform = new AsgAuthChker();
		transform.resultMap = this.selMap;
		transform.dba = gdba;//共用当前数据库连接
		transform.rdRyChain();//找到部门下的所有人
		/*部门内所有人*/
		List<Long> ryidList = transform.collRyList();
		//2当前节点有权限的人
		List<AsgRunB> permissionList = null;
		try {
			permissionList = transform.filterBySauth(this.servName);
			// An empty permitted list means nobody in the department can handle this service, so
			// the node is skipped and still reports the department.
			if(permissionList.isEmpty()) {//当前节点若没有人员则跳过节点
				ChainDictResultB result = new ChainDictResultB();
				result.isSkip = true;
				result.storage = this.storage;
				if(this.selMap.get("bmid") != null) {
					result.bmid = Long.valueOf(this.selMap.get("bmid"));
				}
				return result;
			}
		}catch(Exception e) {
			log4j.error("EnvDict.rdBmn() 异常",e);
			// A failure on the initial node turns into a skip. On later nodes it is rethrown so
			// the running process sees it.
			if(isInitialization) {
				ChainDictResultB result = new ChainDictResultB();
				result.isSkip = true;
				result.storage = this.storage;
				if(this.selMap.get("bmid") != null) {
					result.bmid = Long.valueOf(this.selMap.get("bmid"));
				}
				return result;
			}else {
				throw e;
			}
		}
		
		//3链式节点
		ChainDictResultB result = rdChain(gllbm, isInitialization,
				this.storage, ryidList, 
				permissionList.stream().map(l->l.ryid).toList(), 
				this.isCheck, bpmparam,gdba,fromTheTop);
		result.bmid = Long.valueOf(this.selMap.get("bmid"));
		return result;
	}


	/*按部门层级确定下一处理人
	 * 状态1、初始化
	 * 状态2、提交给已有节点处理
	 * 状态3、找当前处理人的直接领导，找不到则结束或跳过
	 * */
	private ChainDictResultB rdChain(int gllbm,boolean isInitialization,
			Map<String, Object> storage,	List<Long> ryidList, List<Long> permissionList, boolean isCheck, BpmRunB bpmparam, Db gdba,boolean isfromTheTop) throws Exception {
		// pickUpMember records the direction for the caller: "1" for a top-down walk, "0" for a
		// bottom-up walk.
		Map<String, String> resultMap = new HashMap<>();
		resultMap.put("pickUpMember", isfromTheTop ? "1" :"0");
		ChainDictResultB result = new ChainDictResultB();
		result.resultMap = resultMap;
		result.storage = storage;
		SsLog.print("部门内所有人："+ryidList);
		SsLog.print("所有有权限的人："+permissionList);
		
		/*数据准备：取出部门内人员及其上级
		 * */
		List<Map<String,Long>>ryList = new LinkedList<>();
		String sql = "select RYID,SJRYID,DSJRYID from RY where RYID in (%1$s)";
		// Ids are sent in batches of at most 100 per IN list; each batch's rows are read starting
		// from the current row and advanced with toNext.
		for(List<Long> jss : StreamU.splitListToListList(ryidList, 100)) {
			if(jss.isEmpty()) {
				continue;
			}
			String injsid = jss.stream().map(Object::toString).collect(Collectors.joining(","));
			gdba.doSel(String.format(sql, injsid));
			if(gdba.rowNum == 0) {
				continue;
			}
			do {
				Map<String,Long> ryMap = new HashMap<>();
				ryMap.put("ryid", gdba.rdLongCol("ryid"));
				ryMap.put("sjryid", gdba.rdLongCol("sjryid"));
				ryMap.put("dsjryid", gdba.rdLongCol("dsjryid"));
				ryList.add(ryMap);
			}while(gdba.toNext());
		}
		// With no RY rows there is no hierarchy to rank, so the lookup fails instead of guessing a
		// handler.
		if(ryList.isEmpty()) {
			throw new Exception("部门内没有人");
		}
		Long ryid;
		/*初始化时取提交人，否则取上一处理人
		 * */
		if(isInitialization) {
			ryid = bpmparam.submRyid;//提交人
		}else {
			ryid = bpmparam.lastRyid;//上一处理人
		}
		
		//按层级分组，下级在前，顶层在后
		List<Set<Long>> groupList = analysisLeaderRankDesc(permissionList, ryList, gllbm);
		boolean inThat = false;//是否在groupList中
		int position = 0;//目标处于第几级
		// A null ryid leaves inThat false, which sends it down the branches for people outside
		// every level.
		if(ryid != null) {//规避lastRyid可能为空的情况
			for(int i = 0; i < groupList.size(); i++) {
				if(groupList.get(i).contains(ryid)) {
					inThat = true;
					position = i;
					break;
				}
			}
		}
		// A rejection takes priority over both directions and hands the task back to the previous
		// handler.
		if(bpmparam.fromRejNode) {
			//退回时交回上一处理人
			resultMap.put("yhid", String.valueOf(bpmparam.lastRyid));
		}else if(isfromTheTop) {//从顶层开始
			if(isInitialization || !inThat) {
				StringBuilder str = new StringBuilder();
				// The top level's ids are joined with a trailing comma, e.g. 7 and 9 give "7,9,".
				for(Long ryidd : groupList.get(groupList.size()-1)) {
					str.append(ryidd).append(",");
				}
				resultMap.put("yhid", str.toString());
			}else {
				if(bpmparam.nextRyid != null) {//已指定下一处理人
					resultMap.put("yhid", String.valueOf(bpmparam.nextRyid));
				}else if(position == groupList.size() - 1 || position == 0) {
					result.isEnd = true;//结束
				}else {
					StringBuilder str = new StringBuilder();
					// Index position-1 is the next level down, because groupList is ordered lowest
					// first.
					for(Long ryidd : groupList.get(position-1)) {
						str.append(ryidd).append(",");
					}
					resultMap.put("yhid", str.toString());
				}
			}
		}
		else if(!inThat) {
			// A submitter or handler outside the permitted levels starts the upward walk at the
			// lowest permitted level.
			resultMap.put("yhid", StringUtils.join(groupList.get(0), ","));//同级人逗号分隔
		}else if(position + 1 < groupList.size()){//如果不是部门一把手，找其直接领导
			// Only reached when the current handler has a higher permitted level above them.
			Long lertory = analysisDirectlyLeader(ryid, permissionList, ryList, gllbm);
			SsLog.print(String.valueOf(lertory));
			//找不到有权限的直接领导
			if(lertory == null) {
				if(isInitialization) {
					if(isCheck) {
						result.isSkip = true;
					}else {
						//交给本人处理
						resultMap.put("yhid", String.valueOf(ryid));
					}
				}else {
					result.isEnd = true;
				}
			}else {//直接领导有权限，提交给上级
				resultMap.put("yhid", String.valueOf(lertory));
			}
		}
		else {//部门一把手
			// The handler is already at the top permitted level, so there is no higher leader to
			// pass to.
			if(isInitialization) {
				if(isCheck) {
					result.isSkip = true;
				}else {
					//交给本人处理
					resultMap.put("yhid", String.valueOf(ryid));
				}
			}else {
				result.isEnd = true;
			}
		}
		return result;
	}
	
	
	/**寻找直接领导
	 * @param findList 
	 * @return 找到直接领导，找不到null
	 * @throws Exception 
	 * */
	private Long analysisDirectlyLeader(Long ryid, List<Long> range, 
			List<Map<String, Long>> findList, int gllbm) throws Exception {
		/*转为<人,上级>的map*/
		Map<Long,Long> find = transferToMap(findList, gllbm);
		// Groups are ordered lowest first, so the loop checks the levels below ryid's own level
		// before reaching it.
		List<Set<Long>> permissionGroupList = analysisLeaderRankDesc(range, findList, gllbm);
		for(int i = 0; i < permissionGroupList.size();i++) {
			Set<Long> group = permissionGroupList.get(i);//当前级
			// While the loop is still below ryid's level, a direct superior found in the current
			// group is returned at once.
			if(!group.contains(ryid)) {
				if(find.get(ryid) != null && group.contains(find.get(ryid))) {
					return find.get(ryid);
				}
				continue;
			}
			// Being in the last group means ryid is at the top permitted level, so there is no
			// leader above.
			if(!(i + 1 < permissionGroupList.size())) {//处于顶层了
				return null;
			}
			Set<Long> nextgroup = permissionGroupList.get(i + 1);//上级
			Long leader = find.get(ryid);
			/*逐级向上找第一个在上一级中的领导*/
			do{
				if(nextgroup.contains(leader)) {
					return leader;
				}
				/*向上找一级的领导*/
				leader = find.get(leader);
			}while(leader != null);
			return null;//失败
		} 
		return null;
	}
	
	/**分析部门内的等级排序
	 * 
	 * @param range 需要调查的人员是谁
	 * @return 按单位内等级分组，下级在前
	 * @throws Exception 
	 * */
	private List<Set<Long>> analysisLeaderRankDesc(List<Long> range, List<Map<String, Long>> findList, int gllbm) throws Exception {
		SsLog.print(range.toString());
		//转为<人,上级>的map
		Map<Long,Long> find = transferToMap(findList, gllbm);
		// Levels hold every department member, from the top down. Example: {A},{B,C},{D}.
		List<Set<Long>> search = adjust(find);
		// Filling with null gives each level an index, so set(i) works, and levels with no
		// permitted member can be dropped later.
		List<Set<Long>> result = new ArrayList<>(search.size() + 1);
		for(int i = 0; i < search.size(); i++) {
			result.add(null);
		}
		
		for(Long ryid : range) {//对部门的成员遍历
			boolean haveFind = false;//是否找到了
			for(int i = 0; i < search.size();i++) {//寻找所处的级
				if(!search.get(i).contains(ryid)) {
					continue;
				}
				if(result.get(i) == null){
					result.set(i, new HashSet<>());
				}
				result.get(i).add(ryid);
				haveFind = true;
				break;
			}
			if(!haveFind) {
				// A permitted person outside every level means the superior data does not connect
				// them to a top person, for example because they sit in a cycle.
				throw new Exception("ryid:"+ryid+"不在搜索范围");
			}
		}
		// Dropping empty levels and reversing turns [{A},null,{D}] into [{D},{A}].
		result.removeIf(Objects::isNull);
		Collections.reverse(result);
		SsLog.print(result.toString());
		return result;
	}
	
	/**遍历整理出领导的深度
	 * 上级不在范围内的人作为顶层，再逐级加入下级
	 * */
	private List<Set<Long>> adjust(Map<Long,Long> find) throws Exception {
		List<Set<Long>> result = new LinkedList<>();
		Set<Long> temp = new HashSet<>();
		//部门一把手
		for(Map.Entry<Long, Long> entry : find.entrySet()) {
			Long ryid = entry.getKey();
			Long parentId = entry.getValue();
			// Someone with no superior, or with a superior outside the department, counts as a
			// department head.
			if(parentId == null || !find.containsKey(parentId)) {
				temp.add(ryid);
			}else {
				continue;
			}
		}
		// No head at all means every member has a superior inside the department, which only
		// happens when the superior links form a loop.
		if(temp.isEmpty()) {
			throw new Exception("查找上级失败，原因可能是数据有问题");
		}
		result.add(temp);
		result = addChild(find, result);
		return result;
	}
	
	
	/**递归找出所有下级领导
	 * */
	private List<Set<Long>> addChild(Map<Long, Long> find, List<Set<Long>> result) {
		// Each call builds the next level from the members whose superior is in the deepest level
		// so far. Recursion stops at the first empty level, so there is one call per level.
		Set<Long> current = result.get(result.size()-1);
		Set<Long> next = new HashSet<>();
		for(Long ryid : current) {
			for(Map.Entry<Long, Long> entry : find.entrySet()) {
				Long currentryid = entry.getKey();//下级
				Long parentRyid = entry.getValue();//上级
				if(ryid.equals(parentRyid)) {
					next.add(currentryid);
				}
			}
		}
		if(!next.isEmpty()) {//下级有人遍历下一个next
			result.add(next);
			result = addChild(find, result);//查找下级
		}
		return result;//返回下级数据
	}

	/*将部门的领导，转化为map形式
	 * <人的id,上级的id>
	 * */
	private Map<Long, Long> transferToMap(List<Map<String, Long>> findList, int gllbm) throws Exception {
		String parentKey = null;
		// For any other gllbm, parentKey stays null and every lookup returns null, so each person
		// counts as having no superior.
		switch(gllbm) {
		case 0:
		case 1:
			parentKey = "sjryid";//查直接领导
			break;
		case 2:
			parentKey = "dsjryid";//查嵌套上级
			break;
		}
		Map<Long,Long> find = new HashMap<>();
		for(Map<String,Long> ry : findList) {
			Long parentID = ry.get(parentKey);
			Long ryid = ry.get("ryid");
			// This only catches a two-person loop when the superior's own row was read earlier.
			// Longer loops pass here and surface later in adjust or analysisLeaderRankDesc.
			if(ryid.equals(find.get(parentID))){//互为上下级
				throw new Exception("搜索失败："+ryid+"和"+parentID+"之间互相为上下级");
			}
			if(ryid.equals(parentID)) {
				throw new Exception("搜索失败："+ryid+"的上下级都是自己");
			}
			// A repeated ryid overwrites the earlier superior, keeping the last row read.
			find.put(ryid, parentID);//将自己和自己上级放进map中
		}
		return find;
	}

	/*返回提交人
	 * */
	public Map<String, String> rdSqry() {
		Map<String,String> result = new HashMap<>();
		BpmRunB param = AppB.bpmRunMap.get(Thread.currentThread().getId());
		// A null submitter becomes the string "null" through String.valueOf.
		result.put("yhid", String.valueOf(param.submRyid));
		return result;
	}

	/*按字段值匹配ssForkJson中的分支，结果放在ssDictName下
	 * */
	public Map<String, String> cmptBpmDec() throws Exception {
		Map<String,String> result = new HashMap<>();
		String dictName = parmMap.get("ssDictName");
		// Missing parameters, a missing record or an unknown next object all return null instead
		// of a map.
		if(dictName == null) {
			SsLog.log("拿不到字典名");
			return null;
		}
		String jsonStr = parmMap.get("ssForkJson");
		if(jsonStr == null) {
			SsLog.log("没有 <fork cond= val= 值");
			return null;
		}
		String fieldName = parmMap.get("ssFieldName");
		if(fieldName == null) {
			SsLog.log("没有 <dict field= 值");
			return null;
		}
		BpmRunB param = AppB.bpmRunMap.get(Thread.currentThread().getId());
		Db gdba = param.dba;
		Po po = param.objPo;
		String sql = "select "+fieldName+" from "+po.tabName + " where "
				+po.idName+"="+po.rdIdVal();
		gdba.doSel(sql);
		if(gdba.rowNum == 0) {
			SsLog.log("没有记录："+sql);
			return null;
		}
		String srcValStr = gdba.rdStrCol(fieldName);
		String nextObjName = parmMap.get("ssNextObjName");
		String nextFieldName = parmMap.get("ssNextFieldName");
		// The next-object lookup applies only when both parameters are set; it treats the first
		// value as that object's id.
		if(nextFieldName != null && nextObjName != null) {
			ObjB nextObj = AppB.objMap.get(nextObjName);
			if(nextObj == null) {
				SsLog.log("nextObj= 没找到："+nextObjName);
				return null;
			}
			sql = "select "+nextFieldName+" from "+nextObjName+" where "+
					nextObj.idName +"=:srcid";
			if(srcValStr == null) {
				SsLog.log("Next 没有记录："+sql);
				return null;
			}
			SqlCmd cmd = new SqlCmd(sql);
			// The id is trimmed before parsing, so a value such as " 12 " becomes 12. Text that is
			// not numeric throws.
			cmd.wrLongParm("srcid", Long.parseLong(srcValStr.trim()));
			gdba.doSelByC(cmd);
			if(gdba.rowNum == 0) {
				SsLog.log("Next 没有记录："+sql);
				return null;
			}
			srcValStr = gdba.rdStrCol(nextFieldName);
		}
		
		//开始匹配
		String matchVal = null;
		boolean forkMatch = false;
		// Forks are tried in JSON order and the first match wins, so a default entry (cmpMode 0)
		// placed early hides every entry after it.
		List<DictForkB> forkList = new Gson().fromJson(jsonStr, new TypeToken<List<DictForkB>>(){}.getType());
		for(DictForkB fork : forkList) {
			// Modes 1 and 3 compare as int and throw on text that is not numeric. Mode 2 compares
			// strings exactly. Example: value "5" with {cmpMode 1, cmpVal "3"} matches.
			switch(fork.cmpMode) {
			case 0://默认项
				forkMatch = true;
				break;
			case 1://大于
				int srcVal = Integer.parseInt(srcValStr);
				int cmpVal = Integer.parseInt(fork.cmpVal);
				forkMatch = srcVal > cmpVal;
				break;
			case 2://等于
				forkMatch = srcValStr.equals(fork.cmpVal);
				break;
			case 3://小于
				srcVal = Integer.parseInt(srcValStr);
				cmpVal = Integer.parseInt(fork.cmpVal);
				forkMatch = srcVal < cmpVal;
				break;
			}
			if(forkMatch) {
				matchVal = fork.val;
				break;
			}
		}
		// When no fork matches, the dictionary name is mapped to null.
		result.put(dictName, matchVal);
		return result;
	}
	
	/**静态工作流处理人：按字段（可再经关联对象）取处理人
	 * */
	public Map<String, String> rdBpmHandler() throws Exception {
		Map<String,String> result = new HashMap<>();
		String fieldName = parmMap.get("ssFieldName");
		if(fieldName == null) {
			SsLog.log("没有 <dict field= 值");
			return null;
		}
		BpmRunB param = AppB.bpmRunMap.get(Thread.currentThread().getId());
		Db gdba = param.dba;
		Po po = param.objPo;
		String sql = "select "+fieldName+" from "+po.tabName + " where "
				+po.idName+"="+po.rdIdVal();
		gdba.doSel(sql);
		if(gdba.rowNum == 0) {
			SsLog.log("没有记录："+sql);
			return null;
		}
		// The field holds a person id directly, or an id to follow into the next object.
		Long ryid = gdba.rdLongCol(fieldName);
		String nextObjName = parmMap.get("ssNextObjName");
		String nextFieldName = parmMap.get("ssNextFieldName");
		// Without both next-object parameters, the field value itself is the handler.
		if(nextObjName == null || nextFieldName == null) {
			result.put("yhid",ryid == null ? null : String.valueOf(ryid));
			return result;
		}
		ObjB nextObj = AppB.objMap.get(nextObjName);
		if(nextObj == null) {
			SsLog.log("nextObj= 没找到："+nextObjName);
			return null;
		}
		// The person id from the first field is used as the next object's id, and the handler
		// comes from nextFieldName in that row.
		sql = "select "+nextFieldName+" from "+nextObjName+" where "+
				nextObj.idName +"="+ryid;
		gdba.doSel(sql);
		if(gdba.rowNum == 0) {
			SsLog.log("Next 没有记录："+sql);
			return null;
		}
		ryid = gdba.rdLongCol(nextFieldName);
		result.put("yhid",ryid == null ? null : String.valueOf(ryid));
		return result;
	}
}
