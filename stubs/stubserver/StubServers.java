/*
 * Starts the stand-in servers for runs and tests on this machine, all on 127.0.0.1:
 *   18080 FeedServer (sample feeds, page and images), 18081 LoginServer (account demo / demo),
 *   18082 EventsServer (MAS events), 18083 PreferencesServer (notification preferences).
 * main starts them and stays up until killed; startAll starts them once per JVM.
 */
package stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;

public class StubServers {

	public static final int FEED_PORT = 18080;
	public static final int LOGIN_PORT = 18081;
	public static final int EVENTS_PORT = 18082;
	public static final int PREFERENCES_PORT = 18083;

	private static boolean sStarted = false;

	private StubServers() {
	}

	public static synchronized void startAll() {
		if (sStarted) {
			return;
		}
		try {
			FeedServer.start(FEED_PORT);
			LoginServer.start(LOGIN_PORT);
			EventsServer.start(EVENTS_PORT);
			PreferencesServer.start(PREFERENCES_PORT);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		sStarted = true;
	}

	public static void main(String[] args) throws InterruptedException {
		startAll();
		System.out.println("Feed server:        http://127.0.0.1:" + FEED_PORT + "/ (files of " + FeedServer.defaultBaseDir().getAbsolutePath() + ")");
		System.out.println("Login server:       http://127.0.0.1:" + LOGIN_PORT + "/login, /refresh (user " + LoginServer.USER + ", password " + LoginServer.PASSWORD + ")");
		System.out.println("Events server:      http://127.0.0.1:" + EVENTS_PORT + "/");
		System.out.println("Preferences server: http://127.0.0.1:" + PREFERENCES_PORT + "/");
		System.out.println("Running until killed.");
		Thread.currentThread().join();
	}
}
