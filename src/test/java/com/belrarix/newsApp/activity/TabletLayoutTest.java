/*
 * Runs newsAppActivity under the large qualifier, where the channel list and the article pane
 * share one screen, and checks that row taps, page swipes and text size changes reach the pane
 * instead of starting newsDetailActivity. launch waits until the pager's current page is a
 * newsListFragment with the expected row count and the detail fragment has its view; rows and pane
 * then pull out the list and the pane's WebView. One test routes the events client to a local
 * EventsServer to read which categories each shown article is reported with.
 */
package com.belrarix.newsApp.activity;

import static com.belrarix.newsApp.ReadingSupport.cleanApp;
import static com.belrarix.newsApp.ReadingSupport.column;
import static com.belrarix.newsApp.ReadingSupport.html;
import static com.belrarix.newsApp.ReadingSupport.menuPosition;
import static com.belrarix.newsApp.ReadingSupport.openChannel;
import static com.belrarix.newsApp.ReadingSupport.optionsMenu;
import static com.belrarix.newsApp.ReadingSupport.select;
import static com.belrarix.newsApp.ReadingSupport.storeItem;
import static com.belrarix.newsApp.ReadingSupport.waitFor;
import static com.belrarix.newsApp.ReadingSupport.waitForHtml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;

import com.belrarix.newsApp.InstalledNewsApp;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.fragment.NewsDetailWebFragment;
import com.belrarix.newsApp.fragment.NewsViewPagerFragment;
import com.belrarix.newsApp.fragment.newsListFragment;
import com.belrarix.newsApp.provider.newsAppDBClasses.CategoryDB;
import com.belrarix.newsApp.provider.newsAppDBClasses.CategoryItemsDB;
import com.galdaro.mas.android.library.v3.MASClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.EventsServer;

/** Issue 13: on a large screen the channel list and the article are side by side. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class TabletLayoutTest {

    @Before
    public void clean() throws Exception {
        cleanApp();
    }

    /** The launcher showing the list of "Top stories" (rows rows) beside the article pane. */
    private static newsAppActivity launch(final int rows) throws Exception {
        // isTabletLayout must hold under the large qualifier, because every other helper assumes
        // the detail fragment exists.
        final newsAppActivity activity = Robolectric.buildActivity(newsAppActivity.class).setup().get();
        assertTrue(activity.isTabletLayout());
        openChannel(activity, "Top stories");
        // Idles the main looper past the delay the pane waits after a page change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        waitFor("list", () -> {
            Fragment pager = activity.getCurrentFragment();
            // The current list is the pager adapter's primary item; it is treated as null until
            // the pager has a view.
            Fragment list = pager instanceof NewsViewPagerFragment && pager.getView() != null
                    ? ((NewsViewPagerFragment) pager).getAdapter().getCurrentPrimaryItem() : null;
            return list instanceof newsListFragment && list.getView() != null && rows(list).getCount() == rows
                    && activity.getDetailFragment() instanceof NewsDetailWebFragment && activity.getDetailFragment().getView() != null;
        });
        return activity;
    }

    private static ListView rows(Fragment list) {
        // The sticky-header list wraps a plain ListView, and clicks and row counts go through the
        // wrapped one.
        return ((StickyListHeadersListView) list.getView().findViewById(R.id.news_fragment_list)).getWrappedList();
    }

    private static WebView pane(newsAppActivity activity) {
        return (WebView) activity.getDetailFragment().getView().findViewById(R.id.webViewDetail);
    }

    @Test
    public void aTappedRowShowsInThePaneAndIsMarkedRead() throws Exception {
        int first = storeItem("Top stories", "Alpha story", "<p>Alpha body</p>", "http://127.0.0.1:1/a.png", 0);
        int second = storeItem("Top stories", "Beta story", "<p>Beta body</p>", "http://127.0.0.1:1/b.png", 0);
        // Gamma is filed under another channel so the Top stories list has exactly two rows.
        storeItem("Sports", "Gamma story", "<p>Gamma body</p>", "http://127.0.0.1:1/c.png", 0);
        newsAppActivity activity = launch(2);

        // The loaded list's current item shows at once
        waitForHtml(pane(activity), "Alpha body");
        waitFor("first read", () -> column(first, "read") == 1);

        ListView rows = rows(((NewsViewPagerFragment) activity.getCurrentFragment()).getAdapter().getCurrentPrimaryItem());
        // Row 1 holds Beta story; on a tablet the tap must reload the pane and start no activity.
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        waitForHtml(pane(activity), "Beta body");
        waitFor("second read", () -> column(second, "read") == 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The favourite action is in the menu once an article shows in the pane.
        assertNotNull(optionsMenu(activity).findItem(R.id.menu_favorite));

        // 700 ms after a swipe the pane shows the new page's current item
        ((NewsViewPagerFragment) activity.getCurrentFragment()).selectPageForAbsolutePosition(menuPosition(activity, "Sports"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        waitForHtml(pane(activity), "Gamma body");
    }

    /** Files the item under a category of the group "topic", as a sync does. */
    private static void categorize(int item, String keyword) {
        // Inserts a category row, takes its new id from the last segment of the returned URI, and
        // links that id to the item in the join table.
        ContentValues category = new ContentValues();
        category.put("category_group", "topic");
        category.put("keyword", keyword);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues link = new ContentValues();
        link.put("category_id", Long.parseLong(resolver.insert(CategoryDB.CONTENT_URI, category).getLastPathSegment()));
        link.put("item_id", item);
        resolver.insert(CategoryItemsDB.CONTENT_URI, link);
    }

    @Test
    @Config(application = InstalledNewsApp.class)
    public void aTappedRowsArticleIsReportedWithItsOwnCategories() throws Exception {
        // InstalledNewsApp is the application here so that the events client is set up, and its
        // service URL is pointed at the local server.
        HttpServer server = EventsServer.start(0);
        MASClient.MAS().setServiceUrl("http://127.0.0.1:" + server.getAddress().getPort() + EventsServer.PATH);
        categorize(storeItem("Top stories", "Alpha story", "<p>Alpha body</p>", "http://127.0.0.1:1/a.png", 0), "harbour");
        categorize(storeItem("Top stories", "Beta story", "<p>Beta body</p>", "http://127.0.0.1:1/b.png", 0), "market");
        newsAppActivity activity = launch(2);
        waitForHtml(pane(activity), "Alpha body");
        ListView rows = rows(((NewsViewPagerFragment) activity.getCurrentFragment()).getAdapter().getCurrentPrimaryItem());
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        waitForHtml(pane(activity), "Beta body");

        // CATEGORIZE_ORDER: ..., artId, categorize
        Map<String, String> categorized = new HashMap<String, String>();
        waitFor("categories", () -> {
            for (String message : EventsServer.getMessages())
                if (EventsServer.eventId(message) == 23) categorized.put(EventsServer.values(message)[5], EventsServer.values(message)[6]);
            return categorized.size() == 2;
        });
        server.stop(0);
        // Different values show that each article was reported with its own keyword rather than
        // with the first article's.
        assertNotEquals(categorized.get("Alpha story"), categorized.get("Beta story"));
    }

    @Test
    public void anEmptyChannelShowsNoArticle() throws Exception {
        newsAppActivity activity = launch(0);

        // With no rows, nothing is loaded into the pane and the article actions stay out of the
        // menu.
        assertEquals("", html(pane(activity)));
        Menu menu = optionsMenu(activity);
        assertNull(menu.findItem(R.id.menu_favorite));
        assertNull(menu.findItem(R.id.menu_share));
    }

    @Test
    public void textSizeChangesTheArticleInThePane() throws Exception {
        storeItem("Top stories", "Alpha story", "<p>Alpha body</p>", "http://127.0.0.1:1/a.png", 0);
        newsAppActivity activity = launch(1);
        assertTrue(waitForHtml(pane(activity), "Alpha body").contains("class=\"font-size-3 android\""));

        // One increment from the default level 3 gives 4, and the pane's HTML is expected to
        // change at once, without waiting.
        select(activity, optionsMenu(activity), R.id.menu_inc_font);
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getInt("textSize2", 3));
        assertTrue(html(pane(activity)).contains("class=\"font-size-4 android\""));
    }
}
