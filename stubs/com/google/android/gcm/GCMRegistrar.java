/*
 * Stand-in for GCMRegistrar of Google's retired GCM client library (gcm.jar, not on Maven
 * Central). Nothing goes over the network: register makes a registration id on the device (kept
 * per sender id, so it stays the same) and hands it back as the real service would, through a
 * com.google.android.c2dm.intent.REGISTRATION broadcast to this app, which its
 * GCMBroadcastReceiver passes to the GCM intent service (onRegistered).
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES_NAME = "com.google.android.gcm";
	private static final String ID_KEY_PREFIX = "regId.";

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		String senders = android.text.TextUtils.join(",", senderIds);
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String registrationId = preferences.getString(ID_KEY_PREFIX + senders, null);
		if (registrationId == null) {
			registrationId = "local-" + UUID.randomUUID().toString();
			preferences.edit().putString(ID_KEY_PREFIX + senders, registrationId).commit();
		}

		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
		context.sendBroadcast(intent);
	}
}
