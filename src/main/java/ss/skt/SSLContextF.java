/*
 * Builds and caches one TLS SSLContext per app name. Each context combines key managers from the
 * app's key store with a custom trust manager that checks peers against the same store.
 */
package ss.skt;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SSLContextF {

	private static final Map<String, SSLContext> sSLContextMap = new ConcurrentHashMap<>();

	public static SSLContext newSSLContext(String appName) throws IOException, GeneralSecurityException {

		SSLContext sslContext = sSLContextMap.get(appName);

		// Double-checked: the lock-free get serves the cached case, and the second get inside the
		// lock stops two threads from both building a context for one app.
		if (sslContext == null) {
			synchronized (SSLContextF.class) {
				if ((sslContext = sSLContextMap.get(appName)) == null) {
					sslContext = SSLContext.getInstance(SktC.SKT_prot);
					KeyManager[] keymanagers = KeyStoreMgr.rdKeyManagerFactory(appName).getKeyManagers();
					TrustManager[] trustmanagers = new SktTrustManagerFactory(appName).getTrustManagers();
					// A null SecureRandom lets the provider use its default source. If init
					// throws, nothing is cached and a later call tries again.
					sslContext.init(keymanagers, trustmanagers, null);
					sSLContextMap.put(appName, sslContext);
				}
			}
		}
		return sslContext;
	}
}
