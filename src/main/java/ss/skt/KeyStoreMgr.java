/*
 * Gives per-app access to an SktKeyStore. A static map keeps one manager per app name, and each
 * manager loads its store on first use with double-checked locking. Callers either take a
 * KeyManagerFactory built with the fixed store password or pass a peer chain to chkCert.
 */
package ss.skt;

import base.SsC;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;

import ss.AppB;

/**
 * One instance per appName; its key store, the file WEB-INF/dcert/store/&lt;appName&gt;, is read lazily
 * once and then shared.
 */
public class KeyStoreMgr {

	private final String appName;
	private static final Map<String, KeyStoreMgr> keyStoreMgrMap = new ConcurrentHashMap<>();
	/**
	 * The field is volatile so that a thread seeing a non-null value outside the lock also sees a
	 * fully built store.
	 */
	private volatile SktKeyStore sktKeyStore;

	private KeyStoreMgr(String appName) {
		this.appName = appName;
	}

	public static KeyStoreMgr fetchKeyStoreMgr(String appName) throws IOException, GeneralSecurityException {
		return keyStoreMgrMap.computeIfAbsent(appName, KeyStoreMgr::new);
	}

	public static KeyManagerFactory rdKeyManagerFactory(String appName) throws GeneralSecurityException, IOException {
		return fetchKeyStoreMgr(appName).fetchSktKeyStore().rdKeyManagerFactory(SsC.DCERT_keyStorePwd);
	}

	public SktKeyStore fetchSktKeyStore() throws IOException, GeneralSecurityException {
		if (sktKeyStore == null) {
			// The lock is class-wide, so first loads for different apps also wait on one another.
			// If reading fails, the field stays null and the next call tries again.
			synchronized (KeyStoreMgr.class) {
				if (sktKeyStore == null) {
					sktKeyStore = SktKeyStore.rdSktKeyStore(new File(AppB.dcertStoreDir, appName), SsC.DCERT_keyStorePwd);
				}
			}
		}
		return sktKeyStore;
	}

	public void chkCert(X509Certificate[] x509Certificates) throws GeneralSecurityException, IOException {
		this.fetchSktKeyStore().chkCert(x509Certificates);
	}
}
