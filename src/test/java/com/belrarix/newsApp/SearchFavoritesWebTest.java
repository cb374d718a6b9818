/*
 * Drives the main news screen under Robolectric through the MainScreenDriver helpers to check
 * search, the favorites list and channels shown as web pages. Each test launches the activity and
 * may change the content provider or serve feeds from a local HttpServer. It then acts on the side
 * menu or the pager and asserts on the fragment shown. The @After method closes the screens so
 * every test launches afresh. Two helpers read the activity's private menu by reflection and
 * dispatch a touch drag to learn whether the sliding menu can be swiped open.
 */
package com.belrarix.newsApp;

import static com.belrarix.newsApp.MainScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.fragment.newsListFragment;
import com.belrarix.newsApp.provider.newsAppDBClasses;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchFavoritesWebTest {

	/**
	 * The title the synced feed must yield; its accented word lets the search be tried both with
	 * and without the accent.
	 */
	private static final String SONG = "Canción del verano: local band tops the charts";

	@After
	public void closeTheScreens() {
		closeScreens();
	}

	@Test
	public void searchFindsASyncedItemByAWordWithAndWithoutItsAccent() throws Exception {
		newsAppActivity activity = launch().get();
		// The server is stopped in finally, so a failing sync still releases it. waitForSync keeps
		// the stop from happening until the sync has finished.
		HttpServer server = serveFeeds("Top stories", "news.xml");
		try {
			newsApp.getSyncManager().doSync(true);
			waitForSync();
		} finally {
			server.stop(0);
		}

		// Both spellings must find the same item, while the header repeats the word exactly as
		// typed.
		for (String word : new String[] { "Canción", "cancion" }) {
			search(activity, word);
			Fragment results = activity.getCurrentFragment();
			// Search results arrive as a fragment whose arguments carry feedType 2, while the
			// favorites list below carries 4.
			assertEquals(2, results.getArguments().getInt("feedType"));
			assertShows(results, "1 Search - " + word, SONG);
		}
	}

	@Test
	public void favoritesListOnlyTheFavouritesAndRefreshTheListOnScreen() throws Exception {
		newsAppActivity activity = launch().get();
		// Only the item stored with true as the last argument is expected in the list, and the
		// second one is put in another channel.
		storeItem(channelId("Top stories"), "Kept for later", System.currentTimeMillis(), true);
		storeItem(channelId("Sports"), "Not kept", System.currentTimeMillis(), false);

		tapRow(activity, "Favorites");
		Fragment favorites = activity.getCurrentFragment();
		assertEquals(4, favorites.getArguments().getInt("feedType"));
		assertShows(favorites, "Favorites", "Kept for later");

		search(activity, "later");
		newsListFragment list = (newsListFragment) activity.getCurrentFragment();
		assertShows(list, "1 Search - later", "Kept for later");
		// Coming back to Favorites from a search must reuse the same list fragment, checked by
		// identity, and only swap its contents and header.
		tapRow(activity, "Favorites");
		assertSame(list, activity.getCurrentFragment());
		assertShows(list, "Favorites", "Kept for later");
	}

	@Test
	public void aWebChannelLoadsItsUrlAsPageOrFromTheMenuWithoutTheToolbarWhenToolbarActiveIsFalse() throws Exception {
		// Reads the About channel's stored properties and its URL, kept in the data column, before
		// the activity is launched.
		Cursor c = newsApp.getInstance().getContentResolver().query(newsAppDBClasses.ChannelDB.CONTENT_URI,
				new String[] { "channel_properties", "data" }, "name=?", new String[] { "About" }, null);
		c.moveToFirst();
		String url = c.getString(1);
		// Flips toolbar_active from true to false in the stored property text; $1 keeps the key
		// and the whitespace after it. assertWebPage then expects the web view's action bar to be
		// GONE.
		updateChannel("About", "channel_properties", c.getString(0).replaceAll("(<key>toolbar_active</key>\\s*)<true/>", "$1<false/>"));
		c.close();
		newsAppActivity activity = launch().get();

		ViewPager pager = (ViewPager) activity.getCurrentFragment().getView().findViewById("VP".hashCode());
		// Page 4 is the fifth and last channel, About.
		pager.setCurrentItem(4);
		idle();
		assertWebPage(pagerPage(activity), url);
		// Far pages are dropped with their saved state, and come back from it.
		pager.setCurrentItem(0);
		idle();
		// After leaving for page 0 and returning, the page is rebuilt from its saved state and
		// must still show the same URL without the toolbar.
		pager.setCurrentItem(4);
		idle();
		assertWebPage(pagerPage(activity), url);

		// Opened from the menu, About becomes the current fragment itself rather than a pager
		// page.
		tapRow(activity, "About");
		assertWebPage(activity.getCurrentFragment(), url);
	}

	/**
	 * Checks a web channel fragment: the last URL its WebView loaded, read through the Robolectric
	 * shadow, and a hidden action bar.
	 */
	private static void assertWebPage(Fragment web, String url) {
		assertEquals(url, shadowOf((WebView) web.getView().findViewById(R.id.web_view)).getLastLoadedUrl());
		assertEquals(View.GONE, web.getView().findViewById(R.id.webViewActionBar).getVisibility());
	}

	@Test
	public void anEmptySearchChangesNothing() throws Exception {
		newsAppActivity activity = launch().get();
		Fragment shown = activity.getCurrentFragment();
		search(activity, "");
		assertSame(shown, activity.getCurrentFragment());
	}

	@Test
	public void aSearchAfterAWebChannelGivesBackTheMenuSwipeAndTheRefreshAction() throws Exception {
		newsAppActivity activity = launch().get();
		tapRow(activity, "About");
		// While a web channel is shown, the refresh action is hidden and swiping does not open the
		// menu.
		assertFalse(refreshShown(activity));
		assertFalse(swipeOpensTheMenu(activity));

		search(activity, "bridge");
		// The menu is closed first so the swipe check starts from the content view.
		activity.getSlidingMenu().showContent();
		assertTrue(refreshShown(activity));
		assertTrue(swipeOpensTheMenu(activity));
	}

	@Test
	public void aWebChannelPageLoadingBesideTheShownPageLeavesTheRefreshAction() throws Exception {
		newsAppActivity activity = launch().get();
		ViewPager pager = (ViewPager) activity.getCurrentFragment().getView().findViewById("VP".hashCode());
		pager.setCurrentItem(3); // Gallery, with the About web page beside it
		idle();
		WebView about = (WebView) pager.findViewById(R.id.web_view);
		// Fires the page-start callback of the About WebView on the neighbouring page, which is
		// not the shown page. The refresh action must stay visible.
		shadowOf(about).getWebViewClient().onPageStarted(about, shadowOf(about).getLastLoadedUrl(), null);
		assertTrue(refreshShown(activity));
	}

	@Test
	public void editingASectionAfterASearchAndOpeningTheScreenAgainWork() throws Exception {
		newsAppActivity activity = launch().get();
		search(activity, "bridge");

		AlertDialog dialog = editSection(activity, "News");
		tapDialogRow(dialog, "Sports");
		pressButton(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(menuRows(activity).contains("Sports"));

		// A second activity started with the same intent must build the same menu rows, so the
		// unchecked Sports row was stored and not just hidden.
		newsAppActivity again = open(newsAppActivity.class, new android.content.Intent(activity, newsAppActivity.class)).get();
		assertEquals(menuRows(activity), menuRows(again));
	}

	/**
	 * Reads the activity's private mMenu field by reflection, so it depends on that field name and
	 * on the options menu already being built.
	 */
	private static boolean refreshShown(newsAppActivity activity) throws Exception {
		java.lang.reflect.Field menu = newsAppActivity.class.getDeclaredField("mMenu");
		menu.setAccessible(true);
		return ((com.actionbarsherlock.view.Menu) menu.get(activity)).findItem(R.id.menu_refresh).isVisible();
	}

	private static Fragment pagerPage(newsAppActivity activity) {
		// Valid only while the current fragment is the channel pager; it returns the pager page
		// now shown.
		return ((com.belrarix.newsApp.fragment.NewsViewPagerFragment) activity.getCurrentFragment()).getAdapter().getCurrentPrimaryItem();
	}

	/** A drag from the middle of the screen to the right. */
	private static boolean swipeOpensTheMenu(newsAppActivity activity) {
		View root = activity.getSlidingMenu();
		// The drag goes down at the centre, moves 100 px right after 20 ms and lifts after 40 ms.
		// The menu state is read before showContent closes it again, so the caller finds the
		// screen as it was.
		long t = SystemClock.uptimeMillis();
		float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + 100, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + 100, y, 0));
		idle();
		boolean opened = activity.isMenuOpen();
		activity.getSlidingMenu().showContent();
		return opened;
	}
}
