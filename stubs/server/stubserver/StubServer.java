// Stand-in for the VK servers (api.vk.com, oauth.vk.com, the long-poll host lp.vk.com) used in tests.
// Start alone (from /work/main, after `mvn test-compile`):
//   java -cp target/test-classes:$(cat cp.txt) stubserver.StubServer
// (cp.txt from `mvn dependency:build-classpath -Dmdep.outputFile=cp.txt`); tests call StubServer.start().
// Clients reach it through -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=stubs/stub.jks.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final String LONG_POLL_SERVER = "lp.vk.com/im0";
    /** Host name → handler; other stand-ins (Deezer, Polly) may add their hosts here before start. */
    public static final Map<String, Route> HOSTS = new HashMap<>();

    public interface Route {
        void handle(HttpExchange ex) throws Exception;
    }
    private static HttpsServer server;
    private static VkState state;

    public static synchronized VkState start() throws Exception {
        if (server != null || state == null && HOSTS.containsKey("api.vk.com"))
            return state;
        state = new VkState(new File("stubs/data.json"));
        HOSTS.put("api.vk.com", StubServer::api);
        HOSTS.put("oauth.vk.com", StubServer::oauth);
        HOSTS.put("lp.vk.com", StubServer::longPoll);
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("stubs/stub.jks")) {
            ks.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "stubpass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (java.net.BindException e) {
            // Already served, by the standalone main or by this class in another (Robolectric)
            // class loader: use that one over HTTPS; state() stays null here.
            state = null;
            return null;
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", ex -> {
            try {
                String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
                Route h = HOSTS.get(host);
                if (h == null)
                    send(ex, 404, "text/plain", new byte[0]);
                else
                    h.handle(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            }
        });
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
        return state;
    }

    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    public static VkState state() {
        return state;
    }

    /**
     * What the sign-in page redirects to for the seeded user (blank.html#access_token=..&user_id=..):
     * the test hands it to the app like the WebView would. Asked over HTTPS, so it works whichever
     * class loader or process runs the server.
     */
    public static String signIn() throws Exception {
        return signIn(0);
    }

    /** userId 0: the seeded user; another seeded id stands for signing in as that account on the page. */
    public static String signIn(int userId) throws Exception {
        start();
        HttpURLConnection c = (HttpURLConnection) new URL("https://oauth.vk.com/authorize?client_id=1&display=mobile"
                + "&redirect_uri=https%3A%2F%2Foauth.vk.com%2Fblank.html&response_type=token" + (userId == 0 ? "" : "&user_id=" + userId)).openConnection();
        c.setInstanceFollowRedirects(false);
        try {
            return c.getHeaderField("Location");
        } finally {
            c.disconnect();
        }
    }

    private static String redirect(int userId, String stateParam) {
        return "https://oauth.vk.com/blank.html#access_token=" + state.issueToken(userId) + "&expires_in=0&user_id=" + userId
                + (stateParam == null ? "" : "&state=" + stateParam);
    }

    public static void main(String[] args) throws Exception {
        if (start() == null)
            throw new IllegalStateException("port 443 is taken");
        System.out.println("VK stand-in on https://127.0.0.1:443; sign-in: " + redirect(state.self, null));
        Thread.currentThread().join();
    }

    // --- api.vk.com: /method/<name>, /images/<name>_<size>.png ---
    private static void api(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            send(ex, 200, "image/png", image(path));
            return;
        }
        if (path.startsWith("/upload/")) {
            byte[] file = multipartFile(ex);
            JsonObject answer = state.upload(path.substring(8), params(ex), file);
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith("/docs/") && state.files.containsKey(path.substring(6))) {
            send(ex, 200, "application/octet-stream", state.files.get(path.substring(6)));
            return;
        }
        if (!path.startsWith("/method/")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> p = params(ex);
        JsonElement answer = state.call(path.substring(8), p);
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] image(String path) throws Exception {
        int size = 100;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("_(\\d+)\\.png$").matcher(path);
        if (m.find())
            size = Math.max(1, Math.min(400, Integer.parseInt(m.group(1))));
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.4f, 0.9f);
        for (int x = 0; x < size; x++)
            for (int y = 0; y < size; y++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // --- oauth.vk.com: /authorize → 302 to blank.html#access_token=.., /blank.html → 200 ---
    private static void oauth(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/authorize")) {
            Map<String, String> p = params(ex);
            if (p.get("client_id") == null) {
                send(ex, 400, "text/plain", "client_id is undefined".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String user = p.get("user_id");
            int id = user != null && user.matches("\\d+") && state.users.containsKey(Integer.parseInt(user)) ? Integer.parseInt(user) : state.self;
            ex.getResponseHeaders().set("Location", redirect(id, p.get("state")));
            send(ex, 302, "text/html", new byte[0]);
        } else if (path.equals("/blank.html")) {
            send(ex, 200, "text/html", new byte[0]);
        } else
            send(ex, 404, "text/plain", new byte[0]);
    }

    // --- lp.vk.com/im0?act=a_check&key=..&ts=..&wait=..&mode=..&version=.. ---
    private static void longPoll(HttpExchange ex) throws Exception {
        Map<String, String> p = params(ex);
        JsonObject answer = state.poll(p.get("key"), p.get("ts"), p.get("wait"));
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The first file part of a multipart/form-data body (the VK SDK and OkHttp uploads send one). */
    static byte[] multipartFile(HttpExchange ex) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(read(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        int b = type.indexOf("boundary=");
        if (b < 0)
            return new byte[0];
        String boundary = "--" + type.substring(b + 9).replace("\"", "");
        int start = body.indexOf("\r\n\r\n", body.indexOf("filename="));
        int end = body.indexOf("\r\n" + boundary, start);
        return start < 0 || end < 0 ? new byte[0] : body.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** GET query and POST form body (UTF-8); a later key wins. */
    static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(ex.getRequestMethod()) && (type == null || type.startsWith("application/x-www-form-urlencoded")))
            parseForm(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        return p;
    }

    static void parseForm(String s, Map<String, String> p) throws Exception {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static JsonObject readJson(File f) throws Exception {
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(r).getAsJsonObject();
        }
    }

    static JsonArray arr(Object... items) {
        JsonArray a = new JsonArray();
        for (Object o : items)
            if (o instanceof JsonElement)
                a.add((JsonElement) o);
            else if (o instanceof Number)
                a.add((Number) o);
            else
                a.add(String.valueOf(o));
        return a;
    }
}
