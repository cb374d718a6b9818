/*
 * Contract for a WebView bridge: lifecycle cleanup, a pair of HTML callback registration methods,
 * and running script or loading urls in the page.
 */
package com.belrarix.webhybridlib.webbridge;

/**
 * This interface defines the basic bridge's webview methods.
 */
public interface WrapperBridge {
    void onDestroy();

    void registerHtmlCallback(BaseWebViewProvider wrapperWebViewProvider);

    void unRegisterHtmlCallback();

    void evaluteJavaScriptExpression(String javaScriptExpression);

    void loadUrl(String url);
}
