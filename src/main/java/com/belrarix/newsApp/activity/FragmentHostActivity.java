/*
 * Base of the single-fragment screens. onCreate inflates the host layout and, on a fresh start
 * only, adds the subclass's fragment to R.id.activity_fragment_container.
 */
package com.belrarix.newsApp.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.MenuItem;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.activity.ga.GASherlockFragmentActivity;

/**
 * An activity that shows one fragment, made by createFragment on a fresh start (after a restore the
 * FragmentManager brings it back itself). The home button closes it.
 */
public abstract class FragmentHostActivity extends GASherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_host);

		getSupportActionBar().setLogo(R.drawable.action_bar_logo_back);

		// Skipped after a restore, since adding again would put a second copy on top of the
		// restored fragment.
		if (savedInstanceState == null) {
			Fragment fragment = createFragment();
			if (fragment == null) {
				// A subclass returns null when its extras cannot build a screen, and the activity
				// then closes instead of showing an empty container.
				finish();
				return;
			}
			getSupportFragmentManager().beginTransaction().add(R.id.activity_fragment_container, fragment).commit();
		}
	}

	/** The fragment to show, or null to close at once. */
	protected abstract Fragment createFragment();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The back logo in the action bar finishes the activity rather than navigating up to a
		// parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
