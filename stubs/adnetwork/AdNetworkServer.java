/*
 * Stand-in for the ad network behind Utility.API_URL, which can't be had here. It serves HTTPS on
 * 127.0.0.1 only (the JDK's com.sun.net.httpserver) with the key that the build makes for
 * api.adnetwork.example in target/adnetwork.p12. The SDK reaches it through the JVM's proxy settings
 * https.proxyHost=127.0.0.1 and https.proxyPort=PORT: PORT answers the proxy's CONNECT and joins the
 * connection to the HTTPS server. It reads the SDK's form-encoded POST, prints each request's mode
 * and parameters, and answers from what it was sent.
 * Run from the project's folder: java -cp target/classes adnetwork.AdNetworkServer PORT
 */
package adnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdNetworkServer {
	/** Every request received, its parameters in the order sent. */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
	private final HttpsServer server;
	private final ServerSocket proxy;

	public AdNetworkServer(int port) throws IOException, GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/adnetwork.p12")) {
			keys.load(in, "adnetwork".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "adnetwork".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		server.start();
		proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!proxy.isClosed()) {
				try {
					Socket client = proxy.accept();
					new Thread(() -> tunnel(client)).start();
				} catch (IOException closed) {
				}
			}
		}).start();
	}

	public int getPort() {
		return proxy.getLocalPort();
	}

	public void stop() throws IOException {
		proxy.close();
		server.stop(0);
	}

	/** Answers the SDK's CONNECT and then copies bytes both ways between it and the HTTPS server. */
	private void tunnel(Socket client) {
		try (client; Socket https = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
			InputStream in = client.getInputStream();
			// the CONNECT request ends with an empty line: its last four bytes are \r\n\r\n
			for (int last = 0, b = 0; last != 0x0d0a0d0a; last = last << 8 | b) {
				if ((b = in.read()) < 0) return;
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread toServer = new Thread(() -> {
				try {
					in.transferTo(https.getOutputStream());
				} catch (IOException closed) {
				}
			});
			toServer.start();
			https.getInputStream().transferTo(client.getOutputStream());
		} catch (IOException closed) {
		}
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

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		AdNetworkServer network = new AdNetworkServer(Integer.parseInt(args[0]));
		System.out.println("ad network stand-in on 127.0.0.1:" + network.getPort());
	}
}
