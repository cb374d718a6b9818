package com.belrarix.webhybridlib.protocols;

import android.net.Uri;
import android.webkit.WebResourceResponse;

/**
 * This interface is to complete response, when a webview button or
 * link is being pressed or executed.
 * The method canResolve will be check to know if it is needed to resolve or not
 * resolve method will provide the WebResourceResponse to load inside the webview
 */
public interface Protocol {
    /**
     * This method checks whether the url scheme can be resolved
     * @param scheme Scheme of the url
     * @return true if this protocol handles the scheme
     */
    boolean canResolve(String scheme);

    /***
     * This method gets the response to add to the webview
     * @param uri Uri of the url of the request
     * @return WebResourceResponse
     */
    WebResourceResponse resolve(Uri uri);
}
