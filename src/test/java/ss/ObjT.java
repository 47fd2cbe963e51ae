package ss;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

/** Rows and page reading shared by the object tests (ObjInpTest, SearchServTest, PageServTest). */
final class ObjT {
	private ObjT() {
	}

	/**
	 * This expects one numeric value. When no row comes back, WebApp.sql gives null and longValue
	 * throws NullPointerException.
	 */
	static long id(String sql) throws Exception {
		return ((Number) WebApp.sql(sql)).longValue();
	}

	/** A department of its own. */
	static long dept(String mc) throws Exception {
		WebApp.sql("insert into BM(MC,JLZTM) values('" + mc + "',51)");
		// Names are not unique, so max takes the highest, newest id of that name.
		return id("select max(BMID) from BM where MC='" + mc + "'");
	}

	/**
	 * A user (password Good1234) in department bmid (or none) on a post of its own whose FWC grants
	 * the services named in fwc (JSON like {"env":["ry_del"]}, or null).
	 */
	static long user(String zh, Long bmid, String fwc) throws Exception {
		// Removing any earlier user with this account keeps the ZH lookup below to one row. The GW
		// row is added again each time, and max(GWID) picks the new one.
		WebApp.sql("delete from RY where ZH='" + zh + "'");
		WebApp.sql("insert into GW(GWH,MC,GWLBM,JLZTM,FWC) values('" + zh + "','" + zh + "岗',1,51," + (fwc == null ? "null" : "'" + fwc + "'") + ")");
		long gwid = id("select max(GWID) from GW where GWH='" + zh + "'");
		// The password is stored as the MD5 hex of Good1234, the one login() sends.
		WebApp.sql("insert into RY(XM,ZH,MM,SFQY,DLCWCS,RYLBM,GWID,BMID,JLZTM) values('" + zh + "名','" + zh + "','"
				+ DigestUtils.md5Hex("Good1234") + "',1,0,9998," + gwid + "," + bmid + ",51)");
		return id("select RYID from RY where ZH='" + zh + "'");
	}

	static WebApp.Client login(String zh) throws Exception {
		WebApp.Client c = new WebApp.Client();
		c.login(zh, "Good1234");
		return c;
	}

	/** A person who owns devices (not one who logs in), in record state jlztm. */
	static long person(String zh, int jlztm) throws Exception {
		// Same reason as in user(): the ZH lookup must find a single row.
		WebApp.sql("delete from RY where ZH='" + zh + "'");
		WebApp.sql("insert into RY(XM,ZH,SFQY,DLCWCS,RYLBM,GWID,JLZTM) values('" + zh + "','" + zh + "',1,0,1100,1," + jlztm + ")");
		return id("select RYID from RY where ZH='" + zh + "'");
	}

	/** A device of person ryid. */
	static long device(long ryid, String mc, int jlztm, int fwsblbm) throws Exception {
		WebApp.sql("insert into RYSB(RYID,MC,BS,JLZTM,FWSBLBM) values(" + ryid + ",'" + mc + "','bs-" + mc + "'," + jlztm + "," + fwsblbm + ")");
		return id("select max(RYSBID) from RYSB where MC='" + mc + "'");
	}

	/** The address in the first attribute attr of an element with class cls (a link's href, a form's action). */
	static String url(String page, String cls, String attr) {
		// [^>]*? keeps the match inside the element's opening tag. The \s before attr stops a
		// longer name such as data-href from matching href.
		Matcher m = Pattern.compile("class=\"" + cls + "\"[^>]*?\\s" + attr + "=\"([^\"]*)\"").matcher(page);
		if (!m.find()) {
			throw new AssertionError("no " + cls + " " + attr + " in: " + page);
		}
		// Attribute values are HTML-escaped, so &amp; is turned back into & before the value is
		// used as a URL.
		return m.group(1).replace("&amp;", "&");
	}

	/** The form's action. */
	static String action(String page) {
		// Only the first post form on the page is read.
		Matcher m = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(page);
		if (!m.find()) {
			throw new AssertionError("no form in: " + page);
		}
		return m.group(1).replace("&amp;", "&");
	}
}
