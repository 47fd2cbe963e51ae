/*
 * Reads the birth date and gender from Chinese resident ID numbers and validates them. Old
 * 15-digit numbers and 18-digit numbers are both handled; the 18-digit form additionally carries a
 * weighted-sum check character.
 */
package ss.cmn.idcard;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/**
 * 居民身份证号码（GB 11643）：18位为 6位地址码 + 8位出生日期 + 3位顺序码 + 1位校验码，
 * 顺序码末位奇数为男、偶数为女；旧的15位号码出生日期为6位（省略"19"），无校验码。
 */
public class IdcardU {

	// 前17位的加权因子
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	// 加权和模11的余数对应的校验码
	private static final String CHECK_CODES = "10X98765432";
	/**
	 * The pattern uses uuuu together with STRICT resolving, so impossible dates such as 20230230
	 * fail to parse instead of being adjusted to a valid day.
	 */
	private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("uuuuMMdd")
			.withResolverStyle(ResolverStyle.STRICT);

	/**
	 * 出生日期，格式yyyyMMdd
	 */
	public static String rdBirthdate(String idcard) {
		String no = idcard.trim();
		// For a 15-digit number, characters 6 to 11 hold yyMMdd and "19" is prefixed, so 800101
		// becomes 19800101; an 18-digit number already stores yyyyMMdd at characters 6 to 13.
		return no.length() == 15 ? "19" + no.substring(6, 12) : no.substring(6, 14);
	}

	/**
	 * 性别：M--男，F--女
	 */
	public static String rdGender(String idcard) {
		String no = idcard.trim();
		// Index 14 or 16 is the last digit of the sequence code in the two formats. No validation
		// happens here, so callers should run chk first.
		char c = no.charAt(no.length() == 15 ? 14 : 16);
		return (c - '0') % 2 == 1 ? "M" : "F";
	}

	/**
	 * 校验号码：15位须全为数字；18位须前17位为数字、末位为数字或X；出生日期须为有效日期且不晚于今天；18位还须校验码正确
	 */
	public static boolean chk(String idcard) {
		if (idcard == null)
			return false;
		String no = idcard.trim().toUpperCase();
		// Upper-casing first lets a lowercase x in the final position pass this pattern.
		if (!no.matches("\\d{15}|\\d{17}[\\dX]"))
			return false;
		try {
			if (LocalDate.parse(rdBirthdate(no), YMD).isAfter(LocalDate.now()))
				return false;
		} catch (DateTimeParseException e) {
			return false;
		}
		// 15-digit numbers have no check character, so a valid date is enough for them.
		if (no.length() == 15)
			return true;
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (no.charAt(i) - '0') * WEIGHTS[i];
		}
		// Each of the first 17 digits is multiplied by its weight, and the sum modulo 11 indexes
		// CHECK_CODES. A remainder of 2, for example, requires the last character to be X.
		return CHECK_CODES.charAt(sum % 11) == no.charAt(17);
	}
}
