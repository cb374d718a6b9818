/*
 * Binds the item fragment's cutline text view and zoomable image view from a view source, and
 * reset sets both fields back to null.
 */
package com.belrarix.newsApp.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belrarix.newsApp.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageGalleryItemFragment$$ViewInjector {

  public static void inject(ButterKnife.Finder finder, final com.belrarix.newsApp.fragment.ImageGalleryItemFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image_gallery_cutline, "field 'mTextView'");
    target.mTextView = (TextView) view;
    
    view = finder.findRequiredView(source, R.id.image_gallery_image, "field 'mImage'");
    // The cast requires the layout's image view to be an ImageViewTouch, since the fragment sets
    // its zoom display type.
    target.mImage = (ImageViewTouch) view;
  }

  public static void reset(com.belrarix.newsApp.fragment.ImageGalleryItemFragment target) {
    target.mTextView = null;
    target.mImage = null;
  }
}
