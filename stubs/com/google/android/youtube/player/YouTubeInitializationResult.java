/*
 * Stands in for the YouTube Android Player API's YouTubeInitializationResult
 * (com.google.android.youtube.player), which is not served by Maven Central. Plain stand-in: the
 * outcome of checking for, or initialising, the player service.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	/**
	 * The library's enum also has failure values; this stub has only SUCCESS.
	 */
	SUCCESS
}
