/*
 * Builds script strings that deliver a named handler call, with optional string data, to a
 * page-side WebViewJavascriptBridge object.
 */
package com.belrarix.webhybridlib.webbridge;

import org.json.JSONObject;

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
        // The data is escaped as a JSON string, and the message as a single-quoted script string.
        String quoted = JSONObject.quote(data);
        // Example: data it's is JSON-quoted and stripped of its outer quotes, giving
        // {"data":"it's","handlerName":"f"}. Then backslashes are doubled and the apostrophe gets
        // a backslash, so the single-quoted script argument is not cut short.
        data = String.format(JAVASCRIPT_MESSAGE, quoted.substring(1, quoted.length() - 1), function);
        return String.format(JAVASCRIPT_FUNCTION, data.replace("\\", "\\\\").replace("'", "\\'"));
    }
}
