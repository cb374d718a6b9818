/*
 * Holds registered scheme handlers in insertion order and answers two questions for a url: whether
 * any handler claims its scheme, and which response to serve for it.
 */
package com.belrarix.webhybridlib.protocols;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * To handle protocols in the pmwebview it is defined ProtocolCollection.
 * If a request is called, each Protocol checks if it can resolve it and
 * provides a webresourceresponse to be loaded
 */
public class ProtocolCollection {
    /**
     * Duplicates are allowed, and a protocol added twice is consulted twice.
     */
    private final List<Protocol> protocols = new ArrayList<>();

    public void addProtocol(Protocol protocol) {
        this.protocols.add(protocol);
    }

    /**
     * This method evaluates if the url of the request
     * should be sent to the standard protocols or the custom ones
     * @param url Url of the request
     * @return true if a custom protocol can resolve the url scheme
     */
    public boolean containsProtocol(String url) {
        Uri uri = Uri.parse(url);
        for (final Protocol protocol : this.protocols) {
            // Stops at the first protocol that claims the scheme. A url without a scheme passes
            // null to canResolve.
            if (protocol.canResolve(uri.getScheme()))
                return true;
        }
        return false;
    }

    /**
     * This method gets the webresourceresponse that will be loaded in the pmwebview
     * @param uri Uri of the request
     * @return the response of the last protocol that can resolve the scheme, or null
     */
    public WebResourceResponse resolve(final Uri uri) {
        WebResourceResponse response = null;

        for (final Protocol protocol : this.protocols) {
            if (protocol.canResolve(uri.getScheme())) {
                // Every matching protocol is resolved and the last one wins, even if it returns
                // null. With A and B both claiming the scheme, B's result is returned and A's is
                // discarded.
                response = protocol.resolve(uri);
            }
        }
        return response;
    }
}
