/*
 * Shared names for the survey and notification download: the default service base URL, the remote
 * and cached file names, and the SharedPreferences file and key names.
 */
package com.galdaro.mas.android.library.v3.notificationpreference;

public final class Constant {

	public static final String MAS_SURVEYS_URL = "http://service.example/APPPREFS";
	public static final String MAS_SURVEY_TYPE_NOTIFICATION_PUSH = "notification_pref";
	public static final String MAS_SURVEYS_FILE = "surveys.json";
	public static final String MAS_NOTIFICATION_URL = "http://service.example/devicerequest/notificationparameters/";
	/**
	 * Name of the cached notifications file in the app files directory. NotificationCalls writes
	 * it and MASPreferences reads it back.
	 */
	public static final String MAS_NOTIFICATION_FILE = "notifications.json";

	public static final String SHARED_PREF_NAME = "galdaro";
	public static final String SP_HAS_NOTIFICATION_PUSH = "sp_has_notification_push";
	public static final String SP_SURVEY = "sp_survey";
	
	public static final String SP_LAST_MODIFIED = "sp_last_modified";
	public static final String URL_BASE_KEY = "urlBaseKey";
	
	public enum MasSurveyTypes{
		
		NOTIFICATION_PUSH(MAS_SURVEY_TYPE_NOTIFICATION_PUSH);
		
		MasSurveyTypes(String val){
			this.value = val;
		}
		
		private String value;
		
	}
}
