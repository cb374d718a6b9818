/*
 * Subclasses the platform VideoView so callers can set an OnSeekCompleteListener on the
 * MediaPlayer it keeps private. The constructors install mPreparedListener as the real prepared
 * listener. The overridden setOnPreparedListener only stores the caller's listener, which
 * mPreparedListener calls after capturing the player.
 */
package com.belrarix.newsApp.UIUtils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

/**
 * android.widget.VideoView (mediaVideoView) that also takes an OnSeekCompleteListener. The
 * platform view keeps its MediaPlayer to itself, so the player is taken when it reports prepared
 * and the listener is set on it then, or at once when set later (as from onPrepared).
 */
public class VideoView extends android.widget.VideoView {

	/**
	 * Null until the first onPrepared; after that, the player of the latest prepare.
	 */
	private MediaPlayer mMediaPlayer;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;

	private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// The view makes a new player each time it opens the video.
			mMediaPlayer = mp;
			mp.setOnSeekCompleteListener(mOnSeekCompleteListener);
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mp);
			}
		}
	};

	public VideoView(Context context) {
		super(context);
		super.setOnPreparedListener(mPreparedListener);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnPreparedListener(mPreparedListener);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnPreparedListener(mPreparedListener);
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		// Not passed to super, so mPreparedListener stays installed and calls l itself.
		mOnPreparedListener = l;
	}

	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
		mOnSeekCompleteListener = l;
		// Before the first prepare only the field is set, and onPrepared applies it to the player.
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnSeekCompleteListener(l);
		}
	}
}
