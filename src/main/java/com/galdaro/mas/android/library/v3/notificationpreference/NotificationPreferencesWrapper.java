/*
 * Reads and writes three notification-preference values in one private SharedPreferences file, and
 * each method takes a Context to open it. Writers use commit, so the value is written when they
 * return; its boolean result is dropped. The last-modified date is stored as text, so
 * saveLastModified and getLastModified must be given the same pattern.
 */
package com.galdaro.mas.android.library.v3.notificationpreference;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The notification preferences state kept in SharedPreferences (Constant.SHARED_PREF_NAME): whether
 * the app has published notification preferences, the survey id of the groups last downloaded and
 * their last-modified date.
 */
public class NotificationPreferencesWrapper {

	/**
	 * The preferences are opened on every call, so the class holds no Context.
	 */
	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(Constant.SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void setHasNotificationPush(Context context, boolean hasNotificationPush) {
		preferences(context).edit().putBoolean(Constant.SP_HAS_NOTIFICATION_PUSH, hasNotificationPush).commit();
	}

	public static boolean hasNotificationPush(Context context) {
		// False until setHasNotificationPush has stored a value.
		return preferences(context).getBoolean(Constant.SP_HAS_NOTIFICATION_PUSH, false);
	}

	public static void saveSurveyPush(Context context, String survey) {
		preferences(context).edit().putString(Constant.SP_SURVEY, survey).commit();
	}

	/**
	 * The survey id last saved; null when none.
	 */
	public static String getSurveyPush(Context context) {
		return preferences(context).getString(Constant.SP_SURVEY, null);
	}

	/**
	 * Stores the date as text in the given SimpleDateFormat pattern.
	 */
	public static void saveLastModified(Context context, Date lastModified, String format) {
		// A new SimpleDateFormat is made per call because instances are not thread-safe; Locale.US
		// keeps month and day names the same whatever the device locale.
		preferences(context).edit()
				.putString(Constant.SP_LAST_MODIFIED, new SimpleDateFormat(format, Locale.US).format(lastModified))
				.commit();
	}

	/**
	 * The stored date read with the given pattern; null when none is stored or it does not parse.
	 */
	public static Date getLastModified(Context context, String format) {
		String value = preferences(context).getString(Constant.SP_LAST_MODIFIED, null);
		if (value == null) {
			return null;
		}
		try {
			// Text that does not fit the pattern, such as text saved with another pattern, gives
			// null rather than an error.
			return new SimpleDateFormat(format, Locale.US).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}
}
