/*
 * Binds the login form's username field, password field and progress button from a view source. It
 * sends button clicks to the fragment's submit method, and reset sets all three fields back to
 * null.
 */
package com.belrarix.newsApp.fragment;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.dd.processbutton.iml.ActionProcessButton;
import com.belrarix.newsApp.R;

public class LoginFragment$$ViewInjector {

  public static void inject(ButterKnife.Finder finder, final com.belrarix.newsApp.fragment.LoginFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.usernameET, "field 'mUsernameET'");
    target.mUsernameET = (EditText) view;
    
    view = finder.findRequiredView(source, R.id.passwordET, "field 'mPasswordET'");
    target.mPasswordET = (EditText) view;
    
    view = finder.findRequiredView(source, R.id.loginAPB, "field 'mLoginAPB' and method 'submit'");
    target.mLoginAPB = (ActionProcessButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.submit();
        }
      });
  }

  /**
   * Reached through ButterKnife.reset in the fragment's onDestroyView, so the fragment drops its
   * references to the destroyed views.
   */
  public static void reset(com.belrarix.newsApp.fragment.LoginFragment target) {
    target.mUsernameET = null;
    target.mPasswordET = null;
    target.mLoginAPB = null;
  }
}
