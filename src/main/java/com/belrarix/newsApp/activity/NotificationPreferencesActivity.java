/*
 * A thin host whose only work is to return the support fragment from the MASClient singleton; if
 * that is null, FragmentHostActivity finishes at once.
 */
package com.belrarix.newsApp.activity;

import android.support.v4.app.Fragment;

import com.galdaro.mas.android.library.v3.MASClient;

/**
 * Shows the notification groups of the MAS preferences server (MASClient's notifications
 * fragment), where the user picks the topics to be notified about.
 */
public class NotificationPreferencesActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		return MASClient.MAS().getNotificationFragmentSupport();
	}
}
