/*
 * Fills a SqlCmd's parameters from one WHERE block's parameter list and decides whether that block
 * applies.
 */
package ss.db;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * SqlCmd对象的实用方法
 */
public class SqlU {

	/**
	 * 为SQL中的WHERE子句命令配置参数
	 * @param sqlCmd SQL命令对象
	 * @param sqlWhereParamList WHERE SQL语句的参数列表
	 * @param paramMap 参数动态信息
	 * @param request Http请求
	 * @return 是否需要该WHERE子句的SQL语句
	 */
	public static boolean wrWhereParm(
			SqlCmd sqlCmd, List<SqlParmB> sqlWhereParamList, 
			Map<String, Object> paramMap,
			HttpServletRequest request) {

		// Scope 2 reads the session through SqlCmd.rdSessAtr and writes a found value at once;
		// scope 1 prefers a non-null paramMap entry over the request parameter, and "-1" counts as
		// no value.
		boolean needThisWhereSqlStatement = true;

		for (SqlParmB param : sqlWhereParamList) {
			Object value = null;
			//1:参数来自SqlArgs或Request请求
			//2：参数来自session作用域范围
			if (param.scope == 2 && request != null) {
				value = SqlCmd.rdSessAtr(request.getSession(), param.scopeAtr);
				//一定要从session里面获取到参数才给参数赋值
				if (value != null) {
					sqlCmd.wrParmByType(param.name, value, param.type);
				}
			}else if (param.scope == 1) {
				//参数为动态条件(WHERE语句)
				if(paramMap != null && paramMap.get(param.name) != null){
					value = paramMap.get(param.name);
				}else if (request != null) {
					value = request.getParameter(param.name);
				}
				if (value != null && value.toString().equals("-1")) {
					value = null;
				}
			}

			if (param.nullable) {	//如果参数允许为空，则直接赋值
				param.val = value;
			} else {
				//如果参数不允许为空则需要判断值是否为空，只有在参数值为空的情况，
				//并且该WHERE语句不允许参数为空的情况下，才最后false。
				if (value != null && StringUtils.isNotBlank(value.toString())) { 
					param.val = value;
				}else{	//value为空，且不允许被设置成空值
					//假设其中的一个参数没有设置参数值（或默认值），就不使用这个WHERE子句
					if (param.val == null || StringUtils.isBlank(param.val.toString())) {
						needThisWhereSqlStatement = false;
					}
				}
			}
		}

		// Values go into sqlCmd only when every parameter passed, so a dropped block changes
		// nothing beyond the scope 2 writes above.
		if (needThisWhereSqlStatement) {
			for (SqlParmB param : sqlWhereParamList) {
				sqlCmd.wrParmByType(param.name, param.val, param.type);
			}
		}
		return needThisWhereSqlStatement;
	}

}
