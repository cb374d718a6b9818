/*
 * Robolectric tests drive the sync manager against a local HTTP server that serves RSS files each
 * test writes into a temporary folder. They then check the content-provider tables, the last-sync
 * preference, the news list adapter, cached image files and the broadcast sync messages. setUp
 * waits for the application's own startup sync to end before it registers observers and points
 * channels 1 and 4 at news.xml and media.xml, with 2 and 3 disabled. Every SyncResponse is
 * recorded into one synchronized list, and completed delete tasks are counted from UpdateToken
 * notifications. The sync and awaitSyncAndDelete helpers poll both records while idling the main
 * looper.
 */
package com.belrarix.newsApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.belrarix.newsApp.MAS.RSSMASHelper;
import com.belrarix.newsApp.SyncManager.SyncResponse;
import com.belrarix.newsApp.SyncManager.SyncResponse.SyncNotifyValues;
import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.activity.newsAppPreferencesActivity;
import com.belrarix.newsApp.classes.MediaItem;
import com.belrarix.newsApp.fragment.NewsViewPagerFragment;
import com.belrarix.newsApp.provider.newsAppDBClasses.CategoryItemsDB;
import com.belrarix.newsApp.provider.newsAppDBClasses.ChannelDB;
import com.belrarix.newsApp.provider.newsAppDBClasses.MediaItemDB;
import com.belrarix.newsApp.provider.newsAppDBClasses.MultimediaDB;
import com.belrarix.newsApp.provider.newsAppDBClasses.NewsItemDB;
import com.belrarix.newsApp.service.AppStatusService;
import com.belrarix.newsApp.utils.UpdateToken;
import com.galdaro.mas.android.library.v3.MASClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.EventsServer;
import stubserver.FeedServer;

/** Feed sync (issue 5) against FeedServer serving feeds written by each test. Channels: 1 and 2 news, 3 media list, 4 media. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    /**
     * Its root is the server's document root, so a file written by feed() is served under its bare
     * name. JUnit removes the folder after each test.
     */
    @Rule public TemporaryFolder feeds = new TemporaryFolder();

    private newsApp app;
    private HttpServer server;
    /**
     * Observer callbacks can arrive on sync threads while the test thread reads the list. That is
     * why values() iterates only inside a synchronized block on this same list.
     */
    private final List<SyncResponse> messages = Collections.synchronizedList(new ArrayList<SyncResponse>());
    private final Observer syncRecorder = (o, data) -> messages.add((SyncResponse) data);
    /**
     * Written from the observer callback and read by the polling test thread, hence volatile.
     */
    private volatile int deletesFinished;
    private final Observer deleteRecorder = (o, data) -> {
        // Other notifications from the application are ignored, so only finished delete tasks move
        // the counter.
        if (data instanceof UpdateToken && ((UpdateToken) data).mType == UpdateToken.TYPE_UPDATES.DELETE) deletesFinished++;
    };

    @Before
    public void setUp() throws Exception {
        app = (newsApp) RuntimeEnvironment.getApplication();
        // Registering the observers before this sync ends would let its messages into the recorded
        // list and skew the counts.
        waitFor(() -> !newsApp.getSyncManager().isSyncing()); // the first-run sync of newsApp.onCreate
        server = FeedServer.start(0, feeds.getRoot());
        newsApp.getSyncManager().addObserver(syncRecorder);
        app.addObserver(deleteRecorder);
        // Only channels 1 and 4 are fetched by default; tests that need 2 or 3 re-enable them with
        // their own file.
        channel(2, null);
        channel(3, null);
        channel(1, "news.xml");
        channel(4, "media.xml");
    }

    @After
    public void tearDown() {
        newsApp.getSyncManager().deleteObserver(syncRecorder);
        app.removeObserver(deleteRecorder);
        // A delay of 0 stops the server at once instead of waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void refreshActionStoresNewsAndMediaFeedsAndFillsTheList() throws Exception {
        // The first item carries two categories and a titled image media:content. The second
        // carries only a video enclosure with no title.
        feed("news.xml", news("n1", "Council vote", 0, "<category>Local</category><category>Transport</category>"
                + "<media:content url=\"http://127.0.0.1/council.png\" medium=\"image\" type=\"image/png\"><media:title>Chamber</media:title></media:content>")
                + news("n2", "Bridge video", 0, "<enclosure url=\"http://127.0.0.1/bridge.mp4\" medium=\"video\"/>"));
        feed("media.xml", media("photo.png", 0, "type=\"image/png\"", "<itunes:image href=\"http://127.0.0.1/photo_thumb.png\"/>")
                + media("clip.mp4", 0, "medium=\"video\"", ""));
        newsAppActivity activity = Robolectric.buildActivity(newsAppActivity.class).setup().get();

        // clickMenuItem returns true only when the activity handled the refresh item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_refresh));
        awaitSyncAndDelete();

        // With -1 the match is on message kind alone, so the singleton list means exactly one
        // start message was sent.
        assertEquals(Collections.singletonList(SyncNotifyValues.SYNC_START), values(-1, SyncNotifyValues.SYNC_START));
        assertEquals(Collections.singletonList(SyncNotifyValues.SYNC_CHANNEL_SUCCESS), values(1, null));
        assertEquals(Collections.singletonList(SyncNotifyValues.SYNC_CHANNEL_SUCCESS), values(4, null));
        assertEquals(Collections.singletonList(SyncNotifyValues.SYNC_FINISH), values(-1, SyncNotifyValues.SYNC_FINISH));
        // Results are sorted by the selected expression. "Bridge video|" shows the video-only item
        // stored an empty image rather than null, because SQLite's || yields null if either side
        // is null.
        assertEquals(Arrays.asList("Bridge video|", "Council vote|http://127.0.0.1/council.png"),
                rows(NewsItemDB.CONTENT_URI, "title || '|' || image", "channel=1"));
        // ifnull is needed because the video enclosure has no title, and a null would turn the
        // whole concatenated row into null.
        assertEquals(Arrays.asList("image|http://127.0.0.1/council.png|Chamber", "video|http://127.0.0.1/bridge.mp4|null"),
                rows(MultimediaDB.CONTENT_URI, "medium || '|' || src_url || '|' || ifnull(title, 'null')", null));
        // One row for each of the two categories on the first item.
        assertEquals(2, rows(CategoryItemsDB.CONTENT_URI, "category_id", null).size());
        // The clip has no thumbnail, while the photo's itunes:image becomes its image column.
        assertEquals(Arrays.asList(MediaItem.VIDEO + "|null", MediaItem.IMAGE + "|http://127.0.0.1/photo_thumb.png"),
                rows(MediaItemDB.CONTENT_URI, "type || '|' || ifnull(image, 'null')", "channel=4"));
        // -1 is returned when the key is absent, so a positive value proves the sync recorded its
        // time.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong(newsAppPreferencesActivity.PREFS_LASTSYNC, -1) > 0);
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.news_fragment_list);
        // The list shows both stored items once the refresh's sync and delete have finished.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void anItemSeenAgainIsUpdatedNotDuplicated() throws Exception {
        String image = "<media:content url=\"http://127.0.0.1/a.png\" medium=\"image\" type=\"image/png\"/>";
        // The same guid and media enclosure are sent twice with different titles and order values,
        // to show rows are matched and overwritten.
        feed("news.xml", news("n1", "First title", 0, image));
        feed("media.xml", media("photo.png", 0, "type=\"image/png\"", "<order>2</order>"));
        sync();
        feed("news.xml", news("n1", "Second title", 0, image));
        feed("media.xml", media("photo.png", 0, "type=\"image/png\"", "<order>1</order>"));
        sync();

        assertEquals(Collections.singletonList("Second title"), rows(NewsItemDB.CONTENT_URI, "title", "channel=1"));
        assertEquals(1, rows(MultimediaDB.CONTENT_URI, "_id", null).size());
        // orderNum takes the <order> value of the second sync (1 rather than 2), and there is
        // still one row.
        assertEquals(Collections.singletonList("1"), rows(MediaItemDB.CONTENT_URI, "orderNum", "channel=4"));
    }

    @Test
    public void itemsOlderThanTheRetentionAreNotStoredAndStoredOnesAreDeleted() throws Exception {
        // The retention preference is stored as a string, and "-1" keeps everything, so the
        // 10-day-old items are stored on this first sync.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(newsAppPreferencesActivity.PREFS_STORE, "-1").commit(); // keep all
        feed("news.xml", news("fresh", "Fresh", 0, "") + news("old", "Old", 10, ""));
        feed("media.xml", media("fresh.png", 0, "type=\"image/png\"", "") + media("old.png", 10, "type=\"image/png\"", ""));
        sync();
        assertEquals(2, rows(NewsItemDB.CONTENT_URI, "_id", "channel=1").size());
        assertEquals(2, rows(MediaItemDB.CONTENT_URI, "_id", "channel=4").size());

        // 259200000 ms is 3 × 86400000 ms, or three days. The 10-day "old" items and the new 5-day
        // "older" item all fall outside it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(newsAppPreferencesActivity.PREFS_STORE, "259200000").commit(); // 3 days
        // "old" has left the news feed (the delete task removes it); "older" is new and too old; the media feed repeats its old item
        feed("news.xml", news("fresh", "Fresh", 0, "") + news("older", "Older", 5, ""));
        File images = new File(app.getFilesDir(), "images");
        // A cached image file is named after the String hashCode of its URL. This file belongs to
        // fresh.png, which is still stored, while "orphan" matches no stored URL.
        File kept = new File(images, String.valueOf("http://127.0.0.1/fresh.png".hashCode()));
        File orphan = new File(images, "orphan");
        FileUtils.touch(kept);
        FileUtils.touch(orphan);
        sync();

        // There is no selection, so this covers every channel's rows, not just channel 1.
        assertEquals(Collections.singletonList("Fresh"), rows(NewsItemDB.CONTENT_URI, "title", null));
        assertEquals(Collections.singletonList("fresh.png"), rows(MediaItemDB.CONTENT_URI, "guid", null));
        assertTrue(kept.exists());
        // The delete task run by this sync is expected to remove cache files no stored item refers
        // to, and to keep referenced ones.
        assertFalse(orphan.exists());
    }

    @Test
    public void failingChannelsReportErrorsWhileOthersSucceedAndTheSyncFinishesOnce() throws Exception {
        feed("media.xml", media("photo.png", 0, "type=\"image/png\"", ""));
        // A file that is never written, so fetching channel 1 fails at the server.
        channel(1, "missing.xml");
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket right away leaves nothing
        // listening there, so channel 2's connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        channel(2, "http://127.0.0.1:" + closedPort + "/news.xml");

        // Called directly rather than through sync(), which asserts that no channel reported an
        // error.
        newsApp.getSyncManager().doSync(true);
        // -2 with a null kind counts every per-channel message. Three means one each for channels
        // 1, 2 and 4, plus the finish message.
        waitFor(() -> values(-2, null).size() == 3 && !values(-1, SyncNotifyValues.SYNC_FINISH).isEmpty());

        assertEquals(Collections.singletonList(SyncNotifyValues.SYNC_CHANNEL_ERROR), values(1, null));
        assertEquals(Collections.singletonList(SyncNotifyValues.SYNC_CHANNEL_ERROR), values(2, null));
        assertEquals(Collections.singletonList(SyncNotifyValues.SYNC_CHANNEL_SUCCESS), values(4, null));
        // The two failures must not end the sync early or produce a second finish message.
        assertEquals(1, values(-1, SyncNotifyValues.SYNC_FINISH).size());
        assertEquals(1, rows(MediaItemDB.CONTENT_URI, "_id", "channel=4").size());
        assertFalse(newsApp.getSyncManager().isSyncing());
    }

    @Test
    public void aListPageDetachedBeforeItsPostedReloadRunsReloadsNothing() throws Exception {
        newsAppActivity activity = MainScreenDriver.launch().get();
        Fragment page = ((NewsViewPagerFragment) activity.getCurrentFragment()).getAdapter().getCurrentPrimaryItem();
        // The notification carries the current page's own channel id, so that page posts a reload
        // onto the main looper.
        newsApp.getSyncManager().notifyObservers(SyncResponse.sendChannelSynced(page.getArguments().getInt("channelId"), false));

        // A new pager replaces the page (as a start that rebuilds the side menu does) before the posted reload runs.
        activity.onLateralMenuItemRefresh(MainScreenDriver.position(activity, "Top stories"), MainScreenDriver.row(activity, "Top stories"));
        // Runs the replacement now, so the page is already detached when the looper later runs the
        // posted reload.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(page.isAdded());
        // No assertion follows, so the test fails only if running the stale page's reload throws.
        MainScreenDriver.idle();
        MainScreenDriver.closeScreens();
    }

    @Test
    public void theAutoSyncServiceRestartedWithNoIntentStaysSticky() {
        // Only created, not started, so onStartCommand can be called directly with the null
        // intent.
        ServiceController<AppStatusService> service = Robolectric.buildService(AppStatusService.class).create();
        // The system restarts a sticky service whose process it killed with a null intent
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
        service.destroy();
        // Starting the service began an automatic sync; stopping it keeps that sync from running
        // into later tests.
        newsApp.getSyncManager().stop(); // the automatic sync its start began
    }

    @Test
    @Config(application = InstalledNewsApp.class)
    public void eachSyncSendsOneRssUpdateWithEverySectionAndItsOwnCounts() throws Exception {
        HttpServer events = EventsServer.start(0);
        try {
            // Sends the MAS client's events to the local events server so they can be read back.
            MASClient.MAS().setServiceUrl("http://127.0.0.1:" + events.getAddress().getPort() + EventsServer.PATH);
            // Enabling channel 3 gives the Multimedia section a channel with counts.
            channel(3, "medialist.xml");
            feed("news.xml", news("n1", "One", 0, "") + news("n2", "Two", 0, ""));
            feed("medialist.xml", news("v1", "Clip", 0, ""));
            feed("media.xml", media("photo.png", 0, "type=\"image/png\"", ""));
            // The first sync stores two news items and one clip. The second adds only "Three", so
            // the expected counts are 2 and 1, then 1 and 0.
            sync();
            feed("news.xml", news("n1", "One", 0, "") + news("n2", "Two", 0, "") + news("n3", "Three", 0, ""));
            sync();

            List<String> updates = new ArrayList<String>();
            waitFor(() -> {
                // Events arrive asynchronously, so each poll rebuilds the list from every message
                // received so far.
                updates.clear();
                for (String message : EventsServer.getMessages())
                    if (EventsServer.eventId(message) == RSSMASHelper.EVENT_RSS_UPDATE) updates.add(new JSONObject(EventsServer.values(message)[0]).getString("c"));
                return updates.size() == 2;
            });
            assertEquals(Arrays.asList("{\"News\":[{\"Top stories\":2}],\"Multimedia\":[{\"Videos\":1},{}]}",
                    "{\"News\":[{\"Top stories\":1}],\"Multimedia\":[{\"Videos\":0},{}]}"), updates);
        } finally {
            events.stop(0);
        }
    }

    @Test
    public void httpsLinksBareMediaTypesAndAnItemLevelMediaTitleStillStoreTheFeeds() throws Exception {
        // An item-level media:title, a media:content with neither type nor medium, and one with a
        // bare "image" type.
        feed("news.xml", news("n1", "Secure", 0, "<media:title>Item</media:title>"
                + "<media:content url=\"http://127.0.0.1/a.png\"/><media:content url=\"http://127.0.0.1/b.png\" type=\"image\"/>")
                .replace("http://127.0.0.1/n1", "https://127.0.0.1/n1"));
        // The replace applies only to the photo item's string before concatenation, so the clip
        // keeps http and has a bare "video" type.
        feed("media.xml", media("photo.png", 0, "type=\"image/png\"", "").replace("http:", "https:") + media("clip.mp4", 0, "type=\"video\"", ""));
        sync();

        // The stored image is b.png, the only entry typed as an image, and the https link is kept
        // as given.
        assertEquals(Collections.singletonList("https://127.0.0.1/n1|http://127.0.0.1/b.png"), rows(NewsItemDB.CONTENT_URI, "link || '|' || image", "channel=1"));
        // a.png is still stored as multimedia, with a null medium.
        assertEquals(Arrays.asList("image|http://127.0.0.1/b.png", "null|http://127.0.0.1/a.png"),
                rows(MultimediaDB.CONTENT_URI, "ifnull(medium, 'null') || '|' || src_url", null));
        // Sorted as text, so the http link sorts before the https one.
        assertEquals(Arrays.asList("http://127.0.0.1/clip.mp4", "https://127.0.0.1/photo.png"), rows(MediaItemDB.CONTENT_URI, "link", "channel=4"));
    }

    @Test
    public void aPubDateSubtitleWithoutItsDateFormatFallsBackToTheDescription() throws Exception {
        ContentValues values = new ContentValues();
        // The plist asks for the list subtitle from the pubDate tag but gives no date-format key.
        values.put("channel_properties", "<plist version=\"1.0\"><dict><key>list_subtitle</key><dict><key>tag</key><string>pubDate</string></dict></dict></plist>");
        app.getContentResolver().update(ChannelDB.buildChannelUri("1"), values, null, null);
        feed("news.xml", news("n1", "Dated", 0, ""));
        // An empty item list still makes a valid feed, so the media channel syncs without error.
        feed("media.xml", "");
        sync();

        // The subtitle falls back to the item description, which news() builds as "About " plus
        // the title.
        assertEquals(Collections.singletonList("About Dated"), rows(NewsItemDB.CONTENT_URI, "list_subtitle", "channel=1"));
    }

    // --- helpers

    /** Runs one sync as the side-menu button does and waits for its end and for the delete task it starts. */
    private void sync() throws Exception {
        // Cleared so the error check and the finish wait see only this sync's messages.
        messages.clear();
        newsApp.getSyncManager().doSync(true);
        awaitSyncAndDelete();
        assertEquals(0, values(-2, SyncNotifyValues.SYNC_CHANNEL_ERROR).size());
    }

    private void awaitSyncAndDelete() throws Exception {
        // The count is taken before waiting, so the wait needs a delete completion newer than any
        // seen so far.
        final int deletes = deletesFinished;
        // Both conditions are needed, because the delete task finishes separately from the sync's
        // finish message.
        waitFor(() -> !values(-1, SyncNotifyValues.SYNC_FINISH).isEmpty() && deletesFinished > deletes);
    }

    /** Message values for channel id (-2: every channel message; -1: start/finish messages of kind only). */
    private List<SyncNotifyValues> values(int channelId, SyncNotifyValues kind) {
        List<SyncNotifyValues> result = new ArrayList<SyncNotifyValues>();
        synchronized (messages) {
            for (SyncResponse m : messages) {
                // -2 matches messages with a non-negative channelId, optionally of one kind. -1
                // matches any message of that kind whatever its channel. A channel id of 0 or more
                // matches that channel's messages and ignores kind.
                if ((channelId == -2 && m.channelId >= 0 && (kind == null || m.message == kind))
                        || (channelId == -1 && m.message == kind) || (channelId >= 0 && m.channelId == channelId)) {
                    result.add(m.message);
                }
            }
        }
        return result;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds after the first check.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Results delivered through main-looper posts run only when the looper is idled, so
            // without this some conditions would never become true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // Fails with "timed out" once the deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /** Enables channel id reading file of the feed server (or a full URL), or disables it for a null file. */
    private void channel(int id, String file) {
        ContentValues values = new ContentValues();
        values.put("enable", file != null ? 1 : 0);
        // A value starting with "http" is used as the full URL; anything else becomes a file on
        // the local server's current port.
        if (file != null) values.put("data", file.startsWith("http") ? file : "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file);
        app.getContentResolver().update(ChannelDB.buildChannelUri(String.valueOf(id)), values, null, null);
    }

    private List<String> rows(Uri uri, String column, String selection) {
        List<String> result = new ArrayList<String>();
        // The selected column is also the sort order, so every returned list is sorted by its own
        // text.
        Cursor c = app.getContentResolver().query(uri, new String[] { column }, selection, null, column);
        while (c.moveToNext()) result.add(c.getString(0));
        c.close();
        return result;
    }

    private void feed(String name, String items) throws Exception {
        // The media and itunes namespaces are declared here because item extras use those
        // prefixes.
        FileUtils.writeStringToFile(new File(feeds.getRoot(), name), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
                + "<channel>\n  <title>Test feed</title>\n" + items + "</channel>\n</rss>\n", StandardCharsets.UTF_8);
    }

    /** A news item; element text keeps the newlines and indentation that real feeds carry. */
    private static String news(String guid, String title, int ageDays, String extra) {
        // The link and pubDate text are wrapped in newlines and spaces, so the sync has to trim
        // them to store the link and parse the date.
        return "  <item>\n    <title>" + title + "</title>\n    <link>\n      http://127.0.0.1/" + guid + "\n    </link>\n"
                + "    <guid>" + guid + "</guid>\n    <description>About " + title + "</description>\n    <pubDate>\n      " + date(ageDays) + "\n    </pubDate>\n    " + extra + "\n  </item>\n";
    }

    private static String media(String file, int ageDays, String enclosureAttributes, String extra) {
        // Unlike news(), this puts the pubDate on one line, and the item's URL comes only from the
        // enclosure.
        return "  <item>\n    <title>" + file + "</title>\n    <pubDate>" + date(ageDays) + "</pubDate>\n"
                + "    <enclosure url=\"http://127.0.0.1/" + file + "\" " + enclosureAttributes + "/>\n    " + extra + "\n  </item>\n";
    }

    private static String date(int ageDays) {
        // The multiplier is a long so ageDays × 86400000 does not overflow int; 10 days is
        // 864000000 ms. Locale.ENGLISH keeps the day and month names in English whatever the
        // default locale is.
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - ageDays * 86400000L));
    }
}
