/*
 * Application subclass for Robolectric runs that grants every permission the manifest requests and
 * puts Google Analytics in dry-run mode, both before the real newsApp.onCreate runs.
 */
package com.belrarix.newsApp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * The app as a device installs it: Robolectric grants no permission by itself, while a device
 * grants the manifest's permissions at install, before newsApp.onCreate starts the MAS sender
 * (ACCESS_NETWORK_STATE) and Google Analytics (INTERNET). Analytics runs dry: no hit leaves the
 * machine. Use with @Config(application = InstalledNewsApp.class).
 */
public class InstalledNewsApp extends newsApp {

    @Override
    public void onCreate() {
        try {
            // GET_PERMISSIONS makes requestedPermissions list the manifest's permissions. The
            // grants come before super.onCreate, which needs them.
            shadowOf(this).grantPermissions(getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed under Robolectric, so a lookup failure
            // aborts the run.
            throw new IllegalStateException(e);
        }
        GoogleAnalytics.getInstance(this).setDryRun(true);
        super.onCreate();
    }
}
