package com.belrarix.newsApp.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.activity.ga.GASherlockFragmentActivity;
import com.belrarix.newsApp.fragment.LoginFragment;

/**
 * Hosts the LoginFragment, which finishes this activity a second after a login made from it.
 */
public class LoginActivity extends GASherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		getSupportActionBar().setLogo(R.drawable.action_bar_logo_back);

		if (savedInstanceState == null) {
			// Added to a container, the dialog fragment shows as an embedded view.
			getSupportFragmentManager().beginTransaction().add(R.id.activity_fragment_container, new LoginFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
