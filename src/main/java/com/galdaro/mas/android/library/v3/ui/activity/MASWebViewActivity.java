/*
 * Shows one web page in a WebView with back, forward, refresh and share buttons. The URL comes
 * from saved state when the activity is recreated, otherwise from the launching intent's WEB_URL
 * extra, and it is saved again in onSaveInstanceState. A WebViewClient shows the progress bar
 * while a page loads and hides it when loading finishes.
 */
package com.galdaro.mas.android.library.v3.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galdaro.mas.android.library.R;

public class MASWebViewActivity extends Activity {

    /**
     * This key names the URL both in the launching intent's extras and in the saved instance
     * state.
     */
    public interface initBundle {
        public static final String WEB_URL = "web_url";
    }

    WebView wv;
    ImageView menuWebBackButton, menuWebForwardButton, menuShare, menuRefresh;
    ProgressBar loadingProgressBar;
    View webViewActionBar;
    String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            url = savedInstanceState.getString(initBundle.WEB_URL);

        } else {
            // A first launch must carry extras holding WEB_URL, because getExtras() returning null
            // would throw here.
            url = getIntent().getExtras().getString(initBundle.WEB_URL);
        }

        setContentView(R.layout.webview_activity);
        // Views exist only after setContentView, and the client, load and listeners below all use
        // these fields, so this order is required.
        injectViews();

        wv.setWebViewClient(new SwAWebClient());
        wv.loadUrl(url);

        setClickListeners();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(initBundle.WEB_URL, url);
    }

    private void injectViews() {
        wv = (WebView) findViewById(R.id.web_view);
        menuWebBackButton = (ImageView) findViewById(R.id.menu_web_back);
        menuWebForwardButton = (ImageView) findViewById(R.id.menu_web_forward);
        menuRefresh = (ImageView) findViewById(R.id.menu_refresh);
        menuShare = (ImageView) findViewById(R.id.menu_share);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);
        webViewActionBar = findViewById(R.id.webViewActionBar);

    }

    private class SwAWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning false lets the WebView follow links itself instead of handing them to
            // another app.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap facIcon) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    private void setClickListeners() {
        menuWebForwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without this guard, pressing forward at the end of history would do nothing
                // useful, so the call is skipped.
                if (wv.canGoForward()) {
                    wv.goForward();
                }
            }
        });

        menuWebBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (wv.canGoBack()) {
                    wv.goBack();
                }
            }
        });

        menuRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                wv.reload();
            }
        });

        menuShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sharing sends the URL the activity was opened with, not the page reached by
                // later navigation.
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("text/html");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                email.putExtra(Intent.EXTRA_TEXT, url);
                try {
                    startActivity(email);
                } catch (ActivityNotFoundException e) {
                    Log.e("newsApp_Detail", "Error al enviar email: " + e.getMessage());
                }
            }
        });
    }

}
