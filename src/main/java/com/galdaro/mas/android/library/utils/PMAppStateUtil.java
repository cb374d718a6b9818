/*
 * Turns activity lifecycle and memory-trim callbacks into app-level foreground and background
 * events for one listener. Creating or resuming any activity while flagged as background reports
 * foreground at once. A pause schedules a delayed check that reports background only if no resume
 * cancels it within CHECK_DELAY. A UI-hidden trim reports background immediately. All state lives
 * in plain fields updated from lifecycle callbacks, which arrive on the main thread.
 */
package com.galdaro.mas.android.library.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

@SuppressLint("NewApi")
public class PMAppStateUtil implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

	/**
	 * Starts true, so the first activity created or resumed reports appEnterForeground once.
	 */
	private boolean mIsBackground = true;
	private boolean foreground = false;
	private boolean paused = true;
	/**
	 * Created without a Looper argument, so it posts to the looper of the thread constructing this
	 * object, which must have one.
	 */
	private Handler handler = new Handler();
	private Runnable check;
	/**
	 * Milliseconds.
	 */
	public static final long CHECK_DELAY = 1000;

	private OnAppStateChangedListener listener;

	public interface OnAppStateChangedListener {
		void appEnterForeground(Activity activity);
		void appEnterBackground();
		void onActivityStarted(Activity activity);
	}

	public void setOnAppChangedListener(OnAppStateChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (listener != null) {
			listener.onActivityStarted(activity);
		}

	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	@Override
	public void onLowMemory() {

	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (mIsBackground) {
			mIsBackground = false;
			if (listener != null) {
				listener.appEnterForeground(activity);
			}
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		paused = false;
		foreground = true;
		if (check != null) {
			handler.removeCallbacks(check);
		}
		if (mIsBackground) {
			mIsBackground = false;
			if (listener != null) {
				listener.appEnterForeground(activity);
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		paused = true;

		if (check != null) {
			handler.removeCallbacks(check);
		}

		// Example: activity A pauses and activity B resumes 300 ms later. The resume removes the
		// pending check, so no background event is sent.
		if (!mIsBackground) {
			// the app counts as backgrounded only if no activity resumes within CHECK_DELAY
			handler.postDelayed(check = new Runnable() {
				@Override
				public void run() {
					if (foreground && paused) {
						foreground = false;
						mIsBackground = true;
						if (listener != null) {
							listener.appEnterBackground();
						}
					}
				}
			}, CHECK_DELAY);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		if (!mIsBackground) {
			// A UI-hidden trim reports background immediately and cancels any pending check, so
			// the background is not reported twice.
			if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
				if (check != null) {
					handler.removeCallbacks(check);
					check = null;
				}
				mIsBackground = true;
				if (listener != null) {
					listener.appEnterBackground();
				}
			}
		}
	}
}
