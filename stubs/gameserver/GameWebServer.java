/*
 * Stand-in for the game's web server (avatars and stats), written for this project: a small HTTP
 * server on this machine. The app's fixed host, arsoccer.example, is pointed at 127.0.0.1 by the
 * JVM setting -Djdk.net.hosts.file (see the README), so the app reaches this server on port 80.
 *
 *   /avatars/?cmd=PUT&id=ID   (POST, PNG body)  stores the player's avatar
 *   /avatars/?cmd=GET&id=ID                     answers the stored avatar, or 404
 *   /stats/?action=A&id=ID&v=VERSION            records the action; answers
 *                                               {"new_version":..,"force_new_version":..}
 *
 * Start it alone with: java -cp target/classes gameserver.GameWebServer [port]
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameWebServer {
	/** The newest version, and the oldest that may still play. */
	public volatile String latestVersion = "1.0";
	public volatile String minimumVersion = "1.0";
	/** Every stats call received, as "action id version". */
	public final List<String> statsReceived = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, byte[]> avatars = new ConcurrentHashMap<String, byte[]>();

	private final HttpServer m_server;

	public GameWebServer(int port) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_server.createContext("/avatars/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = parseQuery(exchange);
				String id = query.get("id");
				if ("PUT".equals(query.get("cmd")) && id != null) {
					avatars.put(id, readAll(exchange.getRequestBody()));
					answer(exchange, 200, "OK".getBytes("UTF-8"));
				} else if ("GET".equals(query.get("cmd")) && avatars.containsKey(id)) {
					answer(exchange, 200, avatars.get(id));
				} else {
					answer(exchange, 404, new byte[0]);
				}
			}
		});
		m_server.createContext("/stats/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = parseQuery(exchange);
				String version = query.get("v");
				statsReceived.add(query.get("action") + " " + query.get("id") + " " + version);
				String body = "{\"new_version\":" + olderThan(version, latestVersion)
						+ ",\"force_new_version\":" + olderThan(version, minimumVersion) + "}";
				answer(exchange, 200, body.getBytes("UTF-8"));
			}
		});
	}

	public GameWebServer start() {
		m_server.start();
		return this;
	}

	public void stop() {
		m_server.stop(0);
	}

	/** Compares dotted versions number by number: "1.2" is older than "1.10". */
	static boolean olderThan(String version, String other) {
		if (version == null)
			return true;
		String[] a = version.split("\\.");
		String[] b = other.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x < y;
		}
		return false;
	}

	private static Map<String, String> parseQuery(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		new GameWebServer(port).start();
		System.out.println("Game web server on 127.0.0.1:" + port);
	}
}
