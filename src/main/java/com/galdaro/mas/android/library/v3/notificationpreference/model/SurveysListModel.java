/*
 * Parses a surveys list JSON into SurveysModel entries in array order and picks out the one
 * published survey of the notification preferences type. Exceptions from SurveysModel pass
 * through, so one malformed entry makes the whole constructor throw.
 */
package com.galdaro.mas.android.library.v3.notificationpreference.model;

import com.galdaro.mas.android.library.v3.notificationpreference.Constant;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * surveys.json of the preferences server: {"surveys": [ survey, ... ]} (see SurveysModel).
 */
public class SurveysListModel {

	private final List<SurveysModel> surveys = new ArrayList<SurveysModel>();

	public SurveysListModel(String json) throws JSONException, ParseException {
		JSONArray array = new JSONObject(json).getJSONArray("surveys");
		for (int i = 0; i < array.length(); i++) {
			surveys.add(new SurveysModel(array.getJSONObject(i)));
		}
	}

	/**
	 * The published survey of the notification preferences type; null when there is none.
	 */
	public SurveysModel getNotificationPrefPublished() {
		for (SurveysModel survey : surveys) {
			// The first match in array order wins, and any later published survey of the same type
			// is ignored.
			if (Constant.MAS_SURVEY_TYPE_NOTIFICATION_PUSH.equals(survey.getType()) && survey.isPublished()) {
				return survey;
			}
		}
		return null;
	}
}
