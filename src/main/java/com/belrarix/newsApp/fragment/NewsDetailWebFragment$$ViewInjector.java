/*
 * Binds the fragment's two views from an inflated layout: inject looks each up by id as a required
 * view and casts the web view, and reset sets both fields back to null.
 */
package com.belrarix.newsApp.fragment;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.belrarix.newsApp.R;

public class NewsDetailWebFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.belrarix.newsApp.fragment.NewsDetailWebFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cargandoPB, "field 'mProgressBar'");
    target.mProgressBar = view;
    view = finder.findRequiredView(source, R.id.webViewDetail, "field 'webViewDetail'");
    target.webViewDetail = (WebView) view;
  }

  public static void reset(com.belrarix.newsApp.fragment.NewsDetailWebFragment target) {
    target.mProgressBar = null;
    target.webViewDetail = null;
  }
}
