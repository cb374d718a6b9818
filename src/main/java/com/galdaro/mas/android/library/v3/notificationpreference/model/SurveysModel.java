/*
 * Reads one survey entry from a JSON object into immutable fields and parses its last-modified
 * text into a Date. Only published is optional; every other key must be present, or JSONException
 * is thrown.
 */
package com.galdaro.mas.android.library.v3.notificationpreference.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One survey of surveys.json, e.g.
 * {"survey": "7", "type": "notification_pref", "published": true,
 *  "last_modified": "01-03-2015 10:00:00 +0000", "file": "notification_pref_7.json"}.
 * file is relative to the app's surveys folder (where surveys.json is).
 */
public class SurveysModel {

	/**
	 * Z reads a numeric zone offset such as +0000.
	 */
	public static final String DATE_FORMAT = "dd-MM-yyyy HH:mm:ss Z";

	private final String survey;
	private final String type;
	private final boolean published;
	private final Date lastModified;
	private final String filePath;

	public SurveysModel(JSONObject json) throws JSONException, ParseException {
		survey = json.getString("survey");
		type = json.getString("type");
		// A missing or non-boolean published value counts as not published.
		published = json.optBoolean("published", false);
		// Locale.US fixes the parsing rules whatever the device locale. Text that does not match
		// DATE_FORMAT, e.g. 2015-03-01, throws ParseException.
		lastModified = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(json.getString("last_modified"));
		filePath = json.getString("file");
	}

	public String getSurvey() {
		return survey;
	}

	public String getType() {
		return type;
	}

	public boolean isPublished() {
		return published;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public String getFilePath() {
		return filePath;
	}
}
