/*
 * Named API-level checks, so callers branch on the running version without comparing SDK_INT
 * themselves.
 */
package com.belrarix.newsApp.utils;

import android.os.Build;

/**
 * Checks of the running Android version against the API levels the app branches on.
 */
public class VersionUtils {

	/** API level below 11. */
	public static boolean isBeforeHoneycomb() {
		// Each check reads Build.VERSION.SDK_INT, which is fixed for the device, so results never
		// change while the app runs.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}

	/** API level 12 or higher. */
	public static boolean isHoneycombMr1OrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/** API level below 14. */
	public static boolean isBeforeIceCreamSandwich() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/** API level below 16. */
	public static boolean isBeforeJellyBean() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
	}
}
