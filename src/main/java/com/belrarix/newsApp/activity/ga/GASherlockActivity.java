package com.belrarix.newsApp.activity.ga;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.UIUtils.ActionBarView;
import com.belrarix.newsApp.UIUtils.DeviceUtils;
import com.belrarix.newsApp.service.AppStatusService;

/**
 * Extiende de SherlockActivity; monta la action bar personalizada y, mientras la activity está visible,
 * se mantiene enlazada con AppStatusService.
 */

public abstract class GASherlockActivity extends SherlockActivity {
	
	/** Vista personalizada de la action bar */
	protected ActionBarView actionBarView;
	
	/* Conexión vacía: solo sirve para mantener el enlace con AppStatusService */
	private static final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName cn, IBinder binder) {
        }
        public void onServiceDisconnected(ComponentName cn) {
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate because the Sherlock action bar is only available from then
		// on.
		setupActionBar();
	}
	
	/** Recoloca el logo de la action bar tras un cambio de configuración */
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		updateActionBar();
	}
	
	/** Recoloca el logo de la action bar una vez creado el menú */
	public boolean onCreateOptionsMenu (Menu menu) {
		boolean isCreated = super.onCreateOptionsMenu(menu);
		updateActionBar();
		return isCreated;
	}
	
	@Override
    public void onStart() {
        super.onStart();
        // Paired with unbindService in onStop. BIND_AUTO_CREATE keeps the service alive while any
        // activity is bound.
        this.bindService(new Intent(this, AppStatusService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.unbindService(mConnection);
    }
    
    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
       
        actionBar.setDisplayShowCustomEnabled(true);
        
        // A view assigned before onCreate is reused instead of replaced.
        if (actionBarView == null)
        	actionBarView = new ActionBarView(this);

        
        actionBar.setHomeButtonEnabled(true);
        actionBar.setCustomView(actionBarView);
       
    }
    
    public void updateActionBar() {
		// actionBarView is dereferenced here, so setupActionBar must already have run. The layout
		// must contain an ImageView with this id.
		View  logo = (ImageView) actionBarView.findViewById(R.id.action_bar_layout_logo);
		
		int imageWidth = 0;
		
		int leftIconsWidth = 0;
		int optionsWidth = 0;
		
		// Obtenemos ancho de la actionbar
		int actionBarWidth = DeviceUtils.getScreenWidth(this);
		
		// Obtenemos tamaño de la imagen
		logo.measure(0, 0);
		// Measured with a zero, unspecified spec, so this is the logo's natural width whatever the
		// current layout holds.
		imageWidth = logo.getMeasuredWidth();
		
		try {
			// Calculamos tamaño de los iconos de la izquierda y lo restamos al ancho disponible para luego centrar la imagen
			View menuDrawer = this.getWindow().findViewById(android.R.id.home);
			ViewGroup menuDrawerParent = (ViewGroup) menuDrawer.getParent();
			
			// Assumes the parent of the home view has at least two children. Any failure leaves
			// the widths not yet computed at 0.
			leftIconsWidth = menuDrawerParent.getChildAt(0).getWidth() + menuDrawerParent.getChildAt(1).getWidth();
		
			// Obtenemos tamaño del botón de regreso
			Drawable backDrawable = this.getResources().getDrawable(R.drawable.abs__ic_ab_back_holo_dark);
			optionsWidth = backDrawable.getIntrinsicWidth();
			
		} catch (Exception e) {
			// Puede ser que el diseño impida alguna de las condiciones. Dejamos el márgen a 0
		}
		
		if (actionBarView != null) {					
			RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) logo.getLayoutParams();
			
			// For example, width 720, left icons 96, back icon 24 and logo 200 give 360 - 120 -
			// 100 = 140. A negative result is clamped to 0.
			if (imgParams != null) {
				// (Ancho total / 2) - (ancho de los iconos de la izquierda + ancho del icono de regreso) - (ancho imagen / 2)
				int availableSpace = (actionBarWidth/2) - (leftIconsWidth + optionsWidth) - (imageWidth/2);
				// Cargamos el margen disponible . Si es < 0 no puede centrarse la imagen y lo pondremos a 0 para que al menos no se vea
				// en mal estado el diseño.
				imgParams.leftMargin = (availableSpace > 0 ? availableSpace : 0);
			}
		}	
    }
}
