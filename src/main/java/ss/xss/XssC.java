package ss.xss;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class XssC
{
	public static List<Pattern> patternList = new ArrayList<Pattern>();
	static {
		patternList.add(Pattern.compile("<script>(.*?)</script>", Pattern.CASE_INSENSITIVE));
		patternList.add(Pattern.compile("</script>",              Pattern.CASE_INSENSITIVE));
		patternList.add(Pattern.compile("<script(.*?)>",          Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
		patternList.add(Pattern.compile("eval\\((.*?)\\)",        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
		patternList.add(Pattern.compile("expression\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
		patternList.add(Pattern.compile("javascript:",            Pattern.CASE_INSENSITIVE));
		patternList.add(Pattern.compile("vbscript:",              Pattern.CASE_INSENSITIVE));
		patternList.add(Pattern.compile("onload(.*?)=",           Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
		patternList.add(Pattern.compile("onerror(.*?)=",          Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
		patternList.add(Pattern.compile("onclick(.*?)=",          Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
		// 屏蔽iframe标签
		patternList.add(Pattern.compile("<iframe>(.*?)</iframe>", Pattern.CASE_INSENSITIVE));
	    patternList.add(Pattern.compile("</iframe>",               Pattern.CASE_INSENSITIVE));
	    patternList.add(Pattern.compile("<iframe(.*?)>",           Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
	}

	/**
	 * 编码时不转义的字符：小写和大写希腊字母 α..、Α..
	 */
	public static final List<Character> fuscCharList;
	static {
		Character[] digits = new Character[26 * 2];
		char[] bases = new char[] { 'α', 'Α' };
		for (int i = 0; i < digits.length; i++) {
			digits[i] = (char)(bases[i / 26] + i % 26);
		}
		fuscCharList = List.of(digits);
	}

	/**
	 * 用 @hd类型{json}@ 包裹的序列化对象json
	 */
	public static final String regex_object_distribute_json = "@hd(?<type>\\w+)(?<json>\\{.*\\})@";
	
	/**
	 * 控制字符
	 */
	public static final Pattern cntrlPattern = Pattern.compile("[\\p{Cntrl}&&[^\u000f\r\n\t]]");
}
