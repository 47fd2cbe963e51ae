/*
 * Holds one SQL statement with named parameters and the values bound to them. init rewrites each
 * :name to ?, listing names in placeholder order in parmNameList and keeping one SqlParmB per
 * distinct name in parmMap. The wr*Parm methods then set each parameter's type code and converted
 * value, either directly or through wrParmByType and refreshParm, which dispatch on that code.
 * copySqlB and the SqlB constructor share their collections with a serializable bean, while
 * copySqlCmd builds new parameter, where and order objects.
 */
package ss.db;

import jakarta.servlet.http.HttpSession;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.cmn.str.StrU;

public class SqlCmd {
	/**
	 * Group 2 is the name, which must start with a letter, so :POSITION_ID matches while a literal
	 * such as '10:30' does not.
	 */
	private static final String REG_SQL_PARM = "(:)([a-zA-Z]+\\w*)";// sql语句中解析命名参数的正则表达式

	public String cmd ;//实际要执行的sql语句
	public String doCmd = "";//最后经过解析的供PreparedStatement执行的sql
	//参数map,key:参数名字，如：级联时的参数 POSITION_ID
	public Map<String,SqlParmB> parmMap = new HashMap<String,SqlParmB>();	//保存Sql命令行中的参数
	public List<String> parmNameList = new ArrayList<String>();	//按?的顺序存放参数名，重复的参数各占一位
	public List<String> nullParmList = null;//存放Sql语句中的is null 的字段名字列表
	//key where sql编号
	public Map<String, SqlWhereB> whereMap = new HashMap<String,SqlWhereB>();		//多个where sql语句
	public List<SqlOrderB> orderList = new ArrayList<SqlOrderB>();	//排序的字段列表
	public String name;	//命令的名字，不是SQL语句

	private static final Logger log4j = LogManager.getLogger(SqlCmd.class);

	/**
	 * A parameter created here gets idx 0, since only init assigns placeholder positions; null and
	 * blank strings such as "  " are stored as null.
	 */
	public void wrStrParm(String paramName, Object value) {
		SqlParmB param = parmMap.get(paramName);
		if (param == null) {
			param = new SqlParmB();
			param.idx = 0;
			param.name = paramName;
			parmMap.put(param.name, param);
		}
		param.type = 1;
		if (value == null|| isBlankStr(value)) {
			param.val = null;
		} else {
			param.val = value.toString();
		}
	}

	/**
	 * A value whose class maps to code 2 in DbC.parmTypeMap is kept as is; anything else goes
	 * through Integer.valueOf on its text, so "42" becomes 42 while "4.2" or "abc" throws
	 * NumberFormatException.
	 */
	public void wrIntParm(String paramName, Object value) {
		SqlParmB param = parmMap.get(paramName);
		if (param == null) {
			param = new SqlParmB();
			param.idx = 0;
			param.name = paramName;
			parmMap.put(param.name, param);
		}
		param.type = 2;
		if (value == null || isBlankStr(value)) {
			param.val = null;
		} else {
			Class<? extends Object> valueClass = value.getClass();
			Integer mapingTypeObj = DbC.parmTypeMap.get(valueClass);
			if (mapingTypeObj != null && mapingTypeObj == 2) {
				param.val = value;
			} else {
				param.val = Integer.valueOf(value.toString());
			}
		}
	}

	/**
	 * Same scheme as wrIntParm with Long.valueOf, so "9000000000" is accepted although it exceeds
	 * the int range.
	 */
	public void wrLongParm(String paramName, Object value) {
		SqlParmB param = parmMap.get(paramName);
		if (param == null) {
			param = new SqlParmB();
			param.idx = 0;
			param.name = paramName;
			parmMap.put(param.name, param);
		}
		param.type = 3;
		if (value == null|| isBlankStr(value)) {
			param.val = null;
		} else {
			Class<? extends Object> valueClass = value.getClass();
			Integer mapingTypeObj = DbC.parmTypeMap.get(valueClass);
			if (mapingTypeObj != null && mapingTypeObj == 3) {
				param.val = value;
			} else {
				param.val = Long.valueOf(String.valueOf(value));
			}
		}
	}

	/**
	 * No conversion is attempted: only classes mapped to 7 are accepted, and any other non-blank
	 * value throws RuntimeException naming its class.
	 */
	public void wrDateParm(String paramName, Object value) {
		SqlParmB param = parmMap.get(paramName);
		if (param == null) {
			param = new SqlParmB();
			param.idx = 0;
			param.name = paramName;
			parmMap.put(param.name, param);
		}
		param.type = 7;
		if (value == null|| isBlankStr(value)) {
			param.val = null; 
		} else {
			Class<? extends Object> valueClass = value.getClass();
			Integer mapingTypeObj = DbC.parmTypeMap.get(valueClass);
			if (mapingTypeObj != null && mapingTypeObj == 7) {
				param.val = value;
			} else {
				String errMsg = "SqlCmd.wrDateParm() 方法出错：传入的参数类型 "+valueClass.getName()+ " 不能转换为日期类型";
				throw new RuntimeException(errMsg);
			}
		}
	}

	/**
	 * A Long is tested before the type map and taken as epoch milliseconds for a new Timestamp;
	 * otherwise the class must map to 6 or a RuntimeException is thrown.
	 */
	public void wrTimeParm(String paramName, Object value) {
		SqlParmB param = parmMap.get(paramName);
		if (param == null) {
			param = new SqlParmB();
			param.idx = 0;
			param.name = paramName;
			parmMap.put(param.name, param);
		}
		param.type = 6;
		if (value == null|| isBlankStr(value)) {
			param.val = null;
		} else {
			Class<? extends Object> valueClass = value.getClass();
			Integer mapingTypeObj = DbC.parmTypeMap.get(valueClass);
			if (valueClass == Long.class) {//当来源是long时候，需要转成java.sql.Timestamp对象
			//long 不会自动转型成Timestamp对象，因为Timestamp extends java.util.Date
				long longValue = Long.parseLong(value.toString());
				param.val = new Timestamp(longValue);//将时间转型成目前类型
			} else if (mapingTypeObj != null && mapingTypeObj == 6) {
				param.val = value;
			} else {
				String errMsg = "SqlCmd.wrTimeParm( 方法出错：传入的参数类型 "+valueClass.getName()+ " 不能转换为时间型";
				throw new RuntimeException(errMsg);
			}
		}
	}

	/**
	 * Unmapped values are parsed from their text, so "1.5" becomes 1.5f.
	 */
	public void wrFltParm(String paramName, Object value) {
		SqlParmB param = parmMap.get(paramName);
		if (param == null) {
			param = new SqlParmB();
			param.idx = 0;
			param.name = paramName;
			parmMap.put(param.name, param);
		}
		param.type = 4;
		if (value == null|| isBlankStr(value)) {
			param.val = null;
		} else {
			Class<? extends Object> valueClass = value.getClass();
			Integer mapingTypeObj = DbC.parmTypeMap.get(valueClass);
			if (mapingTypeObj != null && mapingTypeObj == 4) {
				param.val = value;
			} else {
				param.val = Float.valueOf(value.toString());
			}
		}
	}

	/**
	 * The double counterpart of wrFltParm.
	 */
	public void wrDblParm(String paramName, Object value) {
		SqlParmB param = parmMap.get(paramName);
		if (param == null) {
			param = new SqlParmB();
			param.idx = 0;
			param.name = paramName;
			parmMap.put(param.name, param);
		}
		param.type = 5;
		if (value == null|| isBlankStr(value)) {
			param.val = null;
		} else {
			Class<? extends Object> valueClass = value.getClass();
			Integer mapingTypeObj = DbC.parmTypeMap.get(valueClass);
			if (mapingTypeObj != null && mapingTypeObj == 5) {
				param.val = value;
			} else {
				param.val = Double.valueOf(value.toString());
			}
		}
	}

	/**
	 * Stored as integer type 2: true becomes 1, false 0, null stays null.
	 */
	public void wrBoolParm(String paramName, Boolean value) {
		if (value == null) {
			wrIntParm(paramName, null);
		} else {
			wrIntParm(paramName, value ? 1 : 0);
		}
	}

	public SqlCmd(){
	}

	/**
	 * Parses at once, so doCmd and parmNameList are ready before values are written.
	 */
	public SqlCmd(String nameSql){
		this();
		init(nameSql);
	}

	//直接参考SqlB实体来构造SqlCmd对像
	public SqlCmd(SqlB bean) {
		// Assigned by reference, so this command and the bean share the same maps and lists; a
		// value written here also changes the bean.
		this.cmd = bean.cmd;
		this.doCmd = bean.doCmd;
		this.parmMap = bean.parmMap;
		this.parmNameList = bean.parmNameList;
		this.name = bean.name;
		this.whereMap = bean.whereMap;
		this.orderList = bean.orderList;
	}

	//返回一个可被序列化的Bean : SqlB
	public SqlB copySqlB() {
		// Like the SqlB constructor, the bean shares this command's collections instead of holding
		// copies.
		SqlB bean = new SqlB();
		bean.cmd = this.cmd;
		bean.doCmd = this.doCmd;
		bean.parmMap = this.parmMap;
		bean.parmNameList = this.parmNameList;
		bean.name = this.name;
		bean.whereMap = this.whereMap;
		bean.orderList = this.orderList;
		return bean;
	}

	/**
	 * A blank sql only sets cmd and leaves doCmd and parmNameList as they were.
	 */
	public void init(String sql) {
		cmd = sql;
		if (StringUtils.isBlank(sql)) {
			return;
		}

		int paramCount = 0;//参数数量
		// parmMap is not cleared, so parameters from an earlier call or earlier writes keep their
		// type and value.
		parmNameList = new ArrayList<String>();

		@SuppressWarnings("unchecked")
		ArrayList<String> placeholders = (ArrayList<String>) StrU.findMatch(sql, REG_SQL_PARM, 2);
		// Example: for a = :ID or b = :ID and c = :NAME, parmNameList becomes [ID, ID, NAME], ID
		// ends with idx 2 (its last occurrence) and NAME with idx 3.
		for (String placeHolder : placeholders) {
			paramCount++;
			parmNameList.add(placeHolder);
			//先找是否已存在该参数
			SqlParmB param = parmMap.get(placeHolder);
			if (param == null) {
				param = new SqlParmB();
				param.idx = paramCount;
				param.name = placeHolder;
				param.type = 1;//默认是string类型,之后会决定当参数值改变时，应该转换成哪种数据类型
				parmMap.put(param.name, param);
			} else {
				//已经存在该参数(可能有重复参数)
				param.idx = paramCount;//修改成实际Parm在替换成?后的顺序。
			}
		}
		// Replacing the whole match including the colon leaves one ? per entry of parmNameList,
		// keeping that list aligned with PreparedStatement positions.
		sql = sql.replaceAll(REG_SQL_PARM, "?");
		doCmd = sql;
	}

	//更新一个已存在的参数的值，参数不存在时抛出异常
	public void refreshParm(String paramName, Object value) {
		SqlParmB sqlParam = parmMap.get(paramName);
		if (sqlParam == null) {
			throw new RuntimeException("SqlCommandImpl.setExistParamValue方法异常，参数"+paramName+"之前在SqlCommandImpl中没被设置过！");
		}
		// Converts with the stored type, e.g. a type 2 parameter refreshed with "7" holds Integer
		// 7.
		wrParmByType(paramName, value, sqlParam.type);
	}

	//根据参数类型来调用对应的设置参数方法
	public void wrParmByType(String paramName,Object value, int paramType) {

		// Each code matches the type the corresponding wr*Parm method assigns; any other code
		// leaves the parameter untouched.
		switch(paramType) {
		case 1:
			wrStrParm(paramName, value);
			break;
		case 2:
			wrIntParm(paramName, value);
			break;
		case 3:
			wrLongParm(paramName, value);
			break;
		case 4:
			wrFltParm(paramName, value);
			break;
		case 5:
			wrDblParm(paramName, value);
			break;
		case 6:
			wrTimeParm(paramName, value);
			break;
		case 7:
			wrDateParm(paramName, value);
			break;
		default:
			break;
		}

	}

	/**
	 * With three or more dot-separated parts, the first two form the session key and each later
	 * part names a getter: A.B.dept.name reads attribute A.B, then calls getDept() and getName().
	 * With one or two parts the whole name is looked up directly.
	 */
	public static Object rdSessAtr(HttpSession session, String attrName){
		Object value = null;
		String[] scopeNames = attrName.split("\\."); // 返回数据如:[CURRENT_LOGIN_USER, userName]
		if (scopeNames.length > 2) {
			Object obj = session.getAttribute(scopeNames[0] + "." + scopeNames[1]); // 获得属性名，如:CURRENT_LOGIN_USER.userName 得到该名称实体中的属性值userName，如:OAP_USER.userName
			// Any failure, including a null object along the path, is only logged; value is set at
			// the last step alone, so null is returned.
			try{
				for(int i = 2; scopeNames.length > i ; i ++){
					if((i) == scopeNames.length - 1){
						Method targetMethod = obj.getClass().getDeclaredMethod("get" + Character.toUpperCase(scopeNames[i].charAt(0)) + scopeNames[i].substring(1));
						targetMethod.setAccessible(true);
						value = targetMethod.invoke(obj); // 得到最后属性的实际值
					}else{
						Method targetMethod = obj.getClass().getDeclaredMethod("get" + Character.toUpperCase(scopeNames[i].charAt(0)) + scopeNames[i].substring(1));
						targetMethod.setAccessible(true);
						obj = targetMethod.invoke(obj);
					}
				}
			}catch(Exception e){
				log4j.error("SqlCmd.rdSessAtr() 异常", e);
			}
		} else {
			value = session.getAttribute(attrName);
		}
		return value;

	}

	/**
	 * Only String instances count as blank; null and other types return false.
	 */
	private boolean isBlankStr(Object obj) {
		if (obj == null) { return false; }
		if (obj.getClass() != String.class) { return false; }
		return StringUtils.isBlank(obj.toString());
	}

	/** 复制一个SqlCmd类的对象 */
	public SqlCmd copySqlCmd() {
		// The copy gets new parameter, where and order objects, so changing its values leaves the
		// source alone; parmNameList and the value objects are shared.
		SqlCmd sqlCmd = new SqlCmd();
		try {
			sqlCmd.doCmd = doCmd; // SQL语句

			//获取源SqlCmd的parms
			Map<String, SqlParmB> tempParmMap = new HashMap<String, SqlParmB>();
			for(Map.Entry<String, SqlParmB> entry : this.parmMap.entrySet()) {
				SqlParmB sParm = entry.getValue();
				SqlParmB parm = new SqlParmB();
				parm.idx = sParm.idx;
				parm.name = sParm.name;
				parm.type = sParm.type;
				parm.val = sParm.val;
				parm.scope = sParm.scope;
				parm.scopeAtr = sParm.scopeAtr;
				parm.nullable = sParm.nullable;
				tempParmMap.put(entry.getKey(), parm);
			}
			sqlCmd.parmMap = tempParmMap;//赋值给新的sqlCmd
			sqlCmd.parmNameList = parmNameList;

			//获取源sqlCmd的where clauses
			Map<String, SqlWhereB> tempWhereMap = new HashMap<String, SqlWhereB>();
			for(Map.Entry<String, SqlWhereB> entry : this.whereMap.entrySet()){
				SqlWhereB where = new SqlWhereB();
				where.name = entry.getValue().name;
				where.cmd = entry.getValue().cmd;
				List<SqlParmB> paramList = new ArrayList<SqlParmB>();
				for (SqlParmB param : entry.getValue().parmList) {
					SqlParmB tempParam = new SqlParmB();
					tempParam.name = param.name;
					tempParam.nullable = param.nullable;
					tempParam.scope = param.scope;
					tempParam.scopeAtr = param.scopeAtr;
					tempParam.type = param.type;
					tempParam.val = param.val;
					paramList.add(tempParam);
				}
				where.parmList = paramList;
				tempWhereMap.put(entry.getKey(), where);
			}
			sqlCmd.whereMap = tempWhereMap;//赋值给新的sqlCmd

			//获取源sqlCmd的orderBy
			if (this.orderList != null && !this.orderList.isEmpty()){
				sqlCmd.orderList = new ArrayList<SqlOrderB>();
				for (SqlOrderB _so : this.orderList){
					SqlOrderB orderBy = new SqlOrderB();
					orderBy.isAsc = _so.isAsc;
					orderBy.fieldName = _so.fieldName;
					sqlCmd.orderList.add(orderBy);
				}
			}
		} catch (Exception e) {
			// A failure midway is only logged, so the returned copy may be partly filled.
			log4j.error("SqlCmd.copySqlCmd() 异常", e);
		}
		return sqlCmd;
	}

}
