/*
 * SPI behind SktTrustManagerFactory. Both init variants do nothing, so any key store or parameters
 * passed to init are ignored and do not change which trust managers are returned.
 */
package ss.skt;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

public class SktTrustManagerFactorySpi extends TrustManagerFactorySpi {

	private final String appName;

	public SktTrustManagerFactorySpi(String appName) {
		this.appName = appName;
	}

	@Override
	protected void engineInit(KeyStore keystore) throws KeyStoreException {
	}

	@Override
	protected void engineInit(ManagerFactoryParameters managerFactoryParameters)
			throws InvalidAlgorithmParameterException {
	}

	@Override
	protected TrustManager[] engineGetTrustManagers() {
		// A new SktX509TrustManager is built on each call, configured only by the app name.
		TrustManager[] trustManagers = { new SktX509TrustManager(appName) };
		return trustManagers;
	}
}
