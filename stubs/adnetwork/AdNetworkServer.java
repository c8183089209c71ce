/*
 * Stand-in for the ad network behind Utility.API_URL, which can't be had here. It listens on
 * 127.0.0.1 only (the JDK's com.sun.net.httpserver); the SDK reaches it through the JVM's proxy
 * settings http.proxyHost=127.0.0.1 and http.proxyPort=PORT. It reads the SDK's form-encoded POST,
 * prints each request's mode and parameters, and answers from what it was sent.
 * Run: java -cp target/classes adnetwork.AdNetworkServer PORT
 */
package adnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdNetworkServer {
	/** Every request received, its parameters in the order sent. */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer server;

	public AdNetworkServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		requests.add(params);
		String mode = params.getOrDefault("mode", "");
		System.out.println("ad network <- " + mode + " " + params);
		byte[] answer = answer(mode, params).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private String answer(String mode, Map<String, String> params) {
		String key = params.getOrDefault("key", "");
		switch (mode) {
			case "join":
				return join(key);
			case "packageAdded":
				return "{\"key\":" + quote(key) + ",\"packageName\":" + quote(params.get("packageName")) + "}";
			case "play":
				long seconds = Long.parseLong(params.get("destroyTime")) - Long.parseLong(params.get("createTime"));
				System.out.println("ad network: " + key + " played " + seconds + " s");
				return "";
			case "error":
				System.out.println("ad network: error " + params.get("error") + "\n" + params.get("stackTrace"));
				return "";
			default:
				return "";
		}
	}

	/** The join answer: the front and closing ad pages for that key. */
	protected String join(String key) {
		String k = URLEncoder.encode(key, StandardCharsets.UTF_8);
		return "{\"front\":" + quote("http://ads.example/front/?key=" + k)
				+ ",\"close\":" + quote("http://ads.example/close/?key=" + k) + "}";
	}

	private static String quote(String s) {
		return "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		AdNetworkServer network = new AdNetworkServer(Integer.parseInt(args[0]));
		System.out.println("ad network stand-in on 127.0.0.1:" + network.getPort());
	}
}
