/*
 * Runs the MAS event library inside Robolectric with InstalledNewsApp as the application, and
 * checks through the messages the local EventsServer receives which events go out, in what order
 * and with which values. One server serves the whole class, and before each test its stored
 * messages are cleared and MASClient is pointed at it again. Each test triggers events through
 * RSSMASHelper, MASClient, a bare MASEvent or an activity lifecycle. It then polls with await
 * until enough messages have arrived and compares event ids, counters and positional values. Timed
 * tests compare reported spans with wall-clock sleeps, using bounds that allow for scheduling
 * delays on top of each sleep.
 */
package com.belrarix.newsApp.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrarix.newsApp.MAS.RSSMASHelper;
import com.belrarix.newsApp.InstalledNewsApp;
import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.classes.NewsItem;
import com.galdaro.mas.android.library.utils.StandardPreferences;
import com.galdaro.mas.android.library.v3.MASAppStateHelper;
import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.debugger.MASDebugger;
import com.galdaro.mas.android.library.v3.model.IMASEvent;
import com.galdaro.mas.android.library.v3.model.MASEvent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.EventsServer;

/**
 * MAS events as newsApp.onCreate starts the library (MASInitializer → MASClient), sent to the
 * stand-in events server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledNewsApp.class)
public class MASEventsTest {

    private static HttpServer server;

    @BeforeClass
    public static void startServer() {
        server = EventsServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        // The delay of 0 makes HttpServer close at once instead of waiting for exchanges still in
        // progress.
        server.stop(0);
    }

    @Before
    public void pointClientAtServer() {
        EventsServer.clearMessages();
        // Clearing first means await counts only this test's messages. Resetting the URL puts the
        // client back on the shared server even if an earlier test pointed it elsewhere.
        MASClient.MAS().setServiceUrl(url(server, EventsServer.PATH));
    }

    private static String url(HttpServer s, String path) {
        // Reads the port the server is actually bound to, so a server created on port 0, such as
        // the failing one below, yields the port the system chose.
        return "http://127.0.0.1:" + s.getAddress().getPort() + path;
    }

    private static NewsItem item() {
        NewsItem item = new NewsItem();
        item._guid = "guid-1";
        item._title = "Title";
        item._link = "http://127.0.0.1/article";
        return item;
    }

    /**
     * Waits for count messages, leaving out RSS updates (27): the first sync of onCreate sends one
     * if a feed server happens to run on the config's port.
     */
    private static List<String> await(int count) throws InterruptedException {
        // The 15-second deadline does not throw. When it passes, await returns whatever has
        // arrived, so a missing event shows up as a failed list or size assertion.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The list is rebuilt from all stored messages on every poll, so messages from earlier
            // polls are counted again rather than lost.
            List<String> messages = new ArrayList<String>();
            for (String message : EventsServer.getMessages()) {
                if (EventsServer.eventId(message) != RSSMASHelper.EVENT_RSS_UPDATE) {
                    messages.add(message);
                }
            }
            // The check is at least count, so the result can hold more: with three non-RSS
            // messages stored, await(2) returns all three.
            if (messages.size() >= count || System.currentTimeMillis() > end) {
                return messages;
            }
            Thread.sleep(10);
        }
    }

    private static List<Integer> ids(List<String> messages) {
        List<Integer> ids = new ArrayList<Integer>();
        for (String message : messages) {
            ids.add(EventsServer.eventId(message));
        }
        return ids;
    }

    @Test
    public void eventsOfTheAppReachTheServerOneMessageEachWithIdAndCounter() throws Exception {
        RSSMASHelper.sendReadURL(item(), "Sports", "http://127.0.0.1/link");
        RSSMASHelper.sendShare(item(), "Sports");

        List<String> messages = await(2);
        // The ids must come back in the order the two calls were made, one message per event.
        assertEquals(Arrays.asList(28, 26), ids(messages));
        int first = EventsServer.counter(messages.get(0));
        // Counters of consecutive events differ by one; if the read-URL message carries 41, the
        // share message must carry 42.
        assertEquals(first + 1, EventsServer.counter(messages.get(1)));
        // READ_URL_ORDER: ..., artId, section, title, URL, ...
        String[] values = EventsServer.values(messages.get(0));
        assertEquals("guid-1", values[5]);
        assertEquals("http://127.0.0.1/link", values[8]);
    }

    @Test
    public void aFilteredEventIsNeverSent() throws Exception {
        // The test expects the client to drop this event, so the only message allowed through is
        // the read-URL event sent right after it.
        MASClient.MAS().sendEvent(MASEvent.newInstance(IMAS.EVENT_TYPE.MAS_ARTICLE.getValue(), false, IMASEvent.ParamOrders.EMPTY_ORDER));
        RSSMASHelper.sendReadURL(item(), "Sports", "http://127.0.0.1/link");

        // Events go out oldest first: once the later one has arrived, the filtered one would have too.
        assertEquals(Arrays.asList(28), ids(await(1)));
    }

    @Test
    public void aFailedSendKeepsTheEventAndTheCounter() throws Exception {
        final LinkedBlockingQueue<String> refused = new LinkedBlockingQueue<String>();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                refused.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                // A length of -1 sends the 503 status with no body, which the client's sender must
                // treat as a failed send.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            }
        });
        failing.start();
        try {
            MASClient.MAS().setServiceUrl(url(failing, EventsServer.PATH));
            RSSMASHelper.sendReadURL(item(), "Sports", "http://127.0.0.1/link");
            // poll returns null if nothing reached the failing server within 10 seconds, and the
            // comparison below then fails.
            String failed = refused.poll(10, TimeUnit.SECONDS);

            // The sender waits 5 s after a failure, then sends the same event with the same counter.
            MASClient.MAS().setServiceUrl(url(server, EventsServer.PATH));
            List<String> messages = await(1);
            assertEquals(1, messages.size());
            // Comparing whole bodies checks that the resent message is byte for byte the refused
            // one, counter included.
            assertEquals(failed, messages.get(0));
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void aPausedAndResumedArticleReportsOnlyItsReadingTime() throws Exception {
        long begin = System.currentTimeMillis();
        RSSMASHelper.startReadArticle(item(), "Sports", "Sports channel");
        Thread.sleep(100);
        RSSMASHelper.stopReadArticle("guid-1");
        Thread.sleep(300);
        RSSMASHelper.startReadArticle(item(), "Sports", "Sports channel");
        Thread.sleep(100);
        RSSMASHelper.sendReadArticle("guid-1");
        long total = System.currentTimeMillis() - begin;

        List<String> messages = await(1);
        assertEquals(Arrays.asList(7), ids(messages));
        // READ_ARTICLE_ORDER: ..., artId, timespan, ...
        long timespan = Long.parseLong(EventsServer.values(messages.get(0))[6]);
        // Reading lasted about 100 + 100 ms with a 300 ms pause between, so the span must be at
        // least 200 and may not include the pause. If the whole sequence took 520 ms, the span
        // must lie in 200..220.
        assertTrue("timespan " + timespan, timespan >= 200 && timespan <= total - 300);
    }

    @Test
    public void foregroundAfterMoreThan15sStartsANewSession() throws Exception {
        ActivityController<newsAppActivity> controller = Robolectric.buildActivity(newsAppActivity.class).setup();
        controller.pause();
        // Runs main-looper work due within one second of Robolectric's clock, so whatever the
        // pause posted is done before the resume.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Back within 15 s: activate again, the session (and its deactivate event) goes on.
        controller.resume();
        // The two activation messages come from the resume inside setup() and from this resume.
        assertEquals(Arrays.asList(2, 2), ids(await(2)));

        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Moves the stored last-active time 16 seconds into the past, just past the 15-second
        // limit, so the next resume counts as a late return without any real waiting.
        StandardPreferences.putLongValue(MASAppStateHelper.MAS_LAST_DATE_ACTIVE, System.currentTimeMillis() - 16000);
        controller.resume();

        // A new session: the last session's deactivate event goes out with its time span.
        List<String> messages = await(4);
        // Messages are not cleared between the two phases, so the first two entries are the
        // earlier activations, followed by the new activation and the old session's deactivation.
        assertEquals(Arrays.asList(2, 2, 2, 3), ids(messages));
        assertTrue(Long.parseLong(EventsServer.values(messages.get(3))[0]) >= 0);
    }

    @Test
    public void aTimedEventCountsOnlyItsRunningTime() throws Exception {
        long begin = System.currentTimeMillis();
        // start() returns the event itself, so it can be kept and driven by hand; nothing here
        // sends it.
        MASEvent event = (MASEvent) MASEvent.newInstance(IMAS.EVENT_TYPE.APP_DEACTIVATE.getValue(), true, IMAS.MAS_DEACTIVATE.order).start();
        Thread.sleep(100);
        event.pause();
        Thread.sleep(300);
        // already paused: adds nothing
        event.forcePause();
        event.resume();
        Thread.sleep(100);
        // finished while running: the time since the resume counts
        event.finish();
        long timespan = Long.parseLong(event.getExtraParameter(IMASEvent.EventConstants.KEY_TIMESPAN));
        // Same arithmetic as the article test: 100 ms running, 300 ms paused and 100 ms running
        // again give at least 200 ms. The upper bound is the elapsed time minus the pause.
        assertTrue("timespan " + timespan, timespan >= 200 && timespan <= System.currentTimeMillis() - begin - 300);
    }

    @Test
    public void aDebuggerWithoutEventNamesLetsEventsGoOut() throws Exception {
        MASClient.MAS().setDebugger(MASDebugger.createDebugger());
        try {
            RSSMASHelper.sendReadURL(item(), "Sports", "http://127.0.0.1/link");
            RSSMASHelper.sendShare(item(), "Sports");
            assertEquals(Arrays.asList(28, 26), ids(await(2)));
        } finally {
            // Every test uses MASClient.MAS(), so the debugger is removed even when the assertion
            // fails.
            MASClient.MAS().setDebugger(null);
        }
    }
}
