/*
 * Reads facts about the running app from the package manager: its version name, package name and
 * label, plus whether a permission is granted. Every lookup uses the context's own package name,
 * so it describes the app the context belongs to.
 */
package com.galdaro.mas.android.library.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Each getter returns null when the package manager cannot find this app's own package, so callers
 * must handle null.
 */
public class AndroidUtils {

	public static boolean hasPermission(Context ctx, String permiso) {
		// Outside an incoming IPC call, this checks this process's own grant.
		int res = ctx.checkCallingOrSelfPermission(permiso);
		return res == PackageManager.PERMISSION_GRANTED;
	}
	
	public static String getAppVersion(Context ctx) {
		String versionName = null;
		
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			// versionName comes from the manifest and can itself be null when the manifest sets
			// none.
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
	}
	
	public static String getAppPackageName(Context ctx) {
		String pkgName = null;
		
		try {
			PackageManager packageManager = ctx.getPackageManager();
		    ApplicationInfo pInfo = packageManager.getApplicationInfo(ctx.getPackageName(), 0);
		    // ApplicationInfo.packageName matches ctx.getPackageName() whenever the lookup
		    // succeeds.
		    pkgName = pInfo.packageName;	    
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return pkgName;
	}

	public static String getAppName(Context ctx) {
		String appName = null;

		try {
			PackageManager packageManager = ctx.getPackageManager();
			ApplicationInfo pInfo = packageManager.getApplicationInfo(ctx.getPackageName(), 0);
			// The label is resolved from the manifest's android:label, which may be a string
			// resource.
			appName = (String) packageManager.getApplicationLabel(pInfo);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return appName;
	}
}
