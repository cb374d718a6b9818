/*
 * Empty marker type passed to the bridge's registerHtmlCallback.
 */
package com.belrarix.webhybridlib.webbridge;

public interface BaseWebViewProvider {
}
