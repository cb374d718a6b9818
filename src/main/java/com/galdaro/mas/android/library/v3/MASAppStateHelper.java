/*
 * Turns app foreground, background and activity-start events into MAS events and notification
 * handling. On foreground it sends an activate event and keeps a single timed deactivate event in
 * the client's lazy store. If the app returns within EXPIRED_TIME_SESSION the stored event is
 * resumed; otherwise it is finished and sent, and a new one is stored. On background it records
 * the time and pauses that event. An activity started from a notification gets the notification
 * built off the main thread, with its parameters optionally fetched over HTTP.
 */
package com.galdaro.mas.android.library.v3;

import android.app.Activity;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;

import com.galdaro.mas.android.library.utils.PMAppStateUtil;
import com.galdaro.mas.android.library.utils.StandardPreferences;
import com.galdaro.mas.android.library.v3.model.IMASEvent;
import com.galdaro.mas.android.library.v3.model.MASEvent;
import com.galdaro.mas.android.library.v3.model.notification.MASNotification;
import com.galdaro.mas.android.library.v3.model.notification.MASNotificationHandleListener;
import com.galdaro.mas.android.library.v3.notificationpreference.Utils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * MAS AppState class helper. Sends the app active and deactivate events when the app enters the foreground or the background.
 *
 */
public class MASAppStateHelper implements PMAppStateUtil.OnAppStateChangedListener, IMASEvent.EventConstants{
	/**
	 * Milliseconds. A background gap of more than 15 seconds starts a new session.
	 */
	private static final long EXPIRED_TIME_SESSION = 15000;
	public static final String MAS_LAST_DATE_ACTIVE = "kMASLastDateActive";
	public static final String FROM_NOTIFICATION = "fromNot";
	public static final String NOTIFICATION_BUNDLE_KEY = "MAS_NOTIFICATION";
	public static final String NOTIFICATION_SENDER_ID = "notSenderId";
	public static final String NOTIFICATION_PARAM_FILE = "notificationParamFile";
	private static final String MAS_DEACTIVATE_UNIQUE = "deactivateunique";
	/**
	 * Intent extra key for the from-notification flag. The second constructor replaces it, but the
	 * bundle and sender id keys stay fixed.
	 */
	private String mNotKey = FROM_NOTIFICATION;

	
	private MASClient mClient; 
	
	private String mNotSenderIdKey = NOTIFICATION_SENDER_ID;
	
	private String mLastSectionEventKey = "";

	/** Timeout (in ms) we specify for each http request */
	private static final int TIMEOUT = 5000;
	
	public MASAppStateHelper(MASClient client){
		mClient = client;
	}
	
	public MASAppStateHelper(MASClient client, String notificationKey){
		mClient = client;
		mNotKey = notificationKey;
	}
	@Override
	public void appEnterBackground() {
		pauseAppDeactivate();	
	}

	@Override
	public void appEnterForeground(Activity activity) {
		boolean fromNotification = activity.getIntent().getBooleanExtra(mNotKey, false);
		Bundle notificationBundle = activity.getIntent().getParcelableExtra(NOTIFICATION_BUNDLE_KEY);
		// Defaults to 0 when absent, and is only sent when a notification bundle is present.
		int senderId = activity.getIntent().getIntExtra(NOTIFICATION_SENDER_ID, 0);

		IMASEvent appActive = MASEvent.newInstance(EVENT_ID_APP_ACTIVATE, true, new String[]{FROM_NOTIFICATION, NOTIFICATION_SENDER_ID});
		appActive.addExtraParameter(FROM_NOTIFICATION, (fromNotification ? "1" : "0"));
		
		if(notificationBundle != null){
			appActive.addExtraParameter(NOTIFICATION_SENDER_ID, senderId);
		}
		
		mClient.sendEvent(appActive);
		
		// Example: backgrounded at 100000 ms and foregrounded at 120000 ms, the expiry of 115000
		// is past, so the old deactivate event is sent and a fresh one stored. At 110000 ms the
		// stored event resumes instead.
		if(mClient.hasEventLazy(MAS_DEACTIVATE_UNIQUE)){
			if(newSession()){
				sendAppDeactivate();
				MASClientHelper.startNewReadSection();
				createDeactivateEvent(fromNotification);
			}else{
				mClient.getEventLazy(MAS_DEACTIVATE_UNIQUE).resume();
				MASClientHelper.resumeReadSection();
			}
		}else{
			// No stored deactivate event exists yet, as on the first foreground, so one is started
			// now.
			createDeactivateEvent(fromNotification);
		}
	}
	@Override
	public void onActivityStarted(final Activity activity) {
		boolean fromNotification = activity.getIntent().getBooleanExtra(mNotKey, false);
		
		if(fromNotification){
			final Bundle notificationBundle = activity.getIntent().getParcelableExtra(NOTIFICATION_BUNDLE_KEY);
			// Extras are removed so that later reads of this intent, such as another start of the
			// same activity, do not handle the notification again.
			activity.getIntent().removeExtra(NOTIFICATION_BUNDLE_KEY);
			activity.getIntent().removeExtra(mNotKey);
			// Runs off the main thread because the parameter fetch is a blocking network call.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						final MASNotification notification;
						JSONObject jObj = new JSONObject(notificationBundle.getString("p"));
						// When key f of the payload under p equals 1, the parameters are fetched
						// using the id under n and stored under v before the notification is
						// built.
						if(jObj.has("f") && jObj.getInt("f") == 1){
								//Fetch the notification parameters from the web service
								//before creating the notification
								final HttpClient httpClient = createHttpClient();
		
								final HttpResponse getResp = makeGetCall(httpClient, "https://mas.example/devicerequest/notificationparameters/" + jObj.getInt("n"));
		
								// A non-2xx status ends the thread silently, so no notification is
								// built or shown.
								if (!isOKResponse(getResp.getStatusLine())) {
									return;
		
								}

								jObj.put("v", Utils.getResponseBody(getResp.getEntity().getContent()));
								notificationBundle.putString("p", jObj.toString());
								notification = MASNotification.createNewNotification(notificationBundle);
						}else{
							notification = MASNotification.createNewNotification(notificationBundle);
						}
						
						
						// The activity's method and the default action run on the UI thread.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								try {
									// let the activity handle the notification if it declares handleMASNotification
									Method method = activity.getClass().getMethod("handleMASNotification", MASNotification.class, MASNotificationHandleListener.class);
									method.invoke(activity, notification, new MASNotificationHandleListener() {
										@Override
										public void onNotificationHandled(boolean handled) {
											if(!handled){
												notification.performDefaultAction(activity);
											}
										}
									});
								} catch (NoSuchMethodException e) {
									notification.performDefaultAction(activity);
								} catch (InvocationTargetException e) {
									// Failures inside the activity's method are only printed, and
									// no default action follows.
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								}
							}
						});
						
					} catch (Exception e) {
						// Any failure while building is only printed and the notification is
						// dropped. This includes a malformed payload, a missing bundle or an I/O
						// error.
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}
	
	}
	
	
	public void pauseAppDeactivate(){
		Date date = new Date();
		// Saved first so that newSession can compare the next foreground against this moment.
		StandardPreferences.putLongValue(MAS_LAST_DATE_ACTIVE, date.getTime());
		if(mClient.hasEventLazy(MAS_DEACTIVATE_UNIQUE)){
			IMASEvent deactivate = mClient.getEventLazy(MAS_DEACTIVATE_UNIQUE);
			deactivate.setDate(date.getTime());
			deactivate.pause();
		}
		// Events in the kReadSection group are paused together with the deactivate event.
		MASClientHelper.pauseGroupEvents("kReadSection");
	}
	
	public void sendAppDeactivate(){
		if(mClient.hasEventLazy(MAS_DEACTIVATE_UNIQUE)){
			IMASEvent deactivate = mClient.popEventLazy(MAS_DEACTIVATE_UNIQUE);
			// Sent through the MASClient.MAS() instance rather than mClient, and finish() supplies
			// the event actually sent.
			if(deactivate != null)MASClient.MAS().sendEvent(deactivate.finish());
		}
	}
	
	private boolean newSession(){
		Long lastTimeActive = StandardPreferences.getLongValue(MAS_LAST_DATE_ACTIVE);
		Long expiredTimeActive = lastTimeActive + EXPIRED_TIME_SESSION;
		
		Date lastDateActive = new Date(expiredTimeActive);
		
		return lastDateActive.before(new Date());
	}
	
	
	/**
	 * Pushing under the fixed key replaces any saved deactivate event, so at most one is stored.
	 */
	private void createDeactivateEvent(boolean fromNotification){
		IMASEvent event = MASEvent.newInstance(EVENT_ID_APP_DEACTIVATE, true, new String[]{"timespan", FROM_NOTIFICATION});
		event.start();
		event.addExtraParameter(FROM_NOTIFICATION, (fromNotification ? "1" : "0"));
		mClient.pushEventLazy(MAS_DEACTIVATE_UNIQUE, event);
	}
	
	private HttpClient createHttpClient() {
		final AndroidHttpClient httpClient = AndroidHttpClient.newInstance("");
		final HttpParams httpParams = httpClient.getParams();
		// Both connecting and reading wait at most TIMEOUT, 5 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
		return httpClient;
	}

	private HttpResponse makeGetCall(final HttpClient httpClient, final String url) throws IOException {
		final HttpGet httpGet = new HttpGet(url);
		return httpClient.execute(httpGet);
	}
	
	private boolean isOKResponse(final StatusLine statusLine) {
		// Accepts status codes 200 through 299 inclusive.
		return 199 < statusLine.getStatusCode() && statusLine.getStatusCode() < 300;
	}
}
