/*
 * Small wrappers used by the notification preferences: the package name, joining a set,
 * connectivity, and UTF-8 reading of files and streams.
 */
package com.galdaro.mas.android.library.v3.notificationpreference;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galdaro.mas.android.library.utils.AndroidUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helpers of the notification preferences.
 */
public class Utils {

	public static String getAppPackageName(Context context) {
		return AndroidUtils.getAppPackageName(context);
	}

	/**
	 * The set's elements joined by separator ("" for an empty set).
	 */
	public static String toString(Set<String> set, String separator) {
		// A null set gives null, as StringUtils.join does; the element order follows the set's
		// iterator.
		return StringUtils.join(set, separator);
	}

	/**
	 * True when the active network is connected (needs ACCESS_NETWORK_STATE).
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, which counts as not
		// connected.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	public static String getStringFromFile(String path) throws IOException {
		// Throws IOException when the file is missing or cannot be read.
		return FileUtils.readFileToString(new File(path), "UTF-8");
	}

	/**
	 * Reads the stream to its end as UTF-8, and closes it. ParseException is declared for the
	 * callers that parse the body in the same try.
	 */
	public static String getResponseBody(InputStream in) throws IOException, ParseException {
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			// The finally block closes the stream even when reading throws.
			in.close();
		}
	}
}
