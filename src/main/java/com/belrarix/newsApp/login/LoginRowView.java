package com.belrarix.newsApp.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.belrarix.newsApp.R;
import com.belrarix.newsApp.lateralMenu.LateralMenuItem;
import com.belrarix.newsApp.utils.ResourcesUtils;
import com.squareup.otto.Subscribe;

/**
 * 
 * Clase compuesta por un layout definido
 * que representa la interactividad con
 * el usuario. Se dispone dentro de esta
 * vista de toda la funcionalidad necesaria
 * para realizar login contra el usuario configurado
 * en el ConfigFile
 */
@SuppressLint("ViewConstructor")
public class LoginRowView extends RelativeLayout implements View.OnClickListener
{
	
	/**
	 * Interfaz usada para 
	 * notificar al Row interactuado
	 * a traves de esta misma vista.
	 * Se ha creado como interfaz
	 * para poder llamarla en un objeto
	 * adaptado a la interfaz
	 */
	public interface OnLoginRowClickedListener
	{
		/**
		 * Called for a click anywhere on the row except the logout button, which has its own
		 * handler.
		 */
		public void onRowClicked(LoginRowView view);
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// background elementes properties and design 
	////////////////////////////////////////////////////////////////////////////
	
	private int DRAWABLE_ITEM = com.belrarix.newsApp.R.color.lateral_menu_list_item_bg_selector;
	/**
	 * Fallback colors used when LateralMenuItem gives no drawable name (null or empty).
	 */
	private int DRAWABLE_DIVIDER = com.belrarix.newsApp.R.color.lateral_menu_list_item_divider_color_off;
		
	@InjectView(R.id.progressBar1) 	ProgressBar mProgressBar;
	@InjectView(R.id.avatarIV)		ImageView mAvatarIV;
	@InjectView(R.id.text)			TextView mText;
	@InjectView(R.id.logoutIB)		ImageView mLogoutIB;
	@InjectView(R.id.row_divider)   View rowDivider;	
		
	/**
	 * May be null, in which case row clicks do nothing.
	 */
	OnLoginRowClickedListener mListener;
	
	/**
	 * Constructor proporcionado a partir de un contexto
	 * de aplicación, se ha de proporcionar el listener
	 * que realmente atenderá a la interacción con esta
	 * fila.
	 */
	public LoginRowView(Context context, OnLoginRowClickedListener listener) {
		super(context);
		mListener = listener;
		
		setClickable(true);
		setOnClickListener(this);
		
		// Inflated with attachToRoot true, so the layout's views become children of this row.
		// Injection must follow, because it looks the views up among them.
		LayoutInflater.from(context).inflate(R.layout.lateral_menu_login_layout, this, true);
		ButterKnife.inject(this,this);
		
		//Create the row background manually for ON and OFF states
		if(LateralMenuItem.sideMenuGeneralBgDrawableOn == null || 
			   LateralMenuItem.sideMenuGeneralBgDrawableOn.isEmpty()) 
				this.setBackgroundColor(getResources().getColor(DRAWABLE_ITEM));
			else
				this.setBackgroundResource(ResourcesUtils.getResourceId(getContext(), LateralMenuItem.sideMenuGeneralBgDrawableOn));
	
		// The divider follows the same rule as the background: the named drawable if one is set,
		// the color otherwise.
		if(LateralMenuItem.sideMenuGeneralDividerDrawableOn == null || 
		   LateralMenuItem.sideMenuGeneralDividerDrawableOn.isEmpty())
			rowDivider.setBackgroundColor(getResources().getColor(DRAWABLE_DIVIDER));
		else
		    rowDivider.setBackgroundResource(ResourcesUtils.getResourceId(getContext(), LateralMenuItem.sideMenuGeneralDividerDrawableOn));	
	}
	
	
	/**
	 * Método que hace se vuelva a registrar
	 * la propia vista dentro del {@link com.squareup.otto.Bus}
	 * cuando se adjunta a la ventana, para recibir
	 * los eventos de login. Se desregistra al
	 * separarse de la ventana.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registering also creates the LoginManager if needed, and its producer delivers the
		// current state at once.
		LoginManager.register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pairs with the register in onAttachedToWindow. Each register needs a matching
		// unregister.
		LoginManager.unregister(this);
	}
	
	@Subscribe public void loginEventOcurred(LoginEvent event)
	{
		// LOGGING leaves the text as it was and only swaps the icons for the progress bar.
		switch (event.mCurrentState) {
        case LOGGED:
            showLoggedStatus(event.mUsername);
            break;
        case LOGGING:
			showLoggindStatus();
            break;
        case UNLOGGED:
			showUnloggedStatus();
            break;
        default:
            break;
		}
	}
	
	/**
	 * Muestra el estado de usuario logueado con su nombre
	 */
	private void showLoggedStatus(String username)
	{
		mProgressBar.setVisibility(View.GONE);
		mAvatarIV.setVisibility(View.VISIBLE);
		mLogoutIB.setVisibility(View.VISIBLE);
		mText.setText(username);
	}
	
	private void showLoggindStatus()
	{
		mProgressBar.setVisibility(View.VISIBLE);
		mAvatarIV.setVisibility(View.INVISIBLE);
		mLogoutIB.setVisibility(View.INVISIBLE);
	}
	
	private void showUnloggedStatus()
	{
		mProgressBar.setVisibility(View.GONE);
		mAvatarIV.setVisibility(View.VISIBLE);
		mLogoutIB.setVisibility(View.INVISIBLE);
		mText.setText(R.string.login_login);
	}
	
    @OnClick(R.id.logoutIB)
    public void doLogout()
    {
    	LoginManager.doLogout();
    	// Also applied directly, because no event is posted when the state was already UNLOGGED.
    	showUnloggedStatus();
    }


	@Override
	public void onClick(View v) {
		if(mListener != null)
			mListener.onRowClicked(this);
		
	}
}
