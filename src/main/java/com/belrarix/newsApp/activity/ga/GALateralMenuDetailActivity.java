/*
 * Keeps the running activity bound to AppStatusService from onStart to onStop, so the service
 * stays alive while the screen is visible. It passes on whether the activity was opened from a
 * notification. The binding exists only to hold the service; the connection's callbacks ignore the
 * binder.
 */
package com.belrarix.newsApp.activity.ga;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belrarix.newsApp.lateralMenu.LateralMenuDetailActivity;
import com.belrarix.newsApp.service.AppStatusService;

/**
 * Extiende de LateralMenuDetailActivity; mientras la activity está visible se mantiene enlazada con AppStatusService.
 */
public abstract class GALateralMenuDetailActivity extends LateralMenuDetailActivity {
	
    // Conexión vacía: solo sirve para mantener el enlace con AppStatusService
    private static final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName cn, IBinder binder) {
        }
        public void onServiceDisconnected(ComponentName cn) {
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Defaults to false when the launching intent has no such extra. The value is copied into
        // the bind intent so the service can see how the screen was opened.
        boolean fromNotification = this.getIntent().getBooleanExtra("fromNotification", false);
        Intent serviceIntent = new Intent(this, AppStatusService.class);
        serviceIntent.putExtra("fromNotification", fromNotification);

        // BIND_AUTO_CREATE starts the service if it is not running. Binding here and unbinding in
        // onStop keeps each start/stop pair balanced on the one static connection.
        this.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.unbindService(mConnection);
    }


}
