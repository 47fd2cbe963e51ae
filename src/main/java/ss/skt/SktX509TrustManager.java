package ss.skt;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a peer chain, from either side, only if it passes SktKeyStore.chkCert against the key
 * store of the app, found through KeyStoreMgr by appName.
 */
public class SktX509TrustManager implements X509TrustManager {

	private final String appName;

	public SktX509TrustManager(String appName) {
		this.appName = appName;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		chkCert(chain);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		chkCert(chain);
	}

	/**
	 * No issuer list is announced; the peer chain is judged by chkCert alone.
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	/**
	 * A CertificateException passes through unchanged. Every other checked or runtime failure is
	 * wrapped in one, because the X509TrustManager methods may throw only that type. Either way
	 * the handshake is refused.
	 */
	private void chkCert(X509Certificate[] chain) throws CertificateException {
		try {
			KeyStoreMgr.fetchKeyStoreMgr(appName).chkCert(chain);
		} catch (CertificateException e) {
			throw e;
		} catch (GeneralSecurityException | IOException | RuntimeException e) {
			throw new CertificateException(e);
		}
	}
}
