// Stand-in for the VK servers (api.vk.com, oauth.vk.com, long-poll host lp.vk.com) used in tests.
// Tests: StubServer.start(). Alone, from the project folder after `mvn test-compile`:
//   java -cp target/test-classes:$HOME/.m2/repository/com/google/code/gson/gson/2.8.5/gson-2.8.5.jar stubserver.StubServer
// Clients reach it with -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/stub.jks
// -Djavax.net.ssl.trustStorePassword=stubpass (surefire's argLine sets them).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	public static final String LONG_POLL_SERVER = "lp.vk.com/im0";
	/** Host name → handler; other stand-ins (Deezer, Polly) may add their hosts here. */
	public static final Map<String, Route> HOSTS = new HashMap<>();
	private static HttpsServer server;
	private static VkState state;
	private static boolean elsewhere;

	public interface Route {
		void handle(HttpExchange ex) throws Exception;
	}

	/**
	 * Idempotent. Returns the state, or null when port 443 is already served (by the standalone
	 * main, or by this class in another Robolectric class loader): that server is then used.
	 */
	public static synchronized VkState start() throws Exception {
		if (server != null || elsewhere)
			return state;
		KeyStore ks = KeyStore.getInstance("JKS", "SUN");
		try (InputStream in = new FileInputStream("stubs/stub.jks")) {
			ks.load(in, "stubpass".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, "stubpass".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Robolectric puts Conscrypt first, and the JDK's TLS classes then fail to initialise (its EC
		// parameters lack binary curves): initialise them once without it.
		Provider[] providers = Security.getProviders();
		for (Provider p : providers)
			if (p.getName().startsWith("Conscrypt"))
				Security.removeProvider(p.getName());
		try {
			ssl.createSSLEngine();
		} finally {
			for (int i = 0; i < providers.length; i++)
				if (providers[i].getName().startsWith("Conscrypt"))
					Security.insertProviderAt(providers[i], i + 1);
		}
		try {
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		} catch (BindException e) {
			elsewhere = true;
			return null;
		}
		state = new VkState(new java.io.File("stubs/data.json"));
		HOSTS.put("api.vk.com", StubServer::api);
		HOSTS.put("oauth.vk.com", StubServer::oauth);
		HOSTS.put("lp.vk.com", ex -> {
			Map<String, String> p = params(ex);
			json(ex, state.poll(p.get("key"), p.get("ts"), p.get("wait")));
		});
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ex -> {
			try {
				Route h = HOSTS.get(String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", ""));
				if (h == null)
					send(ex, 404, "text/plain", new byte[0]);
				else
					h.handle(ex);
			} catch (Throwable t) {
				t.printStackTrace();
				send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return state;
	}

	public static VkState state() {
		return state;
	}

	/**
	 * What the sign-in page redirects to for the seeded user (blank.html#access_token=..&user_id=..);
	 * the test hands it to the app like the WebView would. Asked over HTTPS when another class loader serves.
	 */
	public static String signIn() throws Exception {
		return signIn(0);
	}

	/** userId 0: the seeded user; another seeded id stands for signing in as that account on the page. */
	public static String signIn(int userId) throws Exception {
		if (start() != null)
			return "https://oauth.vk.com/blank.html#access_token=" + state.issueToken(userId == 0 ? state.self : userId)
					+ "&expires_in=0&user_id=" + (userId == 0 ? state.self : userId);
		HttpURLConnection c = (HttpURLConnection) new URL("https://oauth.vk.com/authorize?client_id=1&display=mobile&response_type=token"
				+ "&redirect_uri=https%3A%2F%2Foauth.vk.com%2Fblank.html" + (userId == 0 ? "" : "&user_id=" + userId)).openConnection();
		c.setInstanceFollowRedirects(false);
		try {
			return c.getHeaderField("Location");
		} finally {
			c.disconnect();
		}
	}

	public static void main(String[] args) throws Exception {
		if (start() == null)
			throw new IllegalStateException("port 443 is taken");
		System.out.println("VK stand-in on https://127.0.0.1:443, seeded user " + state.self);
		Thread.currentThread().join();
	}

	// api.vk.com: /method/<name>, /upload/<type>, /docs/<key>, /images/<name>_<size>.png
	private static void api(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/method/"))
			json(ex, state.call(path.substring(8), params(ex)));
		else if (path.startsWith("/upload/"))
			json(ex, state.upload(path.substring(8), params(ex), multipartFile(ex)));
		else if (path.startsWith("/docs/") && state.files.containsKey(path.substring(6)))
			send(ex, 200, "application/octet-stream", state.files.get(path.substring(6)));
		else if (path.startsWith("/images/"))
			send(ex, 200, "image/png", PNG);
		else
			send(ex, 404, "text/plain", new byte[0]);
	}

	/** A 1x1 PNG for every /images/ url (avatars, photo sizes). */
	static final byte[] PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGOYs+UmAAQZAipdZjfgAAAAAElFTkSuQmCC");

	// oauth.vk.com: /authorize → 302 to blank.html#access_token=..; /blank.html → 200
	private static void oauth(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = params(ex);
		if (path.equals("/authorize") && p.get("client_id") != null) {
			String u = String.valueOf(p.get("user_id"));
			int id = u.matches("\\d+") && state.users.containsKey(Integer.parseInt(u)) ? Integer.parseInt(u) : state.self;
			ex.getResponseHeaders().set("Location", "https://oauth.vk.com/blank.html#access_token=" + state.issueToken(id)
					+ "&expires_in=0&user_id=" + id + (p.get("state") == null ? "" : "&state=" + p.get("state")));
			send(ex, 302, "text/html", new byte[0]);
		} else
			send(ex, path.equals("/blank.html") ? 200 : 404, "text/html", new byte[0]);
	}

	/** GET query and POST form body (UTF-8); a later key wins. */
	static Map<String, String> params(HttpExchange ex) throws Exception {
		Map<String, String> p = new LinkedHashMap<>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = "POST".equals(ex.getRequestMethod()) && (type == null || type.startsWith("application/x-www-form-urlencoded"))
				? new String(read(ex.getRequestBody()), StandardCharsets.UTF_8) : "";
		for (String s : new String[]{ex.getRequestURI().getRawQuery(), body})
			for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
				int i = pair.indexOf('=');
				p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		return p;
	}

	/** The first file part of a multipart/form-data body (VK SDK and OkHttp uploads send one). */
	static byte[] multipartFile(HttpExchange ex) throws Exception {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String body = new String(read(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
		int b = type.indexOf("boundary="), start = body.indexOf("\r\n\r\n", body.indexOf("filename="));
		int end = b < 0 || start < 0 ? -1 : body.indexOf("\r\n--" + type.substring(b + 9).replace("\"", ""), start);
		return end < 0 ? new byte[0] : body.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	static void json(HttpExchange ex, JsonElement e) throws Exception {
		send(ex, 200, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A JSON value from a Java one (JsonElement, Number, Boolean, String, Iterable). */
	static JsonElement json(Object o) {
		if (o instanceof JsonElement)
			return (JsonElement) o;
		if (o instanceof Number)
			return new JsonPrimitive((Number) o);
		if (o instanceof Boolean)
			return new JsonPrimitive((Boolean) o);
		if (o instanceof Iterable) {
			JsonArray a = new JsonArray();
			for (Object i : (Iterable<?>) o)
				a.add(json(i));
			return a;
		}
		return new JsonPrimitive(String.valueOf(o));
	}

	static JsonArray arr(Object... items) {
		return json(java.util.Arrays.asList(items)).getAsJsonArray();
	}

	/** obj("id", 1, "title", "x"): a null value leaves its key out. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				o.add((String) kv[i], json(kv[i + 1]));
		return o;
	}
}
