/*
 * Fills the detail fragment's view fields from an inflated layout and clears them again. inject
 * finds each required view by id through the supplied finder. It casts the view to TextView or
 * LinearLayout where the field is typed that way. reset nulls the same six fields. The fields are
 * usable only after inject and until reset.
 */
package com.belrarix.newsApp.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belrarix.newsApp.R;

public class newsDetailFragment$$ViewInjector {
  /**
   * Each quoted field name goes to the finder with its id, for reporting a missing view.
   */
  public static void inject(ButterKnife.Finder finder, final com.belrarix.newsApp.fragment.newsDetailFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'mTitleTV'");
    target.mTitleTV = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.pubDate, "field 'mPubdateTV'");
    target.mPubdateTV = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.cargandoPB, "field 'mProgressBar'");
    target.mProgressBar = view;
    view = finder.findRequiredView(source, R.id.fragment_detail, "field 'mLayout'");
    target.mLayout = view;
    view = finder.findRequiredView(source, R.id.news_fragment_list_title, "field 'mChannelNameTV'");
    target.mChannelNameTV = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.DescriptionRelativeLayout, "field 'mScrollLayout'");
    target.mScrollLayout = (android.widget.LinearLayout) view;
  }

  public static void reset(com.belrarix.newsApp.fragment.newsDetailFragment target) {
    target.mTitleTV = null;
    target.mPubdateTV = null;
    target.mProgressBar = null;
    target.mLayout = null;
    target.mChannelNameTV = null;
    target.mScrollLayout = null;
  }
}
