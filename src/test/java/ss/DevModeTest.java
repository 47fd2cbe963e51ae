package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Naming;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ss.dev.IDevRmiHandler;
import ss.dev.RequestImpl;

/**
 * Dev mode: the webapp of this JVM is the normal instance; a second one, started as the dev instance
 * (ss.app.type=2, its own app name so its files go to their own folder), runs in a process of its own.
 */
class DevModeTest {
	/**
	 * Written to the dev instance's log each time it runs sureDefPwdSet for a remote call;
	 * counting it shows where the service ran.
	 */
	static final String RAN_ON_DEV = "远程调用本地服务：“sureDefPwdSet”完毕";
	static Process dev;
	static int rmiPort;
	static Path devLog = Path.of("target/dev-instance.log");
	/**
	 * The folder follows the app name, so it must stay in step with the ss.app.name given to the
	 * child below.
	 */
	static String devRoot = "/opt/data/" + System.getProperty("ss.app.name", "ss") + "_dev/";

	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
		int httpPort = freePort();
		rmiPort = freePort();
		// The child gets the tests' own classpath, Surefire's when run by Maven, so it starts the
		// same classes.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Djetty.http.port=" + httpPort, "-Dss.app.type=2", "-Dss.dev.rmiPort=" + rmiPort, "-Dss.dev.httpPort=" + httpPort,
				"-Dss.app.name=" + System.getProperty("ss.app.name", "ss") + "_dev"));
		// Passed on so that the dev instance opens the same database as this JVM.
		if (System.getProperty("ss.db.url") != null) {
			cmd.add("-Dss.db.url=" + System.getProperty("ss.db.url"));
		}
		cmd.add("ss.WebApp");
		// Output goes to a file that ranOnDev reads, so keep the redirect when changing the
		// command.
		dev = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(devLog.toFile()).start();
		// up when it answers over HTTP (the RMI registry is bound before, in the webapp's start)
		HttpClient http = HttpClient.newHttpClient();
		// Polls every 300 ms for up to 90 s. A dead child fails at once instead of waiting out the
		// time.
		for (long end = System.currentTimeMillis() + 90_000; ; Thread.sleep(300)) {
			try {
				http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + "/initLogin")).timeout(Duration.ofSeconds(5)).build(),
						HttpResponse.BodyHandlers.discarding());
				break;
			} catch (Exception e) {
				if (!dev.isAlive() || System.currentTimeMillis() > end) {
					throw new IllegalStateException("dev instance did not start, see " + devLog);
				}
			}
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// Asks the process to end first and only forces it after 20 s.
		dev.destroy();
		if (!dev.waitFor(20, TimeUnit.SECONDS)) {
			dev.destroyForcibly();
		}
	}

	static int freePort() throws Exception {
		// Binding port 0 on loopback lets the OS pick a free port. The socket is closed before
		// returning, so the child can bind it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Logs in on the normal instance naming a dev instance, as a developer does. */
	static WebApp.Client loginWithDev(String zh, String devPort) throws Exception {
		UserServTest.addUser(zh, "Good1234");
		WebApp.Client c = new WebApp.Client();
		// Login answers with a 302 redirect when it succeeds. The dev port passed is the RMI port.
		assertEquals(302, c.post("/service", Map.of("ssServ", "ss.login", "yhm", zh, "mm", "Good1234",
				"wd.dev.host", "127.0.0.1", "wd.dev.port", devPort)).statusCode());
		return c;
	}

	static long ranOnDev() throws Exception {
		// The limit -1 keeps trailing empty strings, so a log ending with the marker still counts
		// it. The count is pieces minus 1.
		return Files.readString(devLog).split(RAN_ON_DEV, -1).length - 1;
	}

	@Test
	void serviceCalledOnNormalInstanceRunsOnDevInstance() throws Exception {
		WebApp.Client c = loginWithDev("u_devm", String.valueOf(rmiPort));
		String id = WebApp.sql("select RYID from RY where ZH='u_devm'").toString();

		// a form: the dev instance runs it; its attribute and forward come back and the page is shown here
		long before = ranOnDev();
		String page = c.post("/service", Map.of("ssServ", "ss.sureDefPwdSet", "yhid", id, "ssDest", "info")).body();
		assertTrue(page.contains("<p class=\"msg\">重置成功</p>"), page);
		assertEquals(before + 1, ranOnDev());

		// a multipart upload: the dev instance posts the named file to itself and keeps it in its own folder
		Path file = Files.writeString(Files.createTempFile("devup", ".txt"), "sent to dev");
		String json = c.post("/service", Map.of("ssServ", "ss.ulByA", "wdIsMultipartForm", "1", "name", "n1",
				"wdFileInputs", "[{\"name\":\"f\",\"value\":\"" + file + "\"}]")).body();
		JsonObject up = JsonParser.parseString(json).getAsJsonObject();
		assertEquals("n1", up.get("name").getAsString());
		Path kept = Path.of(up.getAsJsonArray("fileList").get(0).getAsJsonObject().get("path").getAsString());
		assertTrue(kept.startsWith(devRoot + "_ul/"), json);
		assertEquals("sent to dev", Files.readString(kept));
		Files.delete(kept);
		Files.delete(file);

		// session values come back: set on the dev instance, they stay here when the dev session ends, and the
		// next call takes them to the new dev session (seen through the dev instance's own RMI entry)
		IDevRmiHandler devRmi = (IDevRmiHandler) Naming.lookup("rmi://127.0.0.1:" + rmiPort + "/serviceControler");
		RequestImpl look = new RequestImpl();
		look.parmMap = Map.of("ssServ", "ss.rdVer");
		// The lock is set in the dev session. Exit then ends that session, so the next lookup sees
		// a new one without isLockScreen.
		c.post("/service", Map.of("ssServ", "ss.wrLockStat"));
		c.post("/service", Map.of("ssServ", "ss.exit"));
		assertNull(devRmi.runServ(look).sess.atrMap.get("isLockScreen"), "a new dev session");
		// Any call from this instance carries the kept session values into the new dev session.
		c.post("/service", Map.of("ssServ", "ss.rdVer", "ssDest", "info"));
		assertEquals("true", devRmi.runServ(look).sess.atrMap.get("isLockScreen"));
	}

	@Test
	void unreachableDevInstanceRunsNothing() throws Exception {
		// A freshly freed port has nothing listening, so the dev instance cannot be reached.
		WebApp.Client c = loginWithDev("u_devx", String.valueOf(freePort()));
		// A reset on either instance would overwrite this marker value.
		WebApp.sql("update RY set MM='x' where ZH='u_devx'");
		String id = WebApp.sql("select RYID from RY where ZH='u_devx'").toString();
		// The service yields an empty body instead of falling back to running locally.
		assertEquals("", c.post("/service", Map.of("ssServ", "ss.sureDefPwdSet", "yhid", id, "ssDest", "info")).body());
		assertEquals("x", WebApp.sql("select MM from RY where ZH='u_devx'"), "the service did not run here either");
	}
}
