/*
 * Connectivity check that callers reach through a Context-taking signature; the work is delegated
 * to Utils.isConnected.
 */
package com.belrarix.newsApp.utils;

import android.content.Context;

public class NetworkUtils {

	/**
	 * True when the active network is connected. The check is the app's own
	 * {@link Utils#isConnected()}, which reads the same ConnectivityManager through the
	 * application context, so context only names the caller.
	 */
	public static boolean haveNetworkConnection(Context context) {
		return Utils.isConnected();
	}
}
