/*
 * Hosts the horizontal pager of news channels and converts between menu indexes and page indexes
 * through NewsPagerAdapter. newInstance stores a menu index, a list item position and the menu
 * model. onCreate prefers saved state over arguments for the two positions. onCreateView builds
 * the adapter, opens the page for the stored menu index and hands the list position to that page.
 * Each page change sets the sliding menu's touch mode and posts the page's menu index on a static
 * bus that all instances share.
 */
package com.belrarix.newsApp.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.UIUtils.NewsViewPager;
import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.lateralMenu.LateralMenuModel;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.otto.Bus;

public class NewsViewPagerFragment extends SherlockFragment {

	/**
	 * Shared by every instance; subscribers receive a PageEvent carrying the menu index of each
	 * newly selected page.
	 */
	public static final Bus NEWS_PAGER_BUS = new Bus();

	public interface initBundle {
		String POSITION = "position";

		String LISTITEM_POSITION = "list_position";
	}

	NewsViewPager newsPager;
	NewsPagerAdapter adapter;
	int currentPosition, initialListItemPosition;

	public NewsPagerAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Static, so the model passed to the latest newInstance is used by the adapter of every
	 * instance, including instances recreated later.
	 */
	static LateralMenuModel lateralMenuModel;

	public static NewsViewPagerFragment newInstance(int position, int listItemPosition, LateralMenuModel lateralMenuModel) {
		NewsViewPagerFragment fragment = new NewsViewPagerFragment();
		NewsViewPagerFragment.lateralMenuModel = lateralMenuModel;
		fragment.currentPosition = position;
		fragment.initialListItemPosition = listItemPosition;
		return fragment;
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over arguments; with neither, the values set by newInstance stay.
		if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt(initBundle.POSITION);
			initialListItemPosition = savedInstanceState.getInt(initBundle.LISTITEM_POSITION);

		} else if (getArguments() != null) {
			currentPosition = getArguments().getInt(initBundle.POSITION);
			initialListItemPosition = getArguments().getInt(initBundle.LISTITEM_POSITION);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(initBundle.POSITION, currentPosition);
		outState.putInt(initBundle.LISTITEM_POSITION, initialListItemPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View result = inflater.inflate(R.layout.news_fragment_pager_layout, null);

		newsPager = (NewsViewPager) result.findViewById(R.id.news_pager);
		// The hashCode of a constant string is the same on every run, so the pager gets the same
		// id each time this view is built.
		newsPager.setId("VP".hashCode()); // Static ID for the view pager
		newsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Touch mode of the sliding menu: full screen on the first page, margin on the rest
				switch (position) {
				case 0:
					((newsAppActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;
				default:
					((newsAppActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;
				}
				// The listener receives page indexes; the event carries the menu index instead, so
				// subscribers need not know which channels were skipped.
				NEWS_PAGER_BUS.post(new PageEvent(adapter.getAbsoluteIndexOfItemAt(position)));

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		adapter = new NewsPagerAdapter(getChildFragmentManager(), lateralMenuModel);
		newsPager.setAdapter(adapter);
		// The option decides whether the user can swipe between channels.
		newsPager.setPagingEnabled(ConfigManager.getBoolean(ConfigManager.CONFIG_TYPE.OPTION, "swipe_news_table_enable"));

		// Example: with menu [header, A, web B, C] and web channels skipped, menu index 3 maps to
		// page 1.
		int nextPosition = adapter.getPageIndexForAbsolutePosition(currentPosition);

		// Must be set before the adapter creates the starting page's fragment, so that getItem
		// recognises that page and adds the list position.
		adapter.setInitialListPosition(nextPosition, initialListItemPosition);

		newsPager.setCurrentItem(nextPosition);

		// A start on the first page gets the fullscreen touch mode directly, matching what the
		// listener sets for page 0.
		if (nextPosition == 0) {
			((newsAppActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}

		return result;
	}

	public void selectPageForAbsolutePosition(int position) {
		newsPager.setCurrentItem(adapter.getPageIndexForAbsolutePosition(position));
	}

	public void selectPageForAbsolutePosition(int position, boolean smoothScroll) {
		newsPager.setCurrentItem(adapter.getPageIndexForAbsolutePosition(position), smoothScroll);
	}

	/**
	 * Posted on NEWS_PAGER_BUS; index is a menu index, not a page index.
	 */
	public static class PageEvent {

		int index;

		public PageEvent(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

	}

}
