/*
 * Validates form input. The chk* methods that take a value array and a parameter map return an
 * empty string on success, or an error text prefixed by the map's "msgPrefix". chkNotDup and
 * chkNotMatch read the table, field and value from the request, count matching rows through the Db
 * from fetchDba, and write a JSON flag to fetchWriter. They build SQL only when the names pass
 * isSqlName and isCfgChk finds that checker, table and field in AppB.ichkMap.
 */
package ss.ichk;

import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Writer;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cmn.idcard.IdcardU;
import ss.db.Db;
import ss.db.SqlCmd;
import ss.log.SsLog;
import ss.serv.Serv;

public class IchkServ extends Serv {

	private static final Logger log4j = LogManager.getLogger(IchkServ.class);

	/**
	 * A name starts with a letter or underscore and may go on with letters, digits, _, $, # and
	 * dots, so "schema.table" passes while "a b" fails.
	 */
	private static final Pattern SQL_NAME = Pattern.compile("^[A-Za-z_][A-Za-z0-9_$#.]*$");

	// 判断是否均为合法的表名或字段名，防止拼接进SQL时被注入
	private static boolean isSqlName(String... names) {
		for (String name : names) {
			if (name == null || !SQL_NAME.matcher(name).matches())
				return false;
		}
		return true;
	}

	// 判断校验配置中是否有该校验器按这些表名、字段名（及id字段名）查询，只查配置过的
	private static boolean isCfgChk(String chkerName, String table, String field, String idName) {
		for (IchkB ichk : AppB.ichkMap.values()) {
			for (IchkFieldB f : ichk.fieldList) {
				// A null idName skips the idName comparison. Table and field compare ignoring
				// case; the checker name must match exactly.
				if (f.chker != null && chkerName.equals(f.chker.name) && table.equalsIgnoreCase(f.parmMap.get("table"))
						&& field.equalsIgnoreCase(f.parmMap.get("field")) && (idName == null || idName.equalsIgnoreCase(f.parmMap.get("idName"))))
					return true;
			}
		}
		return false;
	}

	// 校验不能为空
	public String chkNotBlank(String[] values, Map<String, String> paramMap) {
		String rs = "";
		String value = values[0];
		String msgPrefix = paramMap.get("msgPrefix");
		if (StringUtils.isBlank(value)) {
			rs = msgPrefix + "不能为空！";
		}

		return rs;
	}

	/**
	 * Passes when any value is non-blank. For example, {"", " ", "a"} passes, while {"", null}
	 * returns the message.
	 */
	public String chkAlo(String[] values, Map<String, String> paramMap) {
		boolean pass = false;
		for (String val : values) {
			if (StringUtils.isNotBlank(val)) {
				pass = true;
				break;
			}
		}
		if (pass)
			return "";
		else
			return paramMap.get("msgPrefix") + " 不能全为空";
	}

	/**
	 * 校验身份证号码
	 */
	public String chkIdcardNo(String[] values, Map<String, String> paramMap) {
		String rs = "";
		String cardNumber = values[0];
		String birthday = values[1];
		String sex = values[2];
		String msgPrefix = paramMap.get("msgPrefix");

		if (StringUtils.isBlank(cardNumber)) {
			rs = msgPrefix + "不能为空！";
		} else if (cardNumber.trim().length() != 15 && cardNumber.trim().length() != 18) {
			rs = msgPrefix + "请输入15位或者18位的身份证号码！";
		} else {
			// A dashed date such as 1990-01-02 is joined from its first three parts into 19900102
			// before it is compared with the date read from the card number.
			if (birthday.contains("-")) {
				String[] birthdayArr = birthday.split("-");
				birthday = birthdayArr[0] + birthdayArr[1] + birthdayArr[2];
			}
			if (!IdcardU.rdBirthdate(cardNumber).equals(birthday)) {
				rs = msgPrefix + "出生日期与身份证号不符！";
			} else {

				// Sex code "1" must pair with gender M, and "2" with F. IdcardU.chk checks the
				// number only after birth date and gender agree, so only the first mismatch is
				// reported.
				if ((IdcardU.rdGender(cardNumber).equalsIgnoreCase("M") && sex.equals("1"))
						|| (IdcardU.rdGender(cardNumber).equalsIgnoreCase("F") && sex.equals("2"))) {
					boolean result = IdcardU.chk(cardNumber);
					if (!result) {
						rs = msgPrefix + "输入的身份证号有误，请重新输入！";
					}
				} else {
					rs = msgPrefix + "性别与身份证号不符！";
				}
			}
		}
		return rs;

	}

	// 校验整数
	public String chkInt(String[] values, Map<String, String> paramMap) {
		String rs = "";
		String value = values[0];
		String msgPrefix = paramMap.get("msgPrefix");
		if (StringUtils.isBlank(value))
			return msgPrefix + "不能为空！";

		// Digits only: "12" passes, while "-12" and "1.0" fail.
		Pattern pattern = Pattern.compile("^\\d*$");
		Matcher matcher = pattern.matcher(value);
		if (!matcher.matches())
			rs = msgPrefix + "必需为整数！";
		return rs;
	}

	// 校验浮点数
	public String chkFloat(String[] values, Map<String, String> paramMap) {
		String rs = "";
		String value = values[0];
		String msgPrefix = paramMap.get("msgPrefix");
		if (StringUtils.isBlank(value))
			return msgPrefix + "不能为空！";

		// Needs digits on both sides of an optional point: "3.5" passes, while ".5", "3." and "-1"
		// fail.
		Pattern pattern = Pattern.compile("^\\d+(\\.\\d+)?$");
		Matcher matcher = pattern.matcher(value);
		if (!matcher.matches())
			rs = msgPrefix + "必需为浮点数！";
		return rs;
	}

	// 校验金额
	public String chkMoney(String[] values, Map<String, String> paramMap) {
		String rs = "";
		String value = values[0];
		String msgPrefix = paramMap.get("msgPrefix");
		if (StringUtils.isBlank(value))
			return msgPrefix + "不能为空！";

		// At most two decimals: "12.3" and "12.30" pass, while "12.345" fails.
		Pattern pattern = Pattern.compile("^\\d+(\\.\\d{1,2})?$");
		Matcher matcher = pattern.matcher(value);
		if (!matcher.matches())
			rs = msgPrefix + "校验值小数部分长度必需小于或等于2！";
		return rs;
	}

	// 验证该数据是否已存在
	public void chkNotDup() {
		HttpServletRequest request = this.req;
		Db gdba = this.fetchDba();
		boolean isFind = false;
		try {
			SsLog.print(String.format("-------- %s --------", "查询该数据是否已存在"));
			String table = request.getParameter("table");
			String field = request.getParameter("field");
			String value = request.getParameter("value").trim();
			String idValStr = request.getParameter("id");
			String idName = request.getParameter("idName");
			// idName is validated and matched against the configuration only when an id is given;
			// otherwise null is passed so that isCfgChk ignores it. If any check fails, no query
			// runs and isFind stays false.
			if (StringUtils.isNotBlank(table) && StringUtils.isNotBlank(field) && StringUtils.isNotBlank(value)
					&& isSqlName(table, field) && (StringUtils.isBlank(idValStr) || isSqlName(idName))
					&& isCfgChk("chkNotDup", table, field, StringUtils.isBlank(idValStr) ? null : idName)) {
				SqlCmd sqlc = new SqlCmd();
				String sql = "select count(*) hs from " + table + " where " + field + "=:value";
				sqlc.wrStrParm("value", value);
				if (StringUtils.isNotBlank(idValStr)) {
					// Leaves out the row with this id, so a record being edited does not count as
					// its own duplicate.
					sql += " and " + idName + "!=:id";
					sqlc.wrLongParm("id", Long.parseLong(idValStr));
				}

				sqlc.init(sql);
				SsLog.print("sql：" + sqlc.doCmd);
				gdba.doSelByC(sqlc);
				if (gdba.rdLongCol("hs") > 0)
					isFind = true;
			}
			SsLog.print("是否存在：" + isFind);

			// The flag is sent as the string "true" or "false", not as a JSON boolean. Exceptions
			// are only logged, and then nothing is written.
			JsonObject object = new JsonObject();
			object.addProperty("isFind", String.valueOf(isFind));
			Writer writer = this.fetchWriter();
			writer.write(object.toString());
			writer.flush();
			writer.close();
		} catch (Exception e) {
			log4j.error("IchkServ.chkNotDup() 异常", e);
		}
	}

	// 验证该数据是否匹配
	public void chkNotMatch() {
		HttpServletRequest request = this.req;
		Db gdba = this.fetchDba();
		boolean isMatch = false;
		try {
			SsLog.print(String.format("-------- %s --------", "查询该数据是否匹配"));
			String table = request.getParameter("table");
			String fieldListStr = request.getParameter("field");
			String valueListStr = request.getParameter("value");
			if (StringUtils.isNotBlank(table) && StringUtils.isNotBlank(fieldListStr)
					&& StringUtils.isNotBlank(valueListStr)) {
				String[] fieldArr = fieldListStr.split(",");
				String[] valueArr = valueListStr.split(",");
				// isCfgChk gets the whole comma-separated list, so the configured field must equal
				// it, for example "name,code".
				if (isSqlName(table) && isSqlName(fieldArr) && isCfgChk("chkNotMatch", table, fieldListStr, null)) {
					SqlCmd sqlc = new SqlCmd();
					StringBuilder sql = new StringBuilder("select count(*) hs from ").append(table).append(" where ");
					for (int i = 0; i < fieldArr.length; i++) {
						if (i > 0)
							sql.append(" and ");
						// Each field is bound under its own name and paired with valueArr[i] by
						// position.
						sql.append(fieldArr[i]).append("=:").append(fieldArr[i]);
						sqlc.wrStrParm(fieldArr[i], valueArr[i]);
					}
					sqlc.init(sql.toString());
					SsLog.print("sql：" + sqlc.doCmd);
					gdba.doSelByC(sqlc);
					// Only exactly one matching row counts as a match; zero rows or several rows
					// leave isMatch false.
					if (gdba.rdLongCol("hs") == 1)
						isMatch = true;
				}
			}
			SsLog.print("是否匹配：" + isMatch);

			JsonObject object = new JsonObject();
			object.addProperty("isMatch", String.valueOf(isMatch));
			Writer writer = this.fetchWriter();
			writer.write(object.toString());
			writer.flush();
			writer.close();
		} catch (Exception e) {
			log4j.error("IchkServ.chkNotMatch() 异常", e);
		}
	}

	public void selNewDqmByA() throws Exception {
		HttpServletRequest request = this.req;
		Db gdba = this.fetchDba();
		String truedqm = "";
		String dqm = request.getParameter("dqm");
		// The candidates are the code's first two characters plus "0000", its first four plus
		// "00", and the code itself. Descending order puts the most specific existing code first.
		String sql = "select DQM from DQ where DQM in(substr(:dqm1,0,2)||'0000',substr(:dqm2,0,4)||'00',:dqm3) order by DQM desc";
		SqlCmd sqlc = new SqlCmd(sql);
		sqlc.wrStrParm("dqm1", dqm);
		sqlc.wrStrParm("dqm2", dqm);
		sqlc.wrStrParm("dqm3", dqm);
		SsLog.print(">>>>sqlc:" + sqlc);
		Object list = gdba.doSelFieldByC(sqlc);
		// A null result writes an empty string; otherwise the value's string form is written.
		if (list != null)
			truedqm = String.valueOf(list);
		this.fetchWriter().write(truedqm);
	}

}
