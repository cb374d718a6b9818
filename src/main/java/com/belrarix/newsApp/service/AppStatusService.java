package com.belrarix.newsApp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.belrarix.newsApp.metric.IMAS;
import com.belrarix.newsApp.newsApp;
import com.belrarix.newsApp.utils.VersionUtils;
import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.model.IMASEvent;
import com.galdaro.mas.android.library.v3.model.MASEvent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks whether the app is in the foreground. Losing focus only schedules the background
 * transition after SLEEP_TIME ms, and regaining focus within that window cancels it, so a brief
 * screen-off reports neither background nor foreground.
 */
public class AppStatusService extends Service {
	
	private static final String TAG = AppStatusService.class.getName();

	// CONSTANTE
	public static final String FROM_NOTIFICATION = "fromNotification";
	
	// CONSTANTES PRIVADAS
	private static final boolean DEBUG = false;
	/**
	 * Grace period in milliseconds between losing focus and reporting background.
	 */
	private static final int SLEEP_TIME = 2000;
		 
	// VARIABLES
	private boolean fromNotification = false;
	// True from onCreate until onUnbind or onDestroy releases screenStatusReceiver.
	private boolean mReceiverRegistered = false;

	// VARIABLES ESTÁTICAS
	private static MyTimerTask mTimerTask;
	/**
	 * Static, so every instance shares one timer thread, and a task scheduled by one instance can
	 * be cancelled by a later instance's onFocus.
	 */
	private static Timer mTimer = new Timer();
	
	public class LocalBinder extends Binder { 
		AppStatusService getService() { 
            return AppStatusService.this;
        }
    }
	
    private final IBinder mBinder = new LocalBinder();	
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Read by appEnterForeground to tag events. onCreate runs before this, so its onFocus call
    	// sees the field's initial false. A sticky restart brings no intent, so no notification.
    	fromNotification = intent != null && intent.getBooleanExtra(FROM_NOTIFICATION, false);
    	return super.onStartCommand(intent, flags, startId);
    }    
    
	@Override
	public void onCreate() {
		super.onCreate();
		// We consider the application is focused after launch the service
		onFocus();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenStatusReceiver, filter);		
		mReceiverRegistered = true;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		onUnfocus();	
		unregisterReceiver(screenStatusReceiver);
		mReceiverRegistered = false;
		// Returning false means onRebind is not called for later binds.
		return false;
	}

	@Override
	public void onDestroy() {
		// A service destroyed without onUnbind (started, or never bound) still holds the receiver.
		if (mReceiverRegistered)
			unregisterReceiver(screenStatusReceiver);
		super.onDestroy();
	}
	
	private BroadcastReceiver screenStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				onFocus();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				onUnfocus();
		    }
		}
	};
	
	/**
	 * A pending task means background was never reported, so cancelling it is enough. With no
	 * task, or one that already ran, foreground is reported.
	 */
	private void onFocus() {
		// Returning before the pending background task runs cancels it; cancel fails once the timer
		// has started the task, and then foreground is reported.
		if (mTimerTask != null && !mTimerTask.isExecuted() && mTimerTask.cancel()) {
			// Removes cancelled tasks from the timer's queue.
			mTimer.purge();
		} else 
			appEnterForeground();	
	}

	private void onUnfocus() {
		// Only the latest task is kept in mTimerTask, and that is the only one onFocus can cancel.
		mTimerTask = new MyTimerTask();
		mTimer.schedule(mTimerTask, SLEEP_TIME);
	}

	private final class MyTimerTask extends TimerTask {
		private boolean isExecuted;

		public boolean isExecuted() {
			return isExecuted;
		}

		@Override
		public void run() {
			// Runs on the timer thread. The flag is set before the background work, so an onFocus
			// arriving now reports foreground rather than cancelling.
			this.isExecuted = true;
			appEnterBackground();
		}
	}
	
	/**
	 * On pre-ICS devices, sends an activate event now and stores a started deactivate event under
	 * a key. appEnterBackground pops it with the same key, so both strings must match.
	 */
	private void appEnterForeground() {
		newsApp.getSyncManager().start();

		if (VersionUtils.isBeforeIceCreamSandwich()) {
			final IMASEvent event = MASEvent.newInstance(IMAS.EVENT_TYPE.APP_ACTIVATE.getValue(), true, IMAS.MAS_ACTIVATE.order);
			event.addExtraParameter("fromNot", fromNotification ? "1" : "0");
			MASClient.MAS().sendEvent(event);

			final IMASEvent eventPost = MASEvent.newInstance(IMAS.EVENT_TYPE.APP_DEACTIVATE.getValue(), true, IMAS.MAS_DEACTIVATE.order).start();
			eventPost.addExtraParameter("fromNot", fromNotification ? "1" : "0");
			MASClient.MAS().pushEventLazy(";*appDeactivate*;", eventPost);
		}	
	}

	private void appEnterBackground() {
		newsApp.getSyncManager().stop();
		if (VersionUtils.isBeforeIceCreamSandwich()) {
			// Null when nothing was stored under the key, so nothing is sent.
			final IMASEvent event = MASClient.MAS().popEventLazy(";*appDeactivate*;");
			if (event != null)
				MASClient.MAS().sendEvent(event.finish());
		}
	}
}
