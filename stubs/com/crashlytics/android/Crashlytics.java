/*
 * Stands in for the Crashlytics crash reporter (com.crashlytics.android.Crashlytics), which is not
 * served by Maven Central. Plain stand-in: nothing is collected or sent, so start does nothing.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	private Crashlytics() {
	}

	public static void start(Context context) {
	}
}
