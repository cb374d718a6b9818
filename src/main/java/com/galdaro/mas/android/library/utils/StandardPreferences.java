/*
 * Static wrapper over one private SharedPreferences file for long values, written synchronously.
 */
package com.galdaro.mas.android.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own key-value store. MASClient.init calls init before anything reads or writes it.
 */
public class StandardPreferences {

	private static final String PREFERENCES_NAME = "com.galdaro.mas.android.library.preferences";

	/**
	 * Stays null until init, so any get or put before init throws NullPointerException.
	 */
	private static SharedPreferences preferences;

	public static void init(Context context) {
		// Takes the application context, so no Activity is kept alive by the static field.
		preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static void putLongValue(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	/**
	 * Never null: a key that was never written gives 0.
	 */
	public static long getLongValue(String key) {
		return preferences.getLong(key, 0L);
	}
}
