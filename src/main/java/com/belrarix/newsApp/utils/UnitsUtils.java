/*
 * Converts density-independent sizes to pixels for layout code.
 */
package com.belrarix.newsApp.utils;

import android.content.Context;
import android.util.TypedValue;

public class UnitsUtils {

	/**
	 * Converts dp to pixels with the display density of context, as AdWebView does for the banner
	 * height. For example 48 dp at density 2.0 gives 96 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		// The result is not rounded: 33 dp at density 1.5 gives 49.5 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
