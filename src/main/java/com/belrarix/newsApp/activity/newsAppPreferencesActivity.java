/*
 * Builds the settings screen from R.xml.preferences and connects the channel dialog to the channel
 * table. A SimpleCursorAdapter over the channels feeds the ChannelListPreference, with a binder
 * that shows each row's name and checked state. When the dialog reports its toggles, they are
 * written through ChannelDBDao and the adapter gets a fresh query. The adapter owns that cursor,
 * and onDestroy hands it null so the last one is closed.
 */
package com.belrarix.newsApp.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckedTextView;

import com.actionbarsherlock.view.MenuItem;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.UIUtils.ChannelListPreference;
import com.belrarix.newsApp.activity.ga.GASherlockPreferenceActivity;
import com.belrarix.newsApp.classes.dao.ChannelDBDao;
import com.belrarix.newsApp.classes.dao.ChannelDao;
import com.belrarix.newsApp.provider.newsAppDBClasses;

/**
 * Settings screen over the default SharedPreferences: automatic sync interval, retention of old
 * items and the channels shown in the side menu (navigation).
 */
public class newsAppPreferencesActivity extends GASherlockPreferenceActivity {

	/** Automatic sync interval: a string of milliseconds, read by SyncManager's AutoSyncThread. */
	public static final String PREFS_SYNC = "prefs_sync";
	/** Retention of items: a string of milliseconds, "-1" keeps everything. */
	public static final String PREFS_STORE = "prefs_store";
	/** Time of the last successful sync, a long written by SyncManager only. */
	public static final String PREFS_LASTSYNC = "prefs_lastsync";
	/** The channel dialog; it stores the time of its last change. */
	public static final String PREFS_NAVIGATION = "prefs_navigation";

	/**
	 * Null when the preference XML has no navigation entry.
	 */
	private SimpleCursorAdapter mChannelsAdapter;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setLogo(R.drawable.action_bar_logo_back);

		addPreferencesFromResource(R.xml.preferences);

		final ChannelListPreference navigation = (ChannelListPreference) findPreference(PREFS_NAVIGATION);
		// All of the channel wiring is skipped when the XML has no navigation preference.
		if (navigation != null) {
			// Columns 0 = _id, 1 = name, 2 = enable, as ChannelListPreference reads them.
			mChannelsAdapter = new SimpleCursorAdapter(this, R.layout.list_item_checkbox, queryChannels(),
					new String[] { "name" }, new int[] { R.id.checkedTextView }, 0);
			mChannelsAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					if (view.getId() != R.id.checkedTextView)
						return false;

					// A pending toggle of this dialog wins over the stored flag.
					int id = cursor.getInt(0);
					SparseBooleanArray changes = navigation.getChanges();
					// For example, channel 3 stored enabled (1) but unticked in the open dialog
					// shows as unchecked until the change is stored.
					boolean checked = (changes != null && changes.indexOfKey(id) >= 0) ? changes.get(id) : cursor.getInt(2) == 1;

					CheckedTextView ctv = (CheckedTextView) view;
					ctv.setText(cursor.getString(1));
					ctv.setChecked(checked);
					return true;
				}
			});
			navigation.setAdapter(mChannelsAdapter);

			// The toggled channels reach the database before the preference stores its timestamp,
			// so the listeners of PREFS_NAVIGATION see the new flags.
			navigation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Keys are channel ids and values are their new enable flags.
					SparseBooleanArray changes = (SparseBooleanArray) newValue;
					int size = changes.size();
					// Copied into parallel arrays, index i pairing ids[i] with states[i], in the
					// form updateEnableForChannelsId takes them.
					int[] ids = new int[size];
					boolean[] states = new boolean[size];
					for (int i = 0; i < size; i++) {
						ids[i] = changes.keyAt(i);
						states[i] = changes.valueAt(i);
					}

					if (size > 0) {
						ChannelDBDao channelDao = (ChannelDBDao) ChannelDao.newInstance(getContentResolver());
						channelDao.updateEnableForChannelsId(ids, states);
						// A fresh cursor, so the list shows the rows just updated; changeCursor
						// closes the old one.
						mChannelsAdapter.changeCursor(queryChannels());
					}
					// Without a change nothing is stored, so the main screen is not rebuilt.
					return size > 0;
				}
			});
		}
	}

	private Cursor queryChannels() {
		// Ordered by _id, so rows keep a stable order across requeries.
		return getContentResolver().query(newsAppDBClasses.ChannelDB.CONTENT_URI,
				new String[] { "_id", "name", "enable" }, null, null, "_id asc");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the screen instead of navigating up.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing null closes the last cursor and detaches the adapter from it.
		if (mChannelsAdapter != null)
			mChannelsAdapter.changeCursor(null);
	}
}
