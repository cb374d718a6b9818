package com.belrarix.webhybridlib.webbridge;

/**
 * Class used to connect javascript with the webviewclient of a webview instance using a WebviewJavascriptInterface
 */
public class WebViewJavascriptBridge {
    private static final String JAVASCRIPT_MESSAGE = "{\"data\":\"%s\",\"handlerName\":\"%s\"}";
    private static final String JAVASCRIPT_FUNCTION = "WebViewJavascriptBridge._handleMessageFromObjC('%s');";

    public static String callHandler(String function) {
        String data = String.format(JAVASCRIPT_MESSAGE, "", function);
        return String.format(JAVASCRIPT_FUNCTION, data);
    }

    public static String callHandler(String function, String data) {
        data = String.format(JAVASCRIPT_MESSAGE, data, function);
        return String.format(JAVASCRIPT_FUNCTION, data);
    }
}
