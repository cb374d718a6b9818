package com.belrarix.newsApp.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.activity.ga.GASherlockFragmentActivity;
import com.belrarix.newsApp.fragment.mediaDetailFragment;

/**
 * Shows the media item of the extra "id" (image or video) in a mediaDetailFragment. The fragment
 * closes this activity when its video cannot be played.
 */
public class mediaDetailActivity extends GASherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_detail);

		getSupportActionBar().setLogo(R.drawable.action_bar_logo_back);

		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putInt(mediaDetailFragment.initBundle.ITEMID,
					getIntent().getIntExtra(mediaDetailFragment.initBundle.ITEMID, -1));

			mediaDetailFragment fragment = new mediaDetailFragment();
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
