/*
 * Checks the app's first start and moving about the main screen. It covers the config import into
 * the channels table, the side menu rows and their colours, the channel pager and its swipe, the
 * news list's recycled rows and the ConfigManager getters. Channel styles are changed by editing
 * the stored channel_properties text before launch, so the activity builds its views from them.
 * Swipes are raw MotionEvents dispatched to the pager, followed by idle() so the page change
 * settles.
 */
package com.belrarix.newsApp;

import static com.belrarix.newsApp.MainScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.exception.InvalidConfigurationException;
import com.belrarix.newsApp.fragment.NewsViewPagerFragment;
import com.belrarix.newsApp.login.LoginRowView;
import com.belrarix.newsApp.provider.newsAppDBClasses;
import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.model.IMASEvent;
import com.galdaro.mas.android.library.v3.model.MASEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class StartAndNavigationTest {

	@After
	public void closeTheScreens() {
		closeScreens();
	}

	@Test
	public void startImportsTheConfigAndShowsTheSideMenuAndTheFirstChannelPage() throws Exception {
		newsAppActivity activity = launch().get();

		List<String> rows = menuRows(activity);
		// Each section header is followed by its channels; Favorites and Settings come later in
		// the list.
		assertEquals(Arrays.asList("News", "Top stories", "Sports", "Multimedia", "Videos", "Gallery", "About"), rows.subList(0, 7));
		assertTrue(rows.containsAll(Arrays.asList("Favorites", "Settings")));
		assertTrue(menu(activity).getAdapter().getItem(0) instanceof LoginRowView);
		assertTrue(activity.findViewById(R.id.menu_lateral_header_edittext) instanceof android.widget.EditText);
		assertTrue(((TextView) activity.findViewById(R.id.menu_lateral_progressbar_text)).getText().length() > 0);

		Cursor c = activity.getContentResolver().query(newsAppDBClasses.ChannelDB.CONTENT_URI, new String[] { "name", "feedType", "listname" }, null, null, "_id asc");
		// Channels are ordered by _id and five are imported. The fifth reads as "About 5
		// Multimedia", its name, feedType and list name joined by spaces.
		assertEquals(5, c.getCount());
		c.moveToPosition(4);
		assertEquals("About 5 Multimedia", c.getString(0) + " " + c.getInt(1) + " " + c.getString(2));
		c.close();
		// The import also unpacks the web app templates into the files directory.
		assertTrue(new File(activity.getFilesDir(), "webapp/templates/news_detail.mustache").exists());

		NewsViewPagerFragment pager = (NewsViewPagerFragment) activity.getCurrentFragment();
		// The pager has one page per channel; it starts on Top stories, whose menu row is
		// selected.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("Top stories", pager.getAdapter().getCurrentPrimaryItem().getArguments().getString("channelName"));
		assertTrue(row(activity, "Top stories").isSelected());
	}

	@Test
	public void homeTogglesTheMenuARowOpensItsPageAndASwipeHighlightsItsRow() throws Exception {
		newsAppActivity activity = launch().get();

		// The home item opens the menu and a second press closes it.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isMenuOpen());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertFalse(activity.isMenuOpen());

		tapRow(activity, "Sports");
		ViewPager pager = (ViewPager) activity.getCurrentFragment().getView().findViewById("VP".hashCode());
		// Sports is pager page 1. The swipe below moves to page 2, Videos: its row takes the
		// selection and the last read-section MAS event names Videos.
		assertEquals(1, pager.getCurrentItem());
		assertTrue(row(activity, "Sports").isSelected());

		swipeLeft(pager);
		assertEquals(2, pager.getCurrentItem());
		assertTrue(row(activity, "Videos").isSelected());
		assertFalse(row(activity, "Sports").isSelected());
		List<IMASEvent> reading = MASClient.MAS().getGroupEventsLazy(IMASEvent.EventStackId.KEY_GROUP_READSECTION);
		assertEquals("Videos", ((MASEvent) reading.get(reading.size() - 1)).getExtraParameter(IMASEvent.ParamNames.SECTION));
	}

	@Test
	public void aRowOfTheMenuWithItsOwnLabelColoursShowsTheOffColourUntilPressed() throws Exception {
		// Sports gets blue as its off colour and red as its on colour. A freshly built, unpressed
		// row must show Color.BLUE.
		style("Sports", "item_label_color_off", "<string>#0000FF</string>");
		style("Sports", "item_label_color_on", "<string>#FF0000</string>");
		newsAppActivity activity = launch().get();

		View row = menu(activity).getAdapter().getView(position(activity, "Sports"), null, menu(activity));
		assertEquals(Color.BLUE, ((TextView) row.findViewById(R.id.menu_lateral_list_item_title)).getCurrentTextColor());
	}

	@Test
	public void withEmptyImagesHiddenARecycledRowShowsTheImageOfItsNewItem() throws Exception {
		// With empty images hidden, three items are stored one second apart, newest first, and
		// only "An image" is then given an image URL.
		style("Top stories", "news_image_hidden", "<true/>");
		long now = System.currentTimeMillis();
		storeItem(channelId("Top stories"), "Featured", now, false);
		storeItem(channelId("Top stories"), "No image", now - 1000, false);
		storeItem(channelId("Top stories"), "An image", now - 2000, false);
		ContentValues image = new ContentValues();
		image.put("image", "http://127.0.0.1/an-image.png");
		newsApp.getInstance().getContentResolver().update(newsAppDBClasses.NewsItemDB.CONTENT_URI, image, "title=?", new String[] { "An image" });
		newsAppActivity activity = launch().get();
		Fragment page = ((NewsViewPagerFragment) activity.getCurrentFragment()).getAdapter().getCurrentPrimaryItem();
		StickyListHeadersListView list = (StickyListHeadersListView) page.getView().findViewById(R.id.news_fragment_list);
		final CursorAdapter adapter = (CursorAdapter) list.getAdapter();
		// Polls until the list's loader has delivered a cursor holding at least the three items.
		waitFor("the list", () -> adapter.getCursor() != null && adapter.getCursor().getCount() >= 3);

		// Row 0 is the featured item; rows 1 and 2 are the plain ones, and a list recycles row 1's view for row 2.
		View row = adapter.getView(1, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.image).getVisibility());
		// Row 1 has no image, so its view hides the image. Reused for row 2, which has one, the
		// same view must show it again.
		assertEquals(View.VISIBLE, adapter.getView(2, row, list).findViewById(R.id.image).getVisibility());
	}

	@Test
	public void theConfigIsImportedAgainOnlyWhenTheStoredVersionDiffers() throws Exception {
		newsApp app = newsApp.getInstance();
		// The startup import is waited for before the channels table is emptied.
		waitForSync();
		app.getContentResolver().delete(newsAppDBClasses.ChannelDB.CONTENT_URI, null, null);

		app.onCreate();
		waitForSync();
		// The stored config version still matches, so onCreate imports nothing and the table stays
		// empty.
		assertEquals(0, channelCount());

		// Storing an older version makes the next onCreate import the five channels again and
		// record the config's version.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("channelAppVersion", "4.0.9.01010000").commit();
		app.onCreate();
		waitForSync();
		assertEquals(5, channelCount());
		assertEquals("4.1.0.03181135", PreferenceManager.getDefaultSharedPreferences(app).getString("channelAppVersion", null));
	}

	@Test
	public void configGettersReadTheTypedValueOrTheDefaultAndRefuseMissingKeys() {
		// Typed getters return the config value, a defaulted getter returns its default for an
		// absent key, and getString throws InvalidConfigurationException for an absent key.
		assertEquals("USER-DOGTAG", ConfigManager.getString(ConfigManager.CONFIG_TYPE.OPTION, "login_cookie_name"));
		assertEquals(50, ConfigManager.getInteger(ConfigManager.CONFIG_TYPE.ADVERTISING, 7, "BannerHeight"));
		assertEquals(7, ConfigManager.getInteger(ConfigManager.CONFIG_TYPE.ADVERTISING, 7, "NoSuchKey"));
		assertTrue(ConfigManager.getBoolean(ConfigManager.CONFIG_TYPE.OPTION, false, "swipe_news_table_enable"));
		assertTrue(ConfigManager.getBoolean(ConfigManager.CONFIG_TYPE.OPTION, true, "NoSuchKey"));
		assertEquals("x", ConfigManager.getStringWithDefault(ConfigManager.CONFIG_TYPE.SIDE_MENU, "x", "NoSuchKey"));
		assertFalse(ConfigManager.isSetAndEnabled(ConfigManager.CONFIG_TYPE.ADVERTISING, "BannerId"));
		try {
			ConfigManager.getString(ConfigManager.CONFIG_TYPE.METRIC, "NoSuchKey");
			fail();
		} catch (InvalidConfigurationException expected) {
		}
	}

	/** Sets a key of the channel's stored style, as its channel_properties in the config would. */
	private static void style(String channel, String key, String value) {
		Cursor c = newsApp.getInstance().getContentResolver().query(newsAppDBClasses.ChannelDB.CONTENT_URI,
				new String[] { "channel_properties" }, "name=?", new String[] { channel }, null);
		c.moveToFirst();
		// Replaces the value after the key only where it is an empty string or false; $1 keeps the
		// key and the whitespace before the value.
		updateChannel(channel, "channel_properties", c.getString(0).replaceAll("(<key>" + key + "</key>\\s*)(<string></string>|<false/>)", "$1" + value));
		c.close();
	}

	private static int channelCount() {
		Cursor c = newsApp.getInstance().getContentResolver().query(newsAppDBClasses.ChannelDB.CONTENT_URI, new String[] { "_id" }, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/** A finger drag from the right of the pager to its left, as a user swipes to the next page. */
	private static void swipeLeft(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at 90% of the width and moves 10% to the left every 10 ms over
		// eight steps, lifting at 10% after 100 ms.
		int w = pager.getWidth(), y = pager.getHeight() / 2;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		idle();
	}
}
