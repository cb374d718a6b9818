/*
 * Robolectric tests of push handling: GCM intents are broadcast to the app, the GCMIntentService
 * instances this starts are run to completion, and the posted notification's tap intent is
 * replayed on newsAppActivity to see what it opens next. urlPayload builds the JSON the message's
 * p extra carries, and the tests vary the URL, open mode and force_sync flag against stored items,
 * a local feed server and the external browser. The last test calls
 * MASNotification.createNewNotification directly, with no broadcast.
 */
package com.belrarix.newsApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.activity.newsDetailActivity;
import com.belrarix.newsApp.provider.newsAppDBClasses;
import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.gcm.GCMIntentService;
import com.galdaro.mas.android.library.v3.model.notification.MASNotification;
import com.galdaro.mas.android.library.v3.ui.activity.MASWebViewActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import stubserver.FeedServer;

/**
 * Push: GCM registration and messages through the manifest's receiver to the library's
 * GCMIntentService, and the notification's tap handled by newsAppActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledNewsApp.class)
public class PushNotificationsTest {

    /**
     * Port 18080 is the one the channels' feed URLs use; the forced-sync test rewrites exactly
     * that port in them.
     */
    private static final String STORED_URL = "http://127.0.0.1:18080/page.html?article=stored";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Broadcasts the intent as GCM would and runs the services the receiver starts. */
    private void deliver(Intent intent) throws Exception {
        // Limits the broadcast to this app's receivers, as a GCM delivery would be.
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        runStartedGcmServices();
    }

    private void runStartedGcmServices() throws Exception {
        // Runs the receiver so it can start its services before they are collected below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
            // Each started service is built and run by hand, because Robolectric only records the
            // start.
            ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
            long end = System.currentTimeMillis() + 10000;
            // The service works on its own thread, so the test sleeps until it stops itself, for
            // at most 10 seconds; a timeout does not fail here.
            while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
    }

    private static Intent message(String p) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Read this").putExtra("p", p);
    }

    /** A URL notification (t 1) with open_url_mode 0 full screen, 2 external browser. */
    private static String urlPayload(String url, int mode, int forceSync) throws Exception {
        // v is serialized to a string and stored under "v" as text, not as a nested JSON object.
        JSONObject v = new JSONObject().put("open_url", url).put("open_url_mode", mode).put("force_sync", forceSync);
        return new JSONObject().put("n", 5).put("t", 1).put("s", 0).put("v", v.toString()).toString();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the last notification: newsAppActivity starts with its intent; returns what it starts next. */
    private Intent tapLastNotification() throws Exception {
        List<Notification> posted = notifications();
        // The saved intent of the notification's PendingIntent is what a tap would deliver to
        // newsAppActivity.
        Intent tap = shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(newsAppActivity.class, tap).setup().get());
        long end = System.currentTimeMillis() + 20000;
        Intent next;
        // Polls for up to 20 seconds, because newsAppActivity may only start the next screen after
        // background work; returns null on timeout.
        while ((next = activity.getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return next;
    }

    private int firstNewsChannel() {
        // The lowest _id among enabled channels with feedType 0; the cursor is assumed to have at
        // least one row.
        Cursor c = app.getContentResolver().query(newsAppDBClasses.ChannelDB.CONTENT_URI, new String[]{"_id"}, "enable=1 AND feedType=0", null, "_id asc");
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    private Uri storeItem(String link) {
        ContentValues values = new ContentValues();
        values.put("guid", "stored-1");
        values.put("channel", firstNewsChannel());
        values.put("link", link);
        values.put("title", "Stored article");
        values.put("description", "Text");
        values.put("image", "http://127.0.0.1:18080/images/logo.png");
        values.put("pubdate", System.currentTimeMillis());
        // The returned URI ends with the new row's _id, which the tests compare with the id the
        // detail screen receives.
        return app.getContentResolver().insert(newsAppDBClasses.NewsItemDB.CONTENT_URI, values);
    }

    @Test
    public void registrationAndAMessageOfAStoredArticleOpenThatArticle() throws Exception {
        // newsApp.onCreate registered with the config's sender id: the token reaches the client.
        runStartedGcmServices();
        assertNotNull(MASClient.MAS().getPushToken());

        Uri item = storeItem(STORED_URL);
        deliver(message(urlPayload(STORED_URL, 0, 0)));
        assertEquals(1, notifications().size());

        Intent detail = tapLastNotification();
        assertEquals(newsDetailActivity.class.getName(), detail.getComponent().getClassName());
        int[] ids = detail.getIntArrayExtra("itemsID");
        // The detail intent carries an id array and a position; the id at that position must be
        // the stored item's.
        assertEquals(Integer.parseInt(item.getLastPathSegment()), ids[detail.getIntExtra("position", -1)]);
    }

    @Test
    public void aFullScreenUrlThatIsNotStoredNorForcedOpensTheLibraryWebView() throws Exception {
        String url = "http://127.0.0.1:18080/page.html?article=not-stored";
        deliver(message(urlPayload(url, 0, 0)));

        Intent next = tapLastNotification();
        assertEquals(MASWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra(MASWebViewActivity.initBundle.WEB_URL));
        // Also starts the web view screen from the intent, to check that it sets up without
        // throwing.
        Robolectric.buildActivity(MASWebViewActivity.class, next).setup();
    }

    @Test
    public void aForcedUrlOfAChannelHostSyncsThenOpensTheItem() throws Exception {
        HttpServer feeds = FeedServer.start(0);
        try {
            Cursor c = app.getContentResolver().query(newsAppDBClasses.ChannelDB.CONTENT_URI, new String[]{"_id", "data"}, null, null, null);
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                // Moves every channel from port 18080 to the feed server's port, so the forced
                // sync reads its feeds from the local server.
                values.put("data", c.getString(1).replace(":18080/", ":" + feeds.getAddress().getPort() + "/"));
                app.getContentResolver().update(newsAppDBClasses.ChannelDB.CONTENT_URI, values, "_id=?", new String[]{c.getString(0)});
            }
            c.close();
            String url = "http://127.0.0.1:18080/page.html?article=cycling-lanes";
            deliver(message(urlPayload(url, 0, 1)));

            Intent detail = tapLastNotification();
            assertEquals(newsDetailActivity.class.getName(), detail.getComponent().getClassName());
            // The forced sync stored the article under the notified URL; its _id must be the one
            // the detail screen opens.
            Cursor item = app.getContentResolver().query(newsAppDBClasses.NewsItemDB.CONTENT_URI, new String[]{"_id"}, "link=?", new String[]{url}, null);
            assertTrue(item.moveToFirst());
            int[] ids = detail.getIntArrayExtra("itemsID");
            assertEquals(item.getInt(0), ids[detail.getIntExtra("position", -1)]);
            item.close();
        } finally {
            feeds.stop(0);
        }
    }

    @Test
    public void anExternalBrowserNotificationOpensTheBrowser() throws Exception {
        deliver(message(urlPayload("127.0.0.1:18080/page.html", 2, 0)));

        Intent next = tapLastNotification();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://127.0.0.1:18080/page.html", next.getDataString());
    }

    @Test
    public void aMessageWithoutSenderNumberPostsNothing() throws Exception {
        // The payload has no "n" key, and the receiver posts nothing for it.
        deliver(message(new JSONObject().put("t", 0).toString()));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aUrlNotificationWithoutValuesIsNoNotification() throws Exception {
        Bundle extras = new Bundle();
        // A t 1 payload with no "v" values: createNewNotification returns null instead of a
        // notification.
        extras.putString("p", new JSONObject().put("n", 5).put("t", 1).toString());
        assertNull(MASNotification.createNewNotification(extras));
    }
}
