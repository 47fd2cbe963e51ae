/*
 * Loads the options of a codebook as an ordered code-to-description map and translates single
 * codes into descriptions. loadCbOpt picks one source in a fixed order: the codebook's SQL, then a
 * static AppB field read by reflection, then a service method. Its boolean result tells the caller
 * where the options are: true means read cb.optMap, false means they were put into the caller's
 * own map. Cacheable codebooks share state through cb.optMap, which is filled on first load and
 * reused afterward. transCbByC uses that cache first, then falls back to a linked codebook, a
 * config map or a direct database query.
 */
package ss.cb;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.db.SqlOrderB;
import ss.db.SqlParmB;
import ss.db.SqlU;
import ss.db.SqlWhereB;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.serv.Serv;
import ss.serv.ServB;
import ss.serv.ServU;

public class CbU {
	private static final Logger log4j = LogManager.getLogger(CbU.class);
	/**
	 * The filter is parsed before the cache check, so malformed JSON throws even for an already
	 * cached codebook. Only the SQL and config sources can set cb.optMap, and the service source
	 * always returns false.
	 */
	public static boolean loadCbOpt(Map<String,String> optMap, Set<String> tipSet, CbB cb, String filter, HttpServletRequest request) throws Exception {
		
		Map<String,Object> parmMap = null;
		// The filter must be a JSON object such as {"bmid":3}; Gson turns untyped numbers into
		// Double, so that 3 arrives as 3.0.
		if(StringUtils.isNotBlank(filter))
			parmMap = new Gson().fromJson(filter, new TypeToken<Map<String,Object>>() {}.getType());
		
		// Options are already cached, so true tells the caller to read cb.optMap and nothing is
		// queried again.
		if(cb.cacheable && cb.optMap!=null) {
			return true;
		}

		if(cb.sql != null){
			SsLog.print("codebook sql data:"+cb.name);
			return loadCbOptBySql(optMap, tipSet, cb, parmMap, request);
		}
		
		if(StringUtils.isNotBlank(cb.cfgName)){
			SsLog.print("codebook config data:"+cb.name);
			return loadCbOptByCfg(optMap, tipSet, cb, parmMap, request);
		}
		
		if(cb.serv != null){
			SsLog.print("codebook Service data:"+cb.name);
			Map<Integer,Map<String,String>> dataMap = rdCbOptByServ(cb.serv, parmMap, request);
			if(dataMap!=null && !dataMap.isEmpty()){
				// Only the entry under CbC.MAP_optKeyVal is used, and the service result is never
				// cached. A null or empty result leaves optMap unchanged.
				optMap.putAll(dataMap.get(CbC.MAP_optKeyVal));
				return false;
			}else
				return false;
		}
		
		// With no dynamic source, true sends the caller to the options already held in cb.optMap.
		SsLog.print("codebook static data:"+cb.name);
		return true;
	}

	/**
	 * Builds the final SQL from cb.sql in four steps: filter values, then request or session
	 * values, then optional where blocks, then the ordering. It then runs the query and maps
	 * cb.codeFieldName to cb.descFieldName for each row, keeping row order.
	 */
	private static boolean loadCbOptBySql(Map<String,String> optMap, Set<String> tipSet, CbB cb, Map<String,Object> sqlParamMap, HttpServletRequest request) throws Exception{
		try(Db gdba=Db.makeConn()) {
			
			SqlCmd sqlCmd = new SqlCmd(cb.sql); // 比如 SELECT jlztm AS ztm, mc AS ztmc FROM jlzt order by jlztm
			StringBuilder sql = new StringBuilder(sqlCmd.cmd);
			sqlCmd.init("");
			//如果code top 有传值参数
			if(sqlParamMap!=null){
				for(Entry<String, Object> parm : sqlParamMap.entrySet()) {
					String paramName = parm.getKey();
					Object paramValue = parm.getValue();
					// For a name the command does not declare, the value still binds when exactly
					// one parameter exists. For example, {"id":5} against a single :code binds 5
					// to code; with more parameters the entry is dropped.
					if(sqlCmd.parmMap.get(paramName)==null) {
						// 怕你写错了名字，但是，如果只有一个，那还是凑和用吧
						if(sqlCmd.parmMap.size() == 1) {
							SqlParmB sp = (SqlParmB) sqlCmd.parmMap.values().toArray()[0];
							paramName = sp.name;
						} else {
							continue;
						}
					}
					
						sqlCmd.refreshParm(paramName, paramValue);
				}
			}
			
			//根据request里面Attr属性及session属性，看其与cb里的parm是否对应上，对应上就写入参数值
			if(request!=null){
				
				for(SqlParmB parm : sqlCmd.parmMap.values()) {
					String paramName = parm.name;
					// Values from the filter take precedence, so request data never overwrites a
					// name the caller supplied.
					if(sqlParamMap != null && sqlParamMap.containsKey(paramName)) {
						continue;
					}
					Object value=null;
					if(parm.scopeAtr!=null) {
						// Scope 1 reads a request attribute and scope 2 a session attribute; any
						// other scope leaves the parameter as it was.
						if(parm.scope == 1) {
							value = request.getAttribute(parm.scopeAtr);
						} else if(parm.scope == 2) {
							value = SqlCmd.rdSessAtr(request.getSession(), parm.scopeAtr);
						}
					}

					if(value!=null) {
						// 重刷一遍sqlCmd中的该参数
						sqlCmd.wrParmByType(parm.name, value, parm.type);
					}
				}
				
				//根据传过来的enablesqlwhere标识判断是否渲染where sql
				if (request.getAttribute("enablesqlwhere")!=null&&"1".equals(request.getAttribute("enablesqlwhere").toString())) {
					// Only where blocks whose key ends in "Where" and which have exactly one
					// parameter are considered, and each is appended only when SqlU.wrWhereParm
					// reports its value was written.
					for(Entry<String, SqlWhereB> entry : sqlCmd.whereMap.entrySet()) {
						SqlWhereB where = entry.getValue();
						if(entry.getKey().endsWith("Where")
								&& where.parmList.size() == 1
								&& SqlU.wrWhereParm(sqlCmd, where.parmList, sqlParamMap, request)) {
							sql.append(" ").append(where.cmd);
						}
					}
				}
				
			}

			//SQLcmd 里面是否存在排序 
		    if(sqlCmd.orderList != null && !sqlCmd.orderList.isEmpty()) {
		    	for(int i=0; i<sqlCmd.orderList.size(); i++){
		    		SqlOrderB order = sqlCmd.orderList.get(i);
		    		// Example: orders [a ascending, b descending] append " order by a  , b desc".
		    		sql.append(i==0?" order by ":" , ").append(order.fieldName).append(order.isAsc?" ":" desc");
		    	}
		    }
		    
			// cd 没有做特殊处理的话 返回字段应该有code 和 desc 
			sqlCmd.init(sql.toString());
			
			SsLog.print("查 codebook：" + sqlCmd.doCmd);
			
			List<Map<String, Object>> mapList = gdba.doSelMapListByC(sqlCmd);
			//如果该选项要从另一个码本中导出
			if(StringUtils.isNotBlank(cb.nameCbName)) {
				// Replaces each row's description column with labels from the codebook named by
				// nameCbName before the rows are mapped.
				transOptCb(mapList, cb);
			}
			if(cb.cacheable) {
				// A fresh LinkedHashMap replaces any earlier cache, and the caller's optMap stays
				// empty on this path.
				cb.optMap = new LinkedHashMap<String,String>();
				for(Map<String,Object> colDataMap : mapList){
					// A null code column becomes the key "null", and a description column that is
					// not a String throws ClassCastException.
					String code = String.valueOf(colDataMap.get(cb.codeFieldName));
					String desc = (String) colDataMap.get(cb.descFieldName);
					cb.optMap.put(code, desc);
				}
				return true;
			} else {
				for(Map<String,Object> colDataMap : mapList){
					String code = String.valueOf(colDataMap.get(cb.codeFieldName));
					String desc = (String) colDataMap.get(cb.descFieldName);
					optMap.put(code, desc);
				}
			}
			return false;
		} catch(Exception e){
			// The error is logged and rethrown, so the caller sees the original exception.
			log4j.error("CbU.rdBySql( 异常",e);
			throw e;
		}
	}
	
	/**
	 * Reads the static AppB field named cfgName and copies its values into either cb.optMap or the
	 * caller's map. An unknown field name throws NoSuchFieldException to the caller.
	 */
	private static boolean loadCbOptByCfg(Map<String,String> optMap, Set<String> tipSet, CbB cb, Map<String,Object> sqlParamMap, HttpServletRequest request) throws Exception{
		//按cb.cfgName从AppB中反射取配置Map
		Field field = AppB.class.getDeclaredField(cb.cfgName);
	    Map<?,?> targetMap = (Map<?,?>) field.get(AppB.class);
	    
	    if(cb.cacheable) {
	    	cb.optMap = new LinkedHashMap<String,String>();
	    	loadCbOptByMap(cb.optMap, tipSet, targetMap);
	    	return true;
	    } else
	    	loadCbOptByMap(optMap, tipSet, targetMap);
	    
	    return false;
	}
	/**
	 * Each value must declare fields called name and desc itself, because getDeclaredField ignores
	 * inherited fields. A value lacking them is logged and skipped, and the other values still
	 * load.
	 */
	private static void loadCbOptByMap(Map<String,String> optMap, Set<String> tipSet, Map<?,?> targetMap){
	    targetMap.values().forEach(bean -> {
			try {
				Field nameField = bean.getClass().getDeclaredField("name");
				Field descField = bean.getClass().getDeclaredField("desc");
				optMap.put((String) nameField.get(bean), (String) descField.get(bean));
			} catch (NoSuchFieldException | IllegalAccessException e) {
				log4j.error("CbU.rdCfgMap( 异常",e);
			}
		});
	}

	/**
	 * Instantiates the service class through its no-argument constructor. It writes the configured
	 * parameters first and the filter parameters second, so for the same name the filter value is
	 * written last. Then it invokes the named method. Any failure is logged and null is returned.
	 */
	private static Map<Integer,Map<String,String>> rdCbOptByServ(ServB service, Map<String,Object> parmMap, HttpServletRequest request){
		
		String className = service.clazzName;
		String funcName = service.methodName;
		SsLog.print(service.name+":"+className+"..."+funcName);
		 
		try{
			Class<? extends Serv> servClass = (Class<? extends Serv>) Class.forName(className);
			Serv servInst = servClass.getDeclaredConstructor().newInstance();
			
			//功能单元parm
			for(Entry<String,String> parm : service.parmMap.entrySet())
				ServU.wrMethodParm(servClass,servInst, parm.getKey(), parm.getValue());
			
			//url请求parm
			if(parmMap != null)
				for(Entry<String,Object> parm : parmMap.entrySet())
					ServU.wrMethodParm(servClass,servInst, parm.getKey(), parm.getValue());
			
			// The call is marked local and given no response object, so the method can only read
			// the request.
			servInst.req = request;
			servInst.resp = null;
			servInst.isRmt =false;
			@SuppressWarnings({ "unchecked" })
			Map<Integer,Map<String,String>> returnObj = (Map<Integer,Map<String,String>>) ServU.runMethod(servInst, funcName, null, false);
			
			return returnObj;
		}catch (Exception e){
			log4j.error("CbU.rdByServ( 异常",e);
		}
		
		return null;
	}
	
	/**
	 * 翻译码表
	 */
	public static String transCb(String code, String cbName)throws Exception {
		
		// The code "0" always translates to an empty string.
		if("0".equals(code))
			return "";
		
		CbB cb = AppB.cbMap.get(cbName);
		
		return transCbByC(code, cb);
	}
	/**
	 * Lookup order: own cache, then the transCb cache, then the transCfg map, then a database
	 * query by transObj or objName. A code missing from the own cache falls through to the next
	 * source. Misses return "(没找到 code )".
	 */
	public static String transCbByC(String code, CbB cb) throws Exception {
		if("0".equals(code))
			return "";
		
		if(cb.cacheable) {
			if( cb.optMap != null){
				if(cb.optMap.containsKey(code)){
					return cb.optMap.get(code);
				}
			} else {
				Map<String, String> optMap = new LinkedHashMap<String, String>();
				// A true result means the options went into cb.optMap, so the local map is swapped
				// for it.
				if(CbU.loadCbOpt(optMap, null, cb, null, null))
					optMap = cb.optMap;
				
				if(optMap.containsKey(code)){
					return optMap.get(code);
				}
			}
		}
		
		// A cacheable transCb ends the lookup: a miss there returns the not-found text without
		// querying the database.
		if(cb.transCb!=null && cb.transCb.cacheable) {
			if(cb.transCb.optMap!=null)	{
				if(cb.transCb.optMap.containsKey(code)){
					return cb.transCb.optMap.get(code);
				}
				return "(没找到 "+code+" )";
			} else {
				Map<String, String> optMap = new LinkedHashMap<String, String>();
				if(CbU.loadCbOpt(optMap, null, cb.transCb, null, null))
					optMap = cb.transCb.optMap;
				
				if(optMap.containsKey(code)){
					return optMap.get(code);
				}
				return "(没找到 "+code+" )";
			}
		} else if(cb.transCfg!=null){
	        try {
				Field field = AppB.class.getDeclaredField(cb.transCfg);
				Map<?,?> targetMap = (Map<?,?>) field.get(AppB.class);
				// The config map is keyed by code, and the label is the desc field of the matching
				// value.
				Object obj = targetMap.get(code);
				if(obj == null) 
					return "(没找到 "+code+" )";
				
	            Field descField = obj.getClass().getDeclaredField("desc");
	            return (String) descField.get(obj);
				
			} catch (NoSuchFieldException | IllegalAccessException e) {
				log4j.error("CbU.transCb( 异常",e);
				return "*** 反射操作失败 ***";
			}
		}
		try(Db gdba=Db.makeConn()) {
			
			if(cb.transObj != null) { // 此处有性能损失
				SsLog.print("翻译码本：transObj = "+cb.transObj.name);
				SqlCmd transCmd = new SqlCmd("select "+cb.transObj.nameField.name+" from "+cb.transObj.tabName+" where "+cb.transObj.idName+"=:code");
				transCmd.wrStrParm("code", code);
				gdba.doSelByC(transCmd);
				// Exactly one row is required; zero or several rows both yield the not-found text.
				if(gdba.rowNum==1)
					return gdba.rdStrCol(cb.transObj.nameField.name);
				else
					return "(没找到 "+code+" )";
			}
			
			ObjB obj = AppB.objMap.get(cb.objName);
			if(obj==null){
				SsLog.print("翻译码本：没找到对象 "+cb.objName+"，当成码本表");
				// Without an object definition, objName is used as a table with a label column mc
				// and code column objName+"m". For example, jlzt gives select mc from jlzt where
				// jlztm=:code.
				SqlCmd cmd = new SqlCmd("select mc from "+cb.objName+" where "+cb.objName+"m=:code");
				cmd.wrStrParm("code", code);
				gdba.doSelByC(cmd);
				if(gdba.rowNum==1)
					return gdba.rdStrCol("mc");
				else
					return "(没找到 "+code+" )";
			} else {
				SsLog.print("翻译码本：obj = "+cb.objName);
				SqlCmd cmd = new SqlCmd("select "+obj.nameField.name+" from "+obj.tabName+" where "+obj.idName+"=:code");
				cmd.wrStrParm("code", code);
				gdba.doSelByC(cmd);
				if(gdba.rowNum==1)
					return gdba.rdStrCol(obj.nameField.name);
				else
					return "(没找到 "+code+" )";
			}
		} catch(SQLException e){
			log4j.error("CbU.transCb( 异常",e);
			// SQLException is wrapped unchecked; other exceptions pass through as declared.
			throw new RuntimeException(e);
		}
	}
	/**
	 * 从另一个码本表中翻译码本选项
	 */
	public static void transOptCb(List<Map<String,Object>> optList, CbB cb)throws Exception {
		
		// Loads the options of the codebook named nameCbName, using its cache when loadCbOpt
		// returns true. It then overwrites each row's description column with the matching label.
		// A code missing there sets the description to null.
		CbB nameCb = AppB.cbMap.get(cb.nameCbName);
		Map<String, String> nameCbOptMap = new LinkedHashMap<String, String>();
		if(CbU.loadCbOpt(nameCbOptMap, null, nameCb, null, null))
			nameCbOptMap = nameCb.optMap;
		
		for(Map<String, Object> colDataMap : optList){
			String code = String.valueOf(colDataMap.get(cb.codeFieldName));
			colDataMap.put(cb.descFieldName, nameCbOptMap.get(code));
		}
	}
	
	
}
