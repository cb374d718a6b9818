/*
 * Finds each view of a LoginRowView by resource id, casts it into the matching field, and makes a
 * click on the logout image call the row's doLogout; reset later drops those five references.
 */
package com.belrarix.newsApp.login;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belrarix.newsApp.R;

public class LoginRowView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final LoginRowView target, Object source) {
    View view;
    // Each description string names the field being filled, so a missing id fails with a message
    // that points at that field.
    view = finder.findRequiredView(source, R.id.progressBar1, "field 'mProgressBar'");
    target.mProgressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.avatarIV, "field 'mAvatarIV'");
    target.mAvatarIV = (ImageView) view;
    view = finder.findRequiredView(source, R.id.text, "field 'mText'");
    target.mText = (TextView) view;
    view = finder.findRequiredView(source, R.id.logoutIB, "field 'mLogoutIB' and method 'doLogout'");
    target.mLogoutIB = (ImageView) view;
    // The click runs doLogout, which logs out through LoginManager and then shows the unlogged
    // state at once.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.doLogout();
        }
      });
    view = finder.findRequiredView(source, R.id.row_divider, "field 'rowDivider'");
    target.rowDivider = view;
  }

  public static void reset(LoginRowView target) {
    target.mProgressBar = null;
    target.mAvatarIV = null;
    target.mText = null;
    target.mLogoutIB = null;
    target.rowDivider = null;
  }
}
