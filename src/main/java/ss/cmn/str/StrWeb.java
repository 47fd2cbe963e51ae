package ss.cmn.str;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class StrWeb {

	/**
	 * Insertion order is the execution order: images and line breaks are handled before the final
	 * rule strips all remaining tags.
	 */
	public static final Map<String, String> TAG_TO_REPLACE = new LinkedHashMap<>();
	
	static {
		TAG_TO_REPLACE.put("<img[^>]+wdimg[^>]+>", "[图片]");
		// Without DOTALL, '.' stops at line ends, so only a body on a single line is unwrapped.
		TAG_TO_REPLACE.put("<body[^>]*>(.*?)</body[^>]*>", "$1");
		TAG_TO_REPLACE.put("(<br[^>]*>)", "$1\r\n");
		TAG_TO_REPLACE.put("(</p[^>]*>)", "$1\r\n");
		TAG_TO_REPLACE.put("(</div[^>]*>)", "$1\r\n");
		TAG_TO_REPLACE.put("(</td[^>]*>)", "$1 ");
		TAG_TO_REPLACE.put("(</tr[^>]*>)", "$1\r\n");
		TAG_TO_REPLACE.put("<script[^>]*?>[\\s\\S]*?<\\/script>", "");
		TAG_TO_REPLACE.put("<style[^>]*?>[\\s\\S]*?<\\/style>", "");
		TAG_TO_REPLACE.put("<[^>]+>", "");
	}
	
	/**
	 * 删除 HTML < 文本解码
	 * @param htmlStr
	 * @return
	 */
	public static String delHtmlTag(String htmlStr) {
		if (htmlStr == null) return "";
		// Entities are decoded before tags are stripped, so an encoded "&lt;b&gt;" is removed as a
		// tag.
		htmlStr = StringEscapeUtils.unescapeHtml4(htmlStr.trim());
		for(Map.Entry<String,String> entry : TAG_TO_REPLACE.entrySet()) {
		    Matcher matcher = Pattern.compile(entry.getKey()).matcher(htmlStr);
		    StringBuilder sb = new StringBuilder();
		    while (matcher.find()) {
		        matcher.appendReplacement(sb, entry.getValue());
		    }
		    matcher.appendTail(sb);
		    htmlStr = sb.toString();
		}
	    return htmlStr;
	}
	
	/**
	 *判断用户发布的HTML内容是否全是文本
	 * @param html
	 * @return true/false
	 */
	public static boolean isTxtonly(String html){
	    String regexp="<(div|img|iframe)[^>]*>";
	    Pattern pattern=Pattern.compile(regexp);
	    Matcher result =pattern.matcher(html);
	    return !result.find();
	}

	/**
	 * URL转换TXT
	 * @param url
	 * @return
	 */
	public static String toTxtonlyByUrl(String url){
		String s=url;
		// "%" is encoded first so the later escapes are not encoded twice.
		s=s.replaceAll("%", "%25");
		s=s.replaceAll("#", "%23");
		s=s.replaceAll("&", "%26");
		s=s.replaceAll("\\+", "%2B");
		// The backslash is encoded as %2F.
		s=s.replaceAll("\\\\", "%2F");
		s=s.replaceAll("=", "%3D");
		s=s.replaceAll("\\?", "%3F");
		return s;
	}
	
	/**
	 * 从给定字符串中, 获取指定标签(带属性)
	 * 
	 * @param source
	 * @param labelName
	 * @param nameKey
	 * @return String[3] 0:标签字符串 1name属性值 2name属性串
	 */
	public static String[] findLabelName(String source, String labelName, String nameKey) {
		String matcherStr = null, name = null, nameStr = null;
		String[] tagRegexes={"<("+labelName+").*?/>","<("+labelName+")[^>]*?></"+labelName+"[^>]*?>"};
		for (String regex : tagRegexes) {
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(source);
			// Only the last matching tag is kept; nameStr is searched in that tag.
			while (m.find()) {
				matcherStr = m.group();
				name = findAtrVal(matcherStr, nameKey == null ? "name" : nameKey, 1);
				nameStr = findAtrVal(matcherStr, nameKey == null ? "name" : nameKey, 0);
			}
		}
		if (StringUtils.isBlank(name) || StringUtils.isBlank(matcherStr))
			return null;
		return new String[] { matcherStr, name, nameStr };
	}

	/**
	 * 从给定字符串中获取指定标签属性值
	 * 
	 * @param source
	 * @param attributeName
	 * @param index
	 * @return index==0返回属性串 index==1返回属性值
	 */
	public static String findAtrVal(String source, String attributeName,int index) {
		String result=null;
		if(StringUtils.isBlank(source)) return null;
		
		String[] attrRegexes={attributeName + "=[\"](.*?)[\"]",attributeName + "=['](.*?)[']"};
		for(String regex : attrRegexes) {
			Pattern p2 = Pattern.compile(regex);
			Matcher m2 = p2.matcher(source);
			// The single-quote pattern runs after the double-quote one and wins when both match.
			if (m2.find()) {
				result = m2.group(index);
			}
		}
		return result;
	}
	
	/**
	 * 读取url前端参数
	 * @param url
	 * @return
	 */
	public static Map<String, String> rdUrlParm(String url) {
		int i = url.indexOf("?");
		if(i != -1) 
			url = url.substring(i+1);
		// Keys without "=" or with an empty value map to null; no URL decoding is done.
		String[] urls = url.split("&");
		Map<String,String> param = new HashMap<>();
		for(String u : urls) {
			String[] uu = u.split("=", 2);
			param.put(uu[0],uu.length == 2 && !uu[1].isEmpty()?uu[1]:null);
		}
		return param;
	}
}
