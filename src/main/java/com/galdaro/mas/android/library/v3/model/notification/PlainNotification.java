/*
 * A notification with no fields beyond the shared ones: it adds nothing to the parcel and has no
 * default action.
 */
package com.galdaro.mas.android.library.v3.model.notification;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONException;

public class PlainNotification extends MASNotification {

	public PlainNotification(Bundle data) throws JSONException {
		super(data);
	}

	public PlainNotification(Parcel in) {
		// Passes the PLAIN ordinal so the base class reads the shared fields in parcel order.
		super(in, TYPE.PLAIN.ordinal());
	}

	@Override
	public void performDefaultAction(Activity a) {
		//Do nothing special
	}

	@Override
	public void onReadFromParcel(Parcel in) {
		//Do nothing
	}

	@Override
	public void onWriteToParcel(Parcel dest, int flags) {
		//Do nothing
	}
	
}
