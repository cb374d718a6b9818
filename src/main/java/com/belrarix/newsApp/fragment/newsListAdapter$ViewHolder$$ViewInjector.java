/*
 * Fills a newsListAdapter.ViewHolder with the title, description and image views found by id in
 * the given source, casting each one to its field type, and reset nulls the same fields. The
 * string passed with each id names the field in the error ButterKnife raises when a required view
 * is missing.
 */
package com.belrarix.newsApp.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belrarix.newsApp.R;
import com.belrarix.newsApp.classes.NewsListImage;

public class newsListAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.belrarix.newsApp.fragment.newsListAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = (TextView) view;
    view = finder.findRequiredView(source, R.id.description, "field 'text'");
    target.text = (TextView) view;
    view = finder.findRequiredView(source, R.id.image, "field 'image'");
    target.image = (NewsListImage) view;
  }

  public static void reset(com.belrarix.newsApp.fragment.newsListAdapter.ViewHolder target) {
    target.title = null;
    target.text = null;
    target.image = null;
  }
}
