/*
 * Robolectric tests of the login flow, covering LoginManager, LoginActivity and the side menu's
 * LoginRowView, run against a local LoginServer and small recording HttpServers. setUp waits for
 * the first sync and reaches through reflection into ConfigManager's private config dictionary. It
 * rewrites login_url and login_refresh_url there, then rebuilds the LoginManager singleton so it
 * reads them; tearDown logs out and puts the shipped URLs back. StateRecorder, registered with
 * LoginManager, keeps the last LoginEvent so tests can assert on the state after waitFor polls.
 * Requests that reach recorder servers collect in the shared requests list.
 */
package com.belrarix.newsApp;

import static com.belrarix.newsApp.SyncManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belrarix.newsApp.activity.LoginActivity;
import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.lateralMenu.LateralMenuModel;
import com.belrarix.newsApp.login.LoginEvent;
import com.belrarix.newsApp.login.LoginEvent.LoginProgressState;
import com.belrarix.newsApp.login.LoginManager;
import com.belrarix.newsApp.login.LoginRowView;
import com.belrarix.newsApp.login.PersistentCookieStore;
import com.belrarix.newsApp.provider.newsAppDBClasses.ChannelDB;
import com.belrarix.newsApp.utils.CookieStoreUtils;
import com.dd.plist.NSDictionary;
import com.dd.processbutton.iml.ActionProcessButton;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.LoginServer;

/** Log in and log out (issue 10) against LoginServer (demo / demo), the config's login URLs pointed at it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private newsApp app;
    private HttpServer loginServer;
    private String loginBase;
    private NSDictionary options;
    private String shippedLoginUrl;
    private String shippedRefreshUrl;
    /**
     * Synchronized because HttpServer handlers add entries on server threads while the test thread
     * reads and clears the list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every extra server a test starts, all stopped in tearDown.
     */
    private final List<HttpServer> recorders = new ArrayList<HttpServer>();
    private final StateRecorder state = new StateRecorder();

    public static class StateRecorder {
        /**
         * Volatile, because it is written on the thread that delivers the event and read by the
         * test thread inside waitFor.
         */
        volatile LoginEvent last;

        @Subscribe public void loginEventOcurred(LoginEvent event) {
            last = event;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = (newsApp) RuntimeEnvironment.getApplication();
        waitFor(() -> !newsApp.getSyncManager().isSyncing()); // the first-run sync of newsApp.onCreate
        // The field is static (read with get(null)), so edits to options change what every later
        // reader of the config sees in this process.
        Field dict = ConfigManager.class.getDeclaredField("mConfigDict");
        dict.setAccessible(true);
        options = (NSDictionary) ((NSDictionary) dict.get(null)).get("options");
        // Kept so tearDown can restore the shipped URLs.
        shippedLoginUrl = options.get("login_url").toString();
        shippedRefreshUrl = options.get("login_refresh_url").toString();
        // Port 0 lets the system pick a free port; the port actually bound is read back through
        // getAddress.
        loginServer = LoginServer.start(0);
        loginBase = "http://127.0.0.1:" + loginServer.getAddress().getPort();
        // Both URLs point at the same server, on the /login and /refresh paths.
        startLoginManager(loginBase + "/login", loginBase + "/refresh");
        LoginManager.register(state);
    }

    @After
    public void tearDown() throws Exception {
        // Logs out while the test's URLs are still in place, and only then restores the shipped
        // config.
        LoginManager.doLogout();
        LoginManager.unregister(state);
        startLoginManager(shippedLoginUrl, shippedRefreshUrl);
        // stop(0) returns without waiting for exchanges still in progress.
        loginServer.stop(0);
        for (HttpServer recorder : recorders) recorder.stop(0);
    }

    @Test
    public void loginFromTheSideMenuRowSendsTheCookieWithFeedsAndLogoutClearsIt() throws Exception {
        // The recorder answers every path with this RSS body and sets no cookie; /news.xml is only
        // the path that gets recorded.
        String feedUrl = recorder("<rss version=\"2.0\"><channel><title>Feed</title></channel></rss>", null) + "/news.xml";
        // Points channels 1 to 4 at the recorder feed and enables only channel 1, so the later
        // assertion can expect a single feed request.
        for (int id = 1; id <= 4; id++) {
            ContentValues values = new ContentValues();
            values.put("enable", id == 1 ? 1 : 0);
            values.put("data", feedUrl);
            app.getContentResolver().update(ChannelDB.buildChannelUri(String.valueOf(id)), values, null, null);
        }
        // Clearing the static _instance makes the next activity build a fresh menu model that
        // reads the changed channels.
        Field menuModel = LateralMenuModel.class.getDeclaredField("_instance"); // kept by the activities of earlier tests
        menuModel.setAccessible(true);
        menuModel.set(null, null);
        newsAppActivity main = Robolectric.buildActivity(newsAppActivity.class).setup().get();
        main.toggle(); // home button: the side menu shows its rows
        shadowOf(Looper.getMainLooper()).idle();
        // Depth-first search from the decor view for the first LoginRowView.
        LoginRowView row = find(main.getWindow().getDecorView(), LoginRowView.class);
        TextView rowText = (TextView) row.findViewById(R.id.text);
        // Before the login the row shows the login_login string.
        assertEquals(app.getString(R.string.login_login), rowText.getText().toString());

        row.performClick();
        // The row's click starts LoginActivity instead of logging in, and the test builds that
        // activity from the captured intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        ((EditText) login.get().findViewById(R.id.usernameET)).setText("demo");
        ((EditText) login.get().findViewById(R.id.passwordET)).setText("demo");
        ActionProcessButton button = (ActionProcessButton) login.get().findViewById(R.id.loginAPB);
        button.performClick();
        // Progress reads 50 while the request is in flight; the test later expects 100 after a
        // success and 0 after an error or an empty field.
        assertEquals(50, button.getProgress());
        // Polls until the row shows the user name, which marks the login as done.
        waitFor(() -> "demo".equals(rowText.getText().toString()));

        assertEquals(100, button.getProgress());
        assertEquals(View.VISIBLE, row.findViewById(R.id.logoutIB).getVisibility());
        // Advances the main looper clock one second, so the close posted after the success runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(login.get().isFinishing());
        // The session cookie is also handed to the WebView CookieManager under the login URL.
        assertTrue(CookieManager.getInstance().getCookie(loginBase + "/login").startsWith("USER-DOGTAG="));

        // The login started a sync; the next one (side-menu button) refreshes the session and sends the new cookie with the feed
        waitFor(() -> !newsApp.getSyncManager().isSyncing());
        // Reads the value on disk before the refresh, so the two can be compared.
        String before = storedCookie().getValue();
        requests.clear();
        // Clicking the menu's sync image starts a sync. The wait needs both a recorded request and
        // the end of the sync, since requests stays empty until the feed is fetched.
        main.findViewById(R.id.menu_lateral_progressbar_image).performClick();
        waitFor(() -> !requests.isEmpty() && !newsApp.getSyncManager().isSyncing());
        String refreshed = storedCookie().getValue();
        assertNotEquals(before, refreshed);
        // Exactly one recorded request: the feed GET carrying the refreshed cookie. The refresh
        // call goes to LoginServer, which does not record.
        assertEquals(Collections.singletonList("GET /news.xml USER-DOGTAG=" + refreshed), requests);

        // Logout resets the row text, posts UNLOGGED and clears both the stored cookie and the
        // WebView cookie.
        row.findViewById(R.id.logoutIB).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.login_login), rowText.getText().toString());
        assertEquals(LoginProgressState.UNLOGGED, state.last.mCurrentState);
        assertNull(storedCookie());
        assertNull(CookieManager.getInstance().getCookie(loginBase + "/login"));
    }

    @Test
    public void anEmptyFieldShowsAMessageAndSendsNothing() throws Exception {
        // The recorder would log any request in requests, so an empty list proves nothing was
        // sent.
        String base = recorder("", null);
        startLoginManager(base + "/login", base + "/refresh");
        // Built without an intent, unlike the menu path.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.usernameET)).setText("demo");
        ActionProcessButton button = (ActionProcessButton) activity.findViewById(R.id.loginAPB);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.login_textfield_empty), ShadowToast.getTextOfLatestToast());
        // Progress stays at 0 and no request is recorded, so the empty check stops the login
        // before any network call.
        assertEquals(0, button.getProgress());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void aKoAnswerShowsItsMessageAndLeavesTheUserLoggedOut() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.usernameET)).setText("demo");
        ((EditText) activity.findViewById(R.id.passwordET)).setText("wrong");
        ActionProcessButton button = (ActionProcessButton) activity.findViewById(R.id.loginAPB);
        button.performClick();
        // Progress returns to 0 when the failed answer arrives; setUp accepts only demo and demo.
        waitFor(() -> button.getProgress() == 0);

        // The toast shows the server's own message text.
        assertEquals("Wrong user or password", ShadowToast.getTextOfLatestToast());
        // The password field is enabled again for another try.
        assertTrue(activity.findViewById(R.id.passwordET).isEnabled());
        assertEquals(LoginProgressState.UNLOGGED, state.last.mCurrentState);
        assertNull(storedCookie());
    }

    @Test
    public void aNonPlistAnswerCountsAsLoggedOut() throws Exception {
        // An HTML answer that still sends a session Set-Cookie header.
        String base = recorder("<html><body>Welcome</body></html>", "USER-DOGTAG=abc; Path=/");
        startLoginManager(base + "/login", base + "/refresh");
        LoginManager.doLogin("demo", "demo");
        // Waits for one recorded request and the UNLOGGED state together.
        waitFor(() -> requests.size() == 1 && state.last.mCurrentState == LoginProgressState.UNLOGGED);

        // "null" is the missing Cookie header, so the login POST carried no cookie.
        assertEquals("POST /login null", requests.get(0));
        // The cookie of a non-plist answer is not kept.
        assertNull(storedCookie());
    }

    @Test
    public void aStoredLoginIsRestoredAtStartAndAnExpiredCookieLogsInAgain() throws Exception {
        LoginManager.doLogin("demo", "demo");
        waitFor(() -> state.last.mCurrentState == LoginProgressState.LOGGED);
        // Keeps the first cookie so the fresh login can be told apart from it at the end.
        Cookie cookie = storedCookie();

        // Restart with the login server out of reach: the stored credentials and cookie are enough
        String closed;
        // try-with-resources closes the socket at once, leaving a port on which nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort();
        }
        // Rebuilds LoginManager as on a restart, with a login server it cannot reach.
        startLoginManager(closed + "/login", closed + "/refresh");
        // LOGGED right after the restart, with no server reachable, shows the state comes from
        // stored data.
        assertEquals(LoginProgressState.LOGGED, state.last.mCurrentState);
        assertEquals("demo", state.last.mUsername);

        // The cookie expires: it is dropped at start and the stored credentials log in again
        BasicClientCookie expiring = (BasicClientCookie) ((BasicClientCookie) storedCookie()).clone();
        expiring.setExpiryDate(new Date(System.currentTimeMillis() + 300));
        new PersistentCookieStore(app).addCookie(expiring);
        // 400 ms passes the 300 ms expiry.
        Thread.sleep(400);
        startLoginManager(loginBase + "/login", loginBase + "/refresh");
        waitFor(() -> state.last.mCurrentState == LoginProgressState.LOGGED);
        // A new cookie value shows a fresh login was made with the stored credentials.
        assertNotEquals(cookie.getValue(), storedCookie().getValue());
    }

    @Test
    public void aConfigWithoutLoginStartsWithNoLoginRow() throws Exception {
        // null removes both login keys from the config.
        startLoginManager(null, null);
        newsAppActivity main = MainScreenDriver.launch().get();
        main.toggle();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(find(main.getWindow().getDecorView(), LoginRowView.class));
        // With no login row, the first menu row is "News".
        assertEquals("News", MainScreenDriver.menuRows(main).get(0));
        MainScreenDriver.closeScreens();
        startLoginManager(loginBase + "/login", loginBase + "/refresh"); // as setUp left it, for the logout of tearDown
    }

    @Test
    public void backWithinASecondOfALoginFromTheScreenLeavesItWithoutACrash() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.usernameET)).setText("demo");
        ((EditText) login.get().findViewById(R.id.passwordET)).setText("demo");
        ActionProcessButton button = (ActionProcessButton) login.get().findViewById(R.id.loginAPB);
        button.performClick();
        // Waits for success (100), so the delayed close is already pending.
        waitFor(() -> button.getProgress() == 100);

        login.pause().stop().destroy(); // back: the screen goes before its delayed close
        // Running the pending close after the screen is destroyed must not throw, and the login
        // must stay LOGGED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LoginProgressState.LOGGED, state.last.mCurrentState);
    }

    @Test
    public void everyCallerWaitingForALoginGetsItsClientWhenItEnds() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // Every request blocks in the handler on the latch, so the login stays pending until
        // countDown.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try { answer.await(); } catch (InterruptedException e) { }
            // Length -1 means an answer with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slow.start();
        recorders.add(slow);
        String base = "http://127.0.0.1:" + slow.getAddress().getPort();
        startLoginManager(base + "/login", base + "/refresh");
        LoginManager.doLogin("demo", "demo");
        List<Thread> callers = new ArrayList<Thread>();
        for (int i = 0; i < 3; i++) {
            // Three threads ask for the HTTP client while the login is still pending.
            Thread caller = new Thread(LoginManager::getHttpClient);
            // Daemon threads cannot keep the JVM alive if they stay stuck.
            caller.setDaemon(true);
            caller.start();
            callers.add(caller);
        }
        // All three must be parked in WAITING before the answer is released, so the test shows
        // they really waited on the login.
        waitFor(() -> callers.stream().allMatch(t -> t.getState() == Thread.State.WAITING));

        // Releasing the latch lets the login finish, and each caller should then return.
        answer.countDown();
        // Each join is bounded at 5 s; a caller still alive after that fails the assertion.
        for (Thread caller : callers) caller.join(5000);
        assertFalse(callers.stream().anyMatch(Thread::isAlive));
    }

    @Test
    public void logoutWithNoLoginUrlConfiguredLeavesTheUserLoggedOut() throws Exception {
        // Empty strings, unlike null, keep both keys but give no URL to call.
        startLoginManager("", "");
        LoginManager.doLogout();
        // Logout still ends in UNLOGGED with nothing to call.
        assertEquals(LoginProgressState.UNLOGGED, state.last.mCurrentState);
    }

    // --- helpers

    /** Points the config's login URLs at a server (or, for null, leaves them out) and starts the LoginManager again, as newsApp.onCreate does. */
    private void startLoginManager(String loginUrl, String refreshUrl) throws Exception {
        if (loginUrl == null) { // a config without login
            options.remove("login_url");
            options.remove("login_refresh_url");
        } else {
            options.put("login_url", loginUrl);
            options.put("login_refresh_url", refreshUrl);
        }
        // Reflection clears LoginManager's private static INSTANCE, so createInstance builds a new
        // one that reads the edited options.
        Field instance = LoginManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // The old instance is handed to unregister before its reference is dropped.
        LoginManager.unregister(instance.get(null));
        instance.set(null, null);
        LoginManager.createInstance();
        // Runs what the new instance posted to the main looper before waiting on the sync.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !newsApp.getSyncManager().isSyncing()); // a login-state change starts a sync
    }

    /** The session cookie as kept on disk. */
    private Cookie storedCookie() {
        // Returns null when no USER-DOGTAG cookie is stored, which the logout and failure tests
        // rely on.
        return CookieStoreUtils.getCookie(new PersistentCookieStore(app), "USER-DOGTAG");
    }

    /** A server answering 200 with body (and a Set-Cookie header when given), recording "METHOD path cookie" of each request. */
    private String recorder(final String body, final String setCookie) throws Exception {
        // Listens on loopback with port 0, so the system picks a free port, which is read back for
        // the base URL returned.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Records a line such as "GET /news.xml USER-DOGTAG=abc"; a request without a Cookie
            // header records "null".
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            if (setCookie != null) exchange.getResponseHeaders().add("Set-Cookie", setCookie);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count of body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        recorders.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Returns the view itself when it is of the type, otherwise the first match among its children
     * depth first, or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
