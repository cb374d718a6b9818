/*
 * Callback that an activity calls once it has decided what to do with a notification passed to it.
 */
package com.galdaro.mas.android.library.v3.model.notification;

/**
 * Given to an activity's handleMASNotification: it reports whether the activity handled the
 * notification; false lets the notification's default action run.
 */
public interface MASNotificationHandleListener {

	void onNotificationHandled(boolean handled);
}
