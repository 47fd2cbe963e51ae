/*
 * Converts between strings and SQL Date/Timestamp values. It parses with an explicit pattern or by
 * trying a preset list in order, and formats with an optional compact mode relative to today. It
 * can also strictly validate a date string and produce a millisecond timestamp string for
 * identifiers. Each call builds its own formatter, so no formatter state is shared between calls.
 */
package ss.cmn.str;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

import ss.WebC;
import ss.log.SsLog;

public class StrDate {
	
	/**
	 * With a pattern, parse errors propagate. Without one, each preset format is tried in order
	 * and the first that parses wins; if none does, the failure is logged and null is returned.
	 */
	public static Date toDate(String timeStr, String fmt) throws ParseException {
		if (fmt != null) {
			SimpleDateFormat df = new SimpleDateFormat(fmt);
			return new Date(df.parse(timeStr).getTime());
		} else {
			// 依次尝试预置格式
			for (String f : WebC.DATE_fmtArr) {
				try {
					SimpleDateFormat df = new SimpleDateFormat(f);
					return new Date(df.parse(timeStr).getTime());
				} catch (Exception e) {
				}
			}
			SsLog.print("StrDate.toDate( 无法解释字符串：" + timeStr);
			return null;
		}
	}


	/**
	 * Same flow as toDate, but it uses the preset time formats and yields a Timestamp.
	 */
	public static Timestamp toTimestamp(String timeStr, String fmt) throws Exception {
		if (fmt != null) {
			SimpleDateFormat df = new SimpleDateFormat(fmt);
			return new Timestamp(df.parse(timeStr).getTime());
		} else {
			// 依次尝试预置格式
			for (String f : WebC.TIME_fmtArr) {
				try {
					SimpleDateFormat df = new SimpleDateFormat(f);
					return new Timestamp(df.parse(timeStr).getTime());
				} catch (Exception e) {
				}
			}
			SsLog.print("StrDate.toTimestamp( 无法解释字符串：" + timeStr);
			return null;
		}
	}


	/**
	 * 把Date/Timestamp转换成格式化时间<br>
	 * 
	 * @param time
	 *            Date/Timestamp类型的时间
	 * @param fmt
	 *            格式，为空时使用 yyyy-MM-dd
	 * @param isMini
	 *            是否省略当天的日期或当年的年份
	 * @return 格式化后的字符串
	 */
	public static String toFmt(Object time, String fmt, boolean isMini) {
		fmt = StringUtils.isBlank(fmt) ? "yyyy-MM-dd" : fmt;
		if (time instanceof Timestamp) {
			LocalDateTime lTime = ((Timestamp) time).toLocalDateTime();
			// In compact mode, a timestamp from today shows only HH:mm. One from this year drops
			// the year letters and one following separator, so yyyy-MM-dd HH:mm becomes MM-dd
			// HH:mm.
			if (isMini) {
				LocalDate today = LocalDate.now();
				LocalDate lDate = lTime.toLocalDate();
				if (today.equals(lDate))
					fmt = "HH:mm";
				else if (today.getYear() == lDate.getYear())
					fmt = fmt.replaceAll("([Yy])+([/\\-年])*", "");
			}
			return lTime.format(DateTimeFormatter.ofPattern(fmt));
		} else if (time instanceof Date) {
			LocalDate lDate = ((Date) time).toLocalDate();
			if (isMini) {
				LocalDate today = LocalDate.now();
				if (today.getYear() == lDate.getYear())
					fmt = fmt.replaceAll("([Yy])+([/\\-年])*", "");
			}
			return lDate.format(DateTimeFormatter.ofPattern(fmt));
		}
		// Any other type falls back to its own toString, ignoring fmt and isMini.
		return time.toString();
	}


	/**
	 * 判断字符串是不是日期格式字符串
	 * 
	 * @param text
	 * @param fmt
	 * @return true/false
	 */
	public static boolean isDateStr(String text, String fmt) {
		try {
			fmt = StringUtils.isNotBlank(fmt) ? fmt : "yyyy-MM-dd";
			SimpleDateFormat sdf = new SimpleDateFormat(fmt);
			// 使用严格的格式 不忽略格式不正确的情况
			sdf.setLenient(false);
			// sdf.parse(text)是严格验证的时候,sdf.parse("2012-05-40")则报错
			java.util.Date date = sdf.parse(text);
			// 重新格式化后,判断原字符串是否包含该结果
			String newStr = sdf.format(date);
			// The round-trip check rejects text the parser accepted loosely. A month written with
			// one digit parses, but the reformatted string has a leading zero and is not found in
			// the text. Extra trailing text still passes, because only containment is tested.
			return text.contains(newStr);
		} catch (Exception e) {
			return false;
		}
	}
	
	public static String toIdStr() {
		// Precision stops at milliseconds, so calls within the same millisecond give equal
		// strings.
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss.SSS"));
	}

}
