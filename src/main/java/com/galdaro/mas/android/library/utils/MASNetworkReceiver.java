/*
 * Tracks whether the device has a Wi-Fi or mobile connection and lets code react to or wait for
 * it. It registers itself when built, stores the first status at once, and recomputes it on every
 * connectivity or Wi-Fi broadcast. The listener is told of each change, and threads blocked in
 * waitForNetworkIsAvailable are woken. status is shared between the broadcast thread and the
 * waiters under lock, and unregister must be called when done.
 */
package com.galdaro.mas.android.library.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The constructor registers for both connectivity and Wi-Fi state broadcasts. unregisterReceiver
 * removes this receiver from all its filters at once.
 */
public class MASNetworkReceiver extends BroadcastReceiver {

	/**
	 * Other network types, such as Ethernet or Bluetooth, map to TYPE_NOT_CONNECTED.
	 */
	public enum NETWORK_STATUS {TYPE_WIFI, TYPE_MOBILE, TYPE_NOT_CONNECTED};
	
	/**
	 * Called from onReceive, which runs on the thread that delivers broadcasts, the main thread
	 * for a receiver registered without a Handler.
	 */
	private OnNetworkChangedListener mListener;	
	
	private Context context;
	private NETWORK_STATUS status;
	
	/**
	 * The lock guards status for threads waiting in waitForNetworkIsAvailable, and onReceive
	 * signals after every update.
	 */
	private ReentrantLock lock = new ReentrantLock(false);
	private Condition isConnected = lock.newCondition();
	
	public MASNetworkReceiver(Context context) {
		this.context = context;
		this.context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        this.context.registerReceiver(this, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // Set before any broadcast arrives, so isConnected and waiters get a real answer from the
        // start.
        status = getNetworkStatus(this.context);
	}
	
	public void setListener(OnNetworkChangedListener listener) {
		mListener = listener;
	}
	
	/**
	 * Preferred entry point: it checks the permission before anything is registered, so a missing
	 * permission leaves no receiver behind.
	 */
	public static MASNetworkReceiver register(Context context) {
		
		final String netPermission = android.Manifest.permission.ACCESS_NETWORK_STATE;
		
		// Fails before registering, since getActiveNetworkInfo needs ACCESS_NETWORK_STATE.
		if (!AndroidUtils.hasPermission(context, netPermission))
			throw new SecurityException("No se tiene acceso al permiso " + netPermission);
		
		return new MASNetworkReceiver(context);
	}

	public void unregister() {
		// The context must be the one passed in, and this may be called only once; a second call
		// throws IllegalArgumentException.
		context.unregisterReceiver(this);
	}
	
    /**
     * Only the active network counts: with Wi-Fi and mobile both up, the one the system routes
     * through decides the result.
     */
    private synchronized NETWORK_STATUS getNetworkStatus(Context ctx) {
    	NETWORK_STATUS result = NETWORK_STATUS.TYPE_NOT_CONNECTED;
    	
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {
            // Active networks other than Wi-Fi or mobile leave the result as TYPE_NOT_CONNECTED.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                result = NETWORK_STATUS.TYPE_WIFI;
           
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                result = NETWORK_STATUS.TYPE_MOBILE;
        }
        return result; 
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		
		lock.lock();
		try {
			// Every broadcast recomputes from ConnectivityManager instead of reading the intent,
			// so the two actions are handled the same way.
			status = getNetworkStatus(context);
			
			// The listener runs under lock, so waiters cannot leave their wait until it returns;
			// it fires on every broadcast, even when the status is unchanged.
			if (mListener != null) {
				if (status == NETWORK_STATUS.TYPE_NOT_CONNECTED)
					mListener.onNetworkUnavailable();
				else
					mListener.onNetworkAvailable();
			}

			// Wakes every waiter; each re-checks status in its loop.
			isConnected.signalAll();
		} finally {
			lock.unlock();
		}
	}

	
	/**
	 * Blocks until connected; true then, false if interrupted. Never call it on the thread that
	 * delivers broadcasts, since onReceive could then never run to wake it.
	 */
	public boolean waitForNetworkIsAvailable() {
		lock.lock();
		try {
			try {
				// The loop re-checks status after every wakeup, because a signal arrives even when
				// the new status is still not connected.
				while (status == NETWORK_STATUS.TYPE_NOT_CONNECTED)
					isConnected.await();
				
				return true;
			} catch (InterruptedException ex) {
				// This waiter is leaving, so the wakeup is passed on to another waiter. The
				// thread's interrupt flag is cleared when await throws.
				isConnected.signal();
				
				return false;
			}
		} finally {
			lock.unlock();
		}
	}
	
	public boolean isConnected() {
		// Reads status without the lock and may briefly lag an update in progress.
		return status != NETWORK_STATUS.TYPE_NOT_CONNECTED;
	}

	// INTERFACE LISTENER	
	public interface OnNetworkChangedListener {
		public void onNetworkAvailable();
		
		public void onNetworkUnavailable();
	}

}
