/*
 * Downloads notification-preference groups for the app, caches them, and remembers which
 * notification ids the user selected or deselected. The survey list is fetched from a per-package
 * base URL. When the list has a published notification survey newer than the stored timestamp, the
 * groups file is downloaded and saved; otherwise the cached file is read. Selected and unselected
 * ids are stored in SharedPreferences as slash-joined strings and compared with the current ids to
 * find persisted and new ones. save also reports the selection as an event.
 */
package com.galdaro.mas.android.library.v3.notificationpreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.model.IMASEvent;
import com.galdaro.mas.android.library.v3.model.MASEvent;
import com.galdaro.mas.android.library.v3.notificationpreference.model.NotificationGroupsModel;
import com.galdaro.mas.android.library.v3.notificationpreference.model.SurveysListModel;
import com.galdaro.mas.android.library.v3.notificationpreference.model.SurveysModel;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

public class MASPreferences {
	private static final String LOG_TAG = MASPreferences.class.getSimpleName();
	private static final String SELECTED_PREFERENCE_KEY = "pushNotification";
	private static final String UNSELECTED_PREFERENCE_KEY = "unsetlectedPushNotifications";
	/**
	 * Ids must not contain this separator, since reading the stored value splits on it.
	 */
	private static final String SEPARATOR = "/";
	private Context context;
	private final String APP_FILE_DIR;
	private String URL_BASE;
	private SharedPreferences preferences;
	private NotificationCalls calls;

	MASPreferences(Context context) {
		this(context, Constant.MAS_SURVEYS_URL, Utils.getAppPackageName(context));
	}
	MASPreferences(Context context, String url, String packageName) {
		this.context = context;
		this.calls = new NotificationCalls();
		this.preferences = context.getSharedPreferences(Constant.SHARED_PREF_NAME, Context.MODE_PRIVATE);
		this.APP_FILE_DIR = context.getFilesDir().getAbsolutePath();

		// For example, url "h/x" becomes "h/x/" before the package path is appended.
		if (!url.endsWith("/")) {//Guarantee that the string ends with a closing slash
			url += "/";
		}
		Log.i(LOG_TAG, url);
		// URL_BASE is fixed here; every survey and notification request made by this instance is
		// built from it.
		this.URL_BASE = makeSurveyURL(url, packageName);
		Log.i(LOG_TAG, URL_BASE);
	}

	public static MASPreferences init(Context context) {
		return new MASPreferences(context);
	}

	public static MASPreferences init(Context context, String url,
			String packageName) {
		return new MASPreferences(context, url, packageName);
	}

	/**
	 * Create an instance of {@link NotificationsFragment}
	 */
	public NotificationsFragment newFragmentInstance() {
		return new NotificationsFragment();
	}

	/**
	 * Create an instance of {@link NotificationsFragment} with preference layout
	 */
	public NotificationsFragment newFragmentInstance(int custom_preference_group) {
		return NotificationsFragment.newInstance(custom_preference_group);
	}

	/**
	 * Create an instance of {@link NotificationsFragmentSupport}
	 */
	public NotificationsFragmentSupport newSupportFragmentInstance() {
		return new NotificationsFragmentSupport();
	}

	/**
	 * Create an instance of {@link NotificationsFragmentSupport} with preference layout
	 */
	public NotificationsFragmentSupport newSupportFragmentInstance(
			int custom_preference_group) {
		return NotificationsFragmentSupport
				.newInstance(custom_preference_group);
	}

	private void persistSelectedStringSet(Set<String> setValue) {
		persistStringSet(SELECTED_PREFERENCE_KEY, setValue);
	}

	private void persistUnSelectedStringSet(Set<String> setValue) {
		persistStringSet(UNSELECTED_PREFERENCE_KEY, setValue);
	}

	private void persistStringSet(String PREFERENCE_KEY, Set<String> setValue) {
		String value = "";
		for (String id : setValue) {
			// A set {a, b} is stored as "a/b/" in set iteration order, and an empty set becomes
			// the empty string.
			value += id + SEPARATOR;
		}
		if (!value.equals(getPersistedString(PREFERENCE_KEY))) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREFERENCE_KEY, value);
			// commit writes synchronously, so the calling thread blocks until the preferences are
			// on disk.
			editor.commit();
		}
	}

	public void save(Set<String> notificationsSelected,
			Set<String> notificationsUnSelected) {
		persistSelectedStringSet(notificationsSelected);
		persistUnSelectedStringSet(notificationsUnSelected);
		// The event carries the stored survey id and the selected ids joined with commas in set
		// order, so {a, b} gives "a,b".
		IMASEvent ev = MASEvent
				.newInstance(IMASEvent.EventConstants.EVENT_PUSH_NOTIFICATION, true, new String[] { "survey", "oia" })
				.addExtraParameter(
						"survey",
						String.valueOf(NotificationPreferencesWrapper
								.getSurveyPush(context)))
				.addExtraParameter("oia", Utils.toString(notificationsSelected, ","));
		MASClient.MAS().sendUniqueEvent(ev);
	}

	public NotificationGroupsModel downloadNotifications() {
		NotificationGroupsModel gsModel = null;

		if (Utils.isConnected(context)) {
			SurveysListModel surveysModel = calls.surveysCall(URL_BASE);
			if (surveysModel != null && surveysModel.getNotificationPrefPublished() != null) {
				SurveysModel sModel = surveysModel.getNotificationPrefPublished();
				// Only a survey modified strictly later than the stored timestamp triggers a
				// download. The timestamp and survey id are saved only when the download parsed
				// and has grouped categories, so a failed download is tried again next time.
				if (wasNotificationPrefUpdated(sModel.getLastModified())) {
					gsModel = calls.notificationsCall(URL_BASE, APP_FILE_DIR, sModel);
					// It validate notifications
					if (gsModel != null && !gsModel.getCategoriesGrouped().isEmpty()) {
						// It save notification
						NotificationPreferencesWrapper.saveSurveyPush(context, sModel.getSurvey());
						NotificationPreferencesWrapper.saveLastModified(context, sModel.getLastModified(), "dd-MM-yyyy HH:mm:ss Z");
					}
				}
			}

			// Tratamiento de errores
			// - Error de conexion con WS de la encuesta. Leer de cache
			// - NO exsiste encuesta. siginificando que el module no está
			// publicado
			if (gsModel == null && (surveysModel == null || surveysModel.getNotificationPrefPublished() != null)) {
				// Falls back to the cache when the download failed, when it was skipped as
				// unchanged, or when the survey list request failed. When the list arrived without
				// a published survey, null is returned.
				gsModel = readNotificationsFile();
			}
		} else {
			// Without a connection, the cached file is used as it is.
			gsModel = readNotificationsFile();
		}
		if (gsModel != null) {
			// Example: with current ids {a, b, c}, selected {a, x} and unselected {b}, the
			// persisted ids are {a}. The new ids are those in neither stored set, here {c}. Both
			// results are passed to setNotificationPersisted, in this order.
			Set<String> notificationsPersisted = intersect(getPersistedSelectedString(), gsModel.getAllSurveysId());
			gsModel.setNotificationPersisted(notificationsPersisted);
			Set<String> newNotifications = substract(gsModel.getAllSurveysId(), intersect(union(getPersistedSelectedString(), getPersistedUnSelectedString()), gsModel.getAllSurveysId()));
			gsModel.setNotificationPersisted(newNotifications);
		}

		return gsModel;
	}

	public boolean isNotificationEnabled(boolean updateFromServer) {
		boolean hasNotifications = false;
		if (updateFromServer) {
			SurveysListModel surveysModel = calls.surveysCall(URL_BASE);
			// A null response returns the cached flag unchanged. Otherwise the flag is recomputed
			// and stored, and the survey id is stored only when a published survey exists.
			if (surveysModel == null) {
				// The request failed: the state known so far stays
				return NotificationPreferencesWrapper.hasNotificationPush(context);
			}
			hasNotifications = (surveysModel != null && surveysModel.getNotificationPrefPublished() != null) ? true
					: false;
			NotificationPreferencesWrapper.setHasNotificationPush(context,
					hasNotifications);
			if (hasNotifications) {
				String surveyPush = surveysModel.getNotificationPrefPublished()
						.getSurvey();
				NotificationPreferencesWrapper.saveSurveyPush(context,
						surveyPush);
			}
		} else {
			hasNotifications = NotificationPreferencesWrapper
					.hasNotificationPush(context);
		}

		return hasNotifications;
	}

	public String makeSurveyURL(String urlBase, String packageName) {
		String packUrl = packageName;
		// Example: base "u/" and package "com.demo.appTest" give "u/Android/com.demo.app/". The
		// cut is made at the first occurrence of Test.
		if (packageName.endsWith("Test")) {
			packUrl = packageName.substring(0, packageName.indexOf("Test"));
		}
		return urlBase + "Android/" + packUrl + "/";
	}

	private Set<String> getPersistedSelectedString() {
		return getPersistedString(SELECTED_PREFERENCE_KEY);
	}

	private Set<String> getPersistedUnSelectedString() {
		return getPersistedString(UNSELECTED_PREFERENCE_KEY);
	}

	private Set<String> getPersistedString(String PREFERENCE_KEY) {
		String value = preferences.getString(PREFERENCE_KEY, null);
		Set<String> setString = new HashSet<String>();
		// A missing or empty stored value yields an empty set. split drops the trailing empty
		// piece left by the final separator.
		if (!TextUtils.isEmpty(value)) {
			String[] valueSplited =	value.split(SEPARATOR);
			for(int i = 0 ; i < valueSplited.length ; i ++){
				setString.add(valueSplited[i]);
			}
		}
		return setString;
	}

	private Set<String> intersect(Set<String> a, Set<String> b) {
		Set<String> res = new HashSet<String>();

		for (String survey : a) {
			if (b.contains(survey)) {
				res.add(survey);
			}
		}

		return res;
	}

	private Set<String> union(Set<String> a, Set<String> b) {
		Set<String> res = new HashSet<String>();

		for (String survey : a) {
			// The result contains every element of either set; elements of a that are also in b
			// are added by the second loop.
			if (!b.contains(survey)) {
				res.add(survey);
			}
		}
		for (String survey : b) {
			res.add(survey);
		}

		return res;
	}

	/**
	 * Returns the elements of a that are not in b, as a new set; neither input is changed.
	 */
	private Set<String> substract(Set<String> a, Set<String> b) {
		Set<String> res = new HashSet<String>();

		for (String survey : a) {
			if (!b.contains(survey)) {
				res.add(survey);
			}
		}

		return res;
	}

	/**
	 * Logic to determine if an object was modified in The server or not
	 * 
	 * @param lastModified
	 */
	private boolean wasNotificationPrefUpdated(Date lastModified) {
		Date savedLastModified = NotificationPreferencesWrapper.getLastModified(context, "dd-MM-yyyy HH:mm:ss Z");
		// True when no timestamp is stored yet or the server time is strictly later. An equal
		// timestamp counts as unchanged.
		return savedLastModified == null || lastModified.compareTo(savedLastModified) > 0;
	}

	/**
	 * Read Notification Model from disk
	 */
	private NotificationGroupsModel readNotificationsFile() {
		// Reads the same file that NotificationCalls.notificationsCall writes. A missing file or
		// bad JSON is logged and gives null.
		String appDir = APP_FILE_DIR + "/" + Constant.MAS_NOTIFICATION_FILE;
		try {
			String notificationFile = Utils.getStringFromFile(appDir);
			return new NotificationGroupsModel(notificationFile);
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage());
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
		return null;
	}
}
