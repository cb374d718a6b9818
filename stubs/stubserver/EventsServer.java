/*
 * Stand-in for the MAS events server, for tests and runs on this machine. It takes what
 * MASSenderRunnable sends: an HTTP POST to /registrareventos (the path of MASSenderThread's
 * service URL) whose UTF-8 text body is one events message, the fields joined by "|" (header:
 * system id, mask, secret, device id, position, date, md5; then the event's values). Every
 * message is recorded in memory and logged, and answered 200. Point the client at it with
 * MASClient.MAS().setServiceUrl("http://127.0.0.1:<port>/registrareventos").
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class EventsServer {

	public static final String PATH = "/registrareventos";

	private static final List<String> messages = new ArrayList<String>();

	public static HttpServer start(int port) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext(PATH, new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					if (!"POST".equals(exchange.getRequestMethod())) {
						answer(exchange, 405, "POST only");
						return;
					}
					String message = read(exchange.getRequestBody());
					synchronized (messages) {
						messages.add(message);
						messages.notifyAll();
					}
					System.out.println("[EventsServer] event " + eventId(message) + " #" + counter(message) + ": " + message);
					answer(exchange, 200, "OK");
				}
			});
			server.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The messages received so far, oldest first. */
	public static List<String> getMessages() {
		synchronized (messages) {
			return new ArrayList<String>(messages);
		}
	}

	public static void clearMessages() {
		synchronized (messages) {
			messages.clear();
		}
	}

	/** The message's fields ("|" separates them; an empty field is kept). */
	public static String[] fields(String message) {
		return message.split(Pattern.quote("|"), -1);
	}

	/** The event id of the message's header (bits 15-22 of the mask). */
	public static int eventId(String message) {
		return (mask(message) >> 15) & 0xFF;
	}

	/** The sender's counter in the message's header (bits 0-14 of the mask). */
	public static int counter(String message) {
		return mask(message) & 0x7FFF;
	}

	/** The event's values, after the header's seven fields. */
	public static String[] values(String message) {
		String[] fields = fields(message);
		String[] values = new String[Math.max(0, fields.length - 7)];
		System.arraycopy(fields, 7, values, 0, values.length);
		return values;
	}

	private static int mask(String message) {
		return Integer.parseInt(fields(message)[1]);
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
