/*
 * Pages through the news channels of the lateral menu, one fragment per channel. The constructor
 * keeps only the Channel entries of the menu. When the swipe_news_skip_webchannels option is set,
 * it also drops web channels. It records two maps between a page index and that entry's index in
 * the whole menu. getItem builds each page's fragment according to the channel's feed type, and
 * setPrimaryItem tracks which page is on screen.
 */
package com.belrarix.newsApp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.classes.Channel;
import com.belrarix.newsApp.lateralMenu.LateralMenuModel;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsPagerAdapter extends FragmentStatePagerAdapter{

	LateralMenuModel menuModel;
	int initialPrimaryPosition;
	int initialListPosition;
	/**
	 * Maps page index to menu index; pageIndexForAbsolute holds the inverse. Example: menu
	 * [header, A, web B, C] with skipping on gives {0→1, 1→3} here and {1→0, 3→1} there.
	 */
	HashMap<Integer, Integer> absoluteChannelIndex = new HashMap<Integer, Integer>();
	HashMap<Integer, Integer> pageIndexForAbsolute = new HashMap<Integer, Integer>();
	ArrayList<Channel> channels;
	Fragment currentPrimaryItem;
	int currentPrimaryItemPosition= -1;
	boolean skipWebChannels=false;

	public NewsPagerAdapter(FragmentManager fm, LateralMenuModel menuModel) {
		super(fm);
		skipWebChannels = ConfigManager.getBoolean(ConfigManager.CONFIG_TYPE.OPTION, "swipe_news_skip_webchannels");
		
		channels = new ArrayList<Channel>();
		
		for (int i = 0, j = 0; i < menuModel.size(); i++) {
			if (menuModel.get(i) instanceof Channel) {
				Channel channel = (Channel) menuModel.get(i);
				// feed type 5 is a web channel
				if (!skipWebChannels || (channel.getFeedType() != Channel.CH_TYPE_WEBVIEW)) {
					channels.add(channel);
					absoluteChannelIndex.put(j, i);
					pageIndexForAbsolute.put(i, j);
					j++;
				}
			} 
		}

		this.menuModel = menuModel;
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public SherlockFragment getItem(int position) {

		Channel ch = channels.get(position);
		
		Bundle args = new Bundle();

		// Only the starting page receives the saved list position; until setInitialListPosition
		// runs, both values are 0.
		if (position == initialPrimaryPosition)
			args.putInt(NewsViewPagerFragment.initBundle.POSITION, initialListPosition);

		args.putInt("channelId", ch._position);
		args.putInt("feedType", ch.getFeedType());
		args.putString("channelName", ch.getName());
		args.putString("channelProperties", ch.getChannelProperties());
		args.putString("sectionName", ch.getListName());
		SherlockFragment fg;
		switch (ch.getFeedType()) {
		case Channel.CH_TYPE_WEBVIEW: // It's a WEBVIEW Channel
			args.putString("web_url", ch.getUrl());
			fg = new WebViewFragment();
			break;
		case Channel.CH_TYPE_MEDIA: // A media channel shows its grid
			fg = new mediaListFragment();
			break;
		default:
			// Any other feed type gets a news list built with a reference to this adapter.
			fg = newsListFragment.newInstance(this);
			break;
		}
		
		fg.setArguments(args);

		return fg;
	}

	public void setInitialListPosition(int primaryPosition, int listItem) {
		initialListPosition = listItem;
		initialPrimaryPosition = primaryPosition;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Records which page fragment the pager has made primary, so getCurrentPrimaryItem can
		// hand callers the one on screen.
		currentPrimaryItem = (Fragment) object;
		currentPrimaryItemPosition = position;
		super.setPrimaryItem(container, position, object);
	}

	public Fragment getCurrentPrimaryItem() {
		return currentPrimaryItem;
	}

	public int getAbsoluteIndexOfItemAt(int position) {
		return absoluteChannelIndex.get(position);
	}

	/**
	 * A menu index with no page, such as a header or a skipped web channel, has no entry, and
	 * unboxing the null lookup throws NullPointerException.
	 */
	public int getPageIndexForAbsolutePosition(int position) {
		return pageIndexForAbsolute.get(position);
	}
}
