/*
 * Parses two optional JSON documents, web and app, and looks up per-name entries in their "video"
 * arrays. Each public lookup asks the web document first and falls back to the app one only when
 * the first gives null. A null input string leaves its document unset, and lookups skip it.
 */
package com.belrarix.newsApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigJson {

	private JSONObject appSettings;
	private JSONObject webSettings;

	public static ConfigJson init(String webData, String appData) throws JSONException {
		return new ConfigJson(webData, appData);
	}

	private ConfigJson(String webData, String appData) throws JSONException {
		if (appData != null) {
			appSettings = new JSONObject(appData);
		}

		if (webData != null) {
			webSettings = new JSONObject(webData);
		}
	}

	public String getRegexForName(String name) {
		String inResult = getRegexForName(webSettings, name, "regex");
		if (inResult == null) {
			inResult = getRegexForName(appSettings, name, "regex");
		}

		return inResult;
	}

	public String getRegexUrlForName(String name) {
		String inResult = getRegexForName(webSettings, name, "regexUrl");
		if (inResult == null) {
			inResult = getRegexForName(appSettings, name, "regexUrl");
		}

		return inResult;
	}

	/**
	 * Scans every entry, so with duplicate names (compared case-insensitively) the last match
	 * wins. Any JSONException, such as a missing "video" array or an entry without "name" or the
	 * key, ends the scan and keeps what was found before it.
	 */
	private String getRegexForName(JSONObject inObject, String name, String key) {

		String inResult = null;
		if (inObject == null) {
			return inResult;
		}

		try {
			JSONArray videoArray = inObject.getJSONArray("video");
			int size = videoArray.length();
			for (int index = 0; index < size; index++) {
				JSONObject video = videoArray.getJSONObject(index);
				if (name.equalsIgnoreCase(video.getString("name")))
					inResult = video.getString(key);
			}

		} catch (JSONException e) {
		}

		return inResult;
	}

	public String getThumbnailFornName(String name) {
		String inResult = getRegexForName(webSettings, name, "thumbnail");

		if (inResult == null) {
			inResult = getRegexForName(appSettings, name, "thumbnail");
		}

		// Applied after the fallback, so a literal "null" in the web document hides any app
		// thumbnail.
		if ("null".equalsIgnoreCase(inResult)) {
			inResult = null;
		}

		return inResult;
	}
}
