/*
 * Static helpers shared by the reading tests. cleanApp is meant to run first: it waits for the
 * launch sync, turns automatic sync off and empties the item tables, so later helpers such as
 * storeItem and storeMultimedia build each test's data from scratch through the content provider.
 * waitFor and waitForHtml repeatedly run the main looper until background loaders have produced a
 * result. The menu helpers build the options menu by hand, and find and tap channel rows in the
 * side menu while spacing the taps apart.
 */
package com.belrarix.newsApp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;

import com.belrarix.newsApp.activity.newsAppPreferencesActivity;
import com.belrarix.newsApp.classes.Channel;
import com.belrarix.newsApp.lateralMenu.LateralMenuActivity;
import com.belrarix.newsApp.provider.newsAppDBClasses;
import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.notificationpreference.MASPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

/** Shared steps of the article, multimedia and tablet tests: stored items, waits, menus. */
public final class ReadingSupport {

    private ReadingSupport() {
    }

    /**
     * Lets the launch sync of newsApp.onCreate end, turns automatic sync off (as the settings do)
     * and empties the item tables, so each test sees only the items it stores. The notification
     * preferences point at a closed local port instead of their remote host.
     */
    public static ContentResolver cleanApp() throws Exception {
        newsApp app = (newsApp) RuntimeEnvironment.getApplication();
        // Waiting first keeps the launch sync from writing items after the tables are emptied
        // below.
        waitFor("launch sync", () -> !newsApp.getSyncManager().isSyncing());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(newsAppPreferencesActivity.PREFS_SYNC, "-1")
                .putLong(newsAppPreferencesActivity.PREFS_LASTSYNC, System.currentTimeMillis()).commit();
        // Nothing listens on port 1, so any preferences request made during these tests fails
        // fast.
        MASClient.MAS().setMASPreferences(MASPreferences.init(app, "http://127.0.0.1:1/APPPREFS", app.getPackageName()));
        ContentResolver resolver = app.getContentResolver();
        resolver.delete(newsAppDBClasses.NewsItemDB.CONTENT_URI, null, null);
        resolver.delete(newsAppDBClasses.MultimediaDB.CONTENT_URI, null, null);
        resolver.delete(newsAppDBClasses.MediaItemDB.CONTENT_URI, null, null);
        return resolver;
    }

    public static int channelId(String name) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                newsAppDBClasses.ChannelDB.CONTENT_URI, new String[]{"_id"}, "name=?", new String[]{name}, null);
        try {
            // moveToFirst's result is not checked, so a missing name fails at getInt instead of
            // with an assertion message.
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /** Stores a news item as a sync would; multimediaType is the item's multimedia_content. */
    public static int storeItem(String channel, String title, String xml, String image, int multimediaType) {
        ContentValues cv = new ContentValues();
        // The title doubles as the guid, and its hash builds the link.
        cv.put("guid", title);
        cv.put("channel", channelId(channel));
        cv.put("link", "http://127.0.0.1:1/page.html?article=" + title.hashCode());
        cv.put("title", title);
        cv.put("list_subtitle", title);
        cv.put("description", title);
        cv.put("xml", xml);
        cv.put("creator", "Desk");
        // Every stored item gets the same fixed publication time, so tests should not rely on date
        // order among them.
        cv.put("pubdate", 1765800000000L);
        cv.put("image", image);
        cv.put("multimedia_content", multimediaType);
        String id = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(newsAppDBClasses.NewsItemDB.CONTENT_URI, cv).getLastPathSegment();
        // The new row's _id, parsed from the last path segment of the URI the insert returns.
        return Integer.parseInt(id);
    }

    public static void storeMultimedia(int itemId, String medium, String url, String title) {
        ContentValues cv = new ContentValues();
        cv.put("item_id", itemId);
        // The medium string is stored both as the MIME type and as the medium.
        cv.put("mime_type", medium);
        cv.put("src_url", url);
        cv.put("medium", medium);
        cv.put("title", title);
        RuntimeEnvironment.getApplication().getContentResolver().insert(newsAppDBClasses.MultimediaDB.CONTENT_URI, cv);
    }

    /**
     * Reads one integer column of an item, for example column(id, "favorite") to check a flag the
     * screen has changed.
     */
    public static int column(int itemId, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                newsAppDBClasses.NewsItemDB.CONTENT_URI, new String[]{column}, "_id=?", new String[]{String.valueOf(itemId)}, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /** Runs the main looper until the condition holds (loaders and syncs finish on other threads). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // Idles before each check, so at least one check always runs, even if the deadline has
            // already passed.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is 30 seconds; fail throws, ending the loop with the waited-for name.
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** The HTML last loaded into the WebView, once there is some containing text. */
    public static String waitForHtml(final WebView webView, final String text) throws Exception {
        waitFor("page with " + text, () -> html(webView).contains(text));
        return html(webView);
    }

    public static String html(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        // Only content passed through loadDataWithBaseURL is seen; before any such call this is
        // empty, so contains stays false.
        return data == null ? "" : data.data;
    }

    /** The options menu as the window builds it for the activity's action bar. */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // Asking for the options panel makes the activity fill the menu through its usual
        // options-menu creation.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** The side menu row (its model index) of the channel with that name. */
    public static int menuPosition(LateralMenuActivity activity, String channel) {
        ListView rows = (ListView) activity.getLateralMenuFragment().getView().findViewById(R.id.menu_lateral_listview);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            // Only Channel rows are matched here; the first row with that name wins.
            if (row instanceof Channel && channel.equals(((Channel) row).getName())) {
                return i;
            }
        }
        throw new AssertionError("No menu row for " + channel);
    }

    /**
     * Time of the last openChannel tap in ms; it is static, so tap spacing holds across tests in
     * the same JVM.
     */
    private static long lastMenuTap;

    /**
     * Taps the channel's row of the side menu (the menu drops taps less than 850 ms apart). The
     * menu's model, and so its selection, outlives each activity, so tests open their channel.
     */
    public static void openChannel(LateralMenuActivity activity, String channel) throws InterruptedException {
        // Sleeps until 900 ms after the last tap, 50 ms more than the menu's limit. For example, a
        // tap 200 ms ago leads to a 700 ms sleep.
        Thread.sleep(Math.max(0, lastMenuTap + 900 - System.currentTimeMillis()));
        lastMenuTap = System.currentTimeMillis();
        ListView rows = (ListView) activity.getLateralMenuFragment().getView().findViewById(R.id.menu_lateral_listview);
        // The clicked view is null and the id is 0; only the position picks the channel.
        rows.performItemClick(null, menuPosition(activity, channel), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void select(Activity activity, Menu menu, int itemId) {
        // findItem returns null when the menu has no item with that id.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }
}
