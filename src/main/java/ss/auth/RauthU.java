/*
 * Computes data permissions on records of a business object from rule rows in table ZG and a
 * per-object rule definition deserialized from disk. chkRauth is the entry point: it turns the
 * record into a map, loads and caches the definition in the caller's dataMap, and lets chkIndex
 * pick the rule indexes whose attribute conditions the record meets. It then checks deny rows
 * (SFYX=0) with chkNoRauth before allow rows (SFYX=1) with chkAllowRauth. When no rule decides, it
 * falls back on the record's owning department and person.
 */
package ss.auth;

import com.google.gson.JsonSyntaxException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cmn.ser.SerU;
import ss.db.Db;
import ss.db.DbU;
import ss.db.Po;
import ss.db.SqlCmd;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.user.UserRunB;

/**
 * 权限处理.
 */
public class RauthU {
	private static final Logger log4j=LogManager.getLogger(RauthU.class);
	
/**
 * 用户部门为空，或本部门对无属性条件的索引有有效权限时返回true
 */
public static boolean chkDept(final ObjB vo,UserRunB ry,final Db gdba,RauthB data) throws Exception {
	// A user with no department passes. A missing definition fails once the department is known.
	if(ry.bmid==null) return true;
	if(data==null) return false;
	// Only indexes without attribute conditions count here, because there is no record to test
	// conditions against.
	List<Long> indexList=new ArrayList<Long>();
	for(Map.Entry<Long, RauthDetB> entry:data.index.entrySet()){
		Long index=entry.getKey();
		RauthDetB obj=entry.getValue();
		
		if(obj.attribute.isEmpty()){
			indexList.add(index);
		}
	}	
	
	for(Long index:indexList){
		SqlCmd cmd=new SqlCmd("select * from ZG where BMID=:bmid and DXM=:dxm and DXID is null and SFYX=1"
				+ " and SY=:sy");
		cmd.wrStrParm("dxm", vo.name);
		cmd.wrLongParm("bmid", ry.bmid);
		cmd.wrIntParm("sy",index);
		gdba.doSelByC(cmd);
		
		// The first index with any valid rule row for the user's department is enough.
		if(gdba.rowNum>0)	return true;
	}
	return false;
}


/**返回权限值: 无权限、只读或可修改 */
public static int chkRauth(final ObjB vo,final Long dxid,final Object record,final Db gdba
		,final Integer jlztm,RauthUserB ry,Map<String,RauthB> dataMap){
	// Records with no status skip every rule and are editable.
	if(jlztm==null)	return RauthC.RAUTH_chg;

	Long bmid=ry.bmid;
	long ryid=ry.ryid;
	
	Map<String,Object> bean ;
	if(record instanceof Po){
		bean = DbU.toMapByPo((Po) record, false);
	}else{
		bean = (Map<String,Object>) record;
	}
	
	// glbmid and glryid are the record's owning department and person, used only when no rule
	// decides.
	Long glbmid=bean.get("glbmid")==null?null:Long.valueOf(bean.get("glbmid").toString());
	Long glryid=bean.get("glryid")==null?null:Long.valueOf(bean.get("glryid").toString());
	
	// The definition is read from disk once per object name and reused through the caller-supplied
	// dataMap.
	if(!dataMap.containsKey(vo.name)) {
		dataMap.put(vo.name,rdRauthFile(vo));
	}
	Integer jc=doChkRauth(vo,dxid,bean,ry,gdba,dataMap.get(vo.name));
	if(jc==null){
		// Worked example: user bmid 10, ryid 5, record glbmid 20. If glryid is 5, the result is
		// RAUTH_chg (2); if glryid is 6 or null, it is RAUTH_play (1). If glbmid is null or 10,
		// the result is RAUTH_chg.
		if(glbmid!=null && !glbmid.equals(bmid)) {
			if(glryid==null || ryid!=glryid){
				return RauthC.RAUTH_play;
			}else {
				return RauthC.RAUTH_chg;
			}
		}else {
			return RauthC.RAUTH_chg;
		}
	}else {
		return jc;
	}
}

private static Integer doChkRauth(final ObjB vo,final Long dxid,final Map<String,Object> bean ,RauthUserB ry
		,final Db gdba,RauthB data) throws JsonSyntaxException{
	// Public-data objects are editable by everyone. Objects that are not data objects return null,
	// leaving the decision to the owner fallback in chkRauth.
	if(vo.isDataPub) return RauthC.RAUTH_chg;
	if(!vo.isDataObj) return null;
	
	List<Long> index=chkIndex(bean,data);
	SsLog.print( dxid+",index:"+index);
	
	try {
		// Deny rows are checked first, so a matching deny overrides any allow. An exception from
		// either query or parse is logged and becomes null.
		if(chkNoRauth(vo, dxid, ry, gdba, index)) return RauthC.RAUTH_no;
		return chkAllowRauth(vo, dxid, ry, gdba, index);			
	} catch (Exception e) {
		RauthU.log4j.error("RauthU.doChkRauth( 异常",e);
		return null;
	}	
}

private static Integer chkAllowRauth(final ObjB vo,final Long dxid, RauthUserB ry,
		final Db gdba,List<Long> index) throws  Exception{
	Long bmid=ry.bmid;
	int rylbm=ry.rylbm;
	Set<Long> roleSet=ry.roleSet;
	
	List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
	
	if(!index.isEmpty()){//条件判断
		// Worked example: indexes [3,7] build " and sy in(3,7," and the last comma is cut before
		// ") " is added, giving " and sy in(3,7) ".
		StringBuilder aa=new StringBuilder(" and sy in(");
		for(Long s:index){
			aa.append(s).append(",");
		}	
		
		SqlCmd cmd=new SqlCmd("select ZGFWM,BMID,GWID,RYLBM,SFKBD from ZG where DXM=:dxm and DXID is null and SFYX=1"
				+aa.substring(0, aa.length()-1)+") ");
		cmd.wrStrParm("dxm", vo.name);
		list.addAll(gdba.doSelMapListByC(cmd) );		
	}
	
	//针对具体记录的权限
	SqlCmd cmd=new SqlCmd("select ZGFWM,BMID,GWID,RYLBM,SFKBD from ZG where DXM=:dxm and DXID=:dxid and SFYX=1");
	cmd.wrStrParm("dxm", vo.name);
	cmd.wrLongParm("dxid", dxid);
	list.addAll(gdba.doSelMapListByC(cmd));
	//Permit: 允许
	boolean PermissionChange=false;
	boolean PermissionView=false;
	// A row matches if it covers the whole company, the user's department, one of the user's roles
	// (gwid), or the user's category (rylbm). Any matching row grants view, and a matching row
	// with SFKBD=1 grants change. A null RYLBM or SFKBD throws, which doChkRauth turns into null.
	for(Map<String,Object> m:list){
		int m_zgfwm=m.get("zgfwm")!=null? Integer.parseInt(m.get("zgfwm").toString()): 0;
		Long m_bmid =m.get("bmid")!=null? Long.valueOf(m.get("bmid").toString()):null;
		Long m_gwid =m.get("gwid")!=null? Long.valueOf(Long.parseLong(m.get("gwid").toString())): null;
		int m_rylbm=Integer.parseInt(m.get("rylbm").toString());
		int m_sfkbd=Integer.parseInt(m.get("sfkbd").toString());
		
		boolean matchCondition = false;
		if(m_zgfwm == RauthC.RAUTH_allScope){ //全公司
			matchCondition = true;
		}else if(m_zgfwm == RauthC.RAUTH_deptScope && m_bmid != null && m_bmid.equals(bmid)){ //本部门
			matchCondition = true;
		}else if(m_bmid != null && m_bmid.equals(bmid) ){
			matchCondition = true;
		}else if(m_gwid != null && roleSet.contains(m_gwid) ){
			matchCondition = true;
		}else if(rylbm == m_rylbm){
			matchCondition = true;
		}
		if(matchCondition){
			PermissionView = true;
			if(!PermissionChange && m_sfkbd==1){
				PermissionChange = true; // 确保当前有权限且至少有一个允许条件
			}
		}
	}
	
	// null here means no allow decision, which sends chkRauth to the owner fallback.
	if(list.isEmpty()){
		SsLog.print( "zg not found");
		return null;//zg未查到数据
	}

	if(PermissionChange) {
		SsLog.print( "Permit_To_Modify_Code");
		return RauthC.RAUTH_chg;//允许修改
	}else if(PermissionView) {
		SsLog.print( "Permit_To_View_Code");
		return RauthC.RAUTH_play;//允许查看	
	}else {
		SsLog.print( "zgz not match");
		return null;//无匹配条件
	}
}

private static boolean chkNoRauth(final ObjB vo,final Long dxid, RauthUserB ry,
		final Db gdba,List<Long> index) throws SQLException, Exception {
	Long bmid=ry.bmid;
	int rylbm=ry.rylbm;
	Set<Long> roleSet=ry.roleSet;

	List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
		
	if(!index.isEmpty()){//条件判断
		StringBuilder aa=new StringBuilder(" and sy in(");
		for(Long s:index){
			aa.append(s).append(",");
		}	
		
		SqlCmd cmd=new SqlCmd("select ZGFWM,BMID,GWID,RYLBM from ZG where DXM=:dxm and DXID is null and SFYX=0"
				+aa.substring(0, aa.length()-1)+") ");
		cmd.wrStrParm("dxm", vo.name);
		list.addAll( gdba.doSelMapListByC(cmd));
	}		
	//针对具体记录的权限
	SqlCmd cmd=new SqlCmd("select ZGFWM,BMID,GWID,RYLBM from ZG where DXM=:dxm and DXID=:dxid and SFYX=0");
	cmd.wrStrParm("dxm", vo.name);
	cmd.wrLongParm("dxid", dxid);
	list.addAll( gdba.doSelMapListByC(cmd));
	// Only the first non-empty criterion of a deny row is tested, in this order: scope,
	// department, role, category. For example, a row with ZGFWM 51 for another department denies
	// nothing, even if its GWID is one of the user's roles.
	for(Map<String, Object> m:list){
		int m_zgfwm=m.get("zgfwm")!=null? Integer.parseInt(m.get("zgfwm").toString()): 0;
		Long m_bmid =m.get("bmid")!=null? Long.valueOf(m.get("bmid").toString()):null;
		Long m_gwid =m.get("gwid")!=null? Long.valueOf(Long.parseLong(m.get("gwid").toString())): null;
		int m_rylbm=Integer.parseInt(m.get("rylbm").toString());
		
		if(m_zgfwm>0){
			if(m_zgfwm == RauthC.RAUTH_allScope) return true;
			if(m_zgfwm == RauthC.RAUTH_deptScope && m_bmid != null){
				if(m_bmid.equals(bmid)) return true;
			}
		}else if(m_bmid !=null){
			if(m_bmid.equals(bmid)) return true;
		}else if(m_gwid !=null){
			if(roleSet.contains(m_gwid) )	return true;
		}else if(m_rylbm>0){
			if(m_rylbm==rylbm) return true;
		}
	}
	
	return false;
}

/**返回记录满足条件的索引 */
private static List<Long> chkIndex(final Map<String,Object> bean,RauthB data){
	// Indexes whose conditions all hold. An index with no attributes, or only empty value maps,
	// always qualifies.
	List<Long> result=new ArrayList<Long>();
	if(data==null) return result;
	
	for(Map.Entry<Long, RauthDetB> entry:data.index.entrySet()){
		Long index=entry.getKey();
		RauthDetB obj=entry.getValue();
		
		boolean allMatch=true;
		for(Map.Entry<String, Map<Long, Boolean>> entry2:obj.attribute.entrySet()){
			String propertyName=entry2.getKey();
			Map<Long, Boolean> setting=entry2.getValue();
			if(setting.isEmpty()) continue;	
			
			// A missing or non-numeric value fails the condition. StringUtils.isNumeric also
			// rejects signs and decimals, so "-1" fails.
			if(bean.get(propertyName) ==null){allMatch=false; continue;} 
			
			if(!StringUtils.isNumeric(bean.get(propertyName).toString())){allMatch=false; continue;}	
			
			Long value=Long.parseLong(bean.get(propertyName).toString());				
			// Example: with setting {1:true, 2:false}, value 1 matches, while values 2 and 3 fail.
			if(setting.get(value)==null || setting.get(value).booleanValue()==false){
				allMatch=false;
			}
		}	
		if(allMatch){
			result.add(index);
		}
	}
	
	return result;
}


/**从磁盘读取权限定义文件 */
public static RauthB rdRauthFile(ObjB vo){
	// Reads the serialized definition at appRoot + data/auth/ + the object name.
	return (RauthB) SerU.doDeser(AppB.appRoot+"data/auth/"+vo.name);
}
}
