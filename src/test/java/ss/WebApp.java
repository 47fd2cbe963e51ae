package ss;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.eclipse.jetty.ee10.annotations.AnnotationConfiguration;
import org.eclipse.jetty.ee10.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.ee10.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Starts the webapp once per test JVM the way `mvn jetty:run` does: Jetty 12 ee10 on a loopback
 * port, src/main/webapp with its web.xml and jetty-env.xml (JNDI DataSource), annotations from
 * target/classes, context path "/".
 */
public final class WebApp {
	private static Server server;
	private static int port;

	public static synchronized void start() throws Exception {
		// Every test class calls start. Only the first call in the JVM starts the server, so all
		// classes share one server and one database.
		if (server != null) {
			return;
		}
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 unless jetty.http.port is set, which picks a free port that is read back after
		// start.
		connector.setPort(Integer.getInteger("jetty.http.port", 0));
		server.addConnector(connector);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		context.setExtraClasspath("target/classes");
		// Classes load from the test classpath first, so stubs and test libraries win over the
		// webapp's copies.
		context.setParentLoaderPriority(true);
		// the JSTL jar's tag library descriptors, as jetty:run finds them among the webapp's jars
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/jakarta\\.servlet\\.jsp\\.jstl-[^/]*\\.jar$");
		context.addConfiguration(new EnvConfiguration(), new PlusConfiguration(), new AnnotationConfiguration());
		// A webapp that fails to deploy makes start throw, instead of the tests meeting error
		// pages.
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		server.start();
		// The real port is known only once the server is running.
		port = connector.getLocalPort();
		// There is no stop method; the server ends with the JVM.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
	}

	/** Runs the webapp on its own (a second instance), e.g. java -cp <test classpath> -Djetty.http.port=8081 ss.WebApp */
	public static void main(String[] args) throws Exception {
		start();
		// Blocks until the server stops.
		server.join();
	}

	/** Runs SQL on the app's database (test set-up and checks); returns the first column of the first row, or null. */
	public static Object sql(String sql) throws Exception {
		// Override with ss.db.url. Each call opens and closes a connection of its own.
		try (Connection c = DriverManager.getConnection(System.getProperty("ss.db.url", "jdbc:mariadb://127.0.0.1:3306/ss?user=root&password="));
				Statement st = c.createStatement()) {
			// False means an update count, so inserts, updates and deletes give null.
			if (!st.execute(sql)) {
				return null;
			}
			ResultSet rs = st.getResultSet();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** A browser: keeps its session cookie. */
	public static class Client {
		/**
		 * Each Client has its own cookie store, so new Client() is a fresh session with no login.
		 * The default HttpClient does not follow redirects.
		 */
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		public HttpResponse<String> get(String path) throws Exception {
			return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
					HttpResponse.BodyHandlers.ofString());
		}

		/** An AJAX call, as the pages make it. */
		public HttpResponse<String> ajax(String path) throws Exception {
			// The header marks the call as AJAX, which the tests expect to get a JSON reply.
			return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
					.header("X-Requested-With", "XMLHttpRequest").build(), HttpResponse.BodyHandlers.ofString());
		}

		/** Logs in through ss.login; the reply is the redirect to the home page. */
		public HttpResponse<String> login(String yhm, String mm) throws Exception {
			return post("/service", Map.of("ssServ", "ss.login", "yhm", yhm, "mm", mm));
		}

		/** Any other request (a multipart body, a Range header, ...) with this browser's cookies. */
		public <T> HttpResponse<T> send(String path, UnaryOperator<HttpRequest.Builder> how, HttpResponse.BodyHandler<T> body) throws Exception {
			return http.send(how.apply(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))).build(), body);
		}

		public HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
			// Keys and values are URL-encoded in UTF-8 so that Chinese text survives. Map.of gives
			// no order, and a form does not need one.
			String body = form.entrySet().stream()
					.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
					.collect(Collectors.joining("&"));
			return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		}
	}
}
