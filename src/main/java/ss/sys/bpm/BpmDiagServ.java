/*
 * Backs a web workflow designer for the process models loaded into AppB.bpmMap. Each handler reads
 * parameters from the inherited req. It then either sets request attributes and returns
 * "default_forward", or writes JSON or text straight to the response writer. Model files sit in
 * AppB.cfgBpmDir as name plus ".bpm.json" or ".jpdl.xml", and every file path here is built by
 * bpmPath. Each successful JSON save replaces AppB.bpmJsonMap with an empty map, and publishing
 * first rewrites the jPDL file, then passes it to Bpm.depBpm. The last three methods return
 * dropdown option maps stored under CbC.MAP_optKeyVal.
 */
package ss.sys.bpm;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import ss.AppB;
import ss.biz.BizB;
import ss.bpm.Bpm;
import ss.bpm.BpmB;
import ss.bpm.BpmEndCmdB;
import ss.bpm.BpmJsonB;
import ss.bpm.BpmKeyB;
import ss.bpm.BpmSubbpmB;
import ss.bpm.BpmTaskB;
import ss.bpm.BpmU;
import ss.cb.CbC;
import ss.cmn.file.FileU;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.dict.DictB;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.obj.ObjFieldB;
import ss.serv.Serv;

/**
 * Handlers depend on the request, writer, database handle and close() inherited from Serv.
 */
public class BpmDiagServ extends Serv {
	private static final Logger log4j = LogManager.getLogger(BpmDiagServ.class);

	/**
	 * Lists one row per displayed version of each model in the requested business, with keys
	 * fileName, desc and version, sorted by desc. If AppB.bizMap is empty the biz parameter is
	 * never read, business stays null and every model is skipped, so the list is empty.
	 */
	public String initBpmDiag() {
		HttpServletRequest request = req;
		List<Map<String, Object>> fileList = new LinkedList<>();
		Map<String, BizB> businessMap = AppB.bizMap;
		String business = null;
		if (!businessMap.isEmpty()) {
			request.setAttribute("businessMap", businessMap);
			business = request.getParameter("biz");
		}
		for (Map.Entry<String, BpmB> entry : AppB.bpmMap.entrySet()) {
			BpmB bpm = entry.getValue();
			// A blank business skips every model, and so does a model whose biz differs.
			if (StringUtils.isBlank(business) || !business.equals(bpm.biz)) {
				continue;
			}
			String bpm_desc = bpm.desc;
			if (bpm_desc == null) {
				SsLog.log("XXXXXXXX bpm_desc is null" + bpm.name);
				continue;
			}
			BpmJsonB json = BpmU.rdBpmJson(bpm.name);
			if (json == null) {
				continue;
			}
			String componentName = bpm.name;
			for (Map.Entry<Integer, Map<String, String>> atr : json.atrMap.entrySet()) {
				Map<String, String> value = atr.getValue();
				// Only the exact string "false" hides a version; an entry with no display key is
				// listed.
				if ("false".equals(value.get("display"))) {
					continue;
				}
				Map<String, Object> mm = new HashMap<>();
				mm.put("fileName", componentName);
				String name = value.get("name");
				// Example: an atrMap entry 2 with a blank name for a model described "Leave" gives
				// the row desc "Leave", version 2. Because of this fallback and the null check
				// above, desc is never null when the sort below calls toString.
				mm.put("desc", StringUtils.isBlank(name) ? bpm_desc : name);
				mm.put("version", atr.getKey());
				fileList.add(mm);
			}
		}
		fileList.sort((item1, item2) -> {
			String desc1 = item1.get("desc").toString();
			String desc2 = item2.get("desc").toString();
			return desc1.compareTo(desc2);
		});
		request.setAttribute("bpmxmlList", fileList);
		return "default_forward";
	}

	public String initJsonBpm() {
		HttpServletRequest request = req;
		// 读取文件名参数
		String componentName = request.getParameter("fileName");
		// bpmPath sits outside the try, so an invalid fileName ends the request with
		// IllegalArgumentException instead of empty attributes.
		String jsonPath = bpmPath(componentName, ".bpm.json");
		String jsonData = null;
		String modelData = null;
		// 设置参数
		List<Map<String, String>> setFieldList = new ArrayList<>();
		try {
			// The raw file is read before the model lookup, so a later failure still leaves
			// jsonData filled while modelData stays empty.
			jsonData = FileU.rdStr(jsonPath);
			BpmB bpm = AppB.bpmMap.get(componentName);
			Map<String, Object> jsMap = toJsMapByBpmB(bpm);
			BpmEndCmdB endCmd = bpm.endCmd;
			// The inner try keeps a failure while building setFieldList from stopping modelData
			// from being built. Rows added before the failure are kept.
			try {
				// 有字段赋值时(只遍历有码表的字段)
				if (endCmd != null) {
					// Keys have the form object.field, so "Doc.status" splits into object "Doc"
					// and field "status". A key with no dot throws out of the split and ends the
					// loop through the inner catch.
					for (String f : endCmd.fieldValMap.keySet()) {
						String obj = f.split("\\.")[0];
						String field = f.split("\\.")[1];
						ObjB vo = AppB.objMap.get(obj);
						ObjFieldB fx = vo.fieldMap.get(field);
						if (StringUtils.isBlank(fx.cbName)) {// 只取有码表的字段
							continue;
						}
						Map<String, String> t = new HashMap<>();
						t.put("objectDesc", vo.playDesc);
						t.put("fieldDesc", fx.desc);
						t.put("field", field);
						t.put("object", obj);
						t.put("codebook", fx.cbName);
						setFieldList.add(t);
					}
				}
			} catch (Exception e) {
				log4j.error("BpmServ.initJsonBpm() 异常", e);
			}
			modelData = new Gson().toJson(jsMap);
		} catch (Exception e) {
			log4j.error("BpmServ.initJsonBpm() 异常", e);
		}
		// The view always receives strings, with "" standing in for anything that failed to load.
		if (jsonData == null) {
			jsonData = "";
		}
		if (modelData == null) {
			modelData = "";
		}
		request.setAttribute("setFieldList", setFieldList);
		request.setAttribute("jsonData", jsonData);
		request.setAttribute("bpmcomponentData", modelData);
		request.setAttribute("fileName", componentName);

		return "default_forward";
	}

	/**
	 * Writes JSON holding dictionaryData, built from dictionary entries of type 2 or 5, and
	 * bmListData, built from a database query. Both go straight to the response, yet the method
	 * still returns "default_forward".
	 */
	public String initTaskAtr() throws Exception {
		HttpServletRequest request = req;
		Db gdba = super.fetchDba();
		// 获取流程模型文件名称
		String componentName = request.getParameter("fileName");
		List<BpmDiagHandlerRunB> result = new LinkedList<>();
		BpmB component = AppB.bpmMap.get(componentName);
		for (DictB dict : component.dictList) {
			if (dict.type != 2 && dict.type != 5) {
				continue;
			}
			BpmDiagHandlerRunB temp = new BpmDiagHandlerRunB();
			temp.type = dict.type;
			temp.name = dict.name;
			temp.desc = dict.desc;
			temp.playDesc = dict.playDesc;
			result.add(temp);
		}
		// A fixed query with no request input in it.
		String sql = "select BM.BMID,BM.DWID,BM.MC from BM,DW where BM.DWID=DW.DWID and DW.DWLBM=1 and BM.JLZTM in(51,22,25)";
		List<Map<String, Object>> bmList = gdba.doSelMapListByC(new SqlCmd(sql));
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("dictionaryData", result);
		resultMap.put("bmListData", bmList);
		super.fetchWriter().write(new Gson().toJson(resultMap));
		return "default_forward";
	}

	/**
	 * Writes a JSON array of the model's type 3 dictionary entries with their fork values, in
	 * dictList order.
	 */
	public String initDecAtr() throws IOException {
		HttpServletRequest request = req;
		// 获取流程模型文件名称
		String componentName = request.getParameter("fileName");
		List<BpmDiagDecRunB> result = new LinkedList<>();
		BpmB component = AppB.bpmMap.get(componentName);
		for (DictB dict : component.dictList) {
			if (dict.type != 3) {
				continue;
			}
			BpmDiagDecRunB temp = new BpmDiagDecRunB();
			temp.name = dict.name;
			temp.desc = dict.desc;
			temp.playDesc = dict.playDesc;
			temp.forkValList = dict.forkValList;
			result.add(temp);
		}
		super.fetchWriter().write(new Gson().toJson(result));
		return "default_forward";
	}

	/**
	 * Stores the posted jsonData text verbatim as the model's .bpm.json file and answers with a
	 * success or failure message. The cached JSON map is reset only after the write succeeds.
	 * bpmPath runs outside the try, so a bad name throws instead of answering failure.
	 */
	public void saveJsonBpm() throws IOException {
		HttpServletRequest request = req;
		// 读取文件名
		String componentName = request.getParameter("fileName");
		String jsonPath = bpmPath(componentName, ".bpm.json");
		SsLog.print(jsonPath);
		// 获取前台传过来得数据
		String jsonData = request.getParameter("jsonData");
		SsLog.print("获得数据:" + jsonData);
		Writer writer = super.fetchWriter();
		// 存文件
		try {
			FileU.wrStr(jsonPath, jsonData);
			AppB.bpmJsonMap = new HashMap<>();
			writer.write("保存成功");
		} catch (Exception e) {
			log4j.error("BpmServ.saveJsonBpm() 异常", e);
			writer.write("保存失败");
		}
	}

	/**
	 * Publishes a model. formatXML runs before the write, so XML that fails to parse throws and
	 * the existing .jpdl.xml file is left untouched. Bpm.depBpm then deploys the saved file and
	 * reports through the same writer.
	 */
	public void rlsBpm() throws Exception {
		HttpServletRequest request = req;
		Writer writer = super.fetchWriter();
		// 获取jpdl文件名
		String componentName = request.getParameter("fileName");
		String jpdlPath = bpmPath(componentName, ".jpdl.xml");
		SsLog.print("jpdl.xml：" + jpdlPath);
		// 获取页面传过来的数据
		String jpdlXML = request.getParameter("jpdlXML");
		SsLog.print("jpdlXML：" + jpdlXML);
		jpdlXML = formatXML(jpdlXML);
		FileU.wrStr(jpdlPath, jpdlXML);
		// 发布
		Bpm.depBpm(jpdlPath, writer);
	}

	/**
	 * Without a biz parameter the "info" view shows a prompt. With biz but a blank fileName the
	 * view is forwarded with no model attributes. Otherwise it gets the model's keys and the raw
	 * JSON text, which stays "" if the read fails.
	 */
	public String initBpmKey() throws Exception {
		HttpServletRequest request = req;
		// 获取参数
		String business = request.getParameter("biz");
		if (StringUtils.isBlank(business)) {
			request.setAttribute("msg", "请先选择 业务");
			return "info";
		}
		String componentName = request.getParameter("fileName");
		if (StringUtils.isNotBlank(componentName)) {
			List<Map<String, String>> codebookList = new LinkedList<>();
			for (BpmKeyB key : AppB.bpmMap.get(componentName).keyList) {
				Map<String, String> temp = new HashMap<>();
				temp.put("name", key.name);
				temp.put("desc", key.desc);
				temp.put("codebook", key.cbName);
				codebookList.add(temp);
			}

			String jsonData = "";
			try {
				jsonData = FileU.rdStr(bpmPath(componentName, ".bpm.json"));
			} catch (Exception e) {
				log4j.error("BpmServ.initBpmKey() 异常", e);
			}

			// 存值
			request.setAttribute("jsonData", jsonData);
			request.setAttribute("fileName", componentName);
			request.setAttribute("codebookList", codebookList);
		}
		return "default_forward";
	}

	public String editBpmKey() {
		HttpServletRequest request = req;
		// 获取参数
		String componentName = request.getParameter("fileName");
		String jsonPath = bpmPath(componentName, ".bpm.json");
		// version must be a decimal integer; any other text throws NumberFormatException, which
		// this method does not catch.
		int version = Integer.parseInt(request.getParameter("version"));
		// 读取流程模型
		List<BpmKeyB> codebook = AppB.bpmMap.get(componentName).keyList;
		// 读取配置文件json数据
		String jsonData = FileU.rdStr(jsonPath);
		// Parses the key data for this version out of the same text that is passed to the view as
		// jsonData.
		List<List<Map<String, String>>> json = BpmU.rdKeyListByKey(jsonData, version);
		// 拼装两个集合的数据
		List<Map<String, Object>> codebookList = combBpmAndJson(codebook, json);
		SsLog.print("codebookData" + new Gson().toJson(codebookList));
		// Reads the version's attributes from BpmU.rdBpmJson, not from the text read above, and
		// copies six of them into request attributes.
		Map<String, String> temp = BpmU.rdBpmJson(componentName).atrMap.get(version);
		request.setAttribute("inputName", temp.get("name"));
		request.setAttribute("inputDesc", temp.get("desc"));
		request.setAttribute("bgmbid", temp.get("bgmbid"));
		request.setAttribute("bgmbidList", temp.get("bgmbidList"));
		request.setAttribute("submitName", temp.get("submitName"));
		request.setAttribute("showName", temp.get("showName"));
		request.setAttribute("jsonData", jsonData);
		request.setAttribute("fileName", componentName);
		request.setAttribute("codebookList", codebookList);
		return "default_forward";
	}

	/**
	 * Pairs each model key with the first JSON group whose first entry has the same name. Example:
	 * keys a and b with groups [[{name:b}], []] give a with no data entry and b with that group.
	 * Output follows the model key order.
	 */
	private static List<Map<String, Object>> combBpmAndJson(List<BpmKeyB> component,
			List<List<Map<String, String>>> json) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (BpmKeyB bpmKey : component) {
			Map<String, Object> temp = new HashMap<>();
			temp.put("name", bpmKey.name);
			temp.put("desc", bpmKey.desc);
			temp.put("codebook", bpmKey.cbName);
			String keyName = bpmKey.name;
			for (List<Map<String, String>> data : json) {
				// The isEmpty check must come first, because get(0) on an empty group would throw.
				if (data.isEmpty() || !data.get(0).get("name").equals(keyName)) {
					continue;
				}
				temp.put("data", data);
				break;
			}
			result.add(temp);
		}
		return result;
	}

	/**
	 * Replaces only the objectKey member of the model's JSON file and keeps its other members.
	 * Because bpmPath sits inside this try, a bad name answers with the failure message.
	 */
	public void saveBpmKey() throws Exception {
		HttpServletRequest request = req;
		Writer writer = super.fetchWriter();
		try {
			// 获取参数
			String componentName = request.getParameter("fileName");
			if (StringUtils.isBlank(componentName)) {
				writer.write("没有保存");
				return;
			}
			String objectKeyData = request.getParameter("objectKey");
			SsLog.print(objectKeyData);
			// The posted value is parsed before the file is read, so malformed JSON fails before
			// anything is written.
			JsonElement objectKey = JsonParser.parseString(objectKeyData);
			String jsonPath = bpmPath(componentName, ".bpm.json");
			// 读取配置文件数据
			String json = FileU.rdStr(jsonPath);
			if (StringUtils.isBlank(json)) {
				// A blank or empty file starts from an empty object, so the first save creates
				// {"objectKey": ...}.
				json = "{}";
			}
			JsonObject data = JsonParser.parseString(json).getAsJsonObject();
			data.add("objectKey", objectKey);
			// 存文件
			SsLog.print(jsonPath);
			FileU.wrStr(jsonPath, data.toString());
			AppB.bpmJsonMap = new HashMap<>();
			writer.write("保存成功");
		} catch (Exception e) {
			writer.write("保存失败");
			log4j.error("BpmServ.saveBpmKey() 异常", e);
		}
	}

	/**
	 * Passes the data parameter to BpmU.toUrlByServStr and writes its result. On an exception only
	 * a log entry is made and nothing is written.
	 */
	public void transServStr() {
		HttpServletRequest request = req;
		try {
			String servicesStr = request.getParameter("data");
			SsLog.print("预先翻译：" + servicesStr);
			String result = BpmU.toUrlByServStr(servicesStr);
			super.fetchWriter().write(result);
		} catch (Exception e) {
			log4j.error("BpmServ.transServStr() 异常", e);
		}
	}

	/**
	 * Turns a loaded model into the nested map the designer reads as bpmcomponentData. Its
	 * sections are business, bpm, start, end, task, transmit, subprocess, key, scope and decision.
	 * start.func, agr.func and rej.func are dereferenced with no check; a null there throws into
	 * initJsonBpm's outer catch, which leaves the model data empty.
	 */
	private Map<String, Object> toJsMapByBpmB(BpmB bpm) {
		Map<String, Object> result = new HashMap<>();
		// 业务:biz
		result.put("business", bpm.biz);
		// 基本信息:bpm_name,bpm_desc,bpm_type,bpm_agree,bpm_reject
		Map<String, Object> temp = new HashMap<>();
		temp.put("bpm_name", bpm.name);
		temp.put("bpm_desc", bpm.desc);
		temp.put("bpm_type", bpm.type);
		temp.put("bpm_agree", "同意");
		temp.put("bpm_reject", "退回");
		result.put("bpm", temp);
		// 启动模块:service_name
		temp = new HashMap<>();
		temp.put("service_name", bpm.start.func.servName);
		result.put("start", temp);
		// 结束模块:agree_name,agree_service_name,agree_message_title,agree_message_content,reject_name,
		// reject_service_name,reject_message_title,reject_message_content
		temp = new HashMap<>();
		temp.put("agree_name", "同意");
		temp.put("agree_service_name", bpm.agr.func.servName);
		temp.put("agree_message_title", bpm.agr.msgTitle);
		temp.put("agree_message_content", bpm.agr.msgCont);
		temp.put("reject_name", "退回");
		temp.put("reject_service_name", bpm.rej.func.servName);
		temp.put("reject_message_title", bpm.rej.msgTitle);
		temp.put("reject_message_content", bpm.rej.msgCont);
		result.put("end", temp);
		// 处理模块
		List<Map<String, Object>> list = new LinkedList<>();
		for (BpmTaskB task : bpm.taskList) {
			temp = new HashMap<>();
			temp.put("messagereceipt", "0");
			temp.put("name", task.desc);
			temp.put("assignee", task.handler);
			// Booleans are sent as the strings "true" or "false".
			temp.put("check", String.valueOf(task.check));
			temp.put("iService", String.valueOf(task.iService));
			temp.put("cService", String.valueOf(task.cService));
			// 可传阅
			if (task.eachable) {
				// transmit is added only when the task is eachable, so a missing key means false.
				temp.put("transmit", String.valueOf(task.eachable));
			}
			// 特殊业务用户组处理
			if ("szbm".equals(task.handler) || "zdbm".equals(task.handler)) {
				temp.put("taskChain", "1");
			}
			// 过滤函数
			if (StringUtils.isNotBlank(task.filter)) {
				temp.put("filter", task.filter);
			}
			// 主办经办服务
			if (task.func != null) {
				temp.put("service_name", task.func.servName);
				temp.put("service_dest", task.func.dest);
				temp.put("service_param", task.func.parm);
			}
			// 抄送服务
			if (task.grpFunc != null) {
				temp.put("Cservice_name", task.grpFunc.servName);
				temp.put("Cservice_dest", task.grpFunc.dest);
				temp.put("Cservice_param", task.grpFunc.parm);
			}
			// 信息服务
			if (task.infoFunc != null) {
				temp.put("Iservice_name", task.infoFunc.servName);
				temp.put("Iservice_dest", task.infoFunc.dest);
				temp.put("Iservice_param", task.infoFunc.parm);
				// Must run after the iService entry above: a task with an info service always
				// reports iService "false", whatever task.iService holds.
				temp.put("iService", "false");
			}
			// 办理前服务
			if (task.b4Serv != null) {
				temp.put("Bservice_name", task.b4Serv.servName);
				temp.put("Bservice_param", task.b4Serv.parm);
			}
			// 办理后服务
			if (task.aftServ != null) {
				temp.put("Aservice_name", task.aftServ.servName);
				temp.put("Aservice_param", task.aftServ.parm);
			}
			// 自定义表单
			if (task.formFunc != null) {
				temp.put("Fservice_name", task.formFunc.servName);
				temp.put("Fservice_dest", task.formFunc.dest);
				temp.put("Fservice_param", task.formFunc.parm);
			}
			// 消息
			if (StringUtils.isNotBlank(task.msgTitle)) {
				temp.put("message_title", task.msgTitle);
				temp.put("message_content", task.msgCont);
			}
			// 子流程
			if (task.subbpm != null) {
				temp.put("usesubprocess", "1");
				temp.put("subprocess_key", task.subbpm.name);
				temp.put("subprocess_name", task.subbpm.desc);
				// Both fields write the same key, so when servName and b4ServName are both set,
				// b4ServName wins. The subprocess list below follows the same rule.
				if (task.subbpm.servName != null) {
					temp.put("subprocess_startfunction", task.subbpm.servName);
				}
				if (task.subbpm.b4ServName != null) {
					temp.put("subprocess_startfunction", task.subbpm.b4ServName);
				}
				if (task.subbpm.aftServName != null) {
					temp.put("subprocess_endfunction", task.subbpm.aftServName);
				}
			}
			list.add(temp);
		}
		result.put("task", list);
		// 传阅模块(空)
		list = new LinkedList<>();
		result.put("transmit", list);
		// 子流程模块:subprocesskey,name,startfunction,endfunction,subprocesstype
		list = new LinkedList<>();
		for (BpmSubbpmB subprocess : bpm.subbpmList) {
			temp = new HashMap<>();
			temp.put("subprocesskey", subprocess.name);
			temp.put("name", subprocess.desc);
			if (subprocess.servName != null) {
				temp.put("startfunction", subprocess.servName);
			}
			if (subprocess.b4ServName != null) {
				temp.put("startfunction", subprocess.b4ServName);
			}
			if (subprocess.aftServName != null) {
				temp.put("endfunction", subprocess.aftServName);
			}
			if (subprocess.type != null) {
				temp.put("subprocesstype", subprocess.type);
			}
			if (subprocess.infoFunc != null) {
				temp.put("Iservice_name", subprocess.infoFunc.servName);
				temp.put("Iservice_dest", subprocess.infoFunc.dest);
				temp.put("Iservice_param", subprocess.infoFunc.parm);
			}
			list.add(temp);
		}
		result.put("subprocess", list);
		// 关键字模块:name,desc,codebook
		list = new LinkedList<>();
		for (BpmKeyB key : bpm.keyList) {
			temp = new HashMap<>();
			temp.put("name", key.name);
			temp.put("desc", key.desc);
			temp.put("codebook", key.cbName);
			list.add(temp);
		}
		result.put("key", list);
		// 属性模块:type,name,class,function
		list = new LinkedList<>();
		for (DictB dict : bpm.dictList) {
			// Uses the same type 2 or 5 filter as initTaskAtr. dict.serv must be non-null for
			// these entries.
			if (dict.type == 2 || dict.type == 5) {
				temp = new HashMap<>();
				temp.put("type", "scope");
				temp.put("name", dict.name);
				temp.put("class", dict.serv.clazzName);
				temp.put("function", dict.serv.methodName);
				list.add(temp);
			}
		}
		result.put("scope", list);
		// 决策模块:type,name,class,function,transition[name]
		list = new LinkedList<>();
		List<Map<String, String>> transitionList;
		for (DictB dict : bpm.dictList) {
			if (dict.type == 3) {
				temp = new HashMap<>();
				temp.put("type", "decision");
				temp.put("name", dict.name);
				temp.put("class", dict.serv.clazzName);
				temp.put("function", dict.serv.methodName);
				transitionList = new LinkedList<>();
				// Each fork value becomes a one-key transition map; forks [yes, no] give [{name:
				// yes}, {name: no}].
				for (String dec : dict.forkValList) {
					Map<String, String> transition = new HashMap<>();
					transition.put("name", dec);
					transitionList.add(transition);
				}
				temp.put("transition", transitionList);
				list.add(temp);
			}
		}
		result.put("decision", list);
		return result;
	}

	/**
	 * Builds cfgBpmDir plus name plus suffix and rejects any result outside the directory holding
	 * the model files. Appending "_" before taking the parent makes base that directory whether or
	 * not cfgBpmDir ends with a separator. Example with "/data/bpm/": "leave" resolves to
	 * /data/bpm/leave.bpm.json and passes, while "../x" normalizes to /data/x and throws.
	 * Path.startsWith compares whole name elements, so /data/bpmx does not count as inside
	 * /data/bpm. A null name is joined as the text "null".
	 */
	private static String bpmPath(String componentName, String suffix) {
		String path = AppB.cfgBpmDir + componentName + suffix;
		Path base = Paths.get(AppB.cfgBpmDir + "_").toAbsolutePath().normalize().getParent();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		if (base == null || !target.startsWith(base) || target.equals(base)) {
			throw new IllegalArgumentException("invalid fileName: " + componentName);
		}
		return path;
	}

	/**
	 * Parses the posted jPDL with external entities and external DTD loading turned off. It then
	 * re-serializes the document indented with tabs and with line breaks. A parse error propagates
	 * to rlsBpm.
	 */
	private String formatXML(String inputXML) throws Exception {
		SAXReader reader = new SAXReader();
		// 禁止加载外部实体
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = reader.read(new StringReader(inputXML));
		String requestXML = null;
		XMLWriter writer = null;
		if (document != null) {
			try {
				StringWriter stringWriter = new StringWriter();
				OutputFormat format = new OutputFormat("\t", true);
				writer = new XMLWriter(stringWriter, format);
				writer.write(document);
				writer.flush();
				requestXML = stringWriter.getBuffer().toString();
			} finally {
				// Close errors are only logged; the text has already been copied from the buffer
				// and is still returned.
				if (writer != null)
					try {
						writer.close();
					} catch (IOException e) {
						log4j.error("BpmServ.formatXML() 异常", e);
					}
			}
		}
		return requestXML;
	}

	/**
	 * 某业务下所有已改版json
	 */
	public Map<Integer, Map<String, String>> jsonBpmByBiz() {
		// Uses the same filtering as initBpmDiag but reads business from upperValue. It maps each
		// option key to its display text, for example "&fileName=leave&version=2" to "Leave v2". A
		// blank business returns a map with no option entry. An exception part way through still
		// returns the rows gathered before it, sorted.
		HttpServletRequest request = req;
		Map<Integer, Map<String, String>> result = new HashMap<>();
		List<Map<String, String>> tempResult = new ArrayList<>();
		try {
			// 获取参数
			String business = request.getParameter("upperValue");
			if (StringUtils.isBlank(business)) {
				SsLog.log("XXXXXXXX business is null");
				return result;
			}
			for (Map.Entry<String, BpmB> entry : AppB.bpmMap.entrySet()) {
				BpmB bpm = entry.getValue();
				if (!business.equals(bpm.biz)) {
					continue;
				}
				String bpm_desc = bpm.desc;
				if (bpm_desc == null) {
					SsLog.log("XXXXXXXX bpm_desc is null" + bpm.name);
					continue;
				}
				BpmJsonB json = BpmU.rdBpmJson(bpm.name);
				if (json == null) {
					SsLog.print("jsonFile not exist:" + bpm.name);
					continue;
				}
				String componentName = bpm.name;
				for (Map.Entry<Integer, Map<String, String>> atr : json.atrMap.entrySet()) {
					Map<String, String> value = atr.getValue();
					if ("false".equals(value.get("display"))) {
						continue;
					}
					String name = value.get("name");
					Map<String, String> oneRow = new LinkedHashMap<>();
					oneRow.put("name", "&fileName=" + componentName + "&version=" + atr.getKey());
					oneRow.put("desc", StringUtils.isBlank(name) ? bpm_desc : name);
					tempResult.add(oneRow);
				}
			}
		} catch (Exception e) {
			log4j.error("BpmServ.jsonBpmByBiz() 异常", e);
		}
		tempResult.sort((item1, item2) -> {
			String desc1 = item1.get("desc");
			String desc2 = item2.get("desc");
			return desc1.compareTo(desc2);
		});
		// 装配结果
		Map<String, String> map = new LinkedHashMap<>();
		// A LinkedHashMap keeps the sorted order; if two keys collide, the later row's desc
		// replaces the earlier one.
		tempResult.forEach(row -> map.put(row.get("name"), row.get("desc")));
		result.put(CbC.MAP_optKeyVal, map);
		return result;
	}

	/**
	 * 某业务下所有可改版bpm
	 */
	public Map<Integer, Map<String, String>> usableBpmByBiz() {
		// Offers models of the business that have keys, or that have no JSON readable through
		// rdBpmJson. Only models with no keys and an existing JSON are left out. Option keys are
		// the model names and the values are their descriptions.
		HttpServletRequest request = req;
		Map<Integer, Map<String, String>> result = new HashMap<>();
		List<Map<String, String>> tempResult = new ArrayList<>();
		try {
			// 获取参数
			String business = request.getParameter("biz");
			if (StringUtils.isBlank(business)) {
				SsLog.log("XXXXXXXX business is null");
				return result;
			}
			for (Map.Entry<String, BpmB> entry : AppB.bpmMap.entrySet()) {
				BpmB bpm = entry.getValue();
				if (!business.equals(bpm.biz)) {
					continue;
				}
				BpmJsonB json = BpmU.rdBpmJson(bpm.name);
				if (bpm.keyList.isEmpty() && json != null) {// 没有关键字 & 已改版
					continue;
				}
				Map<String, String> oneRow = new LinkedHashMap<>();
				oneRow.put("name", bpm.name);
				oneRow.put("desc", bpm.desc);
				tempResult.add(oneRow);
			}
		} catch (Exception e) {
			log4j.error("BpmServ.usableBpmByBiz() 异常", e);
		}
		tempResult.sort((item1, item2) -> {
			String desc1 = item1.get("desc");
			String desc2 = item2.get("desc");
			return StringUtils.compare(desc1, desc2);// 没有描述的模型排在前面
		});
		// 装配结果
		Map<String, String> map = new LinkedHashMap<>();
		tempResult.forEach(row -> map.put(row.get("name"), row.get("desc")));
		result.put(CbC.MAP_optKeyVal, map);
		return result;
	}

	/**
	 * bgmb
	 */
	public Map<Integer, Map<String, String>> bpmForm() {
		// 获取参数
		HttpServletRequest request = req;
		// Maps form ids from bgmbidList to their MC names from BGMB, keyed by the id as a string.
		Map<Integer, Map<String, String>> result = new HashMap<>();
		try {
			String bgmbListstr = request.getParameter("bgmbidList");
			if (StringUtils.isBlank(bgmbListstr)) {
				return result;
			}
			List<Long> bgmbList = new ArrayList<>();
			// Any non-digit separates ids: "12,34" gives 12 and 34. Two separators in a row, as in
			// "12, 34", give an empty token; its parse fails into the catch, leaving the result
			// empty.
			for (String bgmbid : bgmbListstr.split("[^0-9]")) {
				bgmbList.add(Long.parseLong(bgmbid));
			}
			// A string made only of separators, such as ",", splits into no tokens, so the query
			// is skipped.
			if (bgmbList.isEmpty()) {
				return result;
			}
			// Every id is a parsed long, so the IN list holds only digits and commas, for example
			// in(12,34).
			StringBuilder sql = new StringBuilder("select BGMBID,MC from BGMB where BGMBID in(");
			for (int i = 0; i < bgmbList.size(); i++) {
				Long x = bgmbList.get(i);
				sql.append(x);
				if (i + 1 != bgmbList.size()) {
					sql.append(",");
				}
			}
			sql.append(")");
			SqlCmd cmd = new SqlCmd(sql.toString());
			SsLog.print(cmd.doCmd);
			Db gdba = super.fetchDba();
			Map<String, String> map = new LinkedHashMap<>();
			// Rows are read with lowercase column keys; a missing bgmbid becomes the key "null".
			gdba.doSelMapListByC(cmd).forEach(row -> map.put(String.valueOf(row.get("bgmbid")), (String) row.get("mc")));
			// 装配结果
			result.put(CbC.MAP_optKeyVal, map);
		} catch (Exception e) {
			log4j.error("BpmServ.bpmForm() 异常", e);
		} finally {
			// Runs on every exit once the try is entered, including both early returns above.
			super.close();
		}
		return result;
	}
}
