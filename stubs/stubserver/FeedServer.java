/*
 * Stand-in feed server for runs and tests on this machine (the shipped config points its channels at
 * 127.0.0.1:18080). It serves the sample feeds, page and images under stubs/feeds/ as plain files:
 * http://127.0.0.1:<port>/news.xml, /sports.xml, /media.xml, /medialist.xml, /page.html, /images/<name>.png.
 * The query string is ignored (the articles' links are page.html?article=...); a missing file answers 404.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class FeedServer {

	/** System property naming the folder served; without it, stubs/feeds under the working directory. */
	public static final String FEEDS_DIR_PROPERTY = "stubs.feeds.dir";

	private FeedServer() {
	}

	public static File defaultBaseDir() {
		String dir = System.getProperty(FEEDS_DIR_PROPERTY);
		if (dir == null || dir.isEmpty()) {
			dir = new File(System.getProperty("user.dir"), "stubs" + File.separator + "feeds").getPath();
		}
		return new File(dir);
	}

	public static HttpServer start(int port) throws IOException {
		return start(port, defaultBaseDir());
	}

	/** Port 0 takes a free port: read it back from getAddress().getPort(). */
	public static HttpServer start(int port, final File baseDir) throws IOException {
		if (!baseDir.isDirectory()) {
			throw new IOException("Feed folder not found: " + baseDir.getAbsolutePath());
		}
		final File root = baseDir.getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange, root);
				} finally {
					exchange.close();
				}
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static void serve(HttpExchange exchange, File root) throws IOException {
		String method = exchange.getRequestMethod();
		if (!"GET".equals(method) && !"HEAD".equals(method)) {
			exchange.sendResponseHeaders(405, -1);
			return;
		}
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path).getCanonicalFile();
		// Only files inside the served folder
		if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		if ("HEAD".equals(method)) {
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String contentType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".xml")) {
			return "application/rss+xml; charset=utf-8";
		} else if (lower.endsWith(".html")) {
			return "text/html; charset=utf-8";
		} else if (lower.endsWith(".png")) {
			return "image/png";
		} else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (lower.endsWith(".mp4")) {
			return "video/mp4";
		} else if (lower.endsWith(".m4v")) {
			return "video/x-m4v";
		}
		return "application/octet-stream";
	}
}
