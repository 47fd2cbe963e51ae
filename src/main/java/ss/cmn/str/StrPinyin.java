/*
 * Converts a string to pinyin one character at a time with pinyin4j. Characters with no reading,
 * such as Latin letters, are kept as they are, and only the first reading of a polyphonic
 * character is used. For example, "中a" becomes zhonga in lowercase without tones.
 */
package ss.cmn.str;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class StrPinyin {
	/**
	 * 转换中文字符串为拼音
	 * 
	 * @param s
	 * @param uppercase
	 * @param hasTone
	 * @return
	 */
	public static String toPinyin(String s, boolean uppercase, boolean hasTone) throws Exception {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(uppercase ? HanyuPinyinCaseType.UPPERCASE : HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(hasTone ? HanyuPinyinToneType.WITH_TONE_MARK : HanyuPinyinToneType.WITHOUT_TONE);
		// Tone marks are paired with the Unicode ü because pinyin4j rejects tone marks combined
		// with the u: form.
		format.setVCharType(
				hasTone ? HanyuPinyinVCharType.WITH_U_UNICODE : HanyuPinyinVCharType.WITH_U_AND_COLON);
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(s.charAt(i), format);
			// 多音字只取第一个读音
			if (pinyin == null) // 非汉字原始返回未做任何转换
				result.append(s.charAt(i));
			else
				result.append(pinyin[0]);
		}
		return result.toString();
	}

}
