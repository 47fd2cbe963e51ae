/*
 * Serves object-picker option requests: it reads the picker settings from the HTTP request, looks
 * up either a view object or a codebook definition, and writes one ObjpResultB as JSON to the
 * response writer. Type 1 searches for options matching the typed text; type 2, or any type other
 * than 1 in the codebook branches, turns a single stored value into its display text. Cacheable
 * codebooks and codebooks without SQL are answered through CbU. Other codebooks get their SQL
 * extended with where clauses, bound parameters and an order by, and then run on the Db.
 * setSqlWhereParam binds one optional where clause and decides whether it is kept.
 */
package ss.objp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cb.CbB;
import ss.cb.CbU;
import ss.db.Db;
import ss.db.SqlB;
import ss.db.SqlCmd;
import ss.db.SqlOrderB;
import ss.db.SqlParmB;
import ss.db.SqlWhereB;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.serv.Serv;

/**
 * ObjectPicker服务
 */
public class ObjpServ extends Serv {
	/**
	 * Records exceptions before loadOptByA rethrows them.
	 */
	private static final Logger log4j = LogManager.getLogger(ObjpServ.class);

	/**
	 * ObjectPicker加载数据
	 */
	@SuppressWarnings("unchecked")
	public void loadOptByA() throws Exception {
		// Writer, Db and request all come from the Serv base class; a branch that has a result
		// writes exactly one JSON object to this writer and then returns.
		Writer writer = super.fetchWriter();
		Gson gson = new Gson();
		Db gdba = super.fetchDba();
		HttpServletRequest request = super.req;
		// A missing or non-numeric objectpickertype makes parseInt throw; the catch below logs the
		// exception and rethrows it.
		try {
			//参数
			int type = Integer.parseInt(request.getParameter("objectpickertype"));
			// A JSON object of strings; the keys used below are codebook, object and
			// cascadingLevel.
			String param = request.getParameter("objectpickerparam");
			String input = request.getParameter("objectpickerinput");
			String value = request.getParameter("objectpickervalue");
			// Only the exact text "1" turns search-all on, and only "0" turns dropdown off, so an
			// absent parameter leaves the dropdown on.
			boolean searchAll = "1".equals(request.getParameter("objectpickersearchAll"));
			boolean NOT_objectpickerdropdown = "0".equals(request.getParameter("objectpickerdropdown"));
			String filterField = request.getParameter("objectpickerfilterField");

			// Blanking the input makes the codebook branch skip its keyword clause, and the
			// view-object query searches with an empty middle in its like pattern.
			if (searchAll) {
				input = "";
			}
			//不下拉且输入为空时，返回空结果
			if (NOT_objectpickerdropdown && type == 1 && StringUtils.isBlank(input)) {
				// Returns before objectpickerparam is parsed, so that parameter is not needed for
				// this case; the field names are null.
				ObjpResultB r = new ObjpResultB(new LinkedHashMap<String, String>(), null, null);
				writer.write(gson.toJson(r));
				return;
			}

			//表达式
			Map<String, String> p = gson.fromJson(param, new TypeToken<Map<String, String>>() {
			}.getType());
			//码本
			String codebooks = p.get("codebook");
			//视图对象
			String viewObjectName = p.get("object");
			//级联，级联的话，可以取码本中的定义来加载
			String cascadingLevel = p.get("cascadingLevel");

			//上层（级联），用于码本的级联
			String upperValue = request.getParameter("upperValue");

			//没有码本的，走视图对象逻辑
			if (codebooks == null) {
				//视图对象对象
				ObjB viewobject = AppB.objMap.get(viewObjectName);
				// Stays null for any type other than 1 or 2, and then nothing is written.
				List<Map<String, Object>> rows = null;
				if (type == 1) {
					String objectId = viewobject.idName;
					String objectName = viewobject.nameField.name;
					// The input is bound as a named parameter and matched as a substring of the
					// name column; for example, input "ab" matches "xaby". Rows come back ordered
					// by name.
					String sql = "select " + objectId + "," + objectName + " from " + viewobject.tabName + " where " + objectName + " like('%'||:"
							+ objectName + "||'%') order by " + objectName;
					SqlCmd cmd = new SqlCmd(sql);
					cmd.wrStrParm(objectName, input);
					SsLog.print(cmd.doCmd);
					rows = gdba.doSelMapListByC(cmd);
				} else if (type == 2) {
					String objectId = viewobject.idName;
					String objectName = viewobject.nameField.name;
					String sql = "select " + objectId + "," + objectName + " from " + viewobject.tabName + " where " + objectId + "=:" + objectId;
					SqlCmd cmd = new SqlCmd(sql);
					// Type 2 binds the value as a long so that the row with that id is fetched.
					cmd.wrLongParm(objectId, value);
					rows = gdba.doSelMapListByC(cmd);
				}
				if (rows != null) {
					// A LinkedHashMap keeps the SQL row order; a repeated id keeps the last name,
					// and String.valueOf turns a null column into "null".
					Map<String, String> optMap = new LinkedHashMap<String, String>();
					for (Map<String, Object> row : rows) {
						optMap.put(String.valueOf(row.get(viewobject.idName)), String.valueOf(row.get(viewobject.nameField.name)));
					}
					writer.write(gson.toJson(new ObjpResultB(optMap, viewobject.idName, viewobject.nameField.name)));
				}
				return;
			}
			//码本对象
			CbB codebook = AppB.cbMap.get(codebooks);
			// An unknown codebook name is only logged, and the response stays empty.
			if (codebook == null) {
				SsLog.log("XXXXXXXX，没找到码本定义：" + codebooks);
				return;
			}
			//sql
			SqlB sqlb = codebook.sql;
			//如果是缓存的码本，就直接从内存里面取值就行了
			if (codebook.cacheable || sqlb == null) {
				Map<String, String> result = new LinkedHashMap<>();
				if (type == 1) {
					// If CbU.loadCbOpt returns true, the codebook's own optMap is sent instead of
					// the map that was passed in.
					if (CbU.loadCbOpt(result, null, codebook, param, request)) {
						result = codebook.optMap;
					}
				} else {
					String outputValue = CbU.transCbByC(value, codebook);
					result.put(value, outputValue);
				}
				ObjpResultB r = new ObjpResultB(result, codebook.codeFieldName, codebook.descFieldName);
				writer.write(gson.toJson(r));
				return;
			}
			//clone一份
			SqlCmd cmd = new SqlCmd(sqlb);
			String namesql = cmd.cmd;
			Map<String, SqlParmB> paramsList = cmd.parmMap;
			if (type == 1) {
				//查NAME
				StringBuilder sql = new StringBuilder(namesql);
				// qq collects the bound parameters first and receives its statement text only at
				// qq.init, after every clause and the order by have been appended to sql.
				SqlCmd qq = new SqlCmd();

				//根据码表条件加载
				if (cmd.whereMap != null) {
					// Typed text goes into a where clause named "keyword" if one exists;
					// otherwise, with no filterField, the only where clause of a single-clause
					// codebook is used, and the input is bound to each of its parameters.
					if (StringUtils.isNotBlank(input)) {
						if (cmd.whereMap.containsKey("keyword")) {
							sql.append(" ").append(cmd.whereMap.get("keyword").cmd);
							for (SqlParmB sqlparam : cmd.whereMap.get("keyword").parmList) {
								qq.wrStrParm(sqlparam.name, input);
							}
						} else if (StringUtils.isBlank(filterField)) {
							if (cmd.whereMap.keySet().size() == 1) {//不存在多个where条件的时候，就默认取条件
								for (Map.Entry<String, SqlWhereB> entry : cmd.whereMap.entrySet()) {
									sql.append(" ").append(entry.getValue().cmd);
									for (SqlParmB sqlparam : entry.getValue().parmList) {
										qq.wrStrParm(sqlparam.name, input);
									}
								}
							}
						}
					}

					//添加where的控制条件
					for (Map.Entry<String, SqlWhereB> entry : cmd.whereMap.entrySet()) {
						SqlWhereB where = entry.getValue();
						//只管where条件的，并且只有一个参数的，比如 name like 
						if (entry.getKey().endsWith("Where") && where.parmList.size() == 1) {
							if (setSqlWhereParam(qq, where.parmList, new HashMap<String, Object>(p), request)) {
								sql.append(" ").append(where.cmd);
							}
						}
					}

					//页面指定的过滤字段，取请求中对应的值作为码表的where条件
					if (StringUtils.isNotBlank(filterField)) {
						// filterField lists request parameter names separated by commas. For
						// example, with "dept,area", dept=5 and area blank, only the dept clause
						// is appended (if whereMap has that key) and area is logged.
						for (String x : filterField.split(",")) {
							String xvalue = request.getParameter(x);
							//如果filterField其中一个的值不为空，并且码表的where条件包含filterField，则加进过滤条件
							if (!StringUtils.isBlank(xvalue) && cmd.whereMap.containsKey(x)) {
								sql.append(" ").append(cmd.whereMap.get(x).cmd);
								for (SqlParmB sqlparam : cmd.whereMap.get(x).parmList) {
									qq.wrStrParm(sqlparam.name, xvalue);
								}
							} else {
								SsLog.print("filterField item \"" + x + "\" is null");
							}
						}
					}
				}

				//码本查询条件
				if (paramsList != null && !paramsList.isEmpty()) {
					// Each parameter's value is taken from the first source that applies: a preset
					// val, the session (scope 2), a non-blank request value, the cascading upper
					// value, or else the raw request value, which may be blank or null.
					for (SqlParmB sqlparam : paramsList.values()) {
						if (sqlparam.val != null) {
							qq.wrStrParm(sqlparam.name, sqlparam.val.toString());
						} else {
							if (sqlparam.scope == 2) {
								Object v = SqlCmd.rdSessAtr(request.getSession(), sqlparam.scopeAtr);
								qq.wrStrParm(sqlparam.name, v == null ? null : v.toString());
							} else if (StringUtils.isNotBlank(request.getParameter(sqlparam.name))) {
								qq.wrStrParm(sqlparam.name, request.getParameter(sqlparam.name));
							} else if (StringUtils.isNotBlank(cascadingLevel)) {//针对级联的码本加载
								if (StringUtils.isBlank(upperValue)) {//上层没值的话，那就=null
									// The text "=:name" is rewritten, for example "p=:up" to "p is
									// null"; the name is used as a regex, and nullParmList records
									// that it no longer needs binding.
									sql = new StringBuilder(sql.toString().replaceAll("=:" + sqlparam.name, " is null"));
									if (qq.nullParmList == null) {
										qq.nullParmList = new ArrayList<String>();
									}
									qq.nullParmList.add(sqlparam.name);
								} else {//上层有值
									qq.wrStrParm(sqlparam.name, upperValue);
								}
							} else {
								qq.wrStrParm(sqlparam.name, request.getParameter(sqlparam.name));
							}
						}
					}
				}

				//排序
				if (cmd.orderList != null && !cmd.orderList.isEmpty()) {
					for (int i = 0; i < cmd.orderList.size(); i++) {
						SqlOrderB order = cmd.orderList.get(i);
						// For example, [name asc, code desc] appends " order by name , code desc".
						sql.append(i == 0 ? " order by " : " , ").append(order.fieldName).append(order.isAsc ? " " : " desc");
					}
				}
				qq.init(sql.toString());
				SsLog.print("loadOpt：" + qq.doCmd);
				List<Map<String, Object>> result = gdba.doSelMapListByC(qq);
				// When nameCbName is set, the description values in the rows are translated
				// through CbU before the map is built.
				if (StringUtils.isNotBlank(codebook.nameCbName)) {
					CbU.transOptCb(result, codebook);
				}
				Map<String, String> optMap = new LinkedHashMap<String, String>();
				for (Map<String, Object> res : result) {
					optMap.put(String.valueOf(res.get(codebook.codeFieldName)), (String) res.get(codebook.descFieldName));
				}
				ObjpResultB r = new ObjpResultB(optMap, codebook.codeFieldName, codebook.descFieldName);
				writer.write(gson.toJson(r));
			} else {//按值翻译
				String outputValue = CbU.transCbByC(value, codebook);
				Map<String, String> result = new LinkedHashMap<>();
				result.put(value, outputValue);
				writer.write(gson.toJson(new ObjpResultB(result, codebook.codeFieldName, codebook.descFieldName)));
			}
		} catch (Exception e) {
			// The exception is rethrown after logging, so the caller sees the failure, and any
			// partial output already written stays in the writer.
			log4j.error("ObjpServ.loadOptByA() 异常", e);
			throw e;
		}
	}

	/**
	 * 设置参数
	 * @param sqlCmd
	 * @param sqlWhereParamList
	 * @param paramMap
	 * @param request
	 */
	private static boolean setSqlWhereParam(SqlCmd sqlCmd, List<SqlParmB> sqlWhereParamList, Map<String, Object> paramMap, HttpServletRequest request) {
		//是否需要这个where条件
		boolean needThisWhereSqlStatement = true;
		// Scope 2 reads the session and writes the value to sqlCmd at once; scope 1 looks in
		// paramMap, then the request, and treats "-1" as no value.
		for (SqlParmB param : sqlWhereParamList) {
			Object value = null;
			if (param.scope == 2 && request != null) {
				//session取值
				value = SqlCmd.rdSessAtr(request.getSession(), param.scopeAtr);
				if (value != null) {
					sqlCmd.wrParmByType(param.name, value, param.type);
				}
			} else if (param.scope == 1) {
				if (paramMap != null && paramMap.get(param.name) != null) {
					value = paramMap.get(param.name);
				} else if (request != null) {
					//request取值
					value = request.getParameter(param.name);
				}
				//某些参数传递过来的"-1"，要当做null来处理
				if (value != null && value.toString().equals("-1")) {
					value = null;
				}
			}
			//允许为空
			if (param.nullable) {
				// A nullable parameter stores whatever was found, null included, into val on the
				// SqlParmB itself.
				param.val = value;
			} else {//不允许为空
				// A blank value falls back to the existing val as the default; for example, "-1"
				// with no default drops the whole clause.
				if (value == null || !StringUtils.isNotBlank(value.toString())) {//值为null优先取默认值
					if (param.val == null || StringUtils.isBlank(param.val.toString())) {//默认值为null，那么就掐掉了
						//必须的参数需要去掉
						needThisWhereSqlStatement = false;
					}
				} else {//拿到值
					param.val = value;
				}
			}
		}
		// All parameters are written only when every required one has a value or a default.
		if (needThisWhereSqlStatement) {
			//放到执行环境当中去参数
			for (SqlParmB param : sqlWhereParamList) {
				sqlCmd.wrParmByType(param.name, param.val, param.type);
			}
		}
		return needThisWhereSqlStatement;
	}
}
