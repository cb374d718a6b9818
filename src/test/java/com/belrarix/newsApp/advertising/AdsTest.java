/*
 * Checks how newsAppActivity and newsDetailActivity place ads and send screen views according to
 * the advertising dict of the parsed config. ConfigManager holds the parsed config in the static
 * mConfigDict. Each test starts by clearing that field and calling getSections so the shipped
 * config is parsed again, then writes its own advertising keys into the same dictionary before
 * building an activity. The after hook clears the field so no edited dict reaches the next test,
 * and views walks the layout tree to find banner views by class.
 */
package com.belrarix.newsApp.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.InstalledNewsApp;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.activity.newsDetailActivity;
import com.belrarix.newsApp.UIUtils.NewsViewPager;
import com.belrarix.newsApp.newsApp;
import com.belrarix.newsApp.provider.newsAppDBClasses;
import com.dd.plist.NSDictionary;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Banners, interstitial and screen views as the config's advertising and metric dicts say. Each
 * test sets its own advertising values on the parsed config (the shipped one has ads off).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledNewsApp.class)
public class AdsTest {

    private static Field configField() throws Exception {
        // The field is private and static, so get and set pass null as the instance.
        Field field = ConfigManager.class.getDeclaredField("mConfigDict");
        field.setAccessible(true);
        return field;
    }

    @Before
    public void loadShippedConfig() throws Exception {
        // Clearing it first makes getSections parse the shipped config afresh rather than reuse
        // the dict an earlier test edited.
        configField().set(null, null);
        ConfigManager.getSections();
    }

    @After
    public void dropTestConfig() throws Exception {
        configField().set(null, null);
    }

    private static void advertising(Object... keysAndValues) throws Exception {
        // Edits the live dictionary, so the values take effect for activities built afterwards;
        // arguments come in key, value pairs, and an odd count fails on the missing value.
        NSDictionary advertising = (NSDictionary) ((NSDictionary) configField().get(null)).get("advertising");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            advertising.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    /**
     * Walks depth first, parent before children, root included, and returns an empty list when
     * nothing matches.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static View mainLayout(Activity activity) {
        return activity.findViewById(R.id.main_layout);
    }

    @Test
    public void anAdmobBannerIsAddedToTheMainLayoutWithTheMainId() throws Exception {
        // BannerType 0 gives an AdView, and on the main screen BannerInMainId takes precedence
        // over the general BannerId.
        advertising("BannerInMain", true, "BannerType", 0, "BannerId", "admob-any", "BannerInMainId", "admob-main");
        Activity main = Robolectric.buildActivity(newsAppActivity.class).setup().get();

        List<AdView> banners = views(mainLayout(main), AdView.class);
        assertEquals(1, banners.size());
        assertEquals("admob-main", banners.get(0).getAdUnitId());
    }

    @Test
    public void aDfpBannerIsAddedAndReloadedAfterAPageChange() throws Exception {
        // BannerType 1 gives a PublisherAdView, which falls back to BannerId because no
        // main-screen id is set.
        advertising("BannerInMain", true, "BannerType", 1, "BannerId", "dfp-any", "BannerDfpTarget", "section");
        Activity main = Robolectric.buildActivity(newsAppActivity.class).setup().get();

        List<PublisherAdView> banners = views(mainLayout(main), PublisherAdView.class);
        assertEquals(1, banners.size());
        assertEquals("dfp-any", banners.get(0).getAdUnitId());
        // Swiping to the next channel reloads the banner for it 700 ms later.
        int requests = ShadowLog.getLogsForTag("Ads").size();
        views(main.getWindow().getDecorView(), NewsViewPager.class).get(0).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(700, TimeUnit.MILLISECONDS);
        assertTrue(ShadowLog.getLogsForTag("Ads").size() > requests);
    }

    @Test
    public void anHtmlBannerShowsAndHidesAsItsPageSays() throws Exception {
        // BannerType 2 gives an AdWebView; BannerId names its page and BannerHeight is given in
        // dp.
        advertising("BannerInMain", true, "BannerType", 2, "BannerId", "banner.html", "BannerHeight", 60);
        Activity main = Robolectric.buildActivity(newsAppActivity.class).setup().get();

        List<AdWebView> banners = views(mainLayout(main), AdWebView.class);
        assertEquals(1, banners.size());
        AdWebView banner = banners.get(0);
        // The layout height is the dp value converted to pixels and truncated to int; for example,
        // 60 dp at density 2 is 120 px.
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, main.getResources().getDisplayMetrics());
        assertEquals((int) height, banner.getLayoutParams().height);
        assertTrue(shadowOf(banner).getLastLoadDataWithBaseURL().data.contains("js-frame:showAd"));
        // The banner stays hidden until its page asks to be shown.
        assertEquals(View.GONE, banner.getVisibility());

        // What the page's navigations to js-frame:showAd / js-frame:hideAd reach.
        shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "js-frame:showAd");
        assertEquals(View.VISIBLE, banner.getVisibility());
        shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "js-frame:hideAd");
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void anHtmlBannerAskedForOfflineLoadsWhenTheNetworkComesBackAfterADetach() throws Exception {
        advertising("BannerInMain", true, "BannerType", 2, "BannerId", "banner.html");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network when the activity starts, the banner loads nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity main = Robolectric.buildActivity(newsAppActivity.class).setup().get();
        AdWebView banner = views(mainLayout(main), AdWebView.class).get(0);
        assertNull(shadowOf(banner).getLastLoadDataWithBaseURL());

        // Taken out of its layout and put back, then the network returns.
        ViewGroup parent = (ViewGroup) banner.getParent();
        // Removing and re-adding the view runs its detach and attach, after which the connectivity
        // broadcast still has to trigger the held-back load.
        parent.removeView(banner);
        parent.addView(banner);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(banner).getLastLoadDataWithBaseURL().data.contains("js-frame:showAd"));
    }

    @Test
    public void theArticleScreenGetsItsBanner() throws Exception {
        advertising("BannerInNewsDetail", true, "BannerType", 0, "BannerId", "admob-any", "BannerInNewsDetailId", "admob-detail");
        ContentValues item = new ContentValues();
        item.put("guid", "ad-1");
        item.put("channel", 1);
        item.put("link", "http://127.0.0.1:18080/page.html?article=ad-1");
        item.put("title", "Article");
        item.put("description", "Text");
        item.put("xml", "<p>Text</p>");
        Uri stored = RuntimeEnvironment.getApplication().getContentResolver().insert(newsAppDBClasses.NewsItemDB.CONTENT_URI, item);
        // The item is inserted directly with the columns the detail screen reads, and the extras
        // use the activity's own key constants.
        Intent intent = new Intent().putExtra(newsDetailActivity.initBundle.ITEMS, new int[]{Integer.parseInt(stored.getLastPathSegment())})
                .putExtra(newsDetailActivity.initBundle.POSITION, 0).putExtra(newsDetailActivity.initBundle.CHANNELNAME, "Top stories");
        // The banner is added in onCreate (the article page itself is the reading job's).
        Activity detail = Robolectric.buildActivity(newsDetailActivity.class, intent).create().get();

        // The detail layout's root id is mainLayout, not main_layout as on the list screen.
        List<AdView> banners = views(detail.findViewById(R.id.mainLayout), AdView.class);
        assertEquals(1, banners.size());
        assertEquals("admob-detail", banners.get(0).getAdUnitId());
    }

    private static Object interstitial(Activity activity) throws Exception {
        Field field = newsAppActivity.class.getDeclaredField("interstitial");
        field.setAccessible(true);
        return field.get(activity);
    }

    @Test
    public void theInterstitialIsRequestedAtMostOnceWithinItsTime() throws Exception {
        // InterstitialTime is 300000 ms, or five minutes, and no second request is expected within
        // it.
        advertising("InterstitialId", "admob-interstitial", "InterstitialType", 0, "InterstitialTime", 300000);
        ActivityController<newsAppActivity> controller = Robolectric.buildActivity(newsAppActivity.class).setup();
        InterstitialAd requested = (InterstitialAd) interstitial(controller.get());
        assertEquals("admob-interstitial", requested.getAdUnitId());

        // Loaded (Play Services would call this): it is shown, and a recreated screen asks for none.
        requested.getAdListener().onAdLoaded();
        controller.recreate();
        // After a load inside that interval, the recreated activity leaves the field null.
        assertNull(interstitial(controller.get()));
    }

    @Test
    public void withAdsOffNoAdViewIsAdded() throws Exception {
        // With the shipped config ads are off, so the test expects none of the three banner
        // classes and no interstitial.
        ActivityController<newsAppActivity> controller = Robolectric.buildActivity(newsAppActivity.class).setup();
        View main = mainLayout(controller.get());
        assertTrue(views(main, AdView.class).isEmpty());
        assertTrue(views(main, PublisherAdView.class).isEmpty());
        assertTrue(views(main, AdWebView.class).isEmpty());
        assertNull(interstitial(controller.get()));
    }

    @Test
    public void aListScreenSendsItsScreenViewThroughTheTracker() throws Exception {
        Robolectric.buildActivity(newsAppActivity.class).setup();
        // Building the main screen is expected to store its screen name under the tracker's &cd
        // key.
        assertEquals("NewsTableViewController", newsApp.getTracker().get("&cd"));
    }
}
