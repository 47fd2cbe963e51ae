/*
 * Keeps one Client per normalized "ip:port" id for an app, building clients by reflection from
 * clientClass and connecting them on demand. makeConn is the entry point. Because it runs inside
 * ConcurrentHashMap.compute, concurrent calls for the same endpoint run one after another.
 */
package ss.skt;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ss.cmn.lambda.LambdaFunction;
import ss.cmn.wrapper.ThrowableWrap;
import ss.log.SsLog;
import ss.skt.impl.SktClient;

public class ClientMgr {

	private final String appName;

	/**
	 * A replacement class must have a public (String appName, String ip, int port) constructor,
	 * because newClient looks the constructor up by that signature.
	 */
	public Class<? extends Client> clientClass = SktClient.class;

	private final Map<String, Client> clientMap = new ConcurrentHashMap<>();

	public ClientMgr(String appName) {
		this.appName = appName;
	}

	public Client makeConn(String ip, int port) throws IOException {

		String clientId = Client.cmptClientId(ip, port);
		// Three cases: with no entry or a closed client, a new instance is built and connected. An
		// open client whose connection check fails reconnects in place. Otherwise the cached
		// client is returned unchanged.
		return clientMap.compute(clientId, LambdaFunction.biFunction((k, client) -> {
			if (client == null) {
				client = newClient(ip, port);
				client.makeConn();
			} else if (client.isClose) {
				client = newClient(ip, port);
				client.makeConn();
			} else if (!client.chkConn()) {
				client.makeConn();
			}
			return client;
		}));
	}

	protected Client newClient(String ip, int port) {
		try {
			SsLog.print("实例化：" + clientClass);
			Class<?>[] clazz_prams = new Class<?>[] { String.class, String.class, int.class };
			Constructor<? extends Client> constructor = clientClass.getConstructor(clazz_prams);
			return constructor.newInstance(appName, ip, port);
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			throw ThrowableWrap.wrap("实例化失败", e);
		}
	}
}
