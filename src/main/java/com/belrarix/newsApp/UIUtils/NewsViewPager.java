/*
 * Adds a switch to the support ViewPager that turns swipe paging on and off. Both touch hooks
 * short-circuit on the flag, so while it is false the pager never starts a drag and reports every
 * touch as unhandled.
 */
package com.belrarix.newsApp.UIUtils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of the channel pages (news_pager). With paging disabled, touches are neither intercepted
 * nor handled, so swiping does not change the page and the children get every touch;
 * setCurrentItem still works.
 */
public class NewsViewPager extends ViewPager {

	/**
	 * Starts true, so the pager swipes like a plain ViewPager until setPagingEnabled(false) is
	 * called.
	 */
	private boolean mPagingEnabled = true;

	public NewsViewPager(Context context) {
		super(context);
	}

	public NewsViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return mPagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mPagingEnabled && super.onTouchEvent(event);
	}
}
