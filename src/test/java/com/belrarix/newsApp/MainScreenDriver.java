/*
 * Test helpers that drive the main news screen under Robolectric. launch waits for the first-run
 * sync and opens the launcher activity. open records every screen it builds in sScreens, so
 * closeScreens can destroy them all and reset the menu model after each test. Background work
 * posts its results to the main looper, so each action ends with idle, and waitFor alternates
 * idling and sleeping until a condition holds. The other helpers find side-menu and dialog rows by
 * their names, read and write channel and news item rows through the content provider, and point
 * channels at a local feed server.
 */
package com.belrarix.newsApp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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

	/**
	 * Time of the last tapRow, in ms. It is static, so the spacing between taps also holds across
	 * tests run in the same JVM.
	 */
	private static long sLastTap;
	/**
	 * Every controller built by open, oldest first; closeScreens empties it.
	 */
	private static final List<ActivityController<?>> sScreens = new ArrayList<ActivityController<?>>();

	private MainScreenDriver() {
	}

	/** The launcher screen as Android starts it, once the first-run sync of newsApp.onCreate is over. */
	static ActivityController<newsAppActivity> launch() throws Exception {
		// The menu model is a process singleton: each test starts with its own, as a new process would.
		LateralMenuModel.reset();
		// Waiting first means the activity's loaders see the database after the sync, not while it
		// is still being written.
		waitForSync();
		newsApp app = newsApp.getInstance();
		// Uses the package manager's launch intent, so the activity gets the same action and
		// category as a launcher tap.
		return open(newsAppActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** A screen started with intent; closeScreens destroys it. */
	static <T extends android.app.Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// setup drives the activity through create, start, resume and visible before the helper
		// returns.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		sScreens.add(controller);
		// Runs whatever the new screen posted to the main looper, so callers see a settled screen.
		idle();
		return controller;
	}

	/**
	 * Destroys the screens of the test, as Android would: the side menus stop listening to the
	 * pager bus, which outlives them (a static). The menu model is dropped too, so the next test
	 * starts as a new process would.
	 */
	static void closeScreens() {
		// Walks newest first, the reverse of the order open added them.
		for (int i = sScreens.size() - 1; i >= 0; i--) {
			ActivityController<?> controller = sScreens.get(i);
			// Skips screens the test already destroyed, so none goes through pause, stop and
			// destroy twice.
			if (!controller.get().isDestroyed())
				controller.pause().stop().destroy();
		}
		sScreens.clear();
		// Lets the work posted by the destroy calls run before the model is dropped.
		idle();
		LateralMenuModel.reset();
	}

	static void idle() {
		// Runs only the tasks already due on the main looper; threads started by those tasks keep
		// running afterwards, which is why waitFor also sleeps.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until condition holds (background threads run meanwhile). */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is 20 seconds. The condition is checked after every idle, and the test
		// fails with the waited-for name once a check happens past the deadline.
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
				// The sync manager is shared by the whole process, so this waits for any running
				// sync, not only one started by the caller.
				return !newsApp.getSyncManager().isSyncing();
			}
		});
	}

	static ListView menu(newsAppActivity activity) {
		return (ListView) activity.findViewById(R.id.menu_lateral_listview);
	}

	/** The side menu's section and row names, in order. */
	static List<String> menuRows(newsAppActivity activity) {
		// Only section headers and item rows are collected; rows of any other type are skipped.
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

	/**
	 * Looks only at LateralMenuItem rows, so a section name never matches; with duplicate names,
	 * the first row wins. Returns the adapter index that tapRow and row use.
	 */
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
		// The next tap comes at least 900 ms after the last one, 50 ms more than the menu's limit.
		// For example, a last tap at t=1000 and now t=1300 gives a sleep of 600 ms.
		long wait = sLastTap + 900 - System.currentTimeMillis();
		if (wait > 0)
			Thread.sleep(wait);
		sLastTap = System.currentTimeMillis();
		int position = position(activity, name);
		// No row view is passed; the id passed equals the position.
		menu(activity).performItemClick(null, position, position);
		idle();
	}

	/** Types text in the side-menu search field and sends its IME action (search), which sends ENTER. */
	static void search(newsAppActivity activity, String text) {
		// The menu is opened first so the search field is showing when it takes focus.
		activity.getSlidingMenu().showMenu();
		idle();
		EditText field = (EditText) activity.findViewById(R.id.menu_lateral_header_edittext);
		field.requestFocus();
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
	}

	/** The edit button of a section header: the dialog of its channels. */
	static AlertDialog editSection(newsAppActivity activity, String section) {
		ListView menu = menu(activity);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			Object row = menu.getAdapter().getItem(i);
			if (row instanceof LateralMenuItemList && section.equals(((LateralMenuItemList) row).getName())) {
				// Builds a new row view from the adapter instead of using the one on screen, then
				// clicks its edit button.
				menu.getAdapter().getView(i, null, menu).findViewById(R.id.menu_lateral_list_item_edit_button).performClick();
				idle();
				// The dialog fragment is looked up by the section name, which is used as its tag.
				return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(section)).getDialog();
			}
		}
		throw new AssertionError("no section " + section);
	}

	/** A tap on the channel of a checkbox dialog (a section's or the navigation preference's). */
	static void tapDialogRow(AlertDialog dialog, String channel) {
		ListView list = listIn(dialog.getWindow().getDecorView());
		Cursor c = ((CursorAdapter) list.getAdapter()).getCursor();
		// Steps the dialog's own cursor until moveToPosition goes past the last row; column 1
		// holds the row's channel name.
		for (int i = 0; c.moveToPosition(i); i++) {
			if (channel.equals(c.getString(1))) {
				// A new view of row i is built and passed as the clicked view, with the position
				// used as the id as well.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no dialog row " + channel);
	}

	static void pressButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/**
	 * Depth-first search for the first ListView backed by a CursorAdapter; returns null when no
	 * view in the tree qualifies.
	 */
	private static ListView listIn(View v) {
		if (v instanceof ListView && ((ListView) v).getAdapter() instanceof CursorAdapter)
			return (ListView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = listIn(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Waits for the list of a newsListFragment (loaded in the background) to show its header and these titles. */
	static void assertShows(final android.support.v4.app.Fragment fragment, String... rows) throws Exception {
		final List<String> expected = java.util.Arrays.asList(rows);
		try {
			// Polls for up to 20 seconds until the shown rows equal the expected ones.
			waitFor("the list " + expected, new Callable<Boolean>() {
				public Boolean call() {
					return expected.equals(listShown(fragment.getView()));
				}
			});
		} catch (AssertionError timedOut) {
			// After a timeout, the comparison is made again so the failure shows expected and
			// actual lists instead of only the timeout message.
			org.junit.Assert.assertEquals(expected, listShown(fragment.getView()));
		}
	}

	/** The rows of the list shown by a newsListFragment's view: its header text, then its titles. */
	private static List<String> listShown(View fragmentView) {
		se.emilsjolander.stickylistheaders.StickyListHeadersListView list =
				(se.emilsjolander.stickylistheaders.StickyListHeadersListView) fragmentView.findViewById(R.id.news_fragment_list);
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// Builds the header view of position 0, so the first row's header text is what is
		// compared.
		View header = ((se.emilsjolander.stickylistheaders.StickyListHeadersAdapter) adapter).getHeaderView(0, null, list);
		rows.add(((android.widget.TextView) header.findViewById(R.id.news_fragment_list_title)).getText().toString());
		Cursor c = ((CursorAdapter) adapter).getCursor();
		// Column 2 of the adapter's cursor is read as the title. A null cursor, meaning nothing is
		// loaded yet, leaves only the header text.
		for (int i = 0; c != null && c.moveToPosition(i); i++)
			rows.add(c.getString(2));
		return rows;
	}

	static int channelId(String name) {
		Cursor c = newsApp.getInstance().getContentResolver().query(newsAppDBClasses.ChannelDB.CONTENT_URI,
				new String[] { "_id" }, "name=?", new String[] { name }, null);
		try {
			// Fails with the channel name when no row has it; with duplicate names, the first row
			// returned is used.
			assertTrue("no channel " + name, c.moveToFirst());
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	static void updateChannel(String name, String column, Object value) {
		ContentValues values = new ContentValues();
		// Integers are stored as integers; any other non-null value must be a String, or the cast
		// throws ClassCastException.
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
		// The link is derived from the title's hash, so two items with the same title get the same
		// link.
		v.put("link", "http://127.0.0.1/" + title.hashCode());
		v.put("title", title);
		v.put("description", title);
		v.put("list_subtitle", title);
		// For example, the title "Éxito Total" is stored for search as "exito total".
		v.put("search", org.apache.commons.lang3.StringUtils.stripAccents(title).toLowerCase());
		v.put("image", "");
		v.put("pubdate", pubdate);
		v.put("favorite", favorite ? 1 : 0);
		newsApp.getInstance().getContentResolver().insert(newsAppDBClasses.NewsItemDB.CONTENT_URI, v);
	}
}
