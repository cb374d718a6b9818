/*
 * Copies the launching intent's URL extra into the arguments of a new WebViewFragment.
 */
package com.belrarix.newsApp.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrarix.newsApp.fragment.WebViewFragment;

/**
 * Shows the web page of the extra "URL" in a WebViewFragment (back, forward, refresh, share).
 */
public class newsAppWebActivity extends FragmentHostActivity {

	/** Extra with the address to open. */
	public static final String EXTRA_URL = "URL";

	@Override
	protected Fragment createFragment() {
		Bundle args = new Bundle();
		// A missing extra is passed on as null under WEB_URL.
		args.putString(WebViewFragment.initBundle.WEB_URL, getIntent().getStringExtra(EXTRA_URL));

		WebViewFragment fragment = new WebViewFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
