/*
 * Copies the video fragment's surface and progress bar from a layout source into its fields
 * through ButterKnife's finder; reset sets both back to null.
 */
package com.belrarix.newsApp.fragment;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.belrarix.newsApp.R;

public class VideoPlayerFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final VideoPlayerFragment target, Object source) {
    View view;
    // The description string only labels the failure ButterKnife raises when this id is not found
    // in source.
    view = finder.findRequiredView(source, R.id.fragment_video_player_surfaceview, "field 'surface'");
    target.surface = (SurfaceView) view;
    view = finder.findRequiredView(source, R.id.fragment_video_player_progressbar, "field 'progressBar'");
    target.progressBar = (ProgressBar) view;
  }

  public static void reset(VideoPlayerFragment target) {
    target.surface = null;
    target.progressBar = null;
  }
}
