/*
 * Stand-in for GCMBroadcastReceiver of Google's retired GCM client library (gcm.jar, not on Maven
 * Central). Declared in the manifest for the actions com.google.android.c2dm.intent.RECEIVE and
 * com.google.android.c2dm.intent.REGISTRATION, it starts the app's GCM intent service with the
 * intent. The service is <package>.GCMIntentService unless a subclass overrides
 * getGCMIntentServiceClassName.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The library's receiver then also set the broadcast result to RESULT_OK; this stub does
		// not.
		GCMBaseIntentService.runIntentInService(context, intent, getGCMIntentServiceClassName(context));
	}

	/**
	 * Fully qualified name of the service that handles the intents.
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
