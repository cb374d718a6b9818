/*
 * Stands in for the YouTube Android Player API's YouTubePlayerView
 * (com.google.android.youtube.player), which is not served by Maven Central. Plain stand-in: no
 * video is streamed; the view records what it was asked to play (video id, start time, playing or
 * cued, full screen) and shows the video id as text, so that runs and tests can see it.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	private final TextView mLabel;
	private String mVideoId;
	private boolean mPlaying;
	private boolean mFullscreen;

	public YouTubePlayerView(Context context) {
		this(context, null);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		mLabel = new TextView(context);
		mLabel.setTextColor(Color.WHITE);
		mLabel.setGravity(Gravity.CENTER);
		addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Hands a player over at once: the stand-in needs no service. */
	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		// developerKey is ignored here, whereas the library's view checks it with the YouTube
		// service and can report onInitializationFailure.
		listener.onInitializationSuccess(this, new Player(), false);
	}

	public String getVideoId() {
		return mVideoId;
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public boolean isFullscreen() {
		return mFullscreen;
	}

	private class Player implements YouTubePlayer {
		@Override
		public void loadVideo(String videoId, int timeMillis) {
			// timeMillis is dropped in both calls, so no start offset is kept; the library's
			// player begins at that offset.
			show(videoId, true);
		}

		@Override
		public void cueVideo(String videoId, int timeMillis) {
			show(videoId, false);
		}

		@Override
		public void setFullscreen(boolean fullscreen) {
			mFullscreen = fullscreen;
		}

		private void show(String videoId, boolean playing) {
			mVideoId = videoId;
			mPlaying = playing;
			mLabel.setText("YouTube " + videoId + (playing ? " \u25B6" : ""));
		}
	}
}
