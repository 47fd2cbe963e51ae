package ss.cmn.str;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StrSql {
	/**
	 * A line comment must end in CR, LF or '|', so a "--" on the last line with no newline is
	 * kept; "--" inside string literals is also removed.
	 */
	private static final Pattern[] cmtPatternArr = { Pattern.compile("--.*?[\r|\n]"),
			Pattern.compile("/\\*[\\s\\S]*?\\*/") };

	/**
	 * 清除SQL注释
	 * 
	 * @param str
	 * @return
	 */
	public static String clearCmt(String str) {
		for (Pattern pattern : cmtPatternArr) {
			StringBuilder tmp = new StringBuilder();
			Matcher matcher = pattern.matcher(str);
			while (matcher.find()) {
				matcher.appendReplacement(tmp, "");
			}
			matcher.appendTail(tmp);
			str = tmp.toString();
		}
		return str;
	}

}
