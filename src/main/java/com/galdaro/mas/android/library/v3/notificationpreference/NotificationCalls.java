/*
 * Performs the two blocking HTTP GETs behind MASPreferences. The first fetches the survey list at
 * the base URL plus surveys.json. The second fetches the notification groups file named by a
 * survey and also writes it to the cache file. Both return null on a non-2xx status or on I/O,
 * parse or JSON failures, so callers treat null as a failed request. One client with 5-second
 * timeouts is created per instance and reused for every call.
 */
package com.galdaro.mas.android.library.v3.notificationpreference;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.galdaro.mas.android.library.v3.notificationpreference.model.NotificationGroupsModel;
import com.galdaro.mas.android.library.v3.notificationpreference.model.SurveysListModel;
import com.galdaro.mas.android.library.v3.notificationpreference.model.SurveysModel;

import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;

/**
 * HTTP calls for surveys and notification preferences
 * 
 */
class NotificationCalls {

	private static final String LOG_TAG = "Calls";
	/**
	 * Given in milliseconds and applied both to connecting and to each socket read.
	 */
	private static final int TIMEOUT = 5000;

	private HttpClient httpClient;

	public NotificationCalls() {
		this.httpClient = createHttpClient();
	}

	public SurveysListModel surveysCall(String urlBase) {
		// Generate json from calls
		SurveysListModel modelList = null;
		try {
			// Get Surveys
			HttpResponse surveysResponse = makeGetCall(httpClient, urlBase
					+ Constant.MAS_SURVEYS_FILE);
			if (!isOKResponse(surveysResponse.getStatusLine())) {
				Log.i(LOG_TAG, "Survey request Http code response: "
						+ surveysResponse.getStatusLine().getStatusCode());
			} else {
				// The body is parsed into SurveysListModel, and a JSONException there also yields
				// null.
				modelList = new SurveysListModel(Utils
						.getResponseBody(surveysResponse.getEntity()
								.getContent()));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return modelList;
	}

	public NotificationGroupsModel notificationsCall(String url,
			String path, SurveysModel survey) {
		try {
			// Get notifications
			HttpResponse notificationResponse = makeGetCall(httpClient, url + survey.getFilePath());
			if (!isOKResponse(notificationResponse.getStatusLine())) {
				Log.i(LOG_TAG, "Notification request Http code response: "
						+ notificationResponse.getStatusLine().getStatusCode());
				return null;
			}
			String notificationGroupsJson = Utils
					.getResponseBody(notificationResponse.getEntity()
							.getContent());
			// Save file
			saveToDisk(notificationGroupsJson, path);

			return new NotificationGroupsModel(notificationGroupsJson);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return null;
	}

	// Always marks notification push as disabled
	public void checkIfNotificationEnable(Context context) {
		boolean enable = false;
		NotificationPreferencesWrapper.setHasNotificationPush(context, enable);
	}

	/*
	 * PRIVATE METHODS
	 */

	private boolean isOKResponse(StatusLine statusLine) {
		// Accepts 200 through 299. Any other code, such as 304 or 404, counts as a failure and is
		// only logged.
		return 199 < statusLine.getStatusCode()
				&& statusLine.getStatusCode() < 300;
	}

	private void saveToDisk(String content, String path) throws IOException {
		// FileWriter replaces any existing file of that name in path.
		FileWriter appFile = new FileWriter(path + "/"
				+ Constant.MAS_NOTIFICATION_FILE);
		appFile.write(content);
		appFile.close();
	}

	private HttpClient createHttpClient() {

		// The AndroidHttpClient is given an empty user-agent string.
		AndroidHttpClient httpClient = AndroidHttpClient
				.newInstance("");
		// Set connection timeout
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);

		return httpClient;
	}

	private HttpResponse makeGetCall(HttpClient httpClient, String url)
			throws IOException {
		HttpGet httpGet;
			httpGet = new HttpGet(url);
		// execute blocks until the response arrives or a timeout hits, so these calls cannot run
		// on the Android main thread.
		return httpClient.execute(httpGet);
	}

}
