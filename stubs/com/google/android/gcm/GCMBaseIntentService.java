/*
 * Stand-in for GCMBaseIntentService of Google's retired GCM client library (gcm.jar, not on Maven
 * Central). A plain IntentService written from this project's calls: an intent with action
 * com.google.android.c2dm.intent.RECEIVE calls onMessage; one with action
 * com.google.android.c2dm.intent.REGISTRATION calls onRegistered (extra registration_id),
 * onUnregistered (extra unregistered) or onError (extra error). No wake lock, no retries.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
			// Every RECEIVE intent reaches onMessage here. The library's service passed one whose
			// message_type extra is deleted_messages to onDeletedMessages, which this stub lacks.
			onMessage(context, intent);
		} else if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (registrationId != null) {
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				onUnregistered(context, unregistered);
			} else if (error != null) {
				onError(context, error);
			}
		}
	}

	/**
	 * Starts the service className of this app with the intent (GCMBroadcastReceiver).
	 */
	static void runIntentInService(Context context, Intent intent, String className) {
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClassName(context, className);
		context.startService(serviceIntent);
	}
}
