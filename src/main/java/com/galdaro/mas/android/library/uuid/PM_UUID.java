/*
 * Keeps one random device id per app install in its own preferences file. init must run before
 * getUUID; the first init writes the id, and later ones read it back.
 */
package com.galdaro.mas.android.library.uuid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device id the library sends in every events header: a random UUID made on first use and
 * kept in the app's preferences.
 */
public class PM_UUID {

	private static final String PREFERENCES_NAME = "com.galdaro.mas.android.library.uuid";
	private static final String UUID_KEY = "deviceUUID";

	private static String uuid;

	/**
	 * Loads the id of this context's app, creating it the first time.
	 */
	public static synchronized void init(Context context) {
		SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String value = preferences.getString(UUID_KEY, null);
		if (value == null) {
			value = UUID.randomUUID().toString();
			// commit writes the id before it is used, so a crash right after still leaves the same
			// id for next time.
			preferences.edit().putString(UUID_KEY, value).commit();
		}
		uuid = value;
	}

	/**
	 * Null until init has been called.
	 */
	public static synchronized String getUUID() {
		return uuid;
	}
}
