package com.belrarix.newsApp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The app as a device installs it: Robolectric grants no manifest permission by itself, while a
 * device grants the normal ACCESS_NETWORK_STATE at install, before newsApp.onCreate starts the MAS
 * sender (which needs it). Used with @Config(application = NetworkStateApp.class).
 */
public class NetworkStateApp extends newsApp {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
