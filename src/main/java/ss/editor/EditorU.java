/*
 * Static helpers for the editor: checking an editor file, merging tag and toolbar parameters from
 * JSON strings into a JsonObject the caller passes in, comparing two stored editor files by
 * content, and building a save path. loadTagParm reads AppB.editorDefMap and cmpEditorFile reads
 * AppB.editorBaseDir, so both depend on that shared application state being filled first.
 * loadTagParm and cmpEditorFile log their exceptions instead of throwing them.
 */
package ss.editor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cmn.file.FileU;
import ss.cmn.lambda.LambdaFunction;
import ss.log.SsLog;

public class EditorU {

	private static final Logger log4j = LogManager.getLogger(EditorU.class);

	/**
	 * 检查文件是否可以使用，
	 * 为空，不存在，不是 .html 格式，返回false
	 * 
	 * @param file 文件
	 * @return 可使用返回true，不可使用返回false
	 */
	public static boolean chkFile(File file) {
		// A null file gives an empty Optional and so false without running either check; the
		// suffix test is case-sensitive, so "a.HTML" fails.
		return Optional.ofNullable(file)
				.filter(LambdaFunction.printIfFalse(File::exists, "文件不存在"))
				.filter(LambdaFunction.printIfFalse(f -> f.getName().endsWith(".html"), "不是规定格式"))
				.isPresent();
	}

	/**
	 * 加载控件参数到 jsonObj
	 * 
	 * @param jsonObj jsonObj
	 * @param value   参数
	 */
	public static void loadTagParm(JsonObject jsonObj, String value) {
		Gson g = new Gson();
		if (StringUtils.isNotBlank(value)) {
			/* 参数解析成json后放入jsonObj中 */
			try {
				// The value must be a JSON object; anything else throws and is logged below,
				// leaving whatever was already added. Each top-level entry overwrites the same key
				// in jsonObj.
				JsonObject json = JsonParser.parseString(value).getAsJsonObject();
				for (Map.Entry<String, JsonElement> e : json.entrySet()) {
					jsonObj.add(e.getKey(), e.getValue());
				}
				JsonElement t = json.get("template");
				String templateName = null;
				if (t != null) {
					templateName = t.getAsString();
				}
				if (templateName != null) {
					// Only the part before the first underscore names the template, e.g.
					// "news_list" gives "news"; a value that is blank here ends the method after
					// the copy.
					templateName = templateName.split("_")[0];
				}
				// A template written wholly as an EL expression such as "${tpl}" is stored as it
				// is and flagged isEL instead of being looked up.
				if (StringUtils.isNotBlank(templateName) && templateName.matches("\\$\\{[^}]*?\\}")) {
					jsonObj.addProperty("template", templateName);
					jsonObj.addProperty("isEL", true);
				} else {
					if (!StringUtils.isNotBlank(templateName)) {
						return;
					}

					// A template name absent from editorDefMap adds nothing beyond the copied
					// entries.
					EditorDefB cfg = AppB.editorDefMap.get(templateName);
					if (cfg != null) {
						/* 参数绑定填充 bindList */
						/* inputs */
						Map<String, EditorDefFieldB> inputs = cfg.fieldMap;
						SsLog.print("EditorTagComper，inputs:" + inputs);
						if (inputs != null) {
							Map<String, String> bindList = new LinkedHashMap<>();
							for (EditorDefFieldB inp : inputs.values()) {
								// Keyed by description, so two fields with the same desc keep only
								// the later name, while LinkedHashMap keeps the fieldMap iteration
								// order.
								bindList.put(inp.desc, inp.name);
							}
							jsonObj.add("bindList", g.toJsonTree(bindList));
						}
						/* keys */
						Map<String, EditorDefKeyB> keys = cfg.keyMap;
						System.out.println("keys:" + keys);
						if (keys != null) {
							LinkedList<String> keyList = new LinkedList<>();
							for (EditorDefKeyB key : keys.values()) {
								keyList.add(key.name);
							}
							jsonObj.add("lbList", g.toJsonTree(keyList));
						}

						jsonObj.add("dxm", g.toJsonTree(templateName));
					}
				}
			} catch (Exception e) {
				log4j.error("EditorU.loadTagParm( 异常", e);
			}
		}
	}

	/**
	 * 加载按钮参数到 jsonObj
	 * 
	 * @param jsonObj jsonObj对象
	 * @param button  参数
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void loadBtnParm(JsonObject jsonObj, String button) {
		if (StringUtils.isNotBlank(button)) {
			/** 按钮参数包成数组后解析 */
			JsonElement btnObj = JsonParser.parseString("[" + button + "]");
			Gson gson = new Gson();
			JsonArray btnArray = btnObj.getAsJsonArray();
			// 构造toolbars参数
			List<Object> arra = new ArrayList<Object>();
			// 遍历解析button数据组装toolbars
			for (int i = 0; i < btnArray.size(); i++) {
				try {
					JsonElement element = btnArray.get(i);
					if (element.isJsonObject()) {
						String obj = element.getAsJsonObject().toString();
						// Objects go through Gson into a Map, where JSON numbers become Double;
						// nested arrays and nulls match neither branch and are dropped.
						arra.add(gson.fromJson(obj, new TypeToken<Map<String, Object>>() {
						}.getType()));
					} else if (element.isJsonPrimitive()) {
						arra.add(btnArray.get(i).getAsString());
					}
				} catch (Exception e) {
					// A failing element is logged and skipped, so the remaining buttons are still
					// added.
					log4j.error("EditorU.loadBtnParm( 异常", e);
				}
			}
			// The buttons form a single row, so toolbars is always a one-element array of arrays,
			// e.g. [["bold","italic"]].
			List<List<Object>> list = new ArrayList<List<Object>>();
			list.add(arra);
			// 转换成json字符串放入按钮字段中
			jsonObj.add("toolbars", gson.toJsonTree(list));
		}
	}

	/**
	 * 比较两个编辑控件的文件是否相同
	 * 
	 * @param oldPath 原文件路径
	 * @param newPath 修改后的路径
	 * @return true：相同，false：不同
	 */
	public static boolean cmpEditorFile(String oldPath, String newPath) {
		try {
			// Both strings start empty, so a blank path, a missing file or a directory counts as
			// empty content; two absent files therefore compare as equal.
			String oldFileToStr = "";
			String newFileToStr = "";
			/* 原路径不为空对比 */
			if (StringUtils.isNotBlank(oldPath)) {
				// The path is joined to AppB.editorBaseDir by plain string concatenation, so any
				// separator must come from one side or the other.
				File file = new File(AppB.editorBaseDir + oldPath);
				if (file.isFile()) {
					/* 原路径文件转成字符串 */
					oldFileToStr = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
				}
			}
			/* 新路径不为空 */
			if (StringUtils.isNotBlank(newPath)) {
				File file = new File(AppB.editorBaseDir + newPath);
				if (file.isFile()) {
					/* 新路径文件转成字符串 */
					newFileToStr = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
				}
			}
			return oldFileToStr.compareTo(newFileToStr) == 0;
		} catch (Exception e) {
			// A read failure lands here and returns false, treating the files as different.
			log4j.error("EditorU.cmpEditorFile( 异常", e);
		}
		return false;
	}

	/**
	 * 根据 yhid 计算保存路径名称
	 * 
	 * @param yhid 用户id
	 * @return 路径名称
	 */
	public static String cmptFileName(Long yhid) {
		// The directory part comes from FileU.cmptDirById with 6 as its second argument; the
		// nanosecond timer supplies the file name.
		String path = FileU.cmptDirById(yhid, 6);

		return path + System.nanoTime() + ".html";

	}
}
