/*
 * Shows an HTML ad read from the app's assets in a fixed-height WebView that stays hidden until
 * the ad's script asks to be shown. loadAd loads the ad at once when the network receiver reports
 * a connection; otherwise onNetworkAvailable loads it later. Attach and detach set and clear this
 * view as the receiver's listener. The inner client turns js-frame URLs into show and hide signals
 * and sends other non-file links to an outside app.
 */
package com.belrarix.newsApp.advertising;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdaro.mas.android.library.utils.MASNetworkReceiver;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

@SuppressLint({ "SetJavaScriptEnabled", "ViewConstructor" })
public class AdWebView extends WebView implements MASNetworkReceiver.OnNetworkChangedListener {

	private String mAdId;
	private Context mContext;
	// Set once by loadAd and never cleared, so only the first loadAd call does anything.
	private boolean mAdRequested = false;
	// True once loading has started; it stays false when the ad was requested offline, which is
	// what lets onNetworkAvailable load it later.
	private boolean mAdLoaded = false;
	private MASNetworkReceiver mNetworkReceiver;

	private class AdWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			boolean urlHandled = false;

			if (!TextUtils.isEmpty(urlString)) {

				// js-frame URLs are signals from the ad's script and are never loaded; one ending
				// in neither showAd nor hideAd is swallowed without effect.
				if (urlString.startsWith("js-frame")) {
					urlHandled = true;

					if (urlString.endsWith("showAd")) {
						setVisibility(View.VISIBLE);
					} else if (urlString.endsWith("hideAd")) {
						setVisibility(View.GONE);
					}
					
				} else if (!urlString.startsWith("file")) {
					// a external url, open with a new browser
					mContext.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlString)));
					urlHandled = true;
				}
				
			}

			// False for empty or file URLs, so the WebView loads those itself.
			return urlHandled;
		}
	}

	public AdWebView(Context context, int adHeight, String adId) {
		super(context);
		// Converts the dp height to pixels, e.g. 50 dp at density 2.0 gives 100 px; the int cast
		// drops any fraction.
		final float heightPx =
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight, getResources().getDisplayMetrics());
		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, (int) (heightPx)));

		mContext = context;
		mAdId = adId;

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming only ACTION_MOVE stops the ad from scrolling under a drag, while taps
				// and other events still reach the WebView.
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
		setVisibility(GONE);

		getSettings().setLoadWithOverviewMode(true);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setSupportZoom(false);
		getSettings().setJavaScriptEnabled(true); // to catch the "js-frame" event

		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setWebViewClient(new AdWebViewClient());

		mNetworkReceiver = MASNetworkReceiver.register(mContext);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (mNetworkReceiver == null) {
			mNetworkReceiver = MASNetworkReceiver.register(mContext);
		}
		mNetworkReceiver.setListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mNetworkReceiver.setListener(null);
		mNetworkReceiver.unregister();
		// A new receiver is registered when the view is attached again.
		mNetworkReceiver = null;
	}

	public void loadAd() {
		// load if connectivity available:
		if (!mAdRequested) {
			mAdRequested = true;

			// Needs a registered receiver, which the field holds from construction or attach until
			// the next detach.
			if (mNetworkReceiver.isConnected()) {
				mAdLoaded = true;
				loadHtml();
			} else {
				mAdLoaded = false;
			}
		}
	}

	private void loadHtml() {
		String html = getHtmlforFile(mAdId);

		if (!TextUtils.isEmpty(html)) {
			// Skips loading when the asset could not be read (null) or is empty.
			loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}

	}

	private String getHtmlforFile(String file) {
		String html = null;

		// try-with-resources closes the asset stream; on an IOException the trace is printed and
		// null is returned.
		try (InputStream in = mContext.getAssets().open(mAdId)) {
			html = IOUtils.toString(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return html;
	}

	@Override
	public void onNetworkAvailable() {
		// Loads only for a request made while offline; setting mAdLoaded first keeps repeated
		// availability events from loading again.
		if (mAdRequested && !mAdLoaded) {
			mAdLoaded = true;
			loadHtml();
		}
	}

	@Override
	public void onNetworkUnavailable() {
		// Do nothing
	}
}
