package com.belrarix.newsApp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.dd.processbutton.iml.ActionProcessButton;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.login.LoginEvent;
import com.belrarix.newsApp.login.LoginManager;
import com.squareup.otto.Subscribe;

/**
 * Fragment que se encarga de generar el login de un usuario
 */
public class LoginFragment extends SherlockDialogFragment{
	
	//Views que se introducen en el layout
	@InjectView(R.id.usernameET)
	EditText mUsernameET;
	
	@InjectView(R.id.passwordET)
	EditText mPasswordET;
	
	/**
	 * The button's progress encodes the login state: 0 is logged out, 50 is logging in, 100 is
	 * logged in. submit and the status setters rely on these exact values.
	 */
	@InjectView(R.id.loginAPB)
	ActionProcessButton mLoginAPB;
	
	//Indica si el usuario ha solicitado el login desde este fragment
	boolean loginRequested = false;

	//Método que crea la vista
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_login, container, false);
		ButterKnife.inject(this, view);

		initViews();
		return view;
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the injected views so no references to the destroyed views remain.
		ButterKnife.reset(this);
	}

	
	//Método que se encarga de registrar el LoginManager
	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so login events posted while paused never reach this
		// fragment.
		LoginManager.register(this);
	}
	
		//Método que se encarga de desregistrar el LoginManager
	@Override
	public void onPause() {
		super.onPause();
		LoginManager.unregister(this);
	}

	
	//ButtonProcess con estilo
	public void initViews() {
		mLoginAPB.setMode(ActionProcessButton.Mode.ENDLESS);
	}

	//Listener del botón de login (cambia el estado en función del login)
	@OnClick(R.id.loginAPB)
	public void submit() {
		// Progress 50 matches neither branch, so clicks during a login do nothing.
		if (mLoginAPB.getProgress() == 100) {  //Estado Log out
			setUnloggedStatus();
			LoginManager.doLogout();
		} else if (mLoginAPB.getProgress() == 0) {  //Estado Log in
			// Both fields must be non-empty; otherwise only a toast is shown.
			if (mUsernameET.getText().toString().length() > 0 && mPasswordET.getText().toString().length() > 0) {
				setLogginStatus();
				LoginManager.doLogin(mUsernameET.getText().toString(), mPasswordET.getText().toString());
				// Marks that the login started here, so only such a login closes the activity.
				loginRequested = true;
			} else { //Avisa al usuario de que debe terminar de rellenar el formulario
				Toast.makeText(getActivity(), getString(R.string.login_textfield_empty), Toast.LENGTH_LONG).show();
			}
		}
	}

	//Método que atiende al Subscriber del LoginManager
	@Subscribe
	public void loginEventOcurred(LoginEvent event) {
		switch (event.mCurrentState) {
		case LOGGING:
			setLogginStatus();
			break;
		case LOGGED:
			setLoggedStatus(event.mUsername);

		    //login success => exit loginFragment
			if (loginRequested) {
				// After a login requested here, the activity is closed one second later so the
				// logged-in state is briefly visible.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Created inside the UI-thread runnable, so the handler runs its delayed
						// task on the main thread.
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Left by then (back pressed), the fragment has no activity to close.
								if (getActivity() != null) {
									getActivity().finish();
								}
							}
						}, 1000);
						
					}
				});
				
				
				
			}
			break;
		case UNLOGGED:
			setUnloggedStatus();
			// Only a non-empty server message is shown.
			if (event.mServerMessage != null && event.mServerMessage.length() > 0) {
				Toast.makeText(getActivity(), event.mServerMessage, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}
	
	//Establece la situación de Log en (establece las views y oculta la contraseña)
	private void setLoggedStatus(String username) {
		mUsernameET.setText(username);
		mLoginAPB.setProgress(100);
		mLoginAPB.setEnabled(true);
		mUsernameET.setEnabled(false);
		mPasswordET.setEnabled(false);
		mPasswordET.setVisibility(View.GONE);
	}

	//Establece la situación de Log out (establece las views)
	private void setUnloggedStatus() {
		mLoginAPB.setProgress(0);
		mLoginAPB.setEnabled(true);
		mUsernameET.setEnabled(true);
		mPasswordET.setEnabled(true);
		mPasswordET.setVisibility(View.VISIBLE);
	}

	//Establece la situación de Cargando (establece las views)
	private void setLogginStatus() {
		// Disabling the button and fields prevents a second submit while a login is in progress.
		mLoginAPB.setProgress(50);
		mLoginAPB.setEnabled(false);
		mUsernameET.setEnabled(false);
		mPasswordET.setEnabled(false);
	}
}
