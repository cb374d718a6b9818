/*
 * API-level checks for the library, read from Build.VERSION.SDK_INT.
 */
package com.galdaro.mas.android.library.utils;

import android.os.Build;

/**
 * Checks of the running Android version.
 */
public class VersionUtils {

	/** API level 11 or higher. */
	public static boolean isHoneycombOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** API level below 16. */
	public static boolean isBeforeJellyBean() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
	}
}
