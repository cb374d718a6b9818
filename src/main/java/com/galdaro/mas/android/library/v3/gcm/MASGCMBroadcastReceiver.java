/*
 * Points GCM's receiver at this package's GCMIntentService by returning that class's fully
 * qualified name.
 */
package com.galdaro.mas.android.library.v3.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * The GCM receiver of the library: GCM's stock receiver starts <app package>.GCMIntentService,
 * while the library's service lives in this package.
 */
public class MASGCMBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}
}
