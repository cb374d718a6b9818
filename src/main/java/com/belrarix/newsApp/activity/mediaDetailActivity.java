/*
 * Passes the item id from the launching intent to a new mediaDetailFragment as its argument
 * bundle.
 */
package com.belrarix.newsApp.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrarix.newsApp.fragment.mediaDetailFragment;

/**
 * Shows the media item of the extra "id" (image or video) in a mediaDetailFragment. The fragment
 * closes this activity when its video cannot be played.
 */
public class mediaDetailActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		Bundle args = new Bundle();
		// When the intent carries no id, the fragment receives -1.
		args.putInt(mediaDetailFragment.initBundle.ITEMID,
				getIntent().getIntExtra(mediaDetailFragment.initBundle.ITEMID, -1));

		mediaDetailFragment fragment = new mediaDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
