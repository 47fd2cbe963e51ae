package ss.cmn.str;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StrU {
	private static final Logger log4j = LogManager.getLogger(StrU.class);
	
	/**
	 * 替换字符串缓冲器StringBuffer中的字符串(所有)<br>
	 * 
	 * @param buffer
	 * @param from
	 * @param replaceTo
	 */
	public static void replAllByStringBuffer(StringBuffer buffer, String from, String replaceTo) {
		// Returns early without rebuilding when from is absent; from is matched literally, not as
		// a regex.
		if (buffer.indexOf(from) < 0) {
			return;
		}
		String str = buffer.toString().replaceAll(Pattern.quote(from), Matcher.quoteReplacement(replaceTo));
		buffer.setLength(0);
		buffer.append(str);
	}

	/**
	 * 替换字符串缓冲器StringBuffer中的字符串(只会替换找到的第一个)<br>
	 * 
	 * @param buffer
	 * @param from
	 * @param replaceTo
	 */
	public static void replFstByStringBuffer(StringBuffer buffer, String from, String replaceTo) {
		if (buffer.indexOf(from) < 0) {
			return;
		}
		String str = buffer.toString().replaceFirst(Pattern.quote(from), Matcher.quoteReplacement(replaceTo));
		buffer.setLength(0);
		buffer.append(str);
	}

	/**
	 * 判断是不是EL表达式
	 * @param asString
	 * @return
	 */
	public static boolean isEl(String asString) {
		// The optional quote must close with the same character it opened with, for example '${a}'
		// or "${a}".
		return asString.trim().matches("(\"|')?\\s*\\$\\{([^\\{\\}]*)\\}\\s*(\\1)?");
	}

	/**
	 * 判断是不是WDEL%{}%
	 * @param str
	 * @return
	 */
	public static boolean isSsEl(String str) {
		// As in isEl, the closing group is optional, so an unquoted WDEL%{x}% matches even though
		// the backreference to the unmatched opening group fails.
		return str.trim().matches("(\"|')?\\s*WDEL%\\{([^\\{\\}]*)\\}%\\s*(\\1)?");
	}

	/**
	 * 转换成WDEL%{}%
	 * @param el EL表达式
	 * @return
	 */
	public static String toSsEl(String el) {
		if (isEl(el))
			el = el.replaceAll("(\"|')?\\s*\\$\\{([^\\{\\}]*)\\}\\s*(\\1)?", "$2");
		return "WDEL%{" + el + "}%";
	}

	
    /**
     * @param str 源字符串
     * @param regex 正则表达式字符串
     * @param groupNum 分组号码
     * @return 获得匹配的字符串集合
     */ 
	public static List<String> findMatch(String str,String regex,int groupNum){
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(str);
        
        ArrayList<String> resList = new ArrayList<String>();

        //依次拿出匹配到的内容，并存入到list中
        while(m.find()){
            // groupNum must exist in the regex or group() throws; an unmatched optional group adds
            // null.
            String s = m.group(groupNum);
            resList.add(s);
        }
        return resList;
    }
	
	/**
	 *  获得文本匹配信息,包括:字符串内容, 起始位置, 结束位置
	 * @param str 源字符串
	 * @param regex 正则表达式
	 * @param groupNum 分组位置
	 * @return 匹配信息
	 */
	public static List<Map<String, Object>> findMatch2(String str, String regex, int groupNum) {
		List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>();
		try {
			// Unlike findMatch, matching is case-insensitive, and any error returns the matches
			// gathered so far.
			Pattern p = Pattern.compile(regex, Pattern.UNIX_LINES | Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(str);

			// 依次拿出匹配到的内容，并存入到list中
			while (m.find()) {
				String s = m.group(groupNum);
				Map<String, Object> map = new HashMap<>();
				map.put("content", s);
				map.put("start", m.start());
				map.put("end", m.end());
				resList.add(map);
			}
		}catch(Exception e) {
			log4j.error("StrU.findMatch2() 异常", e);
		}
		return resList;
	}
	
	/**
	 * 向数组追加文本项
	 * 
	 * @param arr
	 * @param str
	 * @return
	 */
	public static String[] addStrArr(String[] arr, String str) {
		// Always copies, so the caller must use the returned array; a null arr throws.
		arr = Arrays.copyOf(arr, arr.length + 1);
		arr[arr.length - 1] = str;
		return arr;
	}

	/**
	 * 处理字符串中的正则表达式特殊字符, 用\转义括号, 并放宽对.的要求
	 * 
	 * @param str
	 * @return
	 */
	public static String toReg(String str) {
		StringBuilder b = new StringBuilder();
		char[] ca = str.toCharArray();
		for (char c : ca) {
			switch (c) {
			case '(':
			case ')':
			case '{':
			case '}':
				b.append('\\').append(c);
				break;
			case '.':
				// Allows spaces around dots, so "a.b" matches "a . b"; other regex metacharacters
				// pass through unescaped.
				b.append("\\s*").append(c).append("\\s*");
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}

}
