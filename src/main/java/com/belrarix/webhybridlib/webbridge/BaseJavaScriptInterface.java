package com.belrarix.webhybridlib.webbridge;

/**
 * This class is used to create a generic javascriptinterface
 * When creating a webview two features needs to be added
 * WebChromeClient and JavascriptInterface
 * This class is a base class for a javascript interface
 */
public class BaseJavaScriptInterface {
}
