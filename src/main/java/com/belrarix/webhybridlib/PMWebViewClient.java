/*
 * Routes WebView navigation and resource loading through a set of pluggable scheme handlers.
 * Protocols are registered with addProtocol into a ProtocolCollection. shouldOverrideUrlLoading
 * asks that collection whether any protocol claims the url scheme and tells the optional listener
 * which kind of url it was. shouldInterceptRequest asks the collection for a response and falls
 * back to the default WebViewClient behaviour when none is produced. Register protocols and the
 * listener before the WebView starts loading, since both methods read them on every call.
 */
package com.belrarix.webhybridlib;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrarix.webhybridlib.protocols.Protocol;
import com.belrarix.webhybridlib.protocols.ProtocolCollection;

/**
 * This WebViewClient adds a protocolCollection to resolve urls with custom protocols.
 * An implementation of pmwebview should call Webview.setWebViewClient with this WebViewClient.
 */
public class PMWebViewClient extends WebViewClient {
    // --- Interfaces
    /** This interface is to complete the shouldOverrideUrlLoading behaviour in the webviewclient */
    public interface PMWebViewClientListener {
        public void onLoadCustomProtocol(String theUrl);
        public void onLoadStandardProtocol(String theUrl);
    }
    // --- Private members
    ProtocolCollection protocolCollection = new ProtocolCollection();
    /**
     * Optional: both callbacks are skipped while it is null, and setting it again replaces the
     * previous listener.
     */
    PMWebViewClientListener mPMWebViewClientListener;

    // --- Public members
    /**
     * Add protocol to the protocols that this client can resolve
     * @param protocol Protocol to add
     */
    public void addProtocol(Protocol protocol) {
        this.protocolCollection.addProtocol(protocol);
    }

    public void setmPMWebViewClientListener(PMWebViewClientListener theInstance) {
        mPMWebViewClientListener = theInstance;
    }

    /**
     * Notifies the listener whether the url uses a custom or a standard protocol.
     * The url loading is never overridden.
     * @param view WebView loading the url
     * @param url Url to load
     * @return always false
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Never changed, so navigation always continues in the WebView even for custom-scheme
        // urls, and the listener is only notified.
        boolean success = false;

        if (!protocolCollection.containsProtocol(url)) {
            if (mPMWebViewClientListener != null) {
                mPMWebViewClientListener.onLoadStandardProtocol(url);
            }
        } else  {
            if (mPMWebViewClientListener != null) {
                mPMWebViewClientListener.onLoadCustomProtocol(url);
            }
        }
        return success;
    }

    /**
     * Intercept all URLs and perform necessary replacements using our protocols
     * @param view PMWebView
     * @param url Url Incoming
     * @return WebResourceResponse Response to the PMWebView
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // A null result means either that no registered protocol claims the scheme or that the
        // matching protocol returned null.
        WebResourceResponse response = this.protocolCollection.resolve(uri);
        if (response == null) {
            response = super.shouldInterceptRequest(view, url);
        }
        return response;
    }
}
