package com.belrarix.newsApp.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.activity.ga.GASherlockFragmentActivity;
import com.belrarix.newsApp.fragment.WebViewFragment;

/**
 * Shows the web page of the extra "URL" in a WebViewFragment (back, forward, refresh, share).
 */
public class newsAppWebActivity extends GASherlockFragmentActivity {

	/** Extra with the address to open. */
	public static final String EXTRA_URL = "URL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_app_web);

		getSupportActionBar().setLogo(R.drawable.action_bar_logo_back);

		// After a restore the FragmentManager brings the fragment back with its own saved URL.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putString(WebViewFragment.initBundle.WEB_URL, getIntent().getStringExtra(EXTRA_URL));

			WebViewFragment fragment = new WebViewFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.activity_fragment_container, fragment).commit();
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
