package com.belrarix.newsApp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.lateralMenu.LateralMenuItem;
import com.belrarix.newsApp.lateralMenu.LateralMenuItemList;
import com.belrarix.newsApp.lateralMenu.LateralMenuModel;
import com.belrarix.newsApp.provider.newsAppDBClasses;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.FeedServer;

/** Drives the main screen in the tests of the start, navigation, search and settings. */
final class MainScreenDriver {

	private static long sLastTap;

	private MainScreenDriver() {
	}

	/** The launcher screen as Android starts it, once the first-run sync of newsApp.onCreate is over. */
	static ActivityController<newsAppActivity> launch() throws Exception {
		// The menu model is a process singleton: each test starts with its own, as a new process would.
		LateralMenuModel.reset();
		waitForSync();
		newsApp app = newsApp.getInstance();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<newsAppActivity> controller = Robolectric.buildActivity(newsAppActivity.class, launcher).setup();
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until condition holds (background threads run meanwhile). */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		idle();
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			idle();
		}
	}

	static void waitForSync() throws Exception {
		waitFor("the sync", new Callable<Boolean>() {
			public Boolean call() {
				return !newsApp.getSyncManager().isSyncing();
			}
		});
	}

	static ListView menu(newsAppActivity activity) {
		return (ListView) activity.findViewById(R.id.menu_lateral_listview);
	}

	/** The side menu's section and row names, in order. */
	static List<String> menuRows(newsAppActivity activity) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = menu(activity).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object row = adapter.getItem(i);
			if (row instanceof LateralMenuItemList)
				rows.add(((LateralMenuItemList) row).getName());
			else if (row instanceof LateralMenuItem)
				rows.add(((LateralMenuItem) row).getName());
		}
		return rows;
	}

	static int position(newsAppActivity activity, String name) {
		ListAdapter adapter = menu(activity).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object row = adapter.getItem(i);
			if (row instanceof LateralMenuItem && name.equals(((LateralMenuItem) row).getName()))
				return i;
		}
		throw new AssertionError("no menu row " + name);
	}

	static LateralMenuItem row(newsAppActivity activity, String name) {
		return (LateralMenuItem) menu(activity).getAdapter().getItem(position(activity, name));
	}

	/** A tap on a menu row; the menu ignores taps closer than 850 ms to the one before. */
	static void tapRow(newsAppActivity activity, String name) throws InterruptedException {
		long wait = sLastTap + 900 - System.currentTimeMillis();
		if (wait > 0)
			Thread.sleep(wait);
		sLastTap = System.currentTimeMillis();
		int position = position(activity, name);
		menu(activity).performItemClick(null, position, position);
		idle();
	}

	static int channelId(String name) {
		android.database.Cursor c = newsApp.getInstance().getContentResolver().query(newsAppDBClasses.ChannelDB.CONTENT_URI,
				new String[] { "_id" }, "name=?", new String[] { name }, null);
		try {
			assertTrue("no channel " + name, c.moveToFirst());
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	static void updateChannel(String name, String column, Object value) {
		ContentValues values = new ContentValues();
		if (value instanceof Integer)
			values.put(column, (Integer) value);
		else
			values.put(column, (String) value);
		newsApp.getInstance().getContentResolver().update(newsAppDBClasses.ChannelDB.CONTENT_URI, values, "name=?", new String[] { name });
	}

	/** The stand-in feed server on a free port; the named channels get their feed from it. */
	static HttpServer serveFeeds(String... channelAndFile) throws Exception {
		HttpServer server = FeedServer.start(0);
		for (int i = 0; i < channelAndFile.length; i += 2)
			updateChannel(channelAndFile[i], "data", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + channelAndFile[i + 1]);
		return server;
	}

	/** Stores a news item of the channel as the sync does (search: accent-stripped, lower case). */
	static void storeItem(int channel, String title, long pubdate, boolean favorite) {
		ContentValues v = new ContentValues();
		v.put("guid", title);
		v.put("channel", channel);
		v.put("link", "http://127.0.0.1/" + title.hashCode());
		v.put("title", title);
		v.put("description", title);
		v.put("list_subtitle", title);
		v.put("search", org.apache.commons.lang3.StringUtils.stripAccents(title).toLowerCase());
		v.put("image", "");
		v.put("pubdate", pubdate);
		v.put("favorite", favorite ? 1 : 0);
		newsApp.getInstance().getContentResolver().insert(newsAppDBClasses.NewsItemDB.CONTENT_URI, v);
	}
}
