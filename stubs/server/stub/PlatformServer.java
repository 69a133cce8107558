/*
 * Every request runs through handle on the executor's daemon threads. handle reads the whole body
 * and records a Request. A /game/ path is then served as a page outside the lock. Any other path
 * is answered, under the instance lock, with its refusal code if one is set, or else is passed to
 * route. Each route handler returns a {code, JSONObject} pair from reply, and any exception ends
 * as a 500 plain-text answer. All held state shares the instance monitor, so the run's set-up and
 * queries can interleave with live requests; the constructor calls reset, and start does nothing
 * once running.
 */
package stub;

/*
 * Stand-in for the game's platform server and for Google's tokeninfo endpoint, on loopback only:
 * the API (create/, get/, link/, put), the PF get (productid, balance, history), the GM product
 * list, the OAuth link/, the device-token endpoint, the game's pages and images (from
 * stubs/server/pages), and https://www.googleapis.com/oauth2/v1/tokeninfo over TLS on
 * 127.0.0.1:443 (key store from system property stub.keystore, password "changeit").
 * It keeps every request it is sent and answers from the players, receipts and tokens it holds.
 * Bodies carry no top-level "status": the app's ServerRequest adds the HTTP code itself.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 18765;
	public static final int TLS_PORT = 443;
	public static final String BASE_URL = "http://" + HOST + ":" + PORT + "/";
	public static final String API_URL = BASE_URL + "api/";
	public static final String PF_URL = BASE_URL + "pf/";
	public static final String GM_URL = BASE_URL + "gm/";
	public static final String OAUTH_URL = BASE_URL + "oauth/";
	public static final String DEVICE_TOKEN_URL = BASE_URL + "device/token";
	public static final String GAME_URL = BASE_URL + "game/";
	public static final String TOKENINFO_URL = "https://www.googleapis.com/oauth2/v1/tokeninfo";

	/** One request as it arrived. */
	public static class Request {
		public final String method, path, query, contentType, body;

		Request(String method, String path, String query, String contentType, String body) {
			this.method = method; this.path = path; this.query = query;
			this.contentType = contentType; this.body = body;
		}

		/** A field of the body: a form pair, or a top-level JSON value as a string; null if absent. */
		public String param(String name) {
			if (contentType != null && contentType.contains("json")) {
				try {
					JSONObject o = new JSONObject(body);
					return o.has(name) && !o.isNull(name) ? String.valueOf(o.get(name)) : null;
				} catch (JSONException e) {
					return null;
				}
			}
			return parseForm(body).get(name);
		}

		@Override
		public String toString() {
			return method + " " + path + (query != null ? "?" + query : "") + " [" + contentType + "] " + body;
		}
	}

	public static class Player {
		public String termId, authCode, invitationCode, googleId, facebookId;
		/** entry.status: 0 normal; the app reads a positive value as its play limit. */
		public int status;
		public int balance;
	}

	public static class Receipt {
		public String authCode, orderId, productId, price, date, body;
	}

	public static class Product {
		public final String productId, price, coin, status;

		public Product(String productId, int price, int coin, int status) {
			this.productId = productId; this.price = String.valueOf(price);
			this.coin = String.valueOf(coin); this.status = String.valueOf(status);
		}
	}

	private final List<Request> requests = new ArrayList<Request>();
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final Map<String, Receipt> receipts = new LinkedHashMap<String, Receipt>();
	private final Map<String, List<String>> deviceTokens = new LinkedHashMap<String, List<String>>();
	private final Map<String, String> googleTokens = new HashMap<String, String>();
	private final Map<String, Integer> refusals = new HashMap<String, Integer>();
	private final List<Product> products = new ArrayList<Product>();
	private final SecureRandom random = new SecureRandom();
	private final File pagesDir;
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService executor;

	public PlatformServer() {
		this(new File(System.getProperty("stub.pages", "stubs/server/pages")));
	}

	public PlatformServer(File pagesDir) {
		this.pagesDir = pagesDir;
		reset();
	}

	/** Opens HTTP on 127.0.0.1:18765, and TLS on 127.0.0.1:443 when stub.keystore names a file. */
	public synchronized void start() throws Exception {
		if (http != null) return;
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "PlatformServer");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
		http.start();
		String ks = System.getProperty("stub.keystore");
		if (ks != null && new File(ks).isFile()) {
			char[] pass = "changeit".toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(ks)) {
				store.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress(HOST, TLS_PORT), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", this::handle);
			https.setExecutor(executor);
			https.start();
		}
	}

	public synchronized void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		if (executor != null) executor.shutdownNow();
		http = https = null;
		executor = null;
	}

	/** Forgets everything it was sent and holds; the product list goes back to the default. */
	public synchronized void reset() {
		requests.clear(); players.clear(); receipts.clear();
		deviceTokens.clear(); googleTokens.clear(); refusals.clear(); products.clear();
		products.add(new Product("coin100", 120, 100, 0));
		products.add(new Product("coin500", 600, 500, 0));
		products.add(new Product("coin1200", 1200, 1200, 1));
	}

	// ---- set-up by the run ----

	public synchronized void setProducts(Product... list) {
		products.clear();
		products.addAll(Arrays.asList(list));
	}

	/** A player the run already has (e.g. a returning user); returns the held object. */
	public synchronized Player addPlayer(String termId, String authCode) {
		Player p = new Player();
		p.termId = termId;
		p.authCode = authCode;
		p.invitationCode = newCode(8);
		players.put(authCode, p);
		return p;
	}

	/** Registers an access token the device's Google account got; tokeninfo answers it 200. */
	public synchronized void addGoogleToken(String token, String email) {
		googleTokens.put(token, email);
	}

	/** Refuses every request to that path (e.g. "/api/get/") with that code (maintenance, old version); null clears. */
	public synchronized void setRefusal(String path, Integer code) {
		if (code == null) refusals.remove(path); else refusals.put(path, code);
	}

	// ---- what it holds ----

	public synchronized List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	/** The requests whose path starts with the prefix, e.g. "/api/create/". */
	public synchronized List<Request> requests(String pathPrefix) {
		List<Request> list = new ArrayList<Request>();
		for (Request r : requests) if (r.path.startsWith(pathPrefix)) list.add(r);
		return list;
	}

	public synchronized List<Player> players() {
		return new ArrayList<Player>(players.values());
	}

	public synchronized Player player(String authCode) {
		return players.get(authCode);
	}

	public synchronized List<Receipt> receipts() {
		return new ArrayList<Receipt>(receipts.values());
	}

	/** Tokens posted to the device-token endpoint for that appId, oldest first. */
	public synchronized List<String> deviceTokens(String appId) {
		List<String> l = deviceTokens.get(appId);
		return l == null ? new ArrayList<String>() : new ArrayList<String>(l);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] in = readAll(ex.getRequestBody());
			String path = ex.getRequestURI().getPath();
			Request req = new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
					ex.getRequestHeaders().getFirst("Content-Type"), new String(in, StandardCharsets.UTF_8));
			if (path.startsWith("/game/")) {
				synchronized (this) {
					requests.add(req);
				}
				serveGame(ex, path.substring("/game/".length()));
				return;
			}
			Object[] answer;
			synchronized (this) {
				requests.add(req);
				Integer refused = refusals.get(path);
				answer = refused != null ? reply(refused, new JSONObject()) : route(path, req);
			}
			send(ex, (Integer) answer[0], "application/json; charset=UTF-8",
					answer[1].toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private Object[] route(String path, Request req) throws JSONException {
		switch (path) {
			case "/api/create/": return create(req);
			case "/api/get/": return get(req);
			case "/api/link/": case "/oauth/link/": return link(req);
			case "/api/put": return put(req);
			case "/pf/get": return pfGet(req, false);
			case "/gm/": return pfGet(req, true);
			case "/device/token": return deviceToken(req);
			case "/oauth2/v1/tokeninfo": return tokenInfo(req);
			default: return reply(404, new JSONObject().put("error", "not_found"));
		}
	}

	private Object[] create(Request req) throws JSONException {
		String inviter = req.param("invitationCode");
		if (!empty(inviter) && findBy("invitationCode", inviter) == null) return reply(434, new JSONObject());
		String googleId = req.param("googleId"), facebookId = req.param("facebookId");
		if ((!empty(googleId) && findBy("googleId", googleId) != null)
				|| (!empty(facebookId) && findBy("facebookId", facebookId) != null)) {
			return reply(432, new JSONObject());
		}
		String termId = req.param("termId");
		Player p = addPlayer(empty(termId) ? newCode(16) : termId, newCode(32));
		p.googleId = empty(googleId) ? null : googleId;
		p.facebookId = empty(facebookId) ? null : facebookId;
		return reply(201, entry(p));
	}

	private Object[] get(Request req) throws JSONException {
		// A linked account (Facebook, then Google) names the player before the device's auth code.
		String authCode = req.param("authCode");
		Player p = null;
		if (!empty(req.param("facebookId"))) p = findBy("facebookId", req.param("facebookId"));
		else if (!empty(req.param("googleId"))) p = findBy("googleId", req.param("googleId"));
		else if (!empty(authCode)) p = players.get(authCode);
		return p == null ? reply(404, new JSONObject()) : reply(200, entry(p));
	}

	/** API link/ (googleId or facebookId) and OAuth link/ (googleId). */
	private Object[] link(Request req) throws JSONException {
		Player p = players.get(String.valueOf(req.param("authCode")));
		if (p == null) return reply(404, new JSONObject());
		String googleId = req.param("googleId"), facebookId = req.param("facebookId");
		if (empty(googleId) && empty(facebookId)) return reply(400, new JSONObject());
		Player g = empty(googleId) ? null : findBy("googleId", googleId);
		Player f = empty(facebookId) ? null : findBy("facebookId", facebookId);
		if ((g != null && g != p) || (f != null && f != p)) return reply(432, new JSONObject());
		boolean already = (empty(googleId) || g == p) && (empty(facebookId) || f == p);
		if (!empty(googleId)) p.googleId = googleId;
		if (!empty(facebookId)) p.facebookId = facebookId;
		return reply(already ? 200 : 201, entry(p));
	}

	/** A receipt from SgpPfSender: once per orderId (signatureItems.orderId); the product's coins go to the balance. */
	private Object[] put(Request req) throws JSONException {
		JSONObject body = new JSONObject(req.body);
		Player p = players.get(body.optString("authCode"));
		if (p == null) return reply(404, new JSONObject());
		Object si = body.opt("signatureItems");
		JSONObject items = si instanceof JSONObject ? (JSONObject) si
				: si instanceof String ? new JSONObject((String) si) : null;
		if (items == null || empty(items.optString("orderId", null))) return reply(400, new JSONObject());
		String orderId = items.getString("orderId");
		if (receipts.containsKey(orderId)) return reply(430, new JSONObject());
		Receipt r = new Receipt();
		r.authCode = p.authCode;
		r.orderId = orderId;
		r.productId = items.optString("productId");
		Product product = product(r.productId);
		JSONObject bought = body.optJSONObject("purchaseItems");
		r.price = product != null ? product.price : bought != null ? bought.optString("currencyPrice", "0") : "0";
		r.date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
		r.body = req.body;
		receipts.put(orderId, r);
		if (product != null) p.balance += Integer.parseInt(product.coin);
		return reply(201, new JSONObject().put("entry", new JSONObject().put("balance", String.valueOf(p.balance))));
	}

	/** PF get by key (JSON body), or the GM product list (form body, entry as an object with productList). */
	private Object[] pfGet(Request req, boolean gm) throws JSONException {
		String key = String.valueOf(req.param("key"));
		if (gm || key.equals("productid")) {
			if (products.isEmpty()) return reply(404, new JSONObject());
			JSONArray list = new JSONArray();
			for (Product pr : products) {
				list.put(new JSONObject().put("productId", pr.productId).put("price", pr.price)
						.put("coin", pr.coin).put("status", pr.status));
			}
			return reply(200, new JSONObject().put("entry", gm ? new JSONObject().put("productList", list) : list));
		}
		Player p = players.get(String.valueOf(req.param("authCode")));
		if (p == null) return reply(404, new JSONObject());
		if (key.equals("balance")) {
			return reply(200, new JSONObject().put("entry", new JSONObject().put("balance", String.valueOf(p.balance))));
		}
		if (key.equals("history")) {
			JSONArray list = new JSONArray();
			for (Receipt r : receipts.values()) {
				if (r.authCode.equals(p.authCode)) {
					list.put(new JSONObject().put("productId", r.productId).put("price", r.price).put("date", r.date));
				}
			}
			return reply(200, new JSONObject().put("entry", list));
		}
		return reply(400, new JSONObject().put("error", "unknown_key"));
	}

	private Object[] deviceToken(Request req) throws JSONException {
		String token = req.param("token"), appId = req.param("appId");
		if (empty(token)) return reply(400, new JSONObject());
		List<String> l = deviceTokens.get(appId);
		if (l == null) deviceTokens.put(appId, l = new ArrayList<String>());
		l.add(token);
		return reply(201, new JSONObject());
	}

	/** Google's tokeninfo: 200 for a token the run registered, else 400 invalid_token. */
	private Object[] tokenInfo(Request req) throws JSONException {
		String token = req.param("access_token");
		if (token == null && req.query != null) token = parseForm(req.query).get("access_token");
		// Unlike Google's tokeninfo, user_id comes from the email's String.hashCode, so one email
		// always gets the same id. expires_in is always 3600, and the answer has no audience,
		// scope or verified_email.
		String email = token == null ? null : googleTokens.get(token);
		if (email == null) return reply(400, new JSONObject().put("error", "invalid_token"));
		return reply(200, new JSONObject().put("issued_to", "stub-client.apps.googleusercontent.com")
				.put("user_id", String.valueOf(Math.abs((long) email.hashCode())))
				.put("email", email).put("expires_in", 3600));
	}

	/** /game/status/<code> answers that code; any other name is a file under the pages directory. */
	private void serveGame(HttpExchange ex, String name) throws IOException {
		if (name.startsWith("status/")) {
			String n = name.substring("status/".length());
			int code = n.matches("[1-9][0-9]{2}") ? Integer.parseInt(n) : 400;
			send(ex, code, "text/html; charset=UTF-8",
					("<html><body>" + code + "</body></html>").getBytes(StandardCharsets.UTF_8));
			return;
		}
		File f = new File(pagesDir, name);
		if (name.contains("..") || !f.isFile()) {
			send(ex, 404, "text/html; charset=UTF-8", "<html><body>404</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=UTF-8"
				: "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	// ---- helpers ----

	private JSONObject entry(Player p) throws JSONException {
		JSONObject e = new JSONObject().put("termId", p.termId).put("authCode", p.authCode)
				.put("invitationCode", p.invitationCode).put("status", String.valueOf(p.status));
		if (p.googleId != null) e.put("googleId", p.googleId);
		if (p.facebookId != null) e.put("facebook_id", p.facebookId);
		return new JSONObject().put("entry", e);
	}

	private Player findBy(String field, String value) {
		for (Player p : players.values()) {
			String v = field.equals("googleId") ? p.googleId : field.equals("facebookId") ? p.facebookId : p.invitationCode;
			if (value.equals(v)) return p;
		}
		return null;
	}

	private Product product(String productId) {
		for (Product p : products) if (p.productId.equals(productId)) return p;
		return null;
	}

	private String newCode(int length) {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	private static Object[] reply(int code, JSONObject body) { return new Object[] { code, body }; }

	private static boolean empty(String s) { return s == null || s.length() == 0; }

	static Map<String, String> parseForm(String body) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (body == null || body.length() == 0) return map;
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean noBody = ex.getRequestMethod().equals("HEAD") || code == 204 || code == 304;
		ex.sendResponseHeaders(code, noBody ? -1 : body.length);
		if (!noBody) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
