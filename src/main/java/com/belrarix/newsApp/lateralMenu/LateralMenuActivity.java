/*
 * Hosts a sliding lateral menu next to a main content frame for the activities that extend it.
 * onCreate builds the sliding menu and attaches one LateralMenuFragment behind the content. It
 * then sets itself as that fragment's listener and asks the subclass to fill the LateralMenuModel
 * if it is empty. Content fragments are swapped into the main frame with putFragment, which can
 * also close the menu after a delay. Ad views are placed at the top or bottom, and the AdMob or
 * DFP ones are destroyed in onDestroy.
 */
package com.belrarix.newsApp.lateralMenu;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.UIUtils.ActionBarView;
import com.belrarix.newsApp.UIUtils.DeviceUtils;
import com.belrarix.newsApp.advertising.AdWebView;

public abstract class LateralMenuActivity extends SlidingFragmentActivity implements LateralMenuListener {
	
	/**
	 * Id of the container in the behind view where the menu fragment is placed and later looked
	 * up.
	 */
	private static final int ID_MENU_FRAME = R.id.lateral_menu_empty_layout;
	/**
	 * Container for content fragments and for ad views added at the top or bottom; subclasses may
	 * use another container for ads.
	 */
	protected static final int ID_MAIN_FRAME = R.id.main_frame_layout;
	
	/**
	 * Menu fragment that was recovered or created in onCreate; it is used there only to set the
	 * listener.
	 */
	private LateralMenuFragment mMenuFragment;
	/**
	 * Last fragment passed to putFragment, or the one found in the main frame after recreation; it
	 * is set before its transaction commits.
	 */
	private Fragment mContentFragment;
	protected ActionBarView actionBarView;
	
	/**
	 * Drawable ids used as the action bar logo when the menu opens and closes; the listeners
	 * installed by the setters read these fields.
	 */
	private int logoDrawableOn;
	private int logoDrawableOff;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The default entry uses the global layout; LateralMenuDetailActivity calls the
		// two-argument form with its own layout.
		onCreate(savedInstanceState, R.layout.lateral_menu_global_layout);
	}

	protected void onCreate(Bundle savedInstanceState, int layout) {
		super.onCreate(savedInstanceState);
		
		setContentView(layout);
		
		SlidingMenu sm = getSlidingMenu();        
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindWidthRes(R.dimen.slidingmenu_width);
		// A scroll scale of 0 keeps the menu still while content slides over it, and margin touch
		// mode opens it only from a drag at the screen edge.
		sm.setBehindScrollScale(0.0f);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
    	setBehindContentView(R.layout.lateral_menu_empty_layout);
    	
		// After recreation the fragment manager has already restored both fragments, so they are
		// looked up instead of being added again.
		if(savedInstanceState != null) {
			mContentFragment = getSupportFragmentManager().findFragmentById(ID_MAIN_FRAME);
			mMenuFragment = (LateralMenuFragment) getSupportFragmentManager().findFragmentById(ID_MENU_FRAME);
		}
		
		if(mMenuFragment == null) {
			mMenuFragment = new LateralMenuFragment();
			
			FragmentManager fm = getSupportFragmentManager();
			// Running the transaction at once lets getLateralMenuFragment, setMenuHeaderView and
			// setMenuFooterView find the fragment by id right after onCreate.
			fm.beginTransaction().replace(ID_MENU_FRAME, mMenuFragment).commit();
			
			// Aplica la transacción inmediatamente
			fm.executePendingTransactions();
		}
		// The listener is set on every creation, including for a restored fragment, because a
		// restored instance starts with no listener.
		mMenuFragment.setLateralMenuListener(this);

       	LateralMenuModel model = LateralMenuModel.getInstance();
       	// The model is filled only when it is empty; the subclass must add at least one item or
       	// creation fails, and the fragment's view also requires a selected item.
       	if(model.size() == 0) {
       		populateLateralMenu(LateralMenuModel.getInstance());
       		if(model.size() == 0)
       			throw new RuntimeException("El Menu Lateral no puede estar vacía");
       	}
       	
		setupActionBar();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Only ad views stored by the add*Ads methods are destroyed; each is either a
		// PublisherAdView or an AdView, hence the type checks.
		if(mTopAd == null && mBottomAd == null)
			return;
		
		if(mTopAd != null) {
			if(mTopAd instanceof PublisherAdView)
				((PublisherAdView) mTopAd).destroy();
			else if( mTopAd instanceof AdView)
				((AdView) mTopAd).destroy();
		}
		
		if(mBottomAd != null) {
			if(mBottomAd instanceof PublisherAdView)
				((PublisherAdView) mBottomAd).destroy();
			else if( mBottomAd instanceof AdView)
				((AdView) mBottomAd).destroy();
		}
	}
	
	/**
	 * Called from onCreate only when the model holds no items; it must leave at least one item.
	 */
	protected abstract void populateLateralMenu(LateralMenuModel model);
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The logo is re-centred each time the options menu is created.
		boolean r = super.onCreateOptionsMenu(menu);
		updateActionBar();
		return r;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean r;
        switch (item.getItemId()) {
        // The home button opens or closes the sliding menu.
        case android.R.id.home:
            toggle();
            r = true;
            break;
        default:
            r = super.onOptionsItemSelected(item);
        }
        return r;
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateActionBar();
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();

		// The custom ActionBarView is created once and reused; updateActionBar reads its logo
		// view, so this must run first.
		actionBar.setDisplayShowCustomEnabled(true);
		if (actionBarView == null) {
			actionBarView = new ActionBarView(this);
		}
		actionBar.setHomeButtonEnabled(true);
		actionBar.setCustomView(actionBarView);
	}
    
    /**
     * Stores the open-state logo and applies it at once if the menu is already open. It replaces
     * any earlier open listener, which reads the field so that later calls take effect.
     */
    public void setLogoDrawableOn(int logoDrawableOn) {
    	this.logoDrawableOn = logoDrawableOn;

    	ActionBar actionBar = getSupportActionBar();
		if(actionBar != null && isMenuOpen())
			actionBar.setLogo(logoDrawableOn);
		
		getSlidingMenu().setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				ActionBar actionBar = getSupportActionBar();
				if(actionBar != null)
					actionBar.setLogo(LateralMenuActivity.this.logoDrawableOn);
			}
		});
    }
    
	/**
	 * Follows the same pattern as setLogoDrawableOn for the closed state and replaces any earlier
	 * close listener.
	 */
	public void setLogoDrawableOff(int logoDrawableOff) {
    	this.logoDrawableOff = logoDrawableOff;
       	ActionBar actionBar = getSupportActionBar();
    	if(actionBar != null && !isMenuOpen())
    		actionBar.setLogo(logoDrawableOff);
		
    	getSlidingMenu().setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose() {
		    	ActionBar actionBar = getSupportActionBar();
		    	if(actionBar != null)
		    		actionBar.setLogo(LateralMenuActivity.this.logoDrawableOff);
			}
		});
    }
	
	/**
	 * Typed as Object because each may hold an AdView or a PublisherAdView; the last add call for
	 * a side sets the reference.
	 */
	private Object mTopAd, mBottomAd;
	
	protected LateralMenuModel getLateralMenuModel() {
		return LateralMenuModel.getInstance();
	}

	/**
	 * Añade los datos de la nueva lista al modelo, el objeto seleccionado
	 * si se anade de nuevo sigue siendo el mismo, sino pone el primer LateralMenuItem
	 * como seleccionado.
	 * 
	 * El detalle no se toca
	 */
	public void replaceList(LateralMenuItemList list) {
		// Delegates to the fragment found by id, so the menu fragment must be attached.
		getLateralMenuFragment().refreshList(list);
	}

	public Fragment getCurrentFragment() {
		return mContentFragment;
	}

	/**
	 * Looks the fragment up by id instead of using mMenuFragment, so it returns what the fragment
	 * manager holds now, or null.
	 */
	public LateralMenuFragment getLateralMenuFragment() {
		FragmentManager fm = getSupportFragmentManager();
		return (LateralMenuFragment) fm.findFragmentById(ID_MENU_FRAME);
	}

	public void addTopAdmobAds(String adId, AdRequest adRequest) {
    	// Uses the standard banner size; the view is attached before it loads and is then kept in
    	// mTopAd for onDestroy.
    	AdView ad = new AdView(this);
    	ad.setAdUnitId(adId);
    	ad.setAdSize(AdSize.BANNER);
    	addViewAtTop(ad);
    	ad.loadAd(adRequest);
    	
    	mTopAd = ad;
	}
	
	public void addTopDFPAds(String adId, AdSize[] adSizes, PublisherAdRequest adRequest) {
    	// The DFP variant accepts several sizes and becomes the top ad in place of any earlier
    	// one.
    	PublisherAdView ad = new PublisherAdView(this);
    	ad.setAdUnitId(adId);
    	ad.setAdSizes(adSizes);
    	addViewAtTop(ad);
    	ad.loadAd(adRequest);
    	
    	mTopAd = ad;
	}

	public void addBottomAdmobAds(String adId, AdRequest adRequest) {

    	AdView ad = new AdView(this);
    	ad.setAdUnitId(adId);
    	ad.setAdSize(AdSize.BANNER);
    	addViewAtBottom(ad);
    	ad.loadAd(adRequest);
    	
    	mBottomAd = ad;
	}
	
	public void addBottomDFPAds(String adId, AdSize[] adSizes, PublisherAdRequest adRequest) {
    	PublisherAdView ad = new PublisherAdView(this);
    	ad.setAdUnitId(adId);
    	ad.setAdSizes(adSizes);
    	addViewAtBottom(ad);
    	ad.loadAd(adRequest);
    	
    	mBottomAd = ad;
	}

	public void reloadBottomDFPAd(AdSize[] adSizes, PublisherAdRequest adRequest) {
		// Reuses the existing bottom view, so addBottomDFPAds must be called first; any other
		// bottom ad type raises IllegalStateException.
		if(!(mBottomAd instanceof PublisherAdView))
			throw new IllegalStateException("Trying to replace " + mBottomAd.getClass() + " by PublisherAdView");
		
		((PublisherAdView) mBottomAd).setAdSizes(adSizes);
    	((PublisherAdView) mBottomAd).loadAd(adRequest);
	}

	/**
	 * The web view is added and loaded but not stored in mBottomAd, so onDestroy and
	 * reloadBottomDFPAd do not see it.
	 */
	public void addBottomAdWebView(int height, String adUrl) {
		
		AdWebView ad = new AdWebView(this, height, adUrl);
    	addViewAtBottom(ad);
    	
    	ad.loadAd();
	}
	
	/**
	 * Index 0 places the view before the existing children of the main frame.
	 */
	protected void addViewAtTop(View view) {
    	((ViewGroup) findViewById(ID_MAIN_FRAME)).addView(view, 0);
	}
	
	protected void addViewAtBottom(View view) {
		ViewGroup mainLayout = (ViewGroup) findViewById(ID_MAIN_FRAME);

    	mainLayout.addView(view);
	}
	
	/**
	 * Pone un fragment en el main.
	 * 
	 * @param newFragment
	 *            Fragment a introducir.
	 */
	public void putFragment(Fragment newFragment) {
		mContentFragment = newFragment;
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(ID_MAIN_FRAME, newFragment);
		ft.commit();
	}

	/**
	 * Pone un fragment en el main. Si el menu esta abierto y toggle es true, se
	 * cierra el menu.
	 * 
	 * @param newFragment
	 *            Fragment a introducir.
	 * @param toggleMenu
	 *            true si se quiere cerrar el menu
	 * @param toggleDelay
	 *            retraso con el que se cierra el menu.
	 */
	public void putFragment(Fragment newFragment, boolean toggleMenu, long toggleDelay) {
		putFragment(newFragment);
		if(toggleMenu)
			toggleWithDelay(toggleDelay);
	}

	/**
	 * Muestra un dialog. El target será el LateralMenuFragment. Cuando se cierra
	 * el dialog el resultado aparecera en LateralMenuFragment.onActivityResult
	 */
	public void showFragmentDialog(DialogFragment fg, String tag, int requestCode) {
		// The menu fragment is the target, so the result reaches
		// LateralMenuFragment.onActivityResult, which forwards it to this activity's
		// onLateralMenuFragmentResult.
		fg.setTargetFragment(getLateralMenuFragment(), requestCode);
		fg.show(getSupportFragmentManager(), tag);
	}
	
	/**
	 * Añade un header al menu.
	 */
	public void setMenuHeaderView(View headerView) {
		// Fails with RuntimeException when no menu fragment is attached; otherwise the fragment
		// shows the header now, or when its view is created.
		LateralMenuFragment menuLateral = (LateralMenuFragment)getSupportFragmentManager().findFragmentById(ID_MENU_FRAME);
		if(menuLateral == null)
			throw new RuntimeException("No se puede añadir el header al menu porque el fragmento del menu no existe.");
		
		menuLateral.addHeaderView(headerView);
	}
	
	/**
	 * Añade un footer al menu.
	 */
	public void setMenuFooterView(View footerView) {
		LateralMenuFragment menuLateral = (LateralMenuFragment)getSupportFragmentManager().findFragmentById(ID_MENU_FRAME);
		if(menuLateral == null)
			throw new RuntimeException("No se puede añadir el header al menu porque el fragmento del menu no existe.");
		
		menuLateral.addFooterView(footerView);
	}
	
	public boolean isMenuOpen() {
		return getSlidingMenu().isMenuShowing();
	}
	
	public void toggleWithDelay(long toggleDelay) {
		// This only closes the menu: showContent is posted on the sliding menu view and runs after
		// toggleDelay milliseconds.
		getSlidingMenu().postDelayed(new Runnable() {
			@Override
			public void run() {
				getSlidingMenu().showContent();
			}
		}, toggleDelay);
	}

	/**
	 * Ajusta la posición del logo del actionbar cuando cambiamos la orientación
	 */
	public void updateActionBar() {
		ImageView imgLogo = ((ImageView) actionBarView.findViewById(R.id.action_bar_layout_logo));
		int screenWidth = DeviceUtils.getScreenWidth(this);
		// measure(0, 0) uses unspecified specs, so the logo reports its natural width even before
		// layout.
		imgLogo.measure(0, 0);
		int logoWidth = imgLogo.getMeasuredWidth();
		int extraSpace = 0;
		try {
			// extraSpace adds the widths of the first two children of the home button's parent to
			// the back icon's width; if any lookup fails it stays 0.
			View homeButton = findViewById(android.R.id.home);
			ViewGroup holder = (ViewGroup) homeButton.getParent();
			View v1 = holder.getChildAt(0);
			View v2 = holder.getChildAt(1);
			extraSpace = v1.getWidth() + v2.getWidth();
			extraSpace += getResources().getDrawable(R.drawable.abs__ic_ab_back_holo_dark).getIntrinsicWidth();
		} catch (Exception e) {
		}
		if (actionBarView != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgLogo.getLayoutParams();
			if (params != null) {
				// Centres the logo on the screen after subtracting the space taken on the left.
				// Example: a screen of 720, extraSpace of 100 and logo of 200 give 360 - 100 - 100
				// = 160; a negative result is clamped to 0.
				int margin = ((screenWidth / 2) - extraSpace - (logoWidth / 2));
				params.leftMargin = (margin <= 0) ? 0 : margin;
			}
		}
	}
	
}
