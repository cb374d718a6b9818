/*
 * Binds the gallery fragment's view pager and its next and previous buttons from a view source,
 * and sends each button's click to the fragment's matching navigation method; reset sets the three
 * fields back to null so the fragment keeps no references to the old views.
 */
package com.belrarix.newsApp.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.belrarix.newsApp.R;

public class ImageGalleryFragment$$ViewInjector {

  /**
   * Each lookup passes a description of the field and method so a missing required view can be
   * reported by name; the casts expect the layout to hold a ViewPager and two ImageViews.
   */
  public static void inject(ButterKnife.Finder finder, final com.belrarix.newsApp.fragment.ImageGalleryFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image_gallery_view_pager, "field 'mViewPager'");
    target.mViewPager = (ViewPager) view;
    
    view = finder.findRequiredView(source, R.id.image_gallery_next_button, "field 'mNextButton' and method 'goToNextImage'");
    target.mNextButton = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          // The clicked view is cast back to ImageView because the navigation methods take the
          // button as an ImageView.
          target.goToNextImage((android.widget.ImageView) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.image_gallery_previous_button, "field 'mPreviousButton' and method 'goToPreviousImage'");
    target.mPreviousButton = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.goToPreviousImage((android.widget.ImageView) p0);
        }
      });
  }

  public static void reset(com.belrarix.newsApp.fragment.ImageGalleryFragment target) {
    target.mViewPager = null;
    target.mNextButton = null;
    target.mPreviousButton = null;
  }
}
