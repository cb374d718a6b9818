/*
 * Exercises the settings screen and the channel choice dialogs to check that their choices reach
 * the sync manager, the stored items, the channels table and the side menu. Settings are reached
 * by tapping the Settings menu row and opening the intent that tap started. Dialog and list
 * preferences are opened by clicking their position in the preference screen's root adapter, and
 * idle() is run after each tap. Some tests observe the sync manager or install a MAS filter that
 * records event ids. For that reason @After stops the sync manager and removes the filter before
 * closing the screens.
 */
package com.belrarix.newsApp;

import static com.belrarix.newsApp.MainScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.belrarix.newsApp.MAS.RSSMASHelper;
import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.activity.newsAppPreferencesActivity;
import com.belrarix.newsApp.provider.newsAppDBClasses;
import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.filter.IMASFilter;
import com.galdaro.mas.android.library.v3.filter.rule.IMASRule;
import com.galdaro.mas.android.library.v3.model.IMASEvent;
import com.galdaro.mas.android.library.v3.model.MASEvent;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndChannelChoiceTest {

	/**
	 * One day in milliseconds, 86,400,000; the long literal makes products such as 2 * DAY long.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@After
	public void closeTheScreens() {
		newsApp.getSyncManager().stop();
		MASClient.MAS().removeFilter();
		closeScreens();
	}

	@Test
	public void theSyncIntervalChosenInSettingsIsTheOneTheAutomaticSyncReads() throws Exception {
		newsAppActivity main = launch().get();
		newsAppPreferencesActivity settings = openSettings(main);
		// The last sync is set 10 minutes back, so once a 5-minute interval is chosen, a sync is
		// due as soon as the manager starts.
		prefs().edit().putLong(newsAppPreferencesActivity.PREFS_LASTSYNC, System.currentTimeMillis() - 10 * 60 * 1000).commit();
		chooseInList(settings, newsAppPreferencesActivity.PREFS_SYNC, "Every 5 minutes");

		final List<Object> messages = new ArrayList<Object>();
		// Collects the message of every SyncResponse the manager notifies. SYNC_START arriving
		// proves the automatic sync ran with the chosen interval.
		newsApp.getSyncManager().addObserver(new Observer() {
			public void update(Observable o, Object data) {
				messages.add(((SyncManager.SyncResponse) data).message);
			}
		});
		newsApp.getSyncManager().start();
		waitFor("the automatic sync", new Callable<Boolean>() {
			public Boolean call() {
				return messages.contains(SyncManager.SyncResponse.SyncNotifyValues.SYNC_START);
			}
		});
		// The sync is left to finish so it does not run on into the next test.
		waitForSync();
	}

	@Test
	public void aShorterRetentionDeletesTheOlderItems() throws Exception {
		newsAppActivity main = launch().get();
		// Items and media are emptied, so only the two items stored here are counted.
		main.getContentResolver().delete(newsAppDBClasses.NewsItemDB.CONTENT_URI, null, null);
		main.getContentResolver().delete(newsAppDBClasses.MediaItemDB.CONTENT_URI, null, null);
		storeItem(channelId("Top stories"), "Two days old", System.currentTimeMillis() - 2 * DAY, false);
		storeItem(channelId("Top stories"), "Fresh", System.currentTimeMillis(), false);

		// With a retention of 1 day, the two-day-old item must go. waitFor polls because the
		// deletion does not end with the tap.
		chooseInList(openSettings(main), newsAppPreferencesActivity.PREFS_STORE, "1 day");
		waitFor("the deletion", new Callable<Boolean>() {
			public Boolean call() {
				return titles().size() == 1;
			}
		});
		assertEquals("Fresh", titles().get(0));
	}

	@Test
	public void uncheckingAChannelInNavigationRemovesItFromTheMenuAfterTheRestart() throws Exception {
		ActivityController<newsAppActivity> main = launch();
		AlertDialog dialog = openDialogPreference(openSettings(main.get()), newsAppPreferencesActivity.PREFS_NAVIGATION);
		tapDialogRow(dialog, "Sports");
		pressButton(dialog, DialogInterface.BUTTON_POSITIVE);

		// Pausing and resuming lets the activity notice the changed navigation preference. It then
		// finishes and starts itself again, and its next started intent is opened as the restarted
		// screen.
		main.pause().resume();
		assertTrue(main.get().isFinishing());
		newsAppActivity restarted = open(newsAppActivity.class, shadowOf(main.get()).getNextStartedActivity()).get();
		assertFalse(menuRows(restarted).contains("Sports"));
		assertTrue(menuRows(restarted).contains("Top stories"));
	}

	@Test
	public void enablingAChannelInItsSectionDialogSyncsIt() throws Exception {
		// Sports starts disabled in the channels table, so turning it on in the dialog is a real
		// change.
		updateChannel("Sports", "enable", 0);
		// A later launch of the app: the config version is stored, so no sync has run yet.
		waitForSync();
		newsApp.getInstance().onCreate();
		// The MAS filter is installed before launch so that no event from this run is missed.
		final List<Integer> events = recordMASEvents();
		newsAppActivity main = launch().get();
		HttpServer server = serveFeeds("Sports", "sports.xml");
		try {
			AlertDialog dialog = editSection(main, "News");
			tapDialogRow(dialog, "Sports");
			pressButton(dialog, DialogInterface.BUTTON_POSITIVE);

			assertTrue(menuRows(main).contains("Sports"));
			// The RSS update event shows that a sync ran for the newly checked channel. Items
			// stored under Sports' channel id then prove that its feed was read.
			waitFor("the RSS update event", new Callable<Boolean>() {
				public Boolean call() {
					return events.contains(RSSMASHelper.EVENT_RSS_UPDATE);
				}
			});
			Cursor c = main.getContentResolver().query(newsAppDBClasses.NewsItemDB.CONTENT_URI, new String[] { "_id" }, "channel=?",
					new String[] { String.valueOf(channelId("Sports")) }, null);
			assertTrue(c.getCount() > 0);
			c.close();
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void uncheckingChannelsAboveTheSelectedRowKeepsItSelected() throws Exception {
		newsAppActivity main = launch().get();
		tapRow(main, "Favorites");

		// Videos and Gallery sit above Favorites in the menu, so removing them moves the selected
		// row up. Favorites must stay selected and its list, feedType 4, must stay shown.
		AlertDialog dialog = editSection(main, "Multimedia");
		tapDialogRow(dialog, "Videos");
		tapDialogRow(dialog, "Gallery");
		pressButton(dialog, DialogInterface.BUTTON_POSITIVE);

		assertFalse(menuRows(main).contains("Videos") || menuRows(main).contains("Gallery"));
		assertTrue(row(main, "Favorites").isSelected());
		assertEquals(4, main.getCurrentFragment().getArguments().getInt("feedType"));
	}

	@Test
	public void uncheckingAChannelBesideTheSelectedRowKeepsItSelected() throws Exception {
		newsAppActivity main = launch().get();
		tapRow(main, "Gallery");

		AlertDialog dialog = editSection(main, "Multimedia");
		// Videos is the row just above Gallery, and Gallery must keep both its selection and its
		// page.
		tapDialogRow(dialog, "Videos");
		pressButton(dialog, DialogInterface.BUTTON_POSITIVE);

		assertTrue(row(main, "Gallery").isSelected());
		assertEquals("Gallery", main.getCurrentFragment().getArguments().getString("channelName"));
	}

	@Test
	public void theLastEnabledChannelCannotBeUnchecked() throws Exception {
		newsAppActivity main = launchWithOnlyTopStoriesOn();

		AlertDialog dialog = editSection(main, "News");
		// Tapping the only checked row is refused with a toast and the row stays checked. OK then
		// leaves exactly one enabled channel.
		tapDialogRow(dialog, "Top stories");
		assertEquals(main.getString(R.string.toast_one_minimum_selection), ShadowToast.getTextOfLatestToast());
		pressButton(dialog, DialogInterface.BUTTON_POSITIVE);

		assertTrue(menuRows(main).contains("Top stories"));
		assertEquals(1, enabledChannels());
	}

	@Test
	public void aJustCheckedChannelLeftAsTheLastCheckedOneIsSaved() throws Exception {
		newsAppActivity main = launchWithOnlyTopStoriesOn();

		AlertDialog dialog = editSection(main, "News");
		// Sports is checked, Top stories unchecked, and the third tap tries to uncheck Sports
		// while it is the only checked row. The refusal keeps Sports checked even though it was
		// only checked in this dialog, and OK must save it.
		tapDialogRow(dialog, "Sports");
		tapDialogRow(dialog, "Top stories");
		tapDialogRow(dialog, "Sports");
		pressButton(dialog, DialogInterface.BUTTON_POSITIVE);

		assertTrue(menuRows(main).contains("Sports"));
		assertFalse(menuRows(main).contains("Top stories"));
		assertEquals(1, enabledChannels());
	}

	@Test
	public void cancellingEitherChannelDialogChangesNothing() throws Exception {
		ActivityController<newsAppActivity> main = launch();
		List<String> rows = menuRows(main.get());

		AlertDialog dialog = editSection(main.get(), "Multimedia");
		tapDialogRow(dialog, "Videos");
		// Both dialogs are cancelled. After the pause and resume, the activity must not restart,
		// the five channels stay enabled and the navigation preference is never written.
		pressButton(dialog, DialogInterface.BUTTON_NEGATIVE);

		dialog = openDialogPreference(openSettings(main.get()), newsAppPreferencesActivity.PREFS_NAVIGATION);
		tapDialogRow(dialog, "Sports");
		pressButton(dialog, DialogInterface.BUTTON_NEGATIVE);
		main.pause().resume();

		assertFalse(main.get().isFinishing());
		assertEquals(rows, menuRows(main.get()));
		assertEquals(5, enabledChannels());
		assertNull(prefs().getString(newsAppPreferencesActivity.PREFS_NAVIGATION, null));
	}

	private static newsAppActivity launchWithOnlyTopStoriesOn() throws Exception {
		// Disables every channel but Top stories in the table before launching.
		for (String other : new String[] { "Sports", "Videos", "Gallery", "About" })
			updateChannel(other, "enable", 0);
		return launch().get();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(newsApp.getInstance());
	}

	/** The Settings row of the side menu starts the settings screen. */
	private static newsAppPreferencesActivity openSettings(newsAppActivity main) throws Exception {
		tapRow(main, "Settings");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(newsAppPreferencesActivity.class.getName(), started.getComponent().getClassName());
		return open(newsAppPreferencesActivity.class, started).get();
	}

	/**
	 * Finds the row whose root adapter item is the same preference object as the key's, clicks
	 * that position and returns the dialog the preference opened. It fails with an AssertionError
	 * if no row matches.
	 */
	@SuppressWarnings("deprecation")
	private static AlertDialog openDialogPreference(newsAppPreferencesActivity settings, String key) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == settings.findPreference(key)) {
				screen.onItemClick(null, null, i, i);
				idle();
				return (AlertDialog) ((DialogPreference) settings.findPreference(key)).getDialog();
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Opens a list preference and taps one of its entries. */
	private static void chooseInList(newsAppPreferencesActivity settings, String key, String entry) {
		// Entries are matched by the text of their list items, and the first match is clicked.
		AlertDialog dialog = openDialogPreference(settings, key);
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (entry.equals(dialog.getListView().getItemAtPosition(i).toString())) {
				dialog.getListView().performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	private static List<Integer> recordMASEvents() {
		final List<Integer> events = new ArrayList<Integer>();
		// Replaces the MAS filter with one that ignores rules and records the id of every event it
		// is asked to check, adding under the list's lock.
		MASClient.MAS().setFilter(new IMASFilter() {
			public IMASFilter addRuleForEventId(int eventId, IMASRule rule) {
				return this;
			}

			public boolean isValid(IMASEvent event) {
				synchronized (events) {
					events.add(((MASEvent) event).getEventId());
				}
				return false;
			}
		});
		return events;
	}

	private static List<String> titles() {
		// Titles of all stored news items, in the provider's default order.
		Cursor c = newsApp.getInstance().getContentResolver().query(newsAppDBClasses.NewsItemDB.CONTENT_URI, new String[] { "title" }, null, null, null);
		List<String> titles = new ArrayList<String>();
		while (c.moveToNext())
			titles.add(c.getString(0));
		c.close();
		return titles;
	}

	private static int enabledChannels() {
		// Counts channel rows whose enable column is 1.
		Cursor c = newsApp.getInstance().getContentResolver().query(newsAppDBClasses.ChannelDB.CONTENT_URI, new String[] { "_id" }, "enable=1", null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
}
