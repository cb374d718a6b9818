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
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.UIUtils.ActionBarView;
import com.belrarix.newsApp.UIUtils.DeviceUtils;
import com.belrarix.newsApp.service.AppStatusService;

/**
 * Extiende de SherlockFragmentActivity; monta la action bar personalizada y, mientras la activity está visible,
 * se mantiene enlazada con AppStatusService.
 * */
public abstract class GASherlockFragmentActivity extends SherlockFragmentActivity {
	
	/*Permite que el Propio Activity y sus fragments puedan modificar la Action Bar*/
	protected ActionBarView actionBarView = null;
	
	/* Conexión vacía: solo sirve para mantener el enlace con AppStatusService */
	private static final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName cn, IBinder binder) {
        }
        public void onServiceDisconnected(ComponentName cn) {
        }
    };
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must follow super.onCreate, because the action bar does not exist before it.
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
        // Each onStart binds and the matching onStop unbinds. BIND_AUTO_CREATE keeps the service
        // running while any activity is bound.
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
        
        // A view a subclass assigned before onCreate is kept rather than replaced.
        if (actionBarView == null)
        	actionBarView = new ActionBarView(this);

        
        actionBar.setHomeButtonEnabled(true);
        actionBar.setCustomView(actionBarView);
       
        
    }
    
    public void updateActionBar() {
		// Requires setupActionBar to have run, because actionBarView is used here before any null
		// check. The layout must hold an ImageView with this id.
		View  logo = (ImageView) actionBarView.findViewById(R.id.action_bar_layout_logo);
		
		int imageWidth = 0;
		
		int leftIconsWidth = 0;
		int optionsWidth = 0;
		
		// Obtenemos ancho de la actionbar
		int actionBarWidth = DeviceUtils.getScreenWidth(this);
		
		// Obtenemos tamaño de la imagen
		logo.measure(0, 0);
		// The zero measure specs are unspecified, so this is the logo's natural width, independent
		// of its current layout.
		imageWidth = logo.getMeasuredWidth();
		
		try {
			// Calculamos tamaño de los iconos de la izquierda y lo restamos al ancho disponible para luego centrar la imagen
			View menuDrawer = this.getWindow().findViewById(android.R.id.home);
			ViewGroup menuDrawerParent = (ViewGroup) menuDrawer.getParent();
			
			// Expects the parent of the home view to have two children or more. On any exception,
			// the widths not yet set stay 0 and the margin is computed from what remains.
			leftIconsWidth = menuDrawerParent.getChildAt(0).getWidth() + menuDrawerParent.getChildAt(1).getWidth();
		
			// Obtenemos tamaño del botón de regreso
			Drawable backDrawable = this.getResources().getDrawable(R.drawable.abs__ic_ab_back_holo_dark);
			optionsWidth = backDrawable.getIntrinsicWidth();
			
			
		} catch (Exception e) {
			// Puede ser que el diseño impida alguna de las condiciones. Dejamos el márgen a 0
		}
		
		if (actionBarView != null) {					
			RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) logo.getLayoutParams();
			
			// With a 1080 wide screen, left icons 150, back icon 36 and logo 300, the margin is
			// 540 - 186 - 150 = 204. Negative values become 0.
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
