/*
 * TrustManagerFactory whose SPI ignores init arguments and returns a single SktX509TrustManager
 * for the app. The Provider passed in is an empty anonymous instance.
 */
package ss.skt;

import java.security.Provider;

import javax.net.ssl.TrustManagerFactory;

public class SktTrustManagerFactory extends TrustManagerFactory {

	public SktTrustManagerFactory(String appName) {
		super(new SktTrustManagerFactorySpi(appName), new Provider("ss.com", "1.0", "") {
			private static final long serialVersionUID = 1L;
		}, "ss");
	}
}
