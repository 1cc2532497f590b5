package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SDK's ad, config, report and material servers, which can't be had here.
 * It listens on a free loopback port and becomes the JVM's HTTP proxy (http.proxyHost and
 * http.proxyPort), so each request arrives with its full URL, which it routes on. Its answers
 * are computed from the request and from the data files beside it; it keeps every request.
 */
public class StandInAdServer {
	public static final Path DATA = Paths.get("stubs", "adserver");

	/** A request as it arrived. */
	public static class Request {
		public final String method;
		public final URI uri;
		public final String body;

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
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Request request = new Request(exchange.getRequestMethod(), uri, body);
		requests.add(request);
		byte[] answer = new byte[0];
		int status = 200;
		if (uri.getPath().startsWith("/dynamic/")) {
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

}
