/*
 * Stands in for the YouTube Android Player API's YouTubePlayer (com.google.android.youtube.player),
 * which is not served by Maven Central. Plain stand-in: the calls YoutubeFullscreenActivity makes on
 * the player, and the callback that hands the player over.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	/** Loads the video and starts playing it at timeMillis. */
	void loadVideo(String videoId, int timeMillis);

	/** Loads the video at timeMillis without starting it. */
	void cueVideo(String videoId, int timeMillis);

	void setFullscreen(boolean fullscreen);

	/** What initialises players (a YouTubePlayerView). */
	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}
}
