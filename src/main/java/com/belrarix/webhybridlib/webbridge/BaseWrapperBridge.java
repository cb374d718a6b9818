/*
 * Binds a JavaScript interface object to a WebView under a fixed name and lets native code run
 * script in the page by loading javascript: urls on the main thread. The constructor installs the
 * interface and onDestroy removes it, so one instance should own the binding for the WebView's
 * lifetime.
 */
package com.belrarix.webhybridlib.webbridge;

import android.os.Looper;
import android.webkit.WebView;

/**
 * This class is used to create the generic webviewbridge
 */
public class BaseWrapperBridge implements  WrapperBridge {
    private static final String INTERFACE_NAME = "wrapperBridgeAndroid";
    /**
     * Template whose EXPRESION placeholder is replaced by the expression. For example, alert(1)
     * becomes javascript:alert(1);.
     */
    private static final String JAVASCRIPT_EVALUATE = "javascript:" + "EXPRESION" + ";";
    private WebView webView;
    BaseJavaScriptInterface javaScriptInterface;

    /**
     * To have this object in the manager of webviews, it is needed to construct
     * an object with this type with the new instance of the webwiew to include the object there and in the javascript interface
     * @param _webView WebView for the html elements
     * @param _javaScriptInterface Javascriptinterface for the js elements
     */
    public BaseWrapperBridge(WebView _webView, BaseJavaScriptInterface _javaScriptInterface) {
        webView = _webView;
        javaScriptInterface = _javaScriptInterface;
        // Pages see the object under the global name wrapperBridgeAndroid until onDestroy removes
        // it.
        webView.addJavascriptInterface(javaScriptInterface, INTERFACE_NAME);
    }
    /**
     * Clean webview interface and callback
     */
    public void onDestroy() {
        unRegisterHtmlCallback();
        webView.removeJavascriptInterface(INTERFACE_NAME);
    }

    public void registerHtmlCallback(BaseWebViewProvider _wrapperWebViewProvider) {
    }

    public void unRegisterHtmlCallback() {

    }
    /**
     * This method executes a string into the webview pmwebview so it would call any html function or js element
     * @param _string String to evaluate
     */
    public void evaluteJavaScriptExpression(String _string) {
        String formatted = JAVASCRIPT_EVALUATE.replace("EXPRESION", _string);
        this.loadUrl(formatted);
    }

    /**
     * This method loads an url into the webview on the UI thread
     * @param _url Url to be loaded
     */
    public void loadUrl(final String _url) {
        // WebView methods must be called on the main thread. Calls from other threads are
        // therefore posted to the view's queue and run later, not before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // loadUrl on UI main thread
            webView.loadUrl(_url);
        } else {
            // called from a background thread: post loadUrl to the UI thread
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(_url);
                }
            });
        }
    }
}
