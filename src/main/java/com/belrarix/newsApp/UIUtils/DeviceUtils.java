/*
 * Returns the current display size in pixels, height or width, taken from the context's resource
 * DisplayMetrics.
 */
package com.belrarix.newsApp.UIUtils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtils {

	public static int getScreenHeight(Context context) {
		DisplayMetrics d = context.getResources().getDisplayMetrics();
		return d.heightPixels;
	}
	
	public static int getScreenWidth(Context context) {
		DisplayMetrics d = context.getResources().getDisplayMetrics();
		return d.widthPixels;
	}
}
