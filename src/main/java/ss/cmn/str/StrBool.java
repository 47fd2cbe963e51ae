/*
 * Maps text to a boolean after trimming and lowercasing. true/1/yes and false/0/no are recognized,
 * while blank or other values give the default; for example, " YES " yields true.
 */
package ss.cmn.str;

import org.apache.commons.lang3.StringUtils;

import ss.log.SsLog;

public class StrBool {
	/**
	 * 解释布尔值字符串
	 * 
	 * @param val
	 * @param defVal
	 * @return
	 */
	public static boolean toBool(String val, boolean defVal) {
		if (StringUtils.isBlank(val))
			return defVal;
		val = val.trim().toLowerCase();
		boolean b = defVal;
		switch (val.trim()) {
		case "true":
		case "1":
		case "yes":
			b = true;
			break;
		case "false":
		case "0":
		case "no":
			b = false;
			break;
		default:
			SsLog.log("XXXXXXXX，Boolean 值超出范围：" + val);
			b = defVal;
			break;
		}
		return b;
	}

}
