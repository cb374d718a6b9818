/*
 * Wires WebViewFragment's navigation bar. It stores the back and forward images, the progress bar
 * and the bar container in fields, and routes clicks on back, forward, refresh and share to the
 * fragment's handlers. Each listener captures the final target, so a click always reaches the
 * fragment that was injected.
 */
package com.belrarix.newsApp.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.belrarix.newsApp.R;

public class WebViewFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final WebViewFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.menu_web_back, "field 'menuWebBackButton' and method 'onMenuWebBackClick'");
    target.menuWebBackButton = (ImageView) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        target.onMenuWebBackClick();
      }
    });
    view = finder.findRequiredView(source, R.id.menu_web_forward, "field 'menuWebForwardButton' and method 'onMenuWebForwardClick'");
    target.menuWebForwardButton = (ImageView) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        target.onMenuWebForwardClick();
      }
    });
    view = finder.findRequiredView(source, R.id.loadingProgressBar, "field 'loadingProgressBar'");
    target.loadingProgressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.webViewActionBar, "field 'webViewActionBar'");
    target.webViewActionBar = view;
    // Refresh and share get click handlers but no field, which is why reset leaves them alone.
    view = finder.findRequiredView(source, R.id.menu_refresh, "method 'onMenuWebReload'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        target.onMenuWebReload();
      }
    });
    view = finder.findRequiredView(source, R.id.menu_share, "method 'onMenuWebShare'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        target.onMenuWebShare();
      }
    });
  }

  /**
   * Nulls the four injected fields; the click listeners already set on the views are not removed
   * here.
   */
  public static void reset(WebViewFragment target) {
    target.menuWebBackButton = null;
    target.menuWebForwardButton = null;
    target.loadingProgressBar = null;
    target.webViewActionBar = null;
  }
}
