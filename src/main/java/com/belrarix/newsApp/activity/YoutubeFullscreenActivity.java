/*
 * Full-screen YouTube screen. createIntent packs a video id, a start offset and an autoplay flag.
 * onCreate reads them into fields and starts initializing the YouTubePlayerView with the
 * configured developer key. One of the two callbacks then either loads the video or reports the
 * failure and closes. The fields are read only in onInitializationSuccess, which comes after
 * onCreate.
 */
package com.belrarix.newsApp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.activity.ga.GASherlockActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Plays one YouTube video full screen through the YouTube player, with the developer key of the
 * config's options ("Youtube API Key").
 */
public class YoutubeFullscreenActivity extends GASherlockActivity implements YouTubePlayer.OnInitializedListener {

	public static final String EXTRA_VIDEO_ID = "videoId";
	public static final String EXTRA_START_MILLIS = "startMillis";
	public static final String EXTRA_AUTOPLAY = "autoplay";

	private String mVideoId;
	private int mStartMillis;
	private boolean mAutoplay;

	/**
	 * @param videoId     the YouTube id of the video
	 * @param startMillis where playback starts
	 * @param autoplay    true plays at once, false only loads the video
	 */
	public static Intent createIntent(Context context, String videoId, int startMillis, boolean autoplay) {
		Intent intent = new Intent(context, YoutubeFullscreenActivity.class);
		intent.putExtra(EXTRA_VIDEO_ID, videoId);
		intent.putExtra(EXTRA_START_MILLIS, startMillis);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window flag hides the status bar and the action bar is hidden too, so the player
		// fills the screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_youtube_fullscreen);

		mVideoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
		mStartMillis = getIntent().getIntExtra(EXTRA_START_MILLIS, 0);
		// Missing extras mean starting at 0 ms and playing at once.
		mAutoplay = getIntent().getBooleanExtra(EXTRA_AUTOPLAY, true);

		// Falls back to the given default when the option is unset.
		String developerKey = ConfigManager.getStringWithDefault(ConfigManager.CONFIG_TYPE.OPTION, "",
				ConfigManager.OPTION_YOUTUBE_API_KEY);

		YouTubePlayerView playerView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
		// Initialization is asynchronous; one of the two callbacks below follows.
		playerView.initialize(developerKey, this);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		player.setFullscreen(true);
		// A restored player goes on with the video it already had.
		if (!wasRestored && mVideoId != null) {
			// loadVideo starts playing from mStartMillis, while cueVideo only prepares the video
			// and waits for the user.
			if (mAutoplay)
				player.loadVideo(mVideoId, mStartMillis);
			else
				player.cueVideo(mVideoId, mStartMillis);
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
		// Any failure shows the same message and closes, since the screen has nothing else to
		// show.
		Toast.makeText(this, getString(R.string.dialog_youtube_message), Toast.LENGTH_LONG).show();
		finish();
	}
}
