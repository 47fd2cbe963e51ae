package ss.cry;

import org.apache.commons.codec.digest.DigestUtils;

public class ShaU {

	/**
	 * SHA-256 of the UTF-8 bytes of str, as 64 lower-case hex digits.
	 */
	public static String encodeStr(String str) {
		// Unsalted and deterministic: equal strings always give equal digests.
		return DigestUtils.sha256Hex(str);
	}

}
