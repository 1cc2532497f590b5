/*
 * Stand-in for the SDK's ad, config, report and material servers, which can't be had here.
 * It listens on a free loopback port and becomes the JVM's HTTP proxy (http.proxyHost and
 * http.proxyPort), so each request arrives with its full URL, which it routes on. Its answers
 * are computed from the request and from the data files beside it; it keeps every request.
 * Routes: /dynamic/ (config, MMA config, patches), /app (lview ad requests: orders.json by loid),
 * /getvmind (a vid's material url), /material/ (materials/, Range honoured unless the url has
 * whole=1), the landing pages (landing.html for any path of landing.adhost.example), /livemsg
 * (live ads: live.json by adtype), echo.adhost.example (the request's method, X-test header and
 * body); anything else is a ping or report, answered 200 (a gzipped body is kept unzipped).
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInAdServer {
	public static final Path DATA = Paths.get("stubs", "adserver");

	/** A request as it arrived. */
	public static class Request {
		public final String method;
		public final URI uri;
		public final String body;
		public final Map<String, String> headers = new HashMap<String, String>();

		Request(String method, URI uri, String body) {
			this.method = method;
			this.uri = uri;
			this.body = body;
		}

		public String param(String name) {
			return params(uri).get(name);
		}
	}

	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	/** The config that the dynamic route serves; a test may point it elsewhere. */
	public volatile Path configFile = DATA.resolve("config.xml");
	/** The lview orders by loid; a test may point it elsewhere. */
	public volatile Path ordersFile = DATA.resolve("orders.json");
	/** Requests whose URL holds this text are refused (with refusingStatus), as a server that is down. */
	public volatile String refusing;
	public volatile int refusingStatus = 503;
	/** How long each answer waits, as a slow server. */
	public volatile long delayMs;
	/** The live ads by ad type; a test may point it elsewhere. */
	public volatile Path liveFile = DATA.resolve("live.json");
	private final HttpServer server;

	public StandInAdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	/** The requests whose URL holds the text. */
	public List<Request> received(String urlPart) {
		List<Request> found = new CopyOnWriteArrayList<Request>();
		for (Request request : requests) {
			if (request.uri.toString().contains(urlPart)) {
				found.add(request);
			}
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		byte[] raw = exchange.getRequestBody().readAllBytes();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
		}
		Request request = new Request(exchange.getRequestMethod(), uri, new String(raw, StandardCharsets.UTF_8));
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			request.headers.put(header.getKey(), header.getValue().get(0));
		}
		requests.add(request);
		byte[] answer = new byte[0];
		int status = 200;
		String refused = refusing;
		if (delayMs > 0) {
			try {
				Thread.sleep(delayMs);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (refused != null && uri.toString().contains(refused)) {
			status = refusingStatus;
		} else if (uri.getPath().equals("/livemsg")) {
			answer = live(request).getBytes(StandardCharsets.UTF_8);
		} else if ("echo.adhost.example".equals(uri.getHost())) {
			answer = (request.method + " " + request.headers.get("X-test") + " " + request.body).getBytes(StandardCharsets.UTF_8);
		} else if ("landing.adhost.example".equals(uri.getHost())) {
			answer = new String(Files.readAllBytes(DATA.resolve("landing.html")), StandardCharsets.UTF_8)
					.replace("$PATH$", uri.getPath()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		} else if (uri.getPath().equals("/app")) {
			answer = lview(request.body).getBytes(StandardCharsets.UTF_8);
		} else if (uri.getPath().equals("/getvmind")) {
			Path video = DATA.resolve("materials").resolve(request.param("vid") + ".mp4");
			status = Files.exists(video) ? 200 : 404;
			answer = status == 200 ? materialUrl(video.getFileName().toString()).getBytes(StandardCharsets.UTF_8)
					: answer;
		} else if (uri.getPath().startsWith("/material/")) {
			Path file = DATA.resolve("materials").resolve(uri.getPath().substring("/material/".length()));
			if (!Files.exists(file)) {
				status = 404;
			} else {
				answer = Files.readAllBytes(file);
				Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
				if (range.find() && request.param("whole") == null) {
					int from = Math.min(Integer.parseInt(range.group(1)), answer.length);
					exchange.getResponseHeaders().add("Content-Range",
							"bytes " + from + "-" + (answer.length - 1) + "/" + answer.length);
					answer = Arrays.copyOfRange(answer, from, answer.length);
					status = 206;
				}
			}
		} else if (uri.getPath().startsWith("/dynamic/")) {
			Path file = dynamicFile(request);
			if (file == null || !Files.exists(file)) {
				status = 404;
			} else if (file.equals(configFile)) {
				answer = config(request).getBytes(StandardCharsets.UTF_8);
			} else {
				answer = Files.readAllBytes(file);
			}
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private Path dynamicFile(Request request) {
		if ("patchconfig".equals(request.param("get_type"))) {
			return DATA.resolve("patches").resolve(request.param("patchid") + ".jar");
		}
		String platform = request.param("platform");
		if (platform == null) {
			return null;
		}
		return platform.endsWith("_static_mma") ? DATA.resolve("mma.xml") : configFile;
	}

	/** The config, or version -1 when the client has its version; the patch md5 filled in. */
	private String config(Request request) throws IOException {
		String xml = new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8);
		Matcher version = Pattern.compile("<version>(.*?)</version>").matcher(xml);
		if (version.find() && version.group(1).equals(request.param("version"))) {
			return "<root><version>-1</version></root>";
		}
		Matcher patch = Pattern.compile("<patch><id>(.*?)</id>").matcher(xml);
		Path jar = DATA.resolve("patches").resolve((patch.find() ? patch.group(1) : "") + ".jar");
		if (Files.exists(jar)) {
			xml = xml.replace(patch.group(), patch.group() + "<md5>" + md5(Files.readAllBytes(jar)) + "</md5>");
		}
		return xml;
	}

	static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> params(URI uri) {
		Map<String, String> params = new HashMap<String, String>();
		String query = uri.getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}


	/** The url of a material file, its md5 last as the SDK's caches read it. */
	public static String materialUrl(String name) throws IOException {
		return "http://img.adhost.example/material/" + name + "?md5="
				+ md5(Files.readAllBytes(DATA.resolve("materials").resolve(name)));
	}

	private static final Map<String, String> POSITIONS = new HashMap<String, String>();
	static {
		String[][] positions = { { "0", "splash" }, { "1", "stream" }, { "4", "focus" }, { "13", "tv_title" },
				{ "16", "tv_banner" }, { "17", "tv_poster" }, { "18", "tv_detail_banner" }, { "19", "tv_standby" },
				{ "23", "tv_exit" } };
		for (String[] position : positions) {
			POSITIONS.put(position[0], position[1]);
		}
	}

	/**
	 * The answer to an lview request, in the shape the SDK's parser reads: code 0 under the blank
	 * key, an index entry a channel with an item a requested slot (its rotation of the data file's
	 * oids for the loid, from the play round on), and the orders, each oid under the blank key.
	 * A splash slot is answered for today and tomorrow, each a channel. A body that isn't an
	 * ad request is answered with code 1.
	 */
	private String lview(String body) throws IOException {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(ordersFile), StandardCharsets.UTF_8));
			JSONArray slots = new JSONObject(body).getJSONArray("slot");
			Map<String, JSONObject> index = new LinkedHashMap<String, JSONObject>();
			Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
			for (int i = 0; i < slots.length(); i++) {
				JSONObject slot = slots.getJSONObject(i);
				String loid = slot.getString("loid");
				JSONArray served = data.optJSONArray(loid);
				if (served == null || !POSITIONS.containsKey(loid)) {
					continue;
				}
				List<String> channels = new ArrayList<String>();
				if ("0".equals(loid)) {
					channels.add(LocalDate.now().toString());
					channels.add(LocalDate.now().plusDays(1).toString());
				} else {
					channels.add(slot.optString("channel"));
				}
				List<String> oids = new ArrayList<String>();
				for (int j = 0; j < served.length(); j++) {
					JSONObject order = new JSONObject(served.getJSONObject(j).toString());
					oids.add(order.getString("oid"));
					order.put("", order.remove("oid"));
					for (String key : new ArrayList<String>(order.keySet())) {
						String value = order.optString(key);
						if (value.startsWith("material:")) {
							order.put(key, materialUrl(value.substring("material:".length())));
						}
					}
					orders.put(oids.get(j), order);
				}
				int round = oids.isEmpty() ? 0 : Integer.parseInt(slot.optString("playround", "0")) % oids.size();
				List<String> rot = new ArrayList<String>(oids.subList(round, oids.size()));
				rot.addAll(oids.subList(0, round));
				List<String> seqs = new ArrayList<String>();
				List<String> serverData = new ArrayList<String>();
				for (int j = 0; j < rot.size(); j++) {
					seqs.add(String.valueOf(j + 1));
					serverData.add("sd" + rot.get(j));
				}
				for (String channel : channels) {
					JSONObject entry = index.computeIfAbsent(channel, c -> new JSONObject());
					entry.put("channel", channel);
					entry.put(POSITIONS.get(loid), new JSONObject().put("rot", String.join(",", rot))
							.put("seq", String.join(",", seqs)).put("server_data", String.join(",", serverData))
							.put("", "loc" + loid));
				}
			}
			return new JSONObject().put("", 0).put("index", new JSONArray(index.values()))
					.put("order", new JSONArray(orders.values())).toString();
		} catch (JSONException e) {
			return "{\"\":1}";
		}
	}

	/**
	 * The answer to a live ad request: the ads of its adtype in live.json, its media id the
	 * request's cid or vid; an adtype the file doesn't name gets no ads.
	 */
	private String live(Request request) throws IOException {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(liveFile), StandardCharsets.UTF_8));
			JSONObject served = data.optJSONObject(String.valueOf(request.param("adtype")));
			JSONObject answer = served == null ? new JSONObject().put("items", new JSONArray())
					: new JSONObject(served.toString());
			String media = request.param("cid") != null ? request.param("cid") : request.param("vid");
			return resolve(answer.put("mediaId", media).put("type", request.param("adtype")).put("vid",
					request.param("vid"))).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The answer's "material:<file>" become the file's url, "md5:<file>" its md5, "today" today's date. */
	private static Object resolve(Object value) throws IOException, JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			for (String key : new ArrayList<String>(object.keySet())) {
				object.put(key, resolve(object.get(key)));
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				array.put(i, resolve(array.get(i)));
			}
		} else if (value instanceof String && ((String) value).startsWith("material:")) {
			return materialUrl(((String) value).substring("material:".length()));
		} else if (value instanceof String && ((String) value).startsWith("md5:")) {
			return md5(Files.readAllBytes(DATA.resolve("materials").resolve(((String) value).substring(4))));
		} else if ("today".equals(value)) {
			return LocalDate.now().toString();
		}
		return value;
	}
}
