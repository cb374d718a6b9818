/*
 * Stand-in sign-in service for runs and tests on this machine (a plain stand-in: one fixed account,
 * user "demo" with password "demo", sessions kept in memory). It answers what LoginRunnable and
 * UpdateRunnable send:
 *   POST /login   form fields usr and pwd -> 200, an XML plist dict: code OK plus
 *                 Set-Cookie USER-DOGTAG=<token>, or code KO with msg "Wrong user or password".
 *   GET  /refresh with a valid USER-DOGTAG cookie -> 200, code OK and a new cookie; otherwise code KO.
 */
package stubserver;

import com.dd.plist.NSDictionary;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class LoginServer {

	public static final String USER = "demo";
	public static final String PASSWORD = "demo";
	public static final String COOKIE_NAME = "USER-DOGTAG";
	/** Lifetime of a session cookie: one day. */
	private static final long COOKIE_LIFETIME_MS = 24L * 60 * 60 * 1000;

	private static final SecureRandom RANDOM = new SecureRandom();

	private LoginServer() {
	}

	/** Port 0 takes a free port: read it back from getAddress().getPort(). */
	public static HttpServer start(int port) throws IOException {
		// Tokens handed out by this server, valid until it stops
		final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/login", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					if (!"POST".equals(exchange.getRequestMethod())) {
						exchange.sendResponseHeaders(405, -1);
						return;
					}
					Map<String, String> form = parseForm(exchange);
					if (USER.equals(form.get("usr")) && PASSWORD.equals(form.get("pwd"))) {
						sendOk(exchange, newSession(sessions));
					} else {
						sendKo(exchange, "Wrong user or password");
					}
				} finally {
					exchange.close();
				}
			}
		});
		server.createContext("/refresh", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					String token = readCookie(exchange, COOKIE_NAME);
					if (token != null && sessions.contains(token)) {
						sendOk(exchange, newSession(sessions));
					} else {
						sendKo(exchange, "Session expired");
					}
				} finally {
					exchange.close();
				}
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static String newSession(Set<String> sessions) {
		String token = new BigInteger(128, RANDOM).toString(16);
		sessions.add(token);
		return token;
	}

	private static void sendOk(HttpExchange exchange, String token) throws IOException {
		// Netscape-style expiry date, the form httpclient's default cookie spec reads
		SimpleDateFormat expires = new SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss 'GMT'", Locale.US);
		expires.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + token + "; Path=/; Expires="
				+ expires.format(new Date(System.currentTimeMillis() + COOKIE_LIFETIME_MS)));
		NSDictionary dict = new NSDictionary();
		dict.put("code", "OK");
		sendPlist(exchange, dict);
	}

	private static void sendKo(HttpExchange exchange, String message) throws IOException {
		NSDictionary dict = new NSDictionary();
		dict.put("code", "KO");
		dict.put("msg", message);
		sendPlist(exchange, dict);
	}

	private static void sendPlist(HttpExchange exchange, NSDictionary dict) throws IOException {
		byte[] body = dict.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Form fields of an application/x-www-form-urlencoded body, in the charset the request names. */
	private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
		String charset = "UTF-8";
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.toLowerCase(Locale.US).contains("charset=")) {
			charset = contentType.substring(contentType.toLowerCase(Locale.US).indexOf("charset=") + 8).trim();
		}
		String body = IOUtils.toString(exchange.getRequestBody(), charset);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
		return form;
	}

	private static String readCookie(HttpExchange exchange, String name) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String part : header.split(";")) {
					String cookie = part.trim();
					if (cookie.startsWith(name + "=")) {
						return cookie.substring(name.length() + 1);
					}
				}
			}
		}
		return null;
	}
}
