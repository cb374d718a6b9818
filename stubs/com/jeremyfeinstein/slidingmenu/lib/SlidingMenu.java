/*
 * Stands in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which is
 * not served by Maven Central. A small working replacement with the members the app calls: a
 * FrameLayout holding the content ("above") and, over its left part, the menu ("behind") with a
 * shadow at its right edge. The menu is shown and hidden by visibility; a horizontal drag to the
 * right opens it (as the touch mode allows) and a tap on the content beside the open menu closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** A drag opens the menu only when it starts near the left edge. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A drag anywhere opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** No drag opens the menu. */
	public static final int TOUCHMODE_NONE = 2;

	/** Width of the left band that starts a drag in TOUCHMODE_MARGIN, in dp. */
	private static final int MARGIN_DP = 48;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout mAbove;
	private final FrameLayout mBehind;
	private final View mShadow;

	private int mBehindWidth = LayoutParams.MATCH_PARENT;
	private int mShadowWidth = 0;
	private float mBehindScrollScale = 0.33f;
	private float mFadeDegree = 0f;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private boolean mSlidingEnabled = true;
	private boolean mMenuShowing = false;

	private OnOpenListener mOpenListener;
	private OnCloseListener mCloseListener;

	private final int mTouchSlop;
	private final int mMarginWidth;
	private float mDownX, mDownY;
	private boolean mDragAllowed;
	private boolean mClosing;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMarginWidth = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density);

		// The library slides this content view aside to uncover the menu; this stub never moves
		// it.
		mAbove = new FrameLayout(context);
		mBehind = new FrameLayout(context);
		mShadow = new View(context);
		mBehind.setVisibility(View.GONE);
		// Touches on empty parts of the open menu stay in the menu instead of reaching the content.
		mBehind.setClickable(true);
		mShadow.setVisibility(View.GONE);

		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mBehind, new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT));
		addView(mShadow, new LayoutParams(mShadowWidth, LayoutParams.MATCH_PARENT));
	}

	/** Puts the content view above (replacing any earlier one). */
	public void setContent(View content, android.view.ViewGroup.LayoutParams params) {
		mAbove.removeAllViews();
		mAbove.addView(content, params);
	}

	/** Puts the menu view behind (replacing any earlier one). */
	public void setMenu(View menu, android.view.ViewGroup.LayoutParams params) {
		mBehind.removeAllViews();
		mBehind.addView(menu, params);
	}

	public void setBehindWidthRes(int resId) {
		mBehindWidth = getContext().getResources().getDimensionPixelSize(resId);
		updateLayout();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getContext().getResources().getDimensionPixelSize(resId);
		updateLayout();
	}

	public void setShadowDrawable(int resId) {
		mShadow.setBackgroundResource(resId);
	}

	/** Kept only: this replacement shows the menu without animating it. */
	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
	}

	/** Kept only: this replacement shows the menu without animating it. */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		// Other values throw IllegalArgumentException here; the library throws
		// IllegalStateException for them.
		if (mode != TOUCHMODE_MARGIN && mode != TOUCHMODE_FULLSCREEN && mode != TOUCHMODE_NONE)
			throw new IllegalArgumentException("Unknown touch mode " + mode);
		mTouchModeAbove = mode;
	}

	/** While disabled, drags do not open the menu. */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mCloseListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		if (mMenuShowing)
			return;
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		mShadow.setVisibility(mShadowWidth > 0 ? View.VISIBLE : View.GONE);
		if (mOpenListener != null)
			mOpenListener.onOpen();
	}

	public void showContent() {
		if (!mMenuShowing)
			return;
		mMenuShowing = false;
		mBehind.setVisibility(View.GONE);
		mShadow.setVisibility(View.GONE);
		if (mCloseListener != null)
			mCloseListener.onClose();
	}

	public void toggle() {
		if (mMenuShowing)
			showContent();
		else
			showMenu();
	}

	private void updateLayout() {
		LayoutParams behindParams = (LayoutParams) mBehind.getLayoutParams();
		behindParams.width = mBehindWidth;
		mBehind.setLayoutParams(behindParams);

		LayoutParams shadowParams = (LayoutParams) mShadow.getLayoutParams();
		shadowParams.width = mShadowWidth;
		shadowParams.leftMargin = (mBehindWidth > 0) ? mBehindWidth : 0;
		mShadow.setLayoutParams(shadowParams);
	}

	/** Right edge of the open menu in pixels. */
	private int behindRight() {
		return (mBehindWidth > 0) ? mBehindWidth : getWidth();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mClosing = mMenuShowing && mDownX >= behindRight();
			mDragAllowed = !mMenuShowing && mSlidingEnabled
					&& (mTouchModeAbove == TOUCHMODE_FULLSCREEN
						|| (mTouchModeAbove == TOUCHMODE_MARGIN && mDownX <= mMarginWidth));
			// A tap beside the open menu belongs to the menu, not to the content under it.
			return mClosing;
		// Here the menu opens in one step once the drag passes the slop. The library moves the
		// content with the finger, settles open or closed on release, and also closes an open menu
		// on a leftward drag, which this stub ignores.
		case MotionEvent.ACTION_MOVE:
			if (mDragAllowed) {
				float dx = ev.getX() - mDownX;
				float dy = ev.getY() - mDownY;
				if (dx > mTouchSlop && dx > 2 * Math.abs(dy)) {
					mDragAllowed = false;
					showMenu();
					return true;
				}
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// No child took the touch: watch it here the same way.
			onInterceptTouchEvent(ev);
			return mClosing || mDragAllowed;
		case MotionEvent.ACTION_MOVE:
			onInterceptTouchEvent(ev);
			return true;
		case MotionEvent.ACTION_UP:
			if (mClosing) {
				mClosing = false;
				showContent();
			}
			return true;
		default:
			return true;
		}
	}
}
