/*
 * Main screen of the news reader: it fills a side menu from channel rows in the content provider
 * plus a fixed favourites, notifications and settings list, and shows a fragment for each menu
 * pick, search or notification. Sync state reaches it as Observer callbacks from the sync manager
 * and the application object, which drive the footer progress views and the refresh action in the
 * options menu. Banner and interstitial ads are set up once in onCreate from the advertising
 * config, and page events from the news pager bus restart short timers that reload the DFP banner
 * and the tablet detail pane. Observers are added in onResume and removed in onPause, while the
 * bus and the preference listener live from onCreate to onDestroy.
 */
package com.belrarix.newsApp.activity;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dd.plist.NSDictionary;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.SyncManager;
import com.belrarix.newsApp.activity.ga.GALateralMenuDetailActivity;
import com.belrarix.newsApp.classes.Channel;
import com.belrarix.newsApp.classes.NewsItem;
import com.belrarix.newsApp.classes.dao.ChannelDBDao;
import com.belrarix.newsApp.classes.dao.ChannelDao;
import com.belrarix.newsApp.classes.dao.NewsItemDao;
import com.belrarix.newsApp.fragment.NewsViewPagerFragment;
import com.belrarix.newsApp.fragment.WebViewFragment;
import com.belrarix.newsApp.fragment.mediaListFragment;
import com.belrarix.newsApp.fragment.newsListFragment;
import com.belrarix.newsApp.lateralMenu.LateralMenuItem;
import com.belrarix.newsApp.lateralMenu.LateralMenuItemList;
import com.belrarix.newsApp.lateralMenu.LateralMenuModel;
import com.belrarix.newsApp.login.LoginRowView;
import com.belrarix.newsApp.newsApp;
import com.belrarix.newsApp.preferences.PreferencesFragment;
import com.belrarix.newsApp.provider.newsAppDBClasses;
import com.belrarix.newsApp.provider.newsAppProvider;
import com.belrarix.newsApp.utils.NetworkUtils;
import com.belrarix.newsApp.utils.ResourcesUtils;
import com.belrarix.newsApp.utils.UnitsUtils;
import com.belrarix.newsApp.utils.VersionUtils;
import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.model.notification.MASNotification;
import com.galdaro.mas.android.library.v3.model.notification.MASNotificationHandleListener;
import com.galdaro.mas.android.library.v3.model.notification.URLNotification;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.otto.Subscribe;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class newsAppActivity extends GALateralMenuDetailActivity implements Observer, LoginRowView.OnLoginRowClickedListener {
    /**
     * Request code given to showFragmentDialog when a list header is edited;
     * onLateralMenuFragmentResult acts only on results that carry it.
     */
    private static final int CHANNELS_DIALOG = 1;
    /**
     * Set by the preference listener when the navigation preference changes; onResume reads it and
     * restarts the activity. The new instance starts at false, since onCreate does not read the
     * saved flag back.
     */
    boolean mNeedUpdate = false;
    boolean mNeedRefresh = false;
    int mCurrentChannel = 0;
    boolean mSaved = false;
    protected Observable mUpdateObservable;
    /**
     * Exists only for DFP banners that have a targeting keyword and stays null otherwise, which
     * handlePageSelection checks before restarting it.
     */
    private CountDownTimer adReloadTimer;
    /**
     * Exists only in the tablet layout; each page selection restarts it so the detail pane follows
     * the visible list.
     */
    private CountDownTimer detailReloadTimer;
    private InterstitialAd interstitial;
    private PublisherInterstitialAd dfpInterstitial;
    /**
     * Wall-clock milliseconds of the last interstitial that loaded, or 0 if none has. It is saved
     * in onSaveInstanceState so a recreated activity keeps the throttle.
     */
    private long mTimeIntstShowed;
    /**
     * Kept so onDestroy can cancel it before it rebuilds the menu list of a finished activity.
     */
    private NotificationCheckerTask mNotiCheckerTask;

    /**
     * Held in a final field so the same instance can be unregistered in onDestroy.
     * SharedPreferences keeps only weak references to its listeners, so without the field the
     * listener could be collected.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only a flag is set here; the menu rebuild waits until onResume, when this activity
            // is in front again.
            if (key.equalsIgnoreCase(newsAppPreferencesActivity.PREFS_NAVIGATION)) {
                mNeedUpdate = true;
            } else if (key.equalsIgnoreCase(newsAppPreferencesActivity.PREFS_STORE)) {
                // A change of the store preference acts at once, with no deferral to onResume.
                newsApp.getInstance().startDelete(true);
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Inflated without a parent and handed to the side menu as its header by initSearchLayout.
        ViewGroup viewHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.lateral_menu_search_bar, null);
        initSearchLayout(viewHeader);

        // initSyncLayout also looks up loadingFullView on the activity itself, which only succeeds
        // because super.onCreate has already run and set the content view.
        ViewGroup viewFooter = (LinearLayout) getLayoutInflater().inflate(R.layout.lateral_menu_sync_bar, null);
        initSyncLayout(viewFooter);

        // The action bar shows no text title; it carries only the logo drawables set next, in
        // their on and off states.
        getSupportActionBar().setTitle("");
        setLogoDrawableOn(R.drawable.action_bar_logo_on);
        setLogoDrawableOff(R.drawable.action_bar_logo_off);

        // Refreshes the notification-enabled state in the background and then replaces the
        // settings list in the menu.
        mNotiCheckerTask = new NotificationCheckerTask();
        mNotiCheckerTask.execute();

        // Subscribes handlePageSelection to pager events. The registration is undone in onDestroy
        // so the bus drops this instance.
        NewsViewPagerFragment.NEWS_PAGER_BUS.register(this);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mPrefsListener);

        if (isTabletLayout()) {
            // Acts as a debounce. Each page event cancels and restarts the 700 ms count, and ticks
            // are ignored, so displayDetail runs once, 700 ms after the last swipe.
            detailReloadTimer = new CountDownTimer(700, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // The casts assume the current fragment is a pager whose visible page is a
                    // news list. On any other screen, such as a web or media channel, the
                    // exception is printed and the detail pane is left alone.
                    try {
                        NewsViewPagerFragment newsViewPager = (NewsViewPagerFragment) getCurrentFragment();
                        newsListFragment newsList = (newsListFragment) newsViewPager.getAdapter().getCurrentPrimaryItem();
                        newsList.displayDetail();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        // A non-empty BannerInMainId overrides BannerId. With BannerId "a" and BannerInMainId "",
        // the ID stays "a"; with BannerInMainId "b", the ID is "b".
        String bannerID = ConfigManager.getString(ConfigManager.CONFIG_TYPE.ADVERTISING, "BannerId");
        String mainID = ConfigManager.getString(ConfigManager.CONFIG_TYPE.ADVERTISING, "BannerInMainId");
        
        if(mainID.length() > 0){
        	bannerID = mainID;
        }
        
        // No banner is added unless the BannerInMain flag is on and the resolved ID is non-empty.
        if (ConfigManager.getBoolean(ConfigManager.CONFIG_TYPE.ADVERTISING, "BannerInMain") && bannerID.length() > 0) {
            int type = ConfigManager.getInteger(ConfigManager.CONFIG_TYPE.ADVERTISING, "BannerType");

            // BannerType is an index into the banner type enum; a negative or too large value adds
            // no banner at all.
            if (type >= 0 && type < ConfigManager.ADS_BANNER_TYPE.values().length) {
                switch (ConfigManager.ADS_BANNER_TYPE.values()[type]) {
                    case ADMOB:
                        AdRequest adRequest = new AdRequest.Builder().build();
                        addBottomAdmobAds(bannerID, adRequest);
                        break;

                    case DFP:
                        PublisherAdRequest adRequestDFP;
                        // The cast assumes the selected menu entry is a Channel. Its name becomes
                        // the targeting value of the first DFP request.
                        Channel currentChannel = (Channel) getLateralMenuModel().get(getLateralMenuModel().getSelected());
                        String sectionKeyValue = currentChannel.getName();
                        String keyword = ConfigManager.getString(ConfigManager.CONFIG_TYPE.ADVERTISING, "BannerDfpTarget");

                        // With a keyword, the request carries the pair keyword → channel name as
                        // AdMob extras, and the reload timer re-requests the banner after page
                        // changes so the targeting follows the section. Without a keyword, a plain
                        // request is used and no timer is created.
                        if (keyword.length() > 0) {

                            adReloadTimer = new CountDownTimer(700, 100) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    reloadDFPBanner();
                                }
                            };

                            adRequestDFP = createAdRequest(new String[]{keyword}, new String[]{sectionKeyValue});
                        } else {
                            adRequestDFP = new PublisherAdRequest.Builder().build();
                        }

                        // Always a one-element array holding the smart banner size.
                        AdSize[] customBanner = getCustomBannerSize();

                        addBottomDFPAds(bannerID, customBanner, adRequestDFP);
                        break;

                    case HTML:
                		// For HTML banners the height comes from BannerHeight, 50 when unset, and
                		// the banner ID is passed as the web view's second argument.
                		int height = ConfigManager.getInteger(ConfigManager.CONFIG_TYPE.ADVERTISING, 50, "BannerHeight");
                        addBottomAdWebView(height, bannerID);
                		break;
                }
            }
        }

        // On a fresh start there is no bundle, so the time is 0 and an interstitial may load at
        // once.
        mTimeIntstShowed = savedInstanceState == null ? 0 : savedInstanceState.getLong(savedInstanceBundle.interstitialShowed, 0);

        // Interval in milliseconds, compared with the time since the last showing. With 60000 and
        // a showing 30 s ago, 30000 > 60000 is false, so a recreated activity loads no
        // interstitial.
        int repeatFrecuency = ConfigManager.getInteger(ConfigManager.CONFIG_TYPE.ADVERTISING, "InterstitialTime");

        String interstitialID = ConfigManager.getString(ConfigManager.CONFIG_TYPE.ADVERTISING, "InterstitialId");

        // An empty InterstitialId turns interstitials off completely.
        if (interstitialID.length() > 0) {
            boolean isTimeToShow = (System.currentTimeMillis() - mTimeIntstShowed > repeatFrecuency);

            // Loads an ad either when none has been shown yet or when the interval has passed.
            if (mTimeIntstShowed == 0 || isTimeToShow) {

                int type = ConfigManager.getInteger(ConfigManager.CONFIG_TYPE.ADVERTISING, "InterstitialType");

                // An out-of-range InterstitialType skips the interstitial.
                if (type >= 0 && type < ConfigManager.ADS_INTERSTITIAL_TYPE.values().length) {
                    switch (ConfigManager.ADS_BANNER_TYPE.values()[type]) {
                        case ADMOB:
                            interstitial = new InterstitialAd(this);
                            interstitial.setAdUnitId(interstitialID);

                            //Meter en el codigo de la aplicacion lo id de test device.
                            AdRequest adRequest = new AdRequest.Builder().build();

                            interstitial.loadAd(adRequest);

                            // The ad is shown as soon as it loads, and the time stamp is taken at
                            // that moment. The stamp is then what onSaveInstanceState stores.
                            interstitial.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    mTimeIntstShowed = System.currentTimeMillis();
                                    interstitial.show();
                                }
                            });
                            break;

                        case DFP:
                            dfpInterstitial = new PublisherInterstitialAd(this);
                            dfpInterstitial.setAdUnitId(interstitialID);

                            //Meter en el codigo de la aplicacion lo id de test device.
                            PublisherAdRequest request = new PublisherAdRequest.Builder().build();
                            dfpInterstitial.loadAd(request);

                            // Same flow as the AdMob case: the ad is shown on load and the time is
                            // recorded at that point.
                            dfpInterstitial.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    mTimeIntstShowed = System.currentTimeMillis();
                                    dfpInterstitial.show();

                                }
                            });
                            break;
                    } 
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling makes AsyncTask skip onPostExecute, so the destroyed activity's menu is not
        // replaced; the isCancelled test there also covers this.
        mNotiCheckerTask.cancel(true);
        NewsViewPagerFragment.NEWS_PAGER_BUS.unregister(this);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mPrefsListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        mSaved = true;
        // Of the values stored here, this class reads back only the interstitial time, in
        // onCreate.
        savedInstanceState.putBoolean(savedInstanceBundle.needUpdate, mNeedUpdate);
        savedInstanceState.putBoolean(savedInstanceBundle.needRefresh, mNeedRefresh);
        savedInstanceState.putLong(savedInstanceBundle.interstitialShowed, mTimeIntstShowed);
        savedInstanceState.putInt(savedInstanceBundle.currentChannel, mCurrentChannel);
    }

    /**
     * Full-screen overlay from the activity layout. It is shown while a notification forces a sync
     * and hidden when that sync ends.
     */
    private View loadingFullView;

    private void initSyncLayout(ViewGroup layout) {
        setMenuFooterView(layout);

        // A configured background image name is resolved to a drawable resource; an empty name
        // keeps the layout's own background.
        if (!ConfigManager.getString(ConfigManager.CONFIG_TYPE.SIDE_MENU, "lateral_menu_sync_bg_img").isEmpty()) {
            layout.setBackgroundResource(ResourcesUtils.getResourceId(this, ConfigManager.getString(ConfigManager.CONFIG_TYPE.SIDE_MENU, "lateral_menu_sync_bg_img")));
        }

        // Pattern from a string resource in the default locale. updateSyncLayout uses it to print
        // the last sync time.
        mSyncTextDateFormat = new SimpleDateFormat(getString(R.string.lateral_menu_sync_text_date_format), Locale.getDefault());

        loadingFullView = findViewById(R.id.loadingFullView);
        mSyncText = (TextView) layout.findViewById(R.id.menu_lateral_progressbar_text);
        mProgressBar = layout.findViewById(R.id.menu_lateral_progressbar_progressbar);
        mSyncButton = (ImageButton) layout.findViewById(R.id.menu_lateral_progressbar_image);
        // The footer button forces a sync with doSync(true), the same call the refresh action
        // makes.
        mSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newsApp.getSyncManager().doSync(true);
            }
        });

        // With no application instance yet, the footer shows the not-syncing state.
        updateSyncLayout(newsApp.getInstance() == null ? false : newsApp.getSyncManager().isSyncing());
    }

    /**
     * Sync manager notifications come through here so that the view changes run on the UI thread
     * through runOnUiThread.
     */
    void updateSyncInUIThread(final boolean isSyncing) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                updateSyncElements(isSyncing);
            }
        };

        runOnUiThread(r);
    }

    /**
     * Synchronized on the activity. Before onCreateOptionsMenu has stored mMenu, only the footer
     * changes.
     */
    synchronized void updateSyncElements(boolean isSyncing) {
        updateSyncLayout(isSyncing);

        if (mMenu != null) {
            MenuItem menuItem = mMenu.findItem(R.id.menu_refresh);

            if (menuItem != null) {
                if (isSyncing) {
                    // While syncing, the refresh item shows a progress layout in place of its
                    // icon; a null action view brings the icon back.
                    menuItem.setActionView(R.layout.refresh_menuitem);
                } else {
                    menuItem.setActionView(null);
                }
            }
        }
    }

    void updateSyncLayout(boolean isSyncing) {
        // Button and progress bar swap places, so exactly one of them is visible.
        mSyncButton.setVisibility(isSyncing ? View.INVISIBLE : View.VISIBLE);
        mProgressBar.setVisibility(isSyncing ? View.VISIBLE : View.INVISIBLE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(newsApp.getInstance());
        // -1 marks "never synced" and selects the other text.
        long lastSync = prefs.getLong(newsAppPreferencesActivity.PREFS_LASTSYNC, -1);

        if (lastSync != -1) {
            // The replacements apply to the whole formatted text. A date shown as "5:30 PM"
            // becomes "5:30 pm", and any "AM" or "PM" in the resource text is lowered as well.
            String dateText = getString(R.string.lateral_menu_sync_text_format, mSyncTextDateFormat.format(new Date(lastSync))).replace("PM", "pm");

            dateText = dateText.replace("AM", "am");
            mSyncText.setText(dateText);
        } else {
            mSyncText.setText(getString(R.string.lateral_menu_sync_text_never_format));
        }
    }

    /**
     * Null until onCreateOptionsMenu runs; each user checks it first.
     */
    private Menu mMenu;

    private EditText mEditText;
    /**
     * Focus target that takes focus away from the search field when the keyboard is dismissed.
     */
    private View mDummyView;

    private void initSearchLayout(ViewGroup layout) {
        setMenuHeaderView(layout);
        mDummyView = layout.findViewById(R.id.menu_lateral_header_dummy);
        mEditText = (EditText) layout.findViewById(R.id.menu_lateral_header_edittext);
        mEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;

                // Only the ENTER key-up starts a search. Key-down returns false, and an empty
                // query still consumes the key-up but does nothing.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    String toSearch = mEditText.getText().toString();

                    if (toSearch != null && toSearch.length() > 0) {
                        //Hide Keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                        // The search opens a fresh news list fragment that is never reused; the
                        // second argument of putFragment is whether the menu is open right now.
                        Fragment fg = new newsListFragment();
                        Bundle args = new Bundle();
                        // Fixed search arguments: channelId -1 and feedType 2. The menu selection
                        // is kept: the section edit and a new screen need one.
                        args.putInt("channelId", -1);
                        args.putInt("feedType", Channel.CH_TYPE_SEARCH);
                        args.putString("searchString", toSearch);
                        args.putString("channelName", getString(R.string.search_list_title) + " " + toSearch);
                        fg.setArguments(args);
                        putFragment(fg, isMenuOpen(), 400);
                        // A web channel shown before turned the menu swipe and actions off.
                        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                        showMenuActions();
                    }

                    handled = true;
                }

                return handled;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The status bar height is looked up by resource name and stays 0 when the platform has no
        // such dimension.
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            // it counts also the statusbar's height
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        boolean clear = false;

        // Only a touch-down while the menu is open and the search field has focus is checked. With
        // a field 300 px wide and 48 px tall and a 25 px status bar, a tap at x 320 is outside,
        // while one at x 100, y 60 (60 − 25 = 35) is inside.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            //  Hide keyboard on taps outside the search field.
            if (isMenuOpen() && mEditText.hasFocus() && (ev.getX() > mEditText.getWidth() || (ev.getY() - statusBarHeight) > mEditText.getHeight())) {
                mDummyView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                // A tap to the right of the field also closes the menu after 250 ms; a tap below
                // it only hides the keyboard.
                if (ev.getX() > mEditText.getWidth()) {
                    toggleWithDelay(250);
                }

                clear = true;
            }
        }

        // A tap that dismissed the keyboard is consumed and never reaches the views below it.
        return (clear) ? clear : super.dispatchTouchEvent(ev);
    }

    /**
     * Observers registered here are removed in onPause. When mNeedUpdate is set, the activity
     * restarts with its own intent and a side menu filled anew from the channels, and the new
     * instance starts with mNeedUpdate false.
     */
    @Override
    public void onResume() {
        super.onResume();
        newsApp.getSyncManager().addObserver(this);
        boolean isSyncing = newsApp.getSyncManager().isSyncing();
        // Sync may have started or ended while no observer was attached, so the state is read
        // directly here.
        updateSyncElements(isSyncing);
        newsApp.getInstance().addObserver(this);

        if (mNeedUpdate) {
            // LateralMenuModel.reset() clears the shared menu model, so the restarted instance
            // fills it again from the database.
            newsApp.getInstance().readDeleteStatus();
            LateralMenuModel.reset();
            Intent startIntent = getIntent();
            // The activity finishes before it relaunches with its own intent, which leaves only
            // one instance behind.
            finish();
            startActivity(startIntent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each removal here pairs with an add in onResume. Without them, a paused activity would
        // keep getting callbacks and be held by the observables.
        newsApp.getSyncManager().deleteObserver(this);
        newsApp.getInstance().removeObserver(this);
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // The menu is inflated only once; when the refresh item is already there, nothing is
        // inflated again, which avoids duplicate items.
        if (menu.findItem(R.id.menu_refresh) == null) {
            getSupportMenuInflater().inflate(R.menu.main, menu);
        }

        mMenu = menu;

        // A sync that started before the menu existed gets its spinner here, because the earlier
        // updates found mMenu null.
        if (newsApp.getInstance() != null && newsApp.getSyncManager().isSyncing()) {
            MenuItem menuItem = mMenu.findItem(R.id.menu_refresh);

            if (menuItem != null) {
                menuItem.setActionView(R.layout.refresh_menuitem);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        int id = item.getItemId();

        // The refresh action is consumed here; every other item goes to the base class.
        if (id == R.id.menu_refresh) {
            newsApp.getSyncManager().doSync(true);
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Two kinds of notification come in. A SyncResponse from the sync manager is moved to the
        // UI thread, and only its start and finish messages are used.
        if (data instanceof SyncManager.SyncResponse) {
            SyncManager.SyncResponse res = (SyncManager.SyncResponse) data;

            switch (res.message) {
                case SYNC_START:
                    updateSyncInUIThread(true);
                    break;
                case SYNC_FINISH:
                    updateSyncInUIThread(false);
                    break;
            }
        }

        // Integer codes from the application object update the views on the calling thread,
        // without runOnUiThread.
        if (data instanceof Integer) {
            int value = (Integer) data;

            switch (value) {
                case newsApp.notifyValues.SYNC_FINISHED:
                    updateSyncLayout(false);

                    if (mMenu != null) {
                        MenuItem menuItem = mMenu.findItem(R.id.menu_refresh);

                        if (menuItem != null) {
                            menuItem.setActionView(null);
                        }
                    }
                    break;
                case newsApp.notifyValues.SYNC_STARTED:
                    updateSyncLayout(true);

                    if (mMenu != null) {
                        MenuItem menuItem = mMenu.findItem(R.id.menu_refresh);

                        if (menuItem != null) {
                            menuItem.setActionView(R.layout.refresh_menuitem);
                        }
                    }
                    break;
            }
        }
    }

    public Observable getObservable() {
        return mUpdateObservable;
    }

    /**
     * Refresh keeps the menu open and always builds a new pager; goToItem relies on this to jump
     * to a stored list position.
     */
    @Override
    public void onLateralMenuItemRefresh(int position, LateralMenuItem item) {
        showFragmentAtPosition(position, item, false, true);
    }

    /**
     * Selecting closes the menu and lets an existing pager just switch pages.
     */
    @Override
    public void onLateralMenuItemSelect(int position, LateralMenuItem item) {
        showFragmentAtPosition(position, item, true, false);
    }

    /**
     * Channels pick their fragment from the channel type. Other items are told apart by comparing
     * their display name with string resources, ignoring case, so renaming those resources changes
     * which branch runs.
     */
    private void showFragmentAtPosition(int position, LateralMenuItem item, boolean closeMenu, boolean refresh) {
        Fragment fg;

        if (item instanceof Channel) {
            Channel ch = (Channel) item;
            Bundle args = new Bundle();
            // _position holds the channel's database _id, as set in listsFromChannelCursor.
            args.putInt("channelId", ch._position);
            args.putInt("feedType", ch.getFeedType());
            args.putString("channelName", ch.getName());
            args.putString("channelProperties", ch.getChannelProperties());

            switch (ch.getType()) {
                case WEBVIEW:
                    // Just load the url in a web view fragment.
                    args.putString("web_url", ch.getUrl());
                    fg = new WebViewFragment();
                    fg.setArguments(args);
                    putFragmentWithoutDetail(fg, closeMenu, 200);
                    // Disable touch sliding of the menu above the web view.
                    getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                    hideMenuActions();
                    break;
                case NEWS:
                case FAVORITE:
                case MEDIA_LIST:
                    // Load it as a list view.
                    if (!refresh) {
                        // When not refreshing and a pager is already shown, only its page changes
                        // and no fragment is replaced.
                        Fragment curFrgmnt = getCurrentFragment();

                        if (curFrgmnt instanceof NewsViewPagerFragment) {
                            ((NewsViewPagerFragment) curFrgmnt).selectPageForAbsolutePosition(position, false);

                            if (closeMenu) {
                                toggleWithDelay(200);
                            }

                            break;
                        }
                    }

                    // NOTIF_LIST_ITEM is the list index goToItem stores in the intent; 0, the
                    // first item, is used when it is missing.
                    int listPosition = getIntent().getIntExtra("NOTIF_LIST_ITEM", 0);
                    fg = NewsViewPagerFragment.newInstance(position, listPosition, getLateralMenuModel());

                    putFragment(fg, closeMenu, 200);
                    showMenuActions();
                    break;

                default:
                    // Other channel types do nothing here.
                    break;

                // Media channels leave the swipe mode and the menu actions as they are.
                case MEDIA:
                    fg = new mediaListFragment();
                    fg.setArguments(args);
                    putFragmentWithoutDetail(fg, closeMenu, 200);
                    break;
            }
        } else {
            if (item.getName().equalsIgnoreCase(getString(R.string.lateral_menu_favorite_item_name))) {
                Bundle args = new Bundle();
                // Favourites use a fixed channel id of 4 and the favourite feed type.
                args.putInt("channelId", 4);
                args.putInt("feedType", Channel.CH_TYPE_FAVORITE);
                args.putString("channelName", getString(R.string.lateral_menu_favorite_item_name));

                fg = getCurrentFragment();

                // A list fragment already on screen, such as search results, reloads with the
                // favourite arguments; any other fragment is replaced by a new list.
                if (fg instanceof newsListFragment) {
                    newsListFragment fragment = (newsListFragment) fg;
                    fragment.refreshData(args);

                    if (closeMenu) {
                        toggleWithDelay(200);
                    }
                } else {
                    fg = new newsListFragment();
                    fg.setArguments(args);
                    putFragment(fg, closeMenu, 200);
                }
                // A web channel shown before turned the menu swipe and actions off.
                getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                showMenuActions();
            } else if (item.getName().equalsIgnoreCase(getString(R.string.lateral_menu_settings_item_name)) == true) {
                // Settings and notifications open separate activities, and the current fragment
                // stays.
                startActivity(new Intent(this, newsAppPreferencesActivity.class));
            } else if (item.getName().equalsIgnoreCase(getString(R.string.lateral_menu_notifications_item_name)) == true) {
                startActivity(new Intent(this, NotificationPreferencesActivity.class));
            }
        }
    }

    @Override
    public void onLateralMenuHeaderEdit(int position, LateralMenuItemList item) {
        // This cursor is left open here and handed to PreferencesFragment, which holds it.
        Cursor c = getContentResolver().query(newsAppDBClasses.ChannelDB.CONTENT_URI, new String[]{"_id", "name", "enable"}, "listname=?", new String[]{item.getName()}, "_id asc");

        Cursor activeChannelsCursor = getContentResolver().query(newsAppDBClasses.ChannelDB.CONTENT_URI, new String[]{"_id", "name", "enable"}, "listname != ? AND enable = 1 ", new String[]{item.getName()}, null);

        // The flag passed is true when no channel outside the edited list is enabled.
        PreferencesFragment fg = PreferencesFragment.getInstance(this, c, item.getName(), (activeChannelsCursor.getCount() == 0));
        activeChannelsCursor.close();

        showFragmentDialog(fg, item.getName(), CHANNELS_DIALOG);
    }

    @Override
    public void onLateralMenuFragmentResult(int reqCode, int resCode, Intent intent) {
        // Only results from the channel dialog with a positive result code are applied.
        if (reqCode == CHANNELS_DIALOG && resCode > 0) {
            int[] idsArray = intent.getIntArrayExtra("positionArray");
            boolean[] statusArray = intent.getBooleanArrayExtra("statusArray");
            String channelsName = intent.getStringExtra("channelsName");

            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            // The ID and status arrays are parallel. The loop length comes from statusArray, so
            // idsArray must be at least as long.
            int msize = statusArray.length;

            for (int i = 0; i < msize; i++) {
                // One update per channel sets its enable column, and all of them go to the
                // provider in a single batch.
                ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(newsAppDBClasses.ChannelDB.buildChannelUri(idsArray[i] + ""));
                op.withValue("enable", statusArray[i]);
                batch.add(op.build());
            }

            // A failed batch is only printed; the list is still rebuilt and the channels are still
            // queued for sync.
            try {
                getContentResolver().applyBatch(newsAppProvider.CONTENT_AUTHORITY, batch);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }

            // Rebuilds just the edited list from the database. getChannelsForList takes element 0,
            // so at least one channel row must carry that list name.
            replaceList(getChannelsForList(channelsName));
            newsApp.getSyncManager().addChannelsToSync(idsArray);
        }
    }

    @Override
    protected void populateLateralMenu(LateralMenuModel model) {
        // A login row of 48 dp is added only when a login URL is configured.
        if (ConfigManager.getLoginUrl() != null) {
            LoginRowView v = new LoginRowView(getBaseContext(), this);
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) UnitsUtils.convertDpToPixel(48, this)));
            model.addView(v);
        }

        // Make a general drawable values
        LateralMenuItemList.sideMenuGeneralBgDrawable = ConfigManager.getString(ConfigManager.CONFIG_TYPE.SIDE_MENU, "lateral_menu_list_header_bg_image");
        // These static fields are shared by every menu list and item, so they must be set before
        // any list is added to the model.
        LateralMenuItemList.sideMenuGeneralDividerDrawable = ConfigManager.getString(ConfigManager.CONFIG_TYPE.SIDE_MENU, "lateral_menu_list_header_divider_image");

        LateralMenuItem.sideMenuGeneralBgDrawableOn = ConfigManager.getString(ConfigManager.CONFIG_TYPE.SIDE_MENU, "lateral_menu_list_item_bg_img_highlighted");
        LateralMenuItem.sideMenuGeneralBgDrawableOff = ConfigManager.getString(ConfigManager.CONFIG_TYPE.SIDE_MENU, "lateral_menu_list_item_bg_img");
        LateralMenuItem.sideMenuGeneralDividerDrawableOn = ConfigManager.getString(ConfigManager.CONFIG_TYPE.SIDE_MENU, "lateral_menu_list_item_divider_bg_on_img");
        LateralMenuItem.sideMenuGeneralDividerDrawableOnTop = ConfigManager.getString(ConfigManager.CONFIG_TYPE.SIDE_MENU, "lateral_menu_list_item_divider_bg_on_top_img");
        LateralMenuItem.sideMenuGeneralDividerDrawableOff = ConfigManager.getString(ConfigManager.CONFIG_TYPE.SIDE_MENU, "lateral_menu_list_item_divider_bg_off_img");

        // Exactly one item ends up selected: the first item of the first list that has an enabled
        // channel.
        boolean alreadySelected = false;

        ArrayList<LateralMenuItemList> mChannels = getChannelsFromDatabase();

        for (LateralMenuItemList list : mChannels) {
            // Lists with no enabled channels are still added but cannot take the selection. With
            // list A empty and list B holding 2 channels, B's first channel is selected.
            if ((!alreadySelected) && (list.size() >= 1)) {
                list.get(0).setSelected(true);
                alreadySelected = true;
            }

            model.addList(list);
        }

        // The fixed list holds favourites, which is selectable, then notifications when enabled,
        // then settings. NotificationCheckerTask later builds the same list again and replaces
        // this one.
        String listName = getString(R.string.lateral_menu_settings_list_name);
        LateralMenuItemList otros = new LateralMenuItemList(listName, false);
        LateralMenuItem lmi = new LateralMenuItem() {
            String name = getString(R.string.lateral_menu_favorite_item_name);

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getOnDrawableLeftName() {
                return "lateral_menu_item_favorite_icon_on";
            }

            @Override
            public String getOffDrawableLeftName() {
                return "lateral_menu_item_favorite_icon_off";
            }

            @Override
            public String getOnDrawableRightName() {
                return null;
            }

            @Override
            public String getOffDrawableRightName() {
                return null;
            }
        };

        lmi.setSelectable(true);
        otros.add(lmi);

        // The false argument reads the cached state, while the background task calls with true, so
        // this entry can be out of date until the task replaces the list.
        if (MASClient.MAS().isNotificationEnabled(false)) {
            LateralMenuItem lmn = new LateralMenuItem() {
                String name = getString(R.string.lateral_menu_notifications_item_name);

                @Override
                public String getName() {
                    return name;
                }

                @Override
                public String getOnDrawableLeftName() {
                    return null;
                }

                @Override
                public String getOffDrawableLeftName() {
                    return "lateral_menu_item_notification_icon_off";
                }

                @Override
                public String getOnDrawableRightName() {
                    return null;
                }

                @Override
                public String getOffDrawableRightName() {
                    return null;
                }
            };

            lmn.setSelectable(false);
            otros.add(lmn);
        }

        lmi = new LateralMenuItem() {
            String name = getString(R.string.lateral_menu_settings_item_name);

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getOnDrawableLeftName() {
                return "lateral_menu_item_settings_icon_on";
            }

            @Override
            public String getOffDrawableLeftName() {
                return "lateral_menu_item_settings_icon_off";
            }

            @Override
            public String getOnDrawableRightName() {
                return null;
            }

            @Override
            public String getOffDrawableRightName() {
                return null;
            }
        };

        lmi.setSelectable(false);
        otros.add(lmi);
        model.addList(otros);
    }

    private ArrayList<LateralMenuItemList> getChannelsFromDatabase() {
        ArrayList<LateralMenuItemList> result = new ArrayList<LateralMenuItemList>();

        // All channels, in _id order. listsFromChannelCursor groups consecutive rows with the same
        // listname, so one list's rows must be contiguous in that order, or the list appears
        // twice.
        Cursor c = getContentResolver().query(newsAppDBClasses.ChannelDB.CONTENT_URI, new String[]{"_id", "name", "feedType", "image_on", "image_off", "image_right_on", "image_right_off", "listname", "enable", "data", "channel_properties"}, null, null, "_id asc");

        return listsFromChannelCursor(c);
    }

    private LateralMenuItemList getChannelsForList(String name) {
        Cursor c = getContentResolver().query(newsAppDBClasses.ChannelDB.CONTENT_URI, new String[]{"_id", "name", "feedType", "image_on", "image_off", "image_right_on", "image_right_off", "listname", "enable", "data", "channel_properties"}, "listname=?", new String[]{name}, "_id asc");

        // Only the channels of one list are queried; the first group built from them is returned.
        return listsFromChannelCursor(c).get(0);
    }

    //Si queremos un ad de custom size!!

    public static AdSize[] getCustomBannerSize() {

        // The one-element array means DFP banners request only the smart banner size.
        return new AdSize[]{AdSize.SMART_BANNER};
    }

    /**
     * Builds DFP network extras from parallel arrays. Keys {k} with values {v} give extras k = v,
     * and extrasValues must be at least as long as extrasKeys.
     */
    public static PublisherAdRequest createAdRequest(String[] extrasKeys, String[] extrasValues) {
        Bundle extras = new Bundle();

        for (int i = 0; i < extrasKeys.length; i++) {
            extras.putString(extrasKeys[i], extrasValues[i]);
        }

        return new PublisherAdRequest.Builder().addNetworkExtras(new AdMobExtras(extras)).build();
    }

    @Override
    public void onRowClicked(LoginRowView r) {
        Intent loginActivity = new Intent(this, LoginActivity.class);
        startActivity(loginActivity);
        // The login screen slides in from below while this screen stays still.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_quiet);
    }

    /**
     * Web view channels hide the main action group; other content shows it again through
     * showMenuActions.
     */
    public void hideMenuActions() {
        if (mMenu != null) {
            mMenu.setGroupVisible(R.id.main_menu_group, false);
        }
    }

    public void showMenuActions() {
        if (mMenu != null) {
            mMenu.setGroupVisible(R.id.main_menu_group, true);
        }
    }

    /**
     * Both timers are cancelled and restarted on every page event. Three swipes within 500 ms
     * therefore cause one banner reload and one detail refresh, 700 ms after the last swipe.
     */
    @Subscribe
    public void handlePageSelection(NewsViewPagerFragment.PageEvent event) {
        if (adReloadTimer != null) {
            adReloadTimer.cancel();
            adReloadTimer.start();
        }

        if (detailReloadTimer != null) {
            detailReloadTimer.cancel();
            detailReloadTimer.start();
        }
    }

    /**
     * Builds the same request as onCreate, using the channel selected now, and reloads the
     * existing bottom DFP ad with it.
     */
    private void reloadDFPBanner() {
        PublisherAdRequest adRequestDFP;
        Channel currentChannel = (Channel) getLateralMenuModel().get(getLateralMenuModel().getSelected());
        String sectionKeyValue = currentChannel.getName();
        String keyword = ConfigManager.getString(ConfigManager.CONFIG_TYPE.ADVERTISING, "BannerDfpTarget");

        if (keyword.length() > 0) {
            adRequestDFP = createAdRequest(new String[]{keyword}, new String[]{sectionKeyValue});
        } else {
            adRequestDFP = new PublisherAdRequest.Builder().build();
        }

        AdSize[] customBanner = getCustomBannerSize();

        reloadBottomDFPAd(customBanner, adRequestDFP);        
    }

    /**
     * Bundle keys for saved instance state.
     */
    interface savedInstanceBundle {
        String needUpdate = "needUpdate";
        String needRefresh = "needRefresh";
        String interstitialShowed = "intShowed";
        String currentChannel = "currentChannel";
        String keyArray = "keyArray";
        String valueArray = "valueArray";
        String favoriteId = "favoriteId";
    }

    /**
     * Turns channel rows into one menu list per run of equal listname values, ignoring case. The
     * cursor is closed on every path, including an empty one, which gives an empty result.
     */
    private ArrayList<LateralMenuItemList> listsFromChannelCursor(Cursor c) {
        ArrayList<LateralMenuItemList> result = new ArrayList<LateralMenuItemList>();

        String lastListName = null;
        LateralMenuItemList li = null;
        int indexListName;
        int indexId;
        int indexName;
        int indexType;
        int indexOnLeftImage;
        int indexOffLeftImage;
        int indexOnRightImage;
        int indexOffRightImage;

        int indexUrl;
        int indexEnable;
        int indexChannelProperties;

        // Column indexes are looked up once, and only when the cursor has rows.
        if (c.moveToFirst()) {
            indexListName = c.getColumnIndex("listname");
            indexId = c.getColumnIndex("_id");
            indexName = c.getColumnIndex("name");
            indexType = c.getColumnIndex("feedType");
            indexOnLeftImage = c.getColumnIndex("image_on");
            indexOffLeftImage = c.getColumnIndex("image_off");
            indexOnRightImage = c.getColumnIndex("image_right_on");
            indexOffRightImage = c.getColumnIndex("image_right_off");
            indexEnable = c.getColumnIndex("enable");
            indexUrl = c.getColumnIndex("data");
            indexChannelProperties = c.getColumnIndex("channel_properties");

            do {
                String listName = c.getString(indexListName);
                Channel ch = new Channel();

                // lastListName is null only while li is null, and the short-circuit keeps it from
                // being dereferenced.
                if ((li == null) || (!lastListName.equalsIgnoreCase(listName))) {
                    li = new LateralMenuItemList(listName, true);

                    // A configured section needs a style dictionary with all five header keys. A
                    // missing key throws when toString is called.
                    if(ConfigManager.getSectionProperties(listName) != null){
                    	
                    li.setHeaderBackgroundDrawable(((NSDictionary)ConfigManager.getSectionProperties(listName).get("style")).get("header_bg_img").toString());
                    li.setHeaderBackgroundColor(((NSDictionary)ConfigManager.getSectionProperties(listName).get("style")).get("header_bg_color").toString());
                    li.setHeaderDividerColor(((NSDictionary)ConfigManager.getSectionProperties(listName).get("style")).get("header_divider_color").toString());
                    li.setHeaderDividerDrawable(((NSDictionary)ConfigManager.getSectionProperties(listName).get("style")).get("header_divider_img").toString());
                    li.setHeaderLabelColor(((NSDictionary)ConfigManager.getSectionProperties(listName).get("style")).get("header_label_color").toString());

                    }
                    
                    lastListName = listName;
                    result.add(li);

                    // li was just created, so this selects the first row of the first list, but
                    // the selection only counts if that row is enabled and gets added.
                    if ((result.size() == 1) && (li.size() == 0)) {
                        ch.setSelected(true);
                    }
                }

                ch.setId(c.getInt(indexId));
                ch.setName(c.getString(indexName));
                ch.setFeedType(c.getInt(indexType));
                // _position mirrors the database id and is what showFragmentAtPosition sends as
                // channelId.
                ch._position = c.getInt(indexId);
                ch.setOnDrawableLeftName(c.getString(indexOnLeftImage));
                ch.setOffDrawableLeftName(c.getString(indexOffLeftImage));
                ch.setOnDrawableRightName(c.getString(indexOnRightImage));
                ch.setOffDrawableRightName(c.getString(indexOffRightImage));
                ch.setUrl(c.getString(indexUrl));
                ch.setChannelProperties(c.getString(indexChannelProperties));
                ch.setListName(listName);

                // Disabled channels are dropped, but their list header has already been created,
                // so a list whose channels are all off stays in the result as an empty list.
                if (c.getInt(indexEnable) == 1) {
                    li.add(ch);
                }
            } while (c.moveToNext());
        }

        c.close();

        return result;
    }

    /**
     * Selects the item's channel in the menu, then opens the item in the tablet pager or in a
     * phone detail activity.
     */
    public void goToItem(NewsItem itemToGo) {
        int position = 0;
        Channel channelToGo = null;

        // position counts every model entry, channels or not, up to the match, which gives the
        // menu index setSelected needs. If no channel matches, nothing opens.
        for (Object e : getLateralMenuModel().getmObjects()) {
            if (e instanceof Channel) {
                if (((Channel) e).getId() == itemToGo._channel) {
                    getLateralMenuModel().setSelected(position);
                    channelToGo = (Channel) e;
                    break;
                }
            }

            position++;
        }

        if (channelToGo != null) {
            //Activate the channel in the menu

            NewsItemDao itemDao = new NewsItemDao();
            // The item's index among its channel's stored items is the position handed on; when
            // the item is not found it stays 0, the first item.
            NewsItem[] itemsByChannel = itemDao.findByChannelId(getContentResolver(), itemToGo._channel);
            int[] mItemsId = new int[itemsByChannel.length];
            int purePositionForList = 0;

            for (int i = 0; i < itemsByChannel.length; i++) {
                mItemsId[i] = itemsByChannel[i]._id;

                if (itemsByChannel[i]._id == itemToGo._id) {
                    purePositionForList = i;
                }
            }

            Bundle args = new Bundle();

            if (isTabletLayout()) {
                if (VersionUtils.isBeforeHoneycomb()) {
                    getDetailFragment();
                    args.putString("channel", channelToGo.getName());
                    args.putString("channelProperties", channelToGo.getChannelProperties());
                    args.putString("sectionName", channelToGo.getListName());
                    args.putInt("position", purePositionForList);
                    // The index is stored in the intent because the refresh below builds a new
                    // pager that reads NOTIF_LIST_ITEM from there.
                    getIntent().putExtra("NOTIF_LIST_ITEM", purePositionForList);

                    // The refresh happens only when a pager with an adapter is already shown;
                    // otherwise only the menu selection and the intent extra change.
                    if (getCurrentFragment() instanceof NewsViewPagerFragment) {
                        NewsViewPagerFragment newsViewPager = (NewsViewPagerFragment) getCurrentFragment();

                        if (newsViewPager.getAdapter() != null) {
                            onLateralMenuItemRefresh(position, channelToGo);
                        }
                    }
                } else {
                    getDetailFragment();
                    args.putString("channel", channelToGo.getName());
                    args.putString("channelProperties", channelToGo.getChannelProperties());
                    args.putString("sectionName", channelToGo.getListName());
                    args.putInt("position", purePositionForList);
                    getIntent().putExtra("NOTIF_LIST_ITEM", purePositionForList);

                    if (getCurrentFragment() instanceof NewsViewPagerFragment) {
                        NewsViewPagerFragment newsViewPager = (NewsViewPagerFragment) getCurrentFragment();

                        if (newsViewPager.getAdapter() != null) {
                            onLateralMenuItemRefresh(position, channelToGo);
                        }
                    }
                }

                // Redraws the options menu so its actions match the newly shown content.
                supportInvalidateOptionsMenu();
            } else {
                // On phones the detail activity gets all item ids of the channel and the start
                // index, so it can page through the whole channel.
                Intent detailsIntent = new Intent(this, newsDetailActivity.class);
                detailsIntent.putExtra("itemsID", mItemsId);
                detailsIntent.putExtra("position", purePositionForList);
                detailsIntent.putExtra("cn", channelToGo.getName());
                detailsIntent.putExtra("channelProperties", channelToGo.getChannelProperties());
                detailsIntent.putExtra("sectionName", channelToGo.getListName());
                startActivityForResult(detailsIntent, 0);
            }
        }
    }

    private View mProgressBar;
    private ImageButton mSyncButton;
    private TextView mSyncText;

    private SimpleDateFormat mSyncTextDateFormat;

    /**
     * Handles only full-screen URL notifications; others are left to their default action. If the URL
     * matches a stored news item, the item opens at once. Otherwise a sync is forced, but only
     * when the notification asks for it and the URL host belongs to an enabled channel.
     */
    public void handleMASNotification(final MASNotification notification, final MASNotificationHandleListener handleListener) {
        if (notification.getType() == MASNotification.TYPE.URL) {
            if (((URLNotification) notification).getMode() == URLNotification.MODE.FULL_SCREEN) {
                // Try to handle notification

                // Check that the url is a newsItem in our database
                NewsItemDao itemDao = new NewsItemDao();
                String itemUrl = ((URLNotification) notification).getUrl();
                final NewsItem notificationItem = itemDao.findByUrl(getContentResolver(), itemUrl);

                if (notificationItem == null) {
                    // OK, it's not in the db at this moment. 
                    //  We could still force a content sync if force = 1
                    boolean forceSync = (((URLNotification) notification).getForceSync() == 1);

                    // Without a forced sync, or when the URL's host matches no enabled channel,
                    // the notification is reported as not handled.
                    if (forceSync && channelDomainsContainURL(itemUrl)) {
                        // We will sync it. 
                        //  Show a overlay progress or something
                        this.loadingFullView.setVisibility(View.VISIBLE);
                        getSupportActionBar().setHomeButtonEnabled(false);
                        getSlidingMenu().setSlidingEnabled(false);

                        // Are there a internet connection?
                        boolean hasNetworkConnection = NetworkUtils.haveNetworkConnection(this);

                        if (hasNetworkConnection) {
                            // This one-off observer removes itself on success with the item found,
                            // or on finish. A channel success that does not yet contain the item
                            // keeps it waiting for later messages.
                            newsApp.getSyncManager().addObserver(new Observer() {

                                @Override
                                public void update(Observable observable, Object data) {
                                    if (data instanceof SyncManager.SyncResponse) {
                                        SyncManager.SyncResponse res = (SyncManager.SyncResponse) data;

                                        switch (res.message) {
                                            case SYNC_CHANNEL_SUCCESS:

                                                NewsItemDao itemDao = new NewsItemDao();
                                                // The item is looked up again after each channel
                                                // sync, because any channel can be the one that
                                                // stored it.
                                                final NewsItem item = itemDao.findByUrl(getContentResolver(), ((URLNotification) notification).getUrl());

                                                if (item != null) {
                                                    newsApp.getSyncManager().deleteObserver(this);
                                                    // Item sucessfully sync and available in the database

                                                    // Remove full loading screen and call notification handled listener.
                                                    loadingFullView.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            loadingFullView.setVisibility(View.GONE);
                                                            getSlidingMenu().setSlidingEnabled(true);
                                                            getSupportActionBar().setHomeButtonEnabled(true);

                                                            
                                                            goToItem(item);
                                                        }
                                                    });

                                                    // Reported as handled right away; the posted
                                                    // runnable that opens the item may run later.
                                                    handleListener.onNotificationHandled(true);
                                                }
                                                break;
                                            // The whole sync ended without the item, so the UI is
                                            // unlocked and the notification is reported as not
                                            // handled.
                                            case SYNC_FINISH:
                                                // Item not available in the database. Restore activity state.
                                                newsApp.getSyncManager().deleteObserver(this);
                                                loadingFullView.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        loadingFullView.setVisibility(View.GONE);
                                                        getSlidingMenu().setSlidingEnabled(true);
                                                        getSupportActionBar().setHomeButtonEnabled(true);
                                                    }
                                                });

                                                // Call handle listener.
                                                handleListener.onNotificationHandled(false);
                                                break;
                                        }
                                    }
                                }
                            });
                        } else {
                            // Force handled. Remove loader and restore the ui enabled state.
                            handleListener.onNotificationHandled(true);
                            this.loadingFullView.setVisibility(View.GONE);
                            getSlidingMenu().setSlidingEnabled(true);
                            getSupportActionBar().setHomeButtonEnabled(true);
                        }

                        // Launch the sync.
                        newsApp.getSyncManager().doSync(false);
                    } else {
                        // No need or impossible to force sync the notification url content.
                        handleListener.onNotificationHandled(false);
                    }
                } else {
                    goToItem(notificationItem);
                }
            } else {
                handleListener.onNotificationHandled(false);
            }
        } else {
            handleListener.onNotificationHandled(false);
        }
    }

    /**
     * Check if the given url is contains in the domains of the configured Channels
     *
     * @param url The absolute url to search the channel domains
     * @return True if the given url is contained in the channel domains. False otherwise.
     */
    public boolean channelDomainsContainURL(String url) {
        // The cast needs the factory to return the database-backed DAO.
        ChannelDBDao channelDao = (ChannelDBDao) ChannelDao.newInstance(this.getContentResolver());
        Channel[] channels = channelDao.findAllEnabledChannels();

        for (Channel channel : channels) {
            try {
                URI uriUrl = new URI(url);
                URI uriChannelUrl = new URI(channel.getUrl());
                if (uriUrl.getHost().equals(uriChannelUrl.getHost())) {
                    return true;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Refreshes the cached notification state off the UI thread, then replaces the fixed settings
     * list so that the notifications entry matches the new state.
     */
    private class NotificationCheckerTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            // Refresh the cached notification state
            MASClient.MAS().isNotificationEnabled(true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Skips the rebuild when the task was cancelled or the menu fragment is gone.
            if (getLateralMenuFragment() == null || this.isCancelled()) {
                return;
            }

            String listName = getString(R.string.lateral_menu_settings_list_name);
            // Builds the same three entries as populateLateralMenu, with the same names and icons.
            // replaceList swaps it in for the list of the same name.
            LateralMenuItemList otros = new LateralMenuItemList(listName, false);
            LateralMenuItem lmi = new LateralMenuItem() {
                String name = getString(R.string.lateral_menu_favorite_item_name);

                @Override
                public String getName() {
                    return name;
                }

                @Override
                public String getOnDrawableLeftName() {
                    return "lateral_menu_item_favorite_icon_on";
                }

                @Override
                public String getOffDrawableLeftName() {
                    return "lateral_menu_item_favorite_icon_off";
                }

                @Override
                public String getOnDrawableRightName() {
                    return null;
                }

                @Override
                public String getOffDrawableRightName() {
                    return null;
                }
            };

            lmi.setSelectable(true);
            otros.add(lmi);

            // Reads the value the background call just refreshed, so the notifications entry
            // appears or disappears as needed.
            if (MASClient.MAS().isNotificationEnabled(false)) {
                LateralMenuItem lmn = new LateralMenuItem() {
                    String name = getString(R.string.lateral_menu_notifications_item_name);

                    @Override
                    public String getName() {
                        return name;
                    }

                    @Override
                    public String getOnDrawableLeftName() {
                        return null;
                    }

                    @Override
                    public String getOffDrawableLeftName() {
                        return "lateral_menu_item_notification_icon_off";
                    }

                    @Override
                    public String getOnDrawableRightName() {
                        return null;
                    }

                    @Override
                    public String getOffDrawableRightName() {
                        return null;
                    }
                };

                lmn.setSelectable(false);
                otros.add(lmn);
            }

            lmi = new LateralMenuItem() {
                String name = getString(R.string.lateral_menu_settings_item_name);

                @Override
                public String getName() {
                    return name;
                }

                @Override
                public String getOnDrawableLeftName() {
                    return "lateral_menu_item_settings_icon_on";
                }

                @Override
                public String getOffDrawableLeftName() {
                    return "lateral_menu_item_settings_icon_off";
                }

                @Override
                public String getOnDrawableRightName() {
                    return null;
                }

                @Override
                public String getOffDrawableRightName() {
                    return null;
                }
            };
            lmi.setSelectable(false);
            otros.add(lmi);

            try {
                replaceList(otros);
            } catch (IllegalStateException e) {
                //the user has already managed the activity to Another and the fragment
                //has been added to the stack.
                //just avoid launch an exception.
            }


        }
    }
}
