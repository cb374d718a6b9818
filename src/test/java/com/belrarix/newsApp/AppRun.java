/*
 * Drives one launch of the app under Robolectric and writes a text picture of the main screen to
 * target/app-screen.txt and to standard output. The custom Runner starts StubServers first. run
 * then points the MAS client at StubServers' ports, launches the launcher activity and idles the
 * main looper until the sync manager reports no sync. After that it walks the side-menu adapter
 * rows and the current page's list cursor. Console output is silenced during the run and restored
 * in finally, so only the screen text is printed.
 */
package com.belrarix.newsApp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.classes.Channel;
import com.belrarix.newsApp.fragment.NewsViewPagerFragment;
import com.belrarix.newsApp.lateralMenu.LateralMenuItem;
import com.belrarix.newsApp.lateralMenu.LateralMenuItemList;
import com.belrarix.newsApp.login.LoginRowView;
import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.notificationpreference.MASPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.StubServers;

/**
 * Runs the app as Android starts it once installed (the manifest's newsApp, then the launcher newsAppActivity)
 * against the stand-in servers, and prints what the main screen shows: the side-menu rows and the
 * titles in the selected channel's list once its sync is done. Not a test: run it with ./run.sh.
 */
@RunWith(AppRun.Runner.class)
@Config(application = InstalledNewsApp.class)
public class AppRun {

	/** Starts the stand-in servers before Robolectric creates the Application (whose first sync needs them). */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
			StubServers.startAll();
		}
	}

	@Test
	public void run() throws Exception {
		// The real streams are kept so finally can restore them, and the report is printed through
		// out afterwards.
		PrintStream out = System.out, err = System.err;
		// OutputStream.nullOutputStream needs Java 11 or later.
		PrintStream quiet = new PrintStream(OutputStream.nullOutputStream());
		System.setOut(quiet);
		System.setErr(quiet);
		StringBuilder screen = new StringBuilder();
		try {
			MASClient.MAS().setServiceUrl("http://127.0.0.1:" + StubServers.EVENTS_PORT + "/registrareventos");
			MASClient.MAS().setMASPreferences(MASPreferences.init(newsApp.getInstance(), "http://127.0.0.1:" + StubServers.PREFERENCES_PORT + "/APPPREFS", newsApp.getInstance().getPackageName()));
			// The intent a launcher would use, resolved from the manifest, so the activity starts
			// with the same action and category as on a device.
			Intent launcher = newsApp.getInstance().getPackageManager().getLaunchIntentForPackage(newsApp.getInstance().getPackageName());
			// setup runs create, start, postCreate, resume and visible in order.
			ActivityController<newsAppActivity> controller = Robolectric.buildActivity(newsAppActivity.class, launcher).setup();
			newsAppActivity activity = controller.get();
			// The menu and lists are read only once the sync settles or 60 s pass, whichever comes
			// first.
			idleUntilSynced(60000);

			screen.append("== Side menu ==\n");
			ListView menu = (ListView) activity.findViewById(R.id.menu_lateral_listview);
			screen.append("[search: ").append(((TextView) activity.findViewById(R.id.menu_lateral_header_edittext)).getHint()).append("]\n");
			ListAdapter rows = menu.getAdapter();
			// The row type picks the format. The login row prints its visible texts, a list row
			// prints its name flush left, and an item prints indented, with "> " marking the
			// selected one. LateralMenuItemList is tested before LateralMenuItem, so a row that is
			// both prints as a heading.
			for (int i = 0; i < rows.getCount(); i++) {
				Object row = rows.getItem(i);
				if (row instanceof LoginRowView) {
					screen.append("[login row: ").append(textsOf((View) row)).append("]\n");
				} else if (row instanceof LateralMenuItemList) {
					screen.append(((LateralMenuItemList) row).getName()).append('\n');
				} else if (row instanceof LateralMenuItem) {
					LateralMenuItem item = (LateralMenuItem) row;
					screen.append(item.isSelected() ? "  > " : "    ").append(item.getName()).append('\n');
				}
			}
			screen.append("[").append(((TextView) activity.findViewById(R.id.menu_lateral_progressbar_text)).getText()).append("]\n");

			// Only NewsViewPagerFragment content gets a list section; any other fragment leaves
			// the report with the menu alone.
			Fragment content = activity.getCurrentFragment();
			if (content instanceof NewsViewPagerFragment) {
				Fragment page = ((NewsViewPagerFragment) content).getAdapter().getCurrentPrimaryItem();
				// Scans the same menu rows for the Channel marked selected, and prints "?" when
				// none is.
				Channel channel = selectedChannel(rows);
				screen.append("\n== ").append(channel != null ? channel.getName() : "?").append(" ==\n");
				StickyListHeadersListView list = (StickyListHeadersListView) page.getView().findViewById(R.id.news_fragment_list);
				// Waits up to 10 s more for the page's loader; the cursor may still be null or
				// empty after that.
				Cursor c = waitForRows((CursorAdapter) list.getAdapter(), 10000);
				if (c != null && c.moveToFirst()) {
					do {
						// Prints column index 2 of each row, first to last.
						screen.append("  ").append(c.getString(2)).append('\n');
					} while (c.moveToNext());
				} else {
					screen.append("  (no items)\n");
				}
			}
			// Finishes the lifecycle so the activity is torn down before the streams are restored.
			controller.pause().stop().destroy();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// Written after the streams are restored. The target directory must already exist, or
		// Files.write throws.
		Files.write(new File("target/app-screen.txt").toPath(), screen.toString().getBytes(StandardCharsets.UTF_8));
		out.print(screen);
	}

	/**
	 * Returns the first Channel row whose isSelected is true, or null.
	 */
	private static Channel selectedChannel(ListAdapter rows) {
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof Channel && ((Channel) rows.getItem(i)).isSelected())
				return (Channel) rows.getItem(i);
		}
		return null;
	}

	/**
	 * Joins the texts of visible TextViews depth first with single spaces. Only a TextView's own
	 * visibility is checked, so children of a hidden ViewGroup still count.
	 */
	private static String textsOf(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			sb.append(((TextView) v).getText());
		} else if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				String t = textsOf(g.getChildAt(i));
				if (t.length() > 0)
					sb.append(sb.length() > 0 ? " " : "").append(t);
			}
		}
		return sb.toString();
	}

	/** Idles the main looper until no sync is queued or running. */
	private static void idleUntilSynced(long timeoutMillis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		do {
			// idle runs what is queued on the main looper, and the sleep gives background threads
			// time to post their results.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (newsApp.getSyncManager().isSyncing() && System.currentTimeMillis() < deadline);
	}

	/** Idles the main looper until the list's loader (reloaded after the sync) has delivered rows. */
	private static Cursor waitForRows(CursorAdapter adapter, long timeoutMillis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while ((adapter.getCursor() == null || adapter.getCursor().getCount() == 0) && System.currentTimeMillis() < deadline);
		return adapter.getCursor();
	}
}
