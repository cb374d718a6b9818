/*
 * Stand-in for the MAS notification-preferences server, for tests and runs on this machine. It
 * serves, under the folder NotificationCalls builds (<url>/Android/<package>/), surveys.json with
 * one published survey of type notification_pref, and the notification groups file that survey
 * names (GROUPS_FILE); the app sends the user's choice as MAS event 21 to the events server, not
 * here. Point the client at
 * it with MASClient.MAS().setMASPreferences(MASPreferences.init(context,
 * "http://127.0.0.1:<port>/APPPREFS", packageName)).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PreferencesServer {

	public static final String GROUPS_FILE = "notification_pref_7.json";

	public static final String DEFAULT_SURVEYS_JSON = "{\"surveys\": ["
			+ "{\"survey\": \"7\", \"type\": \"notification_pref\", \"published\": true,"
			+ " \"last_modified\": \"01-03-2015 10:00:00 +0000\", \"file\": \"" + GROUPS_FILE + "\"}"
			+ "]}";

	public static final String DEFAULT_GROUPS_JSON = "{\"groups\": ["
			+ "{\"name\": \"News\", \"notifications\": ["
			+ "{\"id\": \"101\", \"name\": \"Breaking news\"},"
			+ "{\"id\": \"102\", \"name\": \"Daily summary\"}]},"
			+ "{\"name\": \"Sports\", \"notifications\": ["
			+ "{\"id\": \"201\", \"name\": \"Match results\"}]}"
			+ "]}";

	/** <anything>/Android/<package>/<file> */
	private static final Pattern FILE_PATH = Pattern.compile(".*/Android/[^/]+/([^/]+)");

	public static HttpServer start(int port) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					String path = exchange.getRequestURI().getPath();
					Matcher matcher = FILE_PATH.matcher(path);
					String file = matcher.matches() ? matcher.group(1) : "";
					String body = "surveys.json".equals(file) ? DEFAULT_SURVEYS_JSON
							: GROUPS_FILE.equals(file) ? DEFAULT_GROUPS_JSON : null;
					System.out.println("[PreferencesServer] GET " + path + (body == null ? " -> 404" : ""));
					if (body == null) {
						EventsServer.answer(exchange, 404, "Not found");
					} else {
						EventsServer.answer(exchange, 200, body);
					}
				}
			});
			server.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
