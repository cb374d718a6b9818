/*
 * Hosts a WebView that loads one URL for a channel item, under a bar with back, forward, reload
 * and share. onCreate takes the URL and channel data from saved state or the arguments, and
 * onSaveInstanceState writes them back. onCreateView may hide the bar based on the channel
 * properties, then starts the first load. SwAWebClient keeps navigation inside the WebView, shows
 * a progress bar while a page loads and updates the back and forward icons when the page finishes.
 * updateUrl replaces the page later and needs the view to exist.
 */
package com.belrarix.newsApp.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.actionbarsherlock.app.SherlockFragment;
import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.utils.VersionUtils;

public class WebViewFragment extends SherlockFragment {

    /**
     * Set in onCreateView or updateUrl; the click handlers dereference it, so they depend on one
     * of those having run.
     */
    WebView wv;
	/**
	 * Holds the last URL requested through this fragment, not pages reached by following links,
	 * and this is what share sends.
	 */
	String currentURL;
    private String mChannelName, mChannelProperties, mSectionName;
    private int mPosition, mItemId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments.
        if(savedInstanceState != null) {
            mChannelName = savedInstanceState.getString(initBundle.CHANNELNAME);
            mChannelProperties = savedInstanceState.getString(initBundle.CHANNELPROPERTIES);
            mItemId = savedInstanceState.getInt(initBundle.ITEMID);
            // A missing position reads as -1, whereas a missing item id reads as 0, the Bundle
            // default for ints.
            mPosition = savedInstanceState.getInt(initBundle.POSITION, -1);
            mSectionName = savedInstanceState.getString(initBundle.SECTIONNAME);
            currentURL = savedInstanceState.getString(initBundle.WEB_URL);
        } else if(getArguments() != null) {
            currentURL = getArguments().getString(initBundle.WEB_URL);
            mChannelName = getArguments().getString(initBundle.CHANNELNAME);
            mChannelProperties = getArguments().getString(initBundle.CHANNELPROPERTIES);
            mItemId = getArguments().getInt(initBundle.ITEMID);
            mPosition = getArguments().getInt(initBundle.POSITION, -1);
            mSectionName = getArguments().getString(initBundle.SECTIONNAME);
        }
    }

    /**
     * Bundle keys shared by the arguments and the saved state, so code building the arguments must
     * use these same names.
     */
    public interface initBundle {
        final public static String WEB_URL = "web_url";
        final public static String CHANNELPROPERTIES = "channelProperties";
        final public static String CHANNELNAME = "channelName";
        final public static String POSITION = "position";
        final public static String ITEMID = "id";
        final public static String SECTIONNAME = "sectionName";
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Guardo el estado de la URL
        outState.putString(initBundle.WEB_URL, currentURL);
        // Writes every value that onCreate reads, so a recreated fragment restores the same state
        // without needing its arguments.
        outState.putString(initBundle.CHANNELNAME, mChannelName);
        outState.putString(initBundle.CHANNELPROPERTIES, mChannelProperties);
        outState.putInt(initBundle.ITEMID, mItemId);
        outState.putInt(initBundle.POSITION, mPosition);
        outState.putString(initBundle.SECTIONNAME, mSectionName);
    }

    @InjectView(R.id.menu_web_back)
    ImageView menuWebBackButton;
    @InjectView(R.id.menu_web_forward)
    ImageView menuWebForwardButton;
    @InjectView(R.id.loadingProgressBar)
    ProgressBar loadingProgressBar;
    @InjectView(R.id.webViewActionBar)
    View webViewActionBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("SwA", "WVF onCreateView");

        View v = inflater.inflate(R.layout.webview_fragment, container,false);
        ButterKnife.inject(this, v);

        // Según la configuración, el toolbar superior puede estar oculto.
        try {
            // Any exception from reading the property is only printed, and the bar then stays
            // visible.
            if (!ConfigManager.getPropertyBooleanFromChannelProperties(mChannelProperties, "toolbar_active")) {
                webViewActionBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no URL, the WebView is left unconfigured and empty.
        wv = (WebView) v.findViewById(R.id.web_view);
        if (currentURL != null)
        {
            Log.d("SwA", "Current URL  1[" + currentURL + "]");

            // Carga inicial de la URL, sólo la primera en WebViewFragment
            if (wv.getUrl() == null) {
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setBuiltInZoomControls(true);
                // setDisplayZoomControls exists only from API 11, so older devices keep the
                // on-screen zoom buttons alongside pinch zoom.
                if (!VersionUtils.isBeforeHoneycomb()) {
                	wv.getSettings().setDisplayZoomControls(false);
                }
                wv.setWebViewClient(new SwAWebClient());
                wv.loadUrl(currentURL);
            }
        }
        return v;
    }

    private class SwAWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load each clicked link itself instead of handing it
            // to another app.
            return false;
        }

        @Override
        public void onPageStarted ( WebView view,  String url, Bitmap facIcon){
            loadingProgressBar.setVisibility(View.VISIBLE);
            // The menu actions are hidden only when the host is newsAppActivity and this is the
            // page shown, not a neighbouring pager page loading out of sight.
            if (getActivity() instanceof newsAppActivity && getUserVisibleHint())
            {
                ((newsAppActivity)getActivity()).hideMenuActions();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // The icons are updated after each finished page, so their enabled look follows the
            // WebView's own history.
            if (wv.canGoBack())
                menuWebBackButton.setImageResource(R.drawable.action_bar_menu_back);
            else
                menuWebBackButton.setImageResource(R.drawable.action_bar_menu_back_disabled);

            if (wv.canGoForward())
                menuWebForwardButton.setImageResource(R.drawable.action_bar_menu_forward);
            else
                menuWebForwardButton.setImageResource(R.drawable.action_bar_menu_forward_disabled);
            // Pairs with VISIBLE in onPageStarted, so the bar shows only between a page's start
            // and its finish.
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Must only be called after onCreateView, since getView() is dereferenced directly. It
     * reapplies the settings and client of the first load, so a WebView left unconfigured because
     * the URL was null behaves the same as one that was set up then.
     */
    public void updateUrl(String url) {

        Log.d("SwA","Update URL [" + url + "] - View [" + getView() + "]");

        // Updating the field first makes a later share or saved state carry the new URL.
        currentURL = url;

        wv = (WebView) getView().findViewById(R.id.web_view);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setBuiltInZoomControls(true);
        if (!VersionUtils.isBeforeHoneycomb()) {
        	wv.getSettings().setDisplayZoomControls(false);
        }
        wv.setWebViewClient(new SwAWebClient());
        wv.loadUrl(url);
    }

    @OnClick(R.id.menu_web_back)
    public void onMenuWebBackClick()
    {
        if (wv.canGoBack())
            wv.goBack();
    }

    @OnClick(R.id.menu_web_forward)
    public void onMenuWebForwardClick()
    {
        if (wv.canGoForward())
            wv.goForward();
    }

    @OnClick(R.id.menu_refresh)
    public void onMenuWebReload()
    {
        wv.reload();
    }

    @OnClick(R.id.menu_share)
    public void onMenuWebShare() {

        // Shares the URL last requested through this fragment, which can differ from the page
        // shown after following links.
        String link = currentURL;

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mail_subject_prefix));
        // The body is HTML converted to styled text: a single paragraph whose link text is a
        // localized label and whose target is the URL.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                Html.fromHtml("<p><a href='" + link + "'>" + getString(R.string.mail_news_link) + "</a></p>", null, null));

        // When no app can handle ACTION_SEND, startActivity throws; the exception is caught and
        // reported with a toast.
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Log.e("newsApp_Detail", "Error al enviar email: " + ex.getMessage());
            Toast.makeText(getActivity(), "No se ha encontrado un cliente de correo", Toast.LENGTH_LONG).show();
        }
    }
}
