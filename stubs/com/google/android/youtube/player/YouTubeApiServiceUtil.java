/*
 * Stands in for the YouTube Android Player API's YouTubeApiServiceUtil
 * (com.google.android.youtube.player), which is not served by Maven Central. Plain stand-in: the
 * player here is the stand-in YouTubePlayerView, so the service always counts as available.
 */
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {

	private YouTubeApiServiceUtil() {
	}

	public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
		return YouTubeInitializationResult.SUCCESS;
	}
}
