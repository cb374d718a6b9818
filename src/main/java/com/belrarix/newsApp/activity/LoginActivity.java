/*
 * A login screen built on FragmentHostActivity; its only work is to supply a new LoginFragment on
 * each fresh start.
 */
package com.belrarix.newsApp.activity;

import android.support.v4.app.Fragment;

import com.belrarix.newsApp.fragment.LoginFragment;

/**
 * Hosts the LoginFragment, which finishes this activity a second after a login made from it.
 */
public class LoginActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		// Added to a container, the dialog fragment shows as an embedded view.
		return new LoginFragment();
	}
}
