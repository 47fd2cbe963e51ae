/*
 * Reads values out of JSON text with Gson: single primitive attributes, a nested object as a
 * string map, one key gathered across an array of objects, and whole files. It merges a parsed
 * object into a caller's object, retrying after HTML unescaping. It also replaces quoted values in
 * raw JSON while keeping the text's HTML escaping. Malformed or non-object input surfaces as Gson
 * exceptions rather than null.
 */
package ss.cmn.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;

import ss.log.SsLog;

public class StrJson {
	
	/**
	 * 读取字符串中key的值
	 * @param jsonStr
	 * @param key
	 * @return
	 */
	public static String rdAtrByJsonStr(String jsonStr, String key) {
		// Non-object JSON such as an array makes getAsJsonObject throw rather than return null.
		JsonObject jsonObj=JsonParser.parseString(jsonStr).getAsJsonObject();
		return rdAtrByJsonObject(jsonObj, key);
	}
	
	/**
	 * 获取jsonObject对象的key值
	 * @param obj
	 * @param key
	 * @return
	 */
	public static String rdAtrByJsonObject(JsonObject obj, String key) {	
		// Numbers and booleans come back as their text. A missing key, a nested object or array, a
		// JSON null, or a null object all give null.
		if(obj!=null && obj.has(key) && obj.get(key).isJsonPrimitive())
			return obj.get(key).getAsString();
		return null;
	}
	
	/**
	 * 读取jsonstr 根据key值转成map
	 * @param jsonStr
	 * @param key
	 * @return
	 */
	public static Map<String, String> rdMapByKey(String jsonStr, String key){
		JsonObject jsonObj=JsonParser.parseString(jsonStr).getAsJsonObject();
		if(jsonObj==null)
			return null;
		JsonElement jsonE = jsonObj.get(key);
		if(jsonE==null||!jsonE.isJsonObject()) 
			return null;
		Map<String,String> result = new HashMap<>();
		for(Map.Entry<String,JsonElement> ent:jsonE.getAsJsonObject().entrySet()) {
			// Values are read with getAsString, so a nested object value throws instead of being
			// skipped.
			result.put(ent.getKey(),ent.getValue().getAsString());
		}
		return result;
	}

	/**
	 * 转换 jsonStr为一个jsonArr 
	 * 然后转换arr中的每一个jsonObject 获取每个key对应的value
	 * @param jsonStr
	 * @param key
	 * @return
	 */
	public static List<String> rdListByKeyByArr(String jsonStr, String key)  {
		JsonArray jsonArr=JsonParser.parseString(jsonStr).getAsJsonArray();
		if(jsonArr==null)
			return null;
		List<String> list = new ArrayList<>();
		for(JsonElement jsonE : jsonArr) {
			// Every array element must be an object or getAsJsonObject throws. Elements lacking
			// the key are skipped, so the list can be shorter than the array.
			JsonElement je = jsonE.getAsJsonObject().get(key);
			if(je!=null)
				list.add(je.getAsString());
		}
		return list;
	}

	/**
	 * 将Json 字符串加载到jsonObject对象中
	 * 
	 * @param jsonObject
	 * @param json
	 * @return true表示Json字符串是转义过的
	 **/
	public static boolean loadJsonStrByChkEsc(JsonObject jsonObject, String json) {
		JsonObject jo;
		// 直接解析失败时,按 HTML 转义后的字符串再试一次
		boolean escape = false;
		try {
			jo = JsonParser.parseString(json).getAsJsonObject();
		} catch (JsonSyntaxException e) {
			try {
				jo = JsonParser.parseString(StringEscapeUtils.unescapeHtml4(json)).getAsJsonObject();
				escape = true;
			} catch (JsonSyntaxException e1) {
				SsLog.log("XXXXXXXX，Json 格式错误：" + json + "\n" + e.getMessage());
				throw e1;
			}
		}
		if(jo!=null) {
			for(Map.Entry<String,JsonElement> el : jo.entrySet()) {
				// Entries are added into the caller's object, overwriting any key it already had.
				jsonObject.add(el.getKey(),el.getValue());
			}
		}
		return escape;
	}

	/**
	 * 替换JsonStr里被引号包围的from值; replaceTo为新的值,escapeStr表示字符串是否经过HTML转义
	 * @param jsonStr
	 * @param from
	 * @param replaceTo
	 * @param escapeStr
	 * @return
	 */
	public static String replJsonVal(String jsonStr, String from, String replaceTo, boolean escapeStr) {
		int i = -1;
		String tmp = jsonStr;
		if (escapeStr) //转换成实际文本
			tmp = StringEscapeUtils.unescapeHtml4(tmp);
		// The character just before each occurrence in the unescaped text is taken as the quote,
		// and every quote-wrapped copy in the original is replaced. For {"a":"x"} with from x, the
		// match at 6 has quote ", so "x" becomes "y". When the text is escaped, the quote is
		// re-escaped to match the original's encoded form.
		while ((i = tmp.indexOf(from, i)) > 0) {
			String q = String.valueOf(tmp.charAt(i - 1));
			if (escapeStr)
				q = StringEscapeUtils.escapeHtml4(q);
			String oldChar = q.concat(from).concat(q);//加入符号
			String newChar = q.concat(replaceTo).concat(q);
			jsonStr = jsonStr.replace(oldChar, newChar);
			i += from.length();
		}
		return jsonStr;
	}
	
	/**
	 * 读取文件转化为jsonobject
	 * @param jsonFile
	 * @return
	 * @throws IOException
	 */
	public static JsonElement rdFile(File jsonFile) throws IOException {
		JsonReader reader = null;
		try {
			reader = new JsonReader(new FileReader(jsonFile, StandardCharsets.UTF_8));
			// The file is parsed as UTF-8. A top-level array or primitive makes getAsJsonObject
			// throw, and the reader is closed either way.
			return JsonParser.parseReader(reader).getAsJsonObject();
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}
}
