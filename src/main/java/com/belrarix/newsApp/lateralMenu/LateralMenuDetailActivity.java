/*
 * Adds an optional detail pane to the lateral menu activity; the pane exists when the inflated
 * layout contains the detail frame. Main fragments still go through putFragment, while detail
 * fragments go into their own frame. A one-shot flag lets the next main fragment hide the detail
 * pane.
 */
package com.belrarix.newsApp.lateralMenu;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.belrarix.newsApp.R;

public abstract class LateralMenuDetailActivity extends LateralMenuActivity {

	private static final int ID_DETAIL_FRAME = R.id.lateral_menu_detail_detail_layout;
	private static final String TAG_DETAIL_FRAGMENT = "LMA_DETAIL";
	
	private Fragment mDetailFragment;
	private View mDetailLayout;
	private boolean mTabletLayout;
	/**
	 * Set by putFragmentWithoutDetail and cleared by the next putFragment.
	 */
	private boolean mHideDetailFragment = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.lateral_menu_detail_main_layout);
		
		// Phones are locked to portrait; the detail pane is detected from the inflated layout, not
		// from this resource flag.
		if (! getResources().getBoolean(R.bool.tabletLayout))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		if (findViewById(ID_DETAIL_FRAME) != null) {
			mTabletLayout = true;
			mDetailLayout = findViewById(ID_DETAIL_FRAME);
		} else {
			mTabletLayout = false;
		}
		
		if(savedInstanceState != null) {
			mDetailFragment = getSupportFragmentManager().findFragmentById(ID_DETAIL_FRAME);
		}
	}
	
	public boolean isTabletLayout() {
		return mTabletLayout;
	}

	/**
	 * Ads go into main_layout instead of the main frame that the base class uses.
	 */
	protected void addViewAtBottom(View view) {
		ViewGroup mainLayout = (ViewGroup) findViewById(R.id.main_layout);

    	mainLayout.addView(view);
	}

	protected void addViewAtTop(View view) {
    	((ViewGroup) findViewById(R.id.main_layout)).addView(view, 0);
	}
	
	public void putMainFragment(Fragment newFragment) {
		putFragment(newFragment);
	}
	
	public void putMainFragment(Fragment newFragment, boolean toggleMenu, long toggleDelay) {
		putFragment(newFragment, toggleMenu, toggleDelay);
	}
	
	public Fragment getDetailFragment() {
		return mDetailFragment;
	}

	public void putDetailFragment(Fragment newDetailFragment) {
		mDetailFragment = newDetailFragment;
		getSupportFragmentManager().beginTransaction().replace(ID_DETAIL_FRAME, newDetailFragment, TAG_DETAIL_FRAGMENT).commit();
	}
	
	@Override
	public void putFragment(Fragment newFragment) {
		if (mTabletLayout) {
			// Trace: putFragmentWithoutDetail sets the flag, and super.putFragment(fg, ...) calls
			// back into this override, which hides the pane and clears the flag. A later plain
			// putFragment shows the pane again.
			mDetailLayout.setVisibility(mHideDetailFragment ? View.GONE : View.VISIBLE);
			mHideDetailFragment = false;
		}
		super.putFragment(newFragment);
	}

	public void putFragmentWithoutDetail(Fragment fg, boolean toggleMenu, long toggleDelay) {
		if (mTabletLayout)
			mHideDetailFragment = true;
		super.putFragment(fg, toggleMenu, toggleDelay);
	}
}
