/*
 * Shows one video, given by URL, on a surface inside a fragment, with a progress bar that is
 * hidden when playback is about to start or fails. The URL travels through the argument bundle
 * built by newInstance and is read back in onCreate. onCreateView then binds the views and builds
 * the VideoPlayer around the surface. Resume, pause, destroy and configuration changes are
 * forwarded to that player, so onCreateView must have run before any of them.
 */
package com.belrarix.newsApp.fragment;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.belrarix.newsApp.R;
import com.belrarix.newsApp.UIUtils.VideoPlayer;

public class VideoPlayerFragment extends Fragment {
    private VideoPlayer videoPlayer;
    private View mainView;
    private String videoURL;

    @InjectView(R.id.fragment_video_player_surfaceview)
    SurfaceView surface;

    @InjectView(R.id.fragment_video_player_progressbar)
    ProgressBar progressBar;

    public static final String ARG_VIDEO_URL = "video_url";
    public static final String TAG = VideoPlayerFragment.class.getSimpleName();

    /**
     * Keeping the URL in the arguments rather than only in a field lets it survive the system
     * recreating the fragment, since onCreate reads it back from there.
     */
    public static VideoPlayerFragment newInstance(String videoURL) {
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_URL, videoURL);

        VideoPlayerFragment fragment = new VideoPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments(getArguments());
        Log.e("Video", String.valueOf(videoURL));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_video_player, container, false);
        // Injection has to come before initViews, which hands the injected surface to the new
        // player.
        ButterKnife.inject(this, mainView);
        initViews();
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        videoPlayer.start();
    }

    @Override
    public void onPause() {
        videoPlayer.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        videoPlayer.release();
        super.onDestroy();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        videoPlayer.adjustVideoSizeToFitWidth();
        videoPlayer.showVideoControls();
    }

    /**
     * With no arguments videoURL stays null, and the player is then built with that null.
     */
    private void readArguments(Bundle args) {
        if (args != null) {
            videoURL = args.getString(ARG_VIDEO_URL);
        }
    }

    private void initViews() {
        // A recreated view replaces the player of the previous one, which is released first.
        if (videoPlayer != null)
            videoPlayer.release();
        videoPlayer = new VideoPlayer(surface, videoURL);
        videoPlayer.setOnErrorListener(mVideoPlayerError);
        videoPlayer.setmOnVideoStartPlaying(mVideoStartPlaying);
    }

    private VideoPlayer.OnVideoStartPlaying mVideoStartPlaying = new VideoPlayer.OnVideoStartPlaying() {
        @Override
        public void onVideoWillStartPlaying() {
            // Called on the player's start notification; the bar keeps its layout space because it
            // is made invisible rather than gone.
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    private MediaPlayer.OnErrorListener mVideoPlayerError = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(),"No se puede reproducir el video.",Toast.LENGTH_SHORT).show();
            // Returning false reports the error as not handled to whatever invokes this listener.
            return false;
        }
    };
}
