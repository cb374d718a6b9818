/*
 * Shows a swipeable pager of news detail pages, one page per item id passed in the launching
 * intent, and opens it at a given position. The saved state takes priority over the intent
 * position. Page changes and menu creation refresh the favourite icon for the visible item. Menu
 * items this activity does not handle are forwarded to the page fragment that registered itself
 * for the current position. When the screen closes, the result code tells the caller whether a
 * favourite was toggled. A bottom banner ad is added when the advertising config allows it and is
 * destroyed with the activity.
 */
package com.belrarix.newsApp.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.ConfigManager.ADS_BANNER_TYPE;
import com.belrarix.newsApp.ConfigManager.CONFIG_TYPE;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.activity.ga.GASherlockFragmentActivity;
import com.belrarix.newsApp.advertising.AdWebView;
import com.belrarix.newsApp.fragment.NewsDetailWebFragment;
import com.belrarix.newsApp.fragment.newsDetailFragment;
import com.belrarix.newsApp.utils.VersionUtils;

public class newsDetailActivity extends GASherlockFragmentActivity  {
	private ViewPager mViewPager;
	/**
	 * Holds one id per page, and the array index is the page position. If the intent carries no
	 * array, the pager has zero pages.
	 */
	private int[] mItemsId;
	private NewsPageAdapter mAdapter;
	/**
	 * Set only when a forwarded menu_favorite item was handled. It selects the result code on home
	 * or back.
	 */
	private boolean favoriteUpdated=false;
	private String mSectionName;
	private String mChannelName;
	private String mChannelProperties;
	private Object _adTop;
	/**
	 * Holds only an AdMob or DFP view so onDestroy can release it. The HTML banner is never stored
	 * here.
	 */
	private Object _adBottom;
	private Menu mMenu;
	
	/**
	 * Maps page position to the web fragment shown there. It is filled and emptied by
	 * onAttachFragment and onDetachFragment.
	 */
	SparseArray<NewsDetailWebFragment> mChildFragments= new SparseArray<NewsDetailWebFragment>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.news_detail_activity);
		
		// Configuración para teléfonos
		if (!getResources().getBoolean(R.bool.tabletLayout)) {
			// Phones are locked to portrait; tablet layouts may rotate.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		int initialPosition = -1;
		
		// A recreated activity resumes on the page it was showing, because onSaveInstanceState
		// stored it under the same key. A first launch requires intent extras to be present.
		if(savedInstanceState != null)
			initialPosition = savedInstanceState.getInt(initBundle.POSITION);
		else
			initialPosition = getIntent().getExtras().getInt(initBundle.POSITION);
		
		mItemsId = getIntent().getExtras().getIntArray(initBundle.ITEMS);
		mChannelName = getIntent().getExtras().getString(initBundle.CHANNELNAME);
		mChannelProperties = getIntent().getExtras().getString(initBundle.CHANNELPROPERTIES);
		mSectionName = getIntent().getExtras().getString(initBundle.SECTIONNAME);
			
		mAdapter = new NewsPageAdapter (getSupportFragmentManager());
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mAdapter);
		
		mViewPager.setCurrentItem(initialPosition);	
		
		// The listener is attached after setCurrentItem, so the initial jump fires no
		// onPageSelected. updateFavoriteIcon needs mMenu, which exists only after
		// onCreateOptionsMenu; that method sets the first icon.
		mViewPager.setOnPageChangeListener(mAdapter);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setLogo(R.drawable.action_bar_logo_back);
		String actionBarColor = ConfigManager.getString(CONFIG_TYPE.OPTION,"news_detail_tabBar_color");
		// An empty config value keeps the default split bar background. Otherwise the value must
		// be a colour string that Color.parseColor accepts, such as "#336699".
		if(!actionBarColor.isEmpty()){ // Si hemos cargado un color diferente del por defecto
			actionBar.setSplitBackgroundDrawable(new ColorDrawable(Color.parseColor(actionBarColor)));
		}
		
		
		
		// Control de publicidad ------------------------------------------------------------------
		String tmpAD = ConfigManager.getString(CONFIG_TYPE.ADVERTISING,"BannerId");
		String BannerIdNewsDetail = ConfigManager.getString(CONFIG_TYPE.ADVERTISING,"BannerInNewsDetailId");

		// The detail-specific id falls back to the general one. For example, an empty
		// BannerInNewsDetailId with a non-empty BannerId uses the BannerId value.
		String ADBannerIdNewsDetail = (BannerIdNewsDetail.length() > 0 ? BannerIdNewsDetail : tmpAD);
		boolean BannerInNewsDetail = ConfigManager.getBoolean(CONFIG_TYPE.ADVERTISING,"BannerInNewsDetail");
		if (BannerInNewsDetail && ADBannerIdNewsDetail.length() > 0) {
			// Tipo de anuncio
			int typePos = ConfigManager.getInteger(CONFIG_TYPE.ADVERTISING,"BannerType");
			// The config integer is an index into ADS_BANNER_TYPE. A value outside the enum's
			// range, such as -1, shows no ad.
			if ( (typePos >= 0) && (typePos < ConfigManager.ADS_BANNER_TYPE.values().length) ) {
				LinearLayout ll = (LinearLayout) findViewById(R.id.mainLayout);
				// Dependiendo del tipo lo construimos de una forma u otra
				ADS_BANNER_TYPE type = ADS_BANNER_TYPE.values()[typePos];
				
				switch(type) {
				case ADMOB:
					AdView ad = null;
					ad = new AdView(this);
					ad.setAdUnitId(ADBannerIdNewsDetail);
					ad.setAdSize(AdSize.BANNER);

					// addView appends the banner as the last child of mainLayout, below the pager.
					ll.addView(ad);
					ad.loadAd(new AdRequest.Builder().build());
					_adBottom = ad;
					break;
				case DFP:
					PublisherAdView adView = new PublisherAdView(this);
					adView.setAdUnitId(ADBannerIdNewsDetail);
					adView.setAdSizes(newsAppActivity.getCustomBannerSize());
						
					ll.addView(adView);
					
					// Show KeyValues
					
					String dfpTarget = ConfigManager.getString(CONFIG_TYPE.ADVERTISING,"BannerDfpTarget");
					PublisherAdRequest req = null;
					// With a target key configured, the request pairs that key with the current
					// channel name; otherwise a plain request is sent.
					if (dfpTarget.length() > 0) {
						String[] values = {mChannelName};
						req = newsAppActivity.createAdRequest(new String[] {dfpTarget}, values);
					} else {
						req = new PublisherAdRequest.Builder().build();
					}
						
				    adView.loadAd(req);
				    _adBottom = adView;
				    break;
				case HTML:
					int bannerheight = ConfigManager.getInteger(CONFIG_TYPE.ADVERTISING,50,"BannerHeight");
					// This banner is not kept in a field, so onDestroy does not destroy it.
					AdWebView adWeb = new AdWebView(this,bannerheight, ADBannerIdNewsDetail);
					ll.addView(adWeb);
					adWeb.loadAd();
					break;
				}
			}
 		}
		//------------------------------------------------------------------------------------------

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// This value is read back into initialPosition when the activity is recreated.
		outState.putInt(initBundle.POSITION, mViewPager.getCurrentItem());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		
		// Each stored ad is destroyed by calling the destroy method of its concrete class. A null
		// field is skipped.
		if (_adTop != null || _adBottom != null) { // Tenemos publicidad vigente
			// La eliminamos
			if (_adTop != null) {
				// Dependiendo del tipo de publicidad cargada la eliminamos
				if (_adTop instanceof PublisherAdView){
					((PublisherAdView) _adTop).destroy();
				} else if (_adTop instanceof AdView) {
					((AdView) _adTop).destroy();
				}
			}
			if (_adBottom != null) {
				// Dependiendo del tipo de publicidad cargada la eliminamos
				if (_adBottom instanceof PublisherAdView){
					((PublisherAdView) _adBottom).destroy();
				} else if (_adBottom instanceof AdView) {
					((AdView) _adBottom).destroy();
				}
			}
			
		
		}
	}
	
	/**
	 * The adapter is also the pager's page-change listener, which is how page selection reaches
	 * updateFavoriteIcon.
	 */
	private class NewsPageAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

		public NewsPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mItemsId == null ? 0 : mItemsId.length;
		}

		@Override
		public Fragment getItem(int i) {
			Fragment currentFragment;
			Bundle args = new Bundle();
			args.putInt("id", mItemsId[i]);
			args.putString("channel", mChannelName);
			args.putInt(initBundle.POSITION, i);
			args.putString(initBundle.CHANNELPROPERTIES,mChannelProperties);
			args.putString(initBundle.SECTIONNAME,mSectionName);
			
			// Older platforms get newsDetailFragment. Only NewsDetailWebFragment matches the type
			// held by mChildFragments.
			if(VersionUtils.isBeforeHoneycomb())
				currentFragment = new newsDetailFragment();
			else 
				currentFragment = new NewsDetailWebFragment();
			
			currentFragment.setArguments(args);
			return currentFragment;
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int positionPage, float argPageOff, int argPageOffPx) {

		}

		@Override
		public void onPageSelected(int position) {
			updateFavoriteIcon(position);
		}
		

		/* Es la forma que tiene el adapter de reaccionar cuando se produce un 
		 * notifyDataSetChanged() en el adapter.
		 * Sin esto no se refresca el fragment si cambia el recurso de texto.
		 * 
		 * Aclaración:
		 * Devolver POSITION_NONE si han cambiado los datos provoca el recreado de todas las páginas por donde
		 * se ha pasado el viewpager. Este comportamiento puede o no gustarnos dependiendo de si queremos provocar
		 * una búsqueda en bd o no por cada página o queremos guardar en bd los datos.
		 * 
		 */
		@Override
		public int getItemPosition (Object object) {
			return POSITION_NONE;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This override does not call super, so it calls updateActionBar itself. mMenu must be
		// assigned before updateFavoriteIcon reads it.
		getSupportMenuInflater().inflate(R.menu.news_detail, menu);
		mMenu = menu;
		updateFavoriteIcon(mViewPager.getCurrentItem());
		// Recoloca el logo de la action bar
		updateActionBar();
		return true;
	}
	
	/**
     * @param item the menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to
     *         proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = true;
        
        switch (itemId) {
        case android.R.id.home:
        	// RESULT_FIRST_USER + 1 evaluates to 2, which tells the caller that a favourite
        	// changed. Otherwise the result is RESULT_CANCELED.
        	if (favoriteUpdated)
				setResult(Activity.RESULT_FIRST_USER + 1);
			else
				setResult(Activity.RESULT_CANCELED);
			finish();
            break;
        case R.id.menu_inc_font:
        case R.id.menu_dec_font:
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The stored size starts at 3 and is clamped to 0..6. For example, increasing at 6
            // stays at 6, and decreasing at 0 stays at 0.
            int value=preferences.getInt("textSize2",3);
        	if(itemId==R.id.menu_dec_font){
            	if(value>0) value--;
            }
            else{
            	if(value<6) value++;
            }
            // Because getItemPosition returns POSITION_NONE, this makes the pager rebuild its
            // pages so they can read the new size.
            mAdapter.notifyDataSetChanged();
            preferences.edit().putInt("textSize2", value).commit();
            break;
        default: //The rest of options are sent to the inner current fragment
        	// Forwards the item to the fragment registered for the visible page. If no fragment is
        	// registered for that position, the item is not handled here.
        	NewsDetailWebFragment child = mChildFragments.get(mViewPager.getCurrentItem());
        	handled = child != null && child.onOptionsItemSelected(item);
        	// The favourite flag changes only if the visible page's fragment actually handled the
        	// item.
        	if (handled && itemId == R.id.menu_favorite)
        		favoriteUpdated = true;
        	break;
        }
        
        return handled;
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r=false;
    	// Back behaves like home and sets the same result. Every other key goes to the superclass.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (favoriteUpdated)
				setResult(Activity.RESULT_FIRST_USER + 1);
			else
				setResult(Activity.RESULT_CANCELED);
			finish();
			r=true;
		}
		if(!r) r=super.onKeyDown(keyCode, event);
		return r;
	}
    public void onAttachFragment(int position,NewsDetailWebFragment child){
    	// A second fragment registered at the same position replaces the first.
    	mChildFragments.put(position, child);
    }
    public void onDetachFragment(int position){
    	mChildFragments.remove(position);
    }
    /**
     * Lets a page fragment check whether it is the one currently shown.
     */
    public boolean isOnTopOfViewPager(int position){
    	return mViewPager.getCurrentItem()==position;
    }
    private void updateFavoriteIcon(int positionPage) {
    	Log.d("ta", "Updated Option "+positionPage);
    	// Obtenemos si el item está marcado como favorito o no
    	boolean isFavorite = NewsDetailWebFragment.isFavorite(getContentResolver(), mItemsId[positionPage]);
		MenuItem item = mMenu.findItem(R.id.menu_favorite);
		item.setIcon((isFavorite) ? R.drawable.action_bar_menu_favorite : R.drawable.action_bar_menu_nonfavorite);
		item.setTitle((isFavorite) ? R.string.action_bar_menu_favorite_text : R.string.action_bar_menu_nonfavorite_text);
		item.setTitleCondensed((isFavorite) ? getString(R.string.action_bar_menu_favorite_text) : getString(R.string.action_bar_menu_nonfavorite_text));
		item.setChecked(isFavorite);
	}
	
	/**
	 * These keys are used for the intent extras and the fragment arguments. POSITION is also the
	 * key in the saved instance state.
	 */
	public interface initBundle {
		String ITEMS = "itemsID";
		String CHANNELNAME = "cn";
		String POSITION = "position";
		String CHANNELPROPERTIES = "channelProperties";
		String SECTIONNAME = "sectionName";
	}
	
}
