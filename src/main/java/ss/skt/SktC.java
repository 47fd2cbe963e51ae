/*
 * Shared constants: session attribute keys, response codes, TLS and key store settings, request
 * urls, and timeouts in milliseconds.
 */
package ss.skt;

import java.security.Security;

public class SktC {

	public static final String SESS_close = "CLOSED";

	public static final String SESS_sslExc = "SSLEXCEPTION";

	public static final int BRD_closeType = 886;


	public static final int REQ_timeoutCode = -404;

	public static final int REQ_err = 500;


	public static final String SKT_prot = "TLS";

	public static final String KSTORE_type = "PKCS12";

	public static final String KSTORE_alg = "AES";

	public static final String KMGR_alg;
	static {
		// Reads the JDK security property that sets the platform's default key manager algorithm,
		// and falls back to SunX509 when it is unset.
		String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
		if (algorithm == null) {
			algorithm = "SunX509";
		}
		KMGR_alg = algorithm;
	}

	public static final String KSTORE_alias = "INFO";

	/**
	 * These suffixes are appended to the decrypted alias to name the main and trust store entries
	 * in the zip, so alias "x" gives "x.1" and "x.2".
	 */
	public static final String KSTORE_mainSfx = ".1";

	public static final String KSTORE_trstSfx = ".2";


	public static final String URL_conn = "/connect";

	public static final String URL_close = "/close";



	/**
	 * Millisecond timeouts that are handed to Object.wait in SktU.sendReq. The close request in
	 * Client waits REQ_waitTime.
	 */
	public static final int REQ_waitTime = 1000;

	public static final int REQ_defTimeout = 60000;
}
