// Stands in for the app maker's content server (api/3.0: site, device, snapshot, objects, blobs, push, alerts, messages), the museum's What's On feed, and Twitter's and Flickr's OAuth login and posting.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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
import java.security.Security;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a content folder: site.json (the site record; its "name" is the site identifier),
 * devices.json (udid, or "*" for any, to device tags; no entry gives 404), configuration.json,
 * objects/*.json (one object each, snapshot order = file-name order), files/&lt;name of the file
 * object&gt; (its blob), alerts.json, messages.json and whatson/{events,hours,special_hours}.json.
 * Everything is read again on each request, so a test may edit its copy of the folder meanwhile.
 */
public final class ContentServer {
	static final String API = "/api/3.0";
	static final int TYPE_FILE = 1;

	private final File dir;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, String> registrations = new ConcurrentHashMap<String, String>();
	private final List<String> posts = new CopyOnWriteArrayList<String>();

	private ContentServer(File dir) {
		this.dir = dir;
	}

	/** Port 0 picks a free port, a negative port starts nothing; https needs certDir/server.p12. */
	public static ContentServer start(File contentDir, int httpPort, int httpsPort, File certDir) throws Exception {
		ContentServer server = new ContentServer(contentDir);
		if (httpPort >= 0) {
			server.listen(HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0));
		}
		if (httpsPort >= 0) {
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(certDir, "server.p12"))));
			server.listen(https);
		}
		return server;
	}

	public static void main(String[] args) throws Exception {
		File content = new File(args.length > 0 ? args[0] : "stubs/server/content");
		File certs = new File(args.length > 1 ? args[1] : "target/net");
		start(content, 80, 443, certs);
		System.out.println("serving " + content + " on 127.0.0.1:80 and :443");
	}

	/** Inside Robolectric, Conscrypt comes first and SunJSSE fails, so the server side uses Conscrypt too. */
	private static SSLContext sslContext(File p12) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(p12);
		try {
			keys.load(in, "changeit".toCharArray());
		}
		finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ctx = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void listen(HttpServer server) {
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
		servers.add(server);
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		executor.shutdownNow();
	}

	public int httpPort() {
		return servers.get(0).getAddress().getPort();
	}

	public int httpsPort() {
		return servers.get(servers.size() - 1).getAddress().getPort();
	}

	/** Push registrations: registration id to the body of its PUT. */
	public Map<String, String> registrations() {
		return registrations;
	}

	/** What was posted to Twitter and Flickr, one "host path body" each (a form body decoded). */
	public List<String> posts() {
		return posts;
	}

	//------------------------------------------------------------------------
	// The folder

	private Object read(String name) throws IOException {
		File f = new File(dir, name);
		return f.exists() ? Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> site() throws IOException {
		return (Map<String, Object>) read("site.json");
	}

	private File blob(Map<String, Object> file) {
		return new File(dir, "files/" + file.get("name"));
	}

	/** The objects of objects/*.json in file-name order; a file object gets its blob's length as "size". */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> objects() throws IOException {
		File[] files = new File(dir, "objects").listFiles();
		Arrays.sort(files);
		List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
		for (File f : files) {
			Map<String, Object> o = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			if ("file".equals(o.get("type"))) {
				o.put("size", blob(o).length());
			}
			objects.add(o);
		}
		return objects;
	}

	private Map<String, Object> object(String id, String versionId) throws IOException {
		List<Map<String, Object>> all = objects();
		all.add(configuration());
		for (Map<String, Object> o : all) {
			if (String.valueOf(o.get("id")).equals(id) && String.valueOf(o.get("version_id")).equals(versionId)) {
				return o;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> configuration() throws IOException {
		return (Map<String, Object>) read("configuration.json");
	}

	private static List<String> tags(Map<String, Object> o) {
		List<String> tags = new ArrayList<String>();
		for (String t : String.valueOf(o.get("tags")).split(",")) {
			if (!t.trim().isEmpty()) {
				tags.add(t.trim());
			}
		}
		return tags;
	}

	/**
	 * The snapshot binary: configuration id and version, the tag list (an item tag is an entry of
	 * its object's "tags"), the parcel tags (product_tag of each parcel object), then the items.
	 */
	public byte[] snapshot() throws IOException {
		List<Map<String, Object>> objects = objects();
		List<String> tags = new ArrayList<String>();
		List<String> parcels = new ArrayList<String>();
		for (Map<String, Object> o : objects) {
			for (String t : tags(o)) {
				if (!tags.contains(t)) {
					tags.add(t);
				}
			}
			if ("parcel".equals(o.get("type"))) {
				parcels.add((String) o.get("product_tag"));
				if (!tags.contains(parcels.get(parcels.size() - 1))) {
					tags.add(parcels.get(parcels.size() - 1));
				}
			}
		}
		Map<String, Object> config = configuration();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong((Long) config.get("id"));
		out.writeLong((Long) config.get("version_id"));
		out.writeByte(tags.size());
		for (String t : tags) {
			byte[] b = t.getBytes(StandardCharsets.UTF_8);
			out.writeShort(b.length);
			out.write(b);
		}
		out.writeByte(parcels.size());
		for (String p : parcels) {
			out.writeByte(tags.indexOf(p));
		}
		out.writeInt(objects.size());
		for (Map<String, Object> o : objects) {
			boolean file = "file".equals(o.get("type"));
			out.writeByte(file ? TYPE_FILE : 0);
			out.writeLong((Long) o.get("id"));
			out.writeLong((Long) o.get("version_id"));
			out.writeInt(Json.write(o).getBytes(StandardCharsets.UTF_8).length);
			List<String> own = tags(o);
			out.writeByte(own.size());
			for (String t : own) {
				out.writeByte(tags.indexOf(t));
			}
			if (file) {
				out.writeInt(((Long) o.get("size")).intValue());
				byte[] lang = String.valueOf(o.get("content_language")).getBytes(StandardCharsets.UTF_8);
				out.writeShort(lang.length);
				out.write(lang);
				out.writeByte(Boolean.TRUE.equals(o.get("mandatory")) ? 1 : 0);
			}
		}
		out.flush();
		return bytes.toByteArray();
	}

	//------------------------------------------------------------------------
	// Requests

	private void handle(HttpExchange ex) throws IOException {
		try {
			route(ex);
		}
		catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, null, null);
		}
		finally {
			ex.close();
		}
	}

	@SuppressWarnings("unchecked")
	private void route(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		Map<String, Object> site = site();
		String[] p = path.startsWith(API + "/") ? path.substring(API.length() + 1).split("/") : new String[0];
		boolean ourSite = p.length > 1 && (p[1].equals(site.get("name")) || p[1].equals(String.valueOf(site.get("id"))));
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");

		if (host.matches("api\\.twitter\\.com|www\\.flickr\\.com|up\\.flickr\\.com")) {
			share(ex, host, path, query);
		}
		else if (path.startsWith("/share/oauth/")) {
			send(ex, 200, "text/html", "<html><body>Logged in.</body></html>".getBytes(StandardCharsets.UTF_8));
		}
		else if (p.length == 2 && p[0].equals("a") && ourSite) {
			json(ex, site);
		}
		else if (p.length == 1 && p[0].equals("d")) {
			Map<String, Object> devices = (Map<String, Object>) read("devices.json");
			String udid = query.get("udid");
			Object tags = devices == null ? null : devices.containsKey(udid) ? devices.get(udid) : devices.get("*");
			if (!String.valueOf(site.get("id")).equals(query.get("application_id")) || tags == null) {
				send(ex, 404, null, null);
				return;
			}
			Map<String, Object> device = new LinkedHashMap<String, Object>();
			device.put("unique_id", udid);
			device.put("tags", tags);
			json(ex, device);
		}
		else if (p.length == 2 && p[0].equals("s") && (p[1].equals(String.valueOf(site.get("production_id"))) || p[1].equals(String.valueOf(site.get("staging_id"))))
				|| p.length == 4 && p[0].equals("a") && ourSite && p[2].equals("head") && p[3].equals("snapshot")) {
			send(ex, 200, "application/octet-stream", snapshot());
		}
		else if (p.length == 3 && p[0].equals("v") && method.equals("GET")) {
			Map<String, Object> o = object(p[1], p[2]);
			if (o == null) {
				send(ex, 404, null, null);
			}
			else {
				json(ex, o);
			}
		}
		else if (p.length == 1 && p[0].equals("v") && method.equals("POST")) {
			List<Object> answer = new ArrayList<Object>();
			for (Object asked : (List<Object>) Json.parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8))) {
				Map<String, Object> a = (Map<String, Object>) asked;
				Map<String, Object> o = object(String.valueOf(a.get("id")), String.valueOf(a.get("version_id")));
				Map<String, Object> result = new LinkedHashMap<String, Object>();
				result.put("result", o == null ? "NOT_FOUND" : "OK");
				if (o != null) {
					result.put("object", o);
				}
				answer.add(Arrays.asList(a, result));
			}
			json(ex, answer);
		}
		else if (p.length == 3 && p[0].equals("f")) {
			Map<String, Object> o = object(p[1], p[2]);
			sendFile(ex, o != null && "file".equals(o.get("type")) ? o : null);
		}
		else if (p.length > 5 && p[0].equals("a") && ourSite && p[3].equals("file") && p[4].equals("name")) {
			String name = path.substring(path.indexOf("/file/name/") + "/file/name/".length());
			Map<String, Object> found = null;
			for (Map<String, Object> o : objects()) {
				if ("file".equals(o.get("type")) && name.equals(o.get("name"))) {
					found = o;
				}
			}
			sendFile(ex, found);
		}
		else if (p.length == 5 && p[0].equals("a") && ourSite && p[2].equals("n") && p[3].equals("d")) {
			if (method.equals("PUT")) {
				registrations.put(p[4], new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
				json(ex, new LinkedHashMap<String, Object>());
			}
			else {
				send(ex, method.equals("DELETE") && registrations.remove(p[4]) != null ? 200 : 404, null, null);
			}
		}
		else if (p.length == 3 && p[0].equals("a") && ourSite && p[2].equals("n")) {
			jsonFile(ex, "alerts.json");
		}
		else if (p.length == 3 && p[0].equals("c") && ourSite && p[2].equals("messages")) {
			jsonFile(ex, "messages.json");
		}
		else if (path.equals("/wp-json/wp/v2/event")) {
			String date = query.get("filter[event_date]");
			json(ex, eventsOn(date != null ? LocalDate.parse(date) : LocalDate.now()));
		}
		else if (path.equals("/wp-json/guggenheim/v1/hours")) {
			jsonFile(ex, "whatson/hours.json");
		}
		else if (path.equals("/wp-json/guggenheim/v1/special_hours/all")) {
			jsonFile(ex, "whatson/special_hours.json");
		}
		else if (path.startsWith("/referer/") && query.containsKey("uri")) {
			ex.getResponseHeaders().set("Location", query.get("uri"));
			send(ex, 302, null, null);
		}
		else {
			send(ex, 404, null, null);
		}
	}

	/**
	 * Twitter and Flickr as a user who authorises the app sees them: request token, an authorize
	 * page whose link goes to the app's callback, access token, and posts (a repeated tweet is
	 * refused with Twitter's error 187). Signatures are not checked.
	 */
	private void share(HttpExchange ex, String host, String path, Map<String, String> query) throws IOException {
		String form = "application/x-www-form-urlencoded";
		if (path.endsWith("/oauth/request_token")) {
			// The same fixed token and secret come back on every call and from both hosts, while
			// Twitter and Flickr issue a new pair for each request.
			send(ex, 200, form, "oauth_token=request-token&oauth_token_secret=request-secret&oauth_callback_confirmed=true".getBytes(StandardCharsets.UTF_8));
		}
		else if (path.endsWith("/oauth/authorize")) {
			String callback = "http://www.museum.example/share/oauth/" + (host.contains("flickr") ? "flickr" : "twitter")
					+ "?oauth_token=" + query.get("oauth_token") + "&oauth_verifier=verifier";
			send(ex, 200, "text/html", ("<html><body><a id=\"allow\" href=\"" + callback + "\">Authorize app</a></body></html>").getBytes(StandardCharsets.UTF_8));
		}
		else if (path.endsWith("/oauth/access_token")) {
			// Both hosts get this same reply; Twitter's also carries user_id, and Flickr's carries
			// username, user_nsid and fullname rather than screen_name.
			send(ex, 200, form, "oauth_token=access-token&oauth_token_secret=access-secret&screen_name=visitor".getBytes(StandardCharsets.UTF_8));
		}
		else if (path.startsWith("/1.1/statuses/update") || path.equals("/services/upload/")) {
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			String post = host + " " + path + " " + (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith(form) ? URLDecoder.decode(body, "UTF-8") : body);
			if (host.contains("twitter") && posts.contains(post)) {
				send(ex, 403, "application/json", "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			posts.add(post);
			// The id is the number of posts so far, counting those to the other host too; a real
			// Twitter reply is a full status object with id_str, text and user, and Flickr returns
			// its own photo id.
			send(ex, 200, host.contains("flickr") ? "text/xml" : "application/json", (host.contains("flickr") ? "<rsp stat=\"ok\"><photoid>" + posts.size() + "</photoid></rsp>"
					: "{\"id\":" + posts.size() + "}").getBytes(StandardCharsets.UTF_8));
		}
		else {
			send(ex, 404, null, null);
		}
	}

	/**
	 * Events with an occurrence on the date. An occurrence time written "HH:mm" happens every day
	 * and is given on the date, in seconds since the epoch as the feed carries it.
	 */
	@SuppressWarnings("unchecked")
	private List<Object> eventsOn(LocalDate date) throws IOException {
		List<Object> events = new ArrayList<Object>();
		ZoneId zone = ZoneId.systemDefault();
		for (Object e : (List<Object>) read("whatson/events.json")) {
			Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) e).get("event_data");
			List<Object> on = new ArrayList<Object>();
			for (Object occ : (List<Object>) data.get("occurrences")) {
				Map<String, Object> o = new LinkedHashMap<String, Object>((Map<String, Object>) occ);
				for (String k : new String[] { "start", "end" }) {
					if (o.get(k) instanceof String) {
						o.put(k, date.atTime(LocalTime.parse((String) o.get(k))).atZone(zone).toEpochSecond());
					}
				}
				if (Instant.ofEpochSecond((Long) o.get("start")).atZone(zone).toLocalDate().equals(date)) {
					on.add(o);
				}
			}
			if (!on.isEmpty()) {
				data.put("occurrences", on);
				events.add(e);
			}
		}
		return events;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					q.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	private void jsonFile(HttpExchange ex, String name) throws IOException {
		Object v = read(name);
		if (v == null) {
			send(ex, 404, null, null);
		}
		else {
			json(ex, v);
		}
	}

	private void json(HttpExchange ex, Object v) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", Json.write(v).getBytes(StandardCharsets.UTF_8));
	}

	private void sendFile(HttpExchange ex, Map<String, Object> file) throws IOException {
		if (file == null || !blob(file).isFile()) {
			send(ex, 404, null, null);
		}
		else {
			send(ex, 200, (String) file.get("content_type"), Files.readAllBytes(blob(file).toPath()));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
