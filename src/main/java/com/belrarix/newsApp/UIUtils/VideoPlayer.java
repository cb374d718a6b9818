/*
 * Wraps one MediaPlayer so that it draws on a given SurfaceView and is driven by a
 * MediaController. Three flags gate playback: surfaceCreated sets mSurfaceReady, onPrepared sets
 * mPrepared and start sets mStartRequested. Each of those paths calls startIfReady, so playback
 * begins on whichever of them comes last. release is final: it sets mReleased, and every later
 * call checks that flag before touching the player. Until the player is prepared, the
 * MediaPlayerControl methods answer the controller with zeros.
 */
package com.belrarix.newsApp.UIUtils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

/**
 * Plays the video at url on surface with a MediaPlayer. The player is prepared asynchronously from
 * the start and playback begins once the surface exists, the player is prepared and start() has
 * been asked for. A MediaController over the surface gives the controls; a tap on the surface
 * shows them. Listeners are called on the UI thread.
 */
public class VideoPlayer implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener,
		MediaController.MediaPlayerControl {

	private static final String LOG_TAG = "VideoPlayer";

	public interface OnVideoStartPlaying {
		void onVideoWillStartPlaying();
	}

	private final SurfaceView mSurface;
	private final String mUrl;
	/**
	 * Bound to the main looper, so posted work runs on the UI thread whichever thread built the
	 * player.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private MediaPlayer mMediaPlayer;
	private MediaController mController;

	private boolean mSurfaceReady = false;
	private boolean mPrepared = false;
	/**
	 * Cleared by pause and release, so a surface that is re-created after a pause does not resume
	 * playback on its own.
	 */
	private boolean mStartRequested = false;
	private boolean mReleased = false;
	/**
	 * Set on the first real start only, so the start listener fires once per player, even across
	 * pause and resume.
	 */
	private boolean mStartNotified = false;
	/**
	 * Last percentage reported by onBufferingUpdate: 0 until the first report, and kept after
	 * release.
	 */
	private int mBufferPercentage = 0;

	private MediaPlayer.OnErrorListener mOnErrorListener;
	private OnVideoStartPlaying mOnVideoStartPlaying;

	public VideoPlayer(SurfaceView surface, String url) {
		mSurface = surface;
		mUrl = url;
		Context context = surface.getContext();

		mController = new MediaController(context);
		mController.setMediaPlayer(this);
		mController.setAnchorView(surface);

		surface.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showVideoControls();
				}
				// Returning true for ACTION_DOWN keeps the rest of the gesture, including
				// ACTION_UP, coming to this listener.
				return true;
			}
		});
		surface.getHolder().addCallback(this);

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnVideoSizeChangedListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnErrorListener(this);
		try {
			mMediaPlayer.setDataSource(context, Uri.parse(url));
			// prepareAsync returns at once; onPrepared later sets mPrepared on the UI thread.
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(LOG_TAG, "No se puede abrir el video " + url, e);
			// Posted, so the error listener set after construction is told.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				}
			});
		}
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setmOnVideoStartPlaying(OnVideoStartPlaying listener) {
		mOnVideoStartPlaying = listener;
	}

	/**
	 * Starts or resumes playback, now or as soon as the surface and the player are ready.
	 */
	public void start() {
		mStartRequested = true;
		startIfReady();
	}

	public void pause() {
		mStartRequested = false;
		// Only a prepared, unreleased player is asked; pausing a MediaPlayer that is idle or still
		// preparing is not a valid call.
		if (mPrepared && !mReleased && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
	}

	public void release() {
		// Second and later calls return here, so release may be called more than once.
		if (mReleased) {
			return;
		}
		mReleased = true;
		mStartRequested = false;
		mController.hide();
		// Unhooked before the player is released, so no later surface callback reaches this
		// object.
		mSurface.getHolder().removeCallback(this);
		mMediaPlayer.release();
	}

	/**
	 * Sizes the surface to the width of its parent and the height that keeps the video's aspect
	 * ratio. Runs after the next layout pass, so after a rotation the new width counts.
	 */
	public void adjustVideoSizeToFitWidth() {
		mSurface.post(new Runnable() {
			@Override
			public void run() {
				resizeSurface();
			}
		});
	}

	/**
	 * Shows the playback controls for a few seconds, once the player is prepared and the surface
	 * is on screen.
	 */
	public void showVideoControls() {
		if (mPrepared && !mReleased && mSurface.getWindowToken() != null) {
			mController.show();
		}
	}

	private void startIfReady() {
		// All three readiness flags must hold, and the isPlaying check makes a second trigger
		// while already playing do nothing.
		if (mSurfaceReady && mPrepared && mStartRequested && !mReleased && !mMediaPlayer.isPlaying()) {
			if (!mStartNotified) {
				mStartNotified = true;
				if (mOnVideoStartPlaying != null) {
					mOnVideoStartPlaying.onVideoWillStartPlaying();
				}
			}
			mMediaPlayer.start();
			showVideoControls();
		}
	}

	private void resizeSurface() {
		if (mReleased || !mPrepared) {
			return;
		}
		int videoWidth = mMediaPlayer.getVideoWidth();
		int videoHeight = mMediaPlayer.getVideoHeight();
		View parent = (View) mSurface.getParent();
		// The parent's width is the target; the surface's own width is used only when it has no
		// parent.
		int width = parent != null ? parent.getWidth() : mSurface.getWidth();
		// A size of 0 (not yet known, or no video track) or an unlaid-out parent leaves the layout
		// as it is; onVideoSizeChanged tries again later.
		if (videoWidth <= 0 || videoHeight <= 0 || width <= 0) {
			return;
		}
		// For example a 640x360 video in a 1080 px wide parent gets 1080x607.
		ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
		lp.width = width;
		// The long cast keeps width * videoHeight from overflowing int before the division
		// truncates.
		lp.height = (int) ((long) width * videoHeight / videoWidth);
		mSurface.setLayoutParams(lp);
	}

	// SurfaceHolder.Callback

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mReleased) {
			return;
		}
		// The player gets the holder only once the surface exists; setting the flag then lets a
		// pending start go ahead.
		mMediaPlayer.setDisplay(holder);
		mSurfaceReady = true;
		startIfReady();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
		// After release the player is left alone. Before it, playback is paused and the display
		// detached, so a later surfaceCreated can attach the new holder.
		if (!mReleased) {
			if (mPrepared && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
			mMediaPlayer.setDisplay(null);
		}
	}

	// MediaPlayer listeners (called on the thread that made the player, the UI thread)

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mReleased) {
			return;
		}
		// Resized before starting, so the surface takes the video's aspect ratio as playback
		// begins.
		mPrepared = true;
		resizeSurface();
		startIfReady();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Called again when the real size becomes known; resizeSurface ignores it before prepare
		// or after release.
		resizeSurface();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mBufferPercentage = percent;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(LOG_TAG, "Error " + what + "/" + extra + " con el video " + mUrl);
		// Clearing mPrepared makes the controller getters return 0 and keeps start, pause, seekTo
		// and showVideoControls away from the failed player.
		mPrepared = false;
		// Returns the listener's answer, or false when none is set; false makes MediaPlayer go on
		// to its completion listener, which this class never sets.
		return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
	}

	// MediaController.MediaPlayerControl

	@Override
	public boolean isPlaying() {
		return mPrepared && !mReleased && mMediaPlayer.isPlaying();
	}

	@Override
	public int getDuration() {
		// Reports 0 until the player is prepared, since getDuration is not valid in earlier
		// states.
		return mPrepared && !mReleased ? mMediaPlayer.getDuration() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return mPrepared && !mReleased ? mMediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int pos) {
		if (mPrepared && !mReleased) {
			mMediaPlayer.seekTo(pos);
		}
	}

	@Override
	public int getBufferPercentage() {
		return mBufferPercentage;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		// Reports 0 after release, when the player may no longer be asked.
		return mReleased ? 0 : mMediaPlayer.getAudioSessionId();
	}
}
