/*
 * Example of the ss.skt client: connects to base.SsC.SKT_host:SKT_port (the stand-in SktServer by default)
 * with the key store of base.SsC.APP_name (src/main/webapp/WEB-INF/dcert/store/ss by default), sends two
 * requests, prints the answers and closes.
 *   mvn -q compile exec:java -Dexec.mainClass=sktstub.SktEg
 */
package sktstub;

import java.util.List;
import java.util.Map;

import base.SsC;
import ss.AppB;
import ss.AppC;
import ss.skt.Client;
import ss.skt.ClientMgr;
import ss.skt.Req;
import ss.skt.Resp;

public class SktEg {

	public static void main(String[] args) throws Exception {
		AppB.dcertStoreDir = "src/main/webapp/" + AppC.DCERT_storeDir;
		Client client = new ClientMgr(SsC.APP_name).makeConn(SsC.SKT_host, SsC.SKT_port);
		for (Req req : List.of(new Req("/hello", Map.of("name", new String[] { "ss" })),
				new Req("/echo", Map.of("a", new String[] { "1", "2" }, "b", new String[] { "x" })))) {
			Resp resp = client.sendReq(req, 5000);
			System.out.println(req.url + " -> " + resp.respCode + " " + resp.respMap);
		}
		client.close();
		// the MINA executor threads would hold the JVM for a minute more
		System.exit(0);
	}
}
