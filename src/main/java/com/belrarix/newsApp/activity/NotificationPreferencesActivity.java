package com.belrarix.newsApp.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.activity.ga.GASherlockFragmentActivity;
import com.galdaro.mas.android.library.v3.MASClient;

/**
 * Shows the notification groups of the MAS preferences server (MASClient's notifications
 * fragment), where the user picks the topics to be notified about.
 */
public class NotificationPreferencesActivity extends GASherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_preferences);

		getSupportActionBar().setLogo(R.drawable.action_bar_logo_back);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.activity_fragment_container, MASClient.MAS().getNotificationFragmentSupport())
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
