/*
 * Keeps the WebViews' cookies in step with an Apache HTTP client's session. getCookie finds a
 * named cookie in a CookieStore, and syncCookieToApp turns it into a Set-Cookie style string for
 * the process-wide CookieManager. removeAllCookiesFromApp empties that manager. Both writers end
 * with flush, so the change is persisted and not only held in memory.
 */
package com.belrarix.newsApp.utils;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Bridges the HTTP client's cookies (login session) and the WebViews' cookie jar.
 */
public class CookieStoreUtils {

	/**
	 * The first cookie of store named name, expired or not; null when there is none (or store or
	 * name is null).
	 */
	public static Cookie getCookie(CookieStore store, String name) {
		if (store == null || name == null) {
			return null;
		}
		// Stores can hold several cookies with the same name under different domains or paths; the
		// first one the store returns wins.
		for (Cookie cookie : store.getCookies()) {
			if (name.equals(cookie.getName())) {
				return cookie;
			}
		}
		return null;
	}

	/**
	 * Writes cookie into the WebViews' CookieManager for url, so pages opened in the app carry the
	 * same session as the HTTP client. client is the client that holds the session; its store
	 * already has cookie, so nothing is written back to it.
	 */
	@SuppressWarnings("deprecation")
	public static void syncCookieToApp(String url, DefaultHttpClient client, Cookie cookie) {
		if (url == null || cookie == null) {
			return;
		}
		StringBuilder cookieString = new StringBuilder();
		// Only name, value, domain and path are written, so expiry and secure flags are dropped; a
		// cookie sid=abc with path "/" and no domain gives "sid=abc; path=/".
		cookieString.append(cookie.getName()).append('=').append(cookie.getValue());
		if (cookie.getDomain() != null) {
			cookieString.append("; domain=").append(cookie.getDomain());
		}
		if (cookie.getPath() != null) {
			cookieString.append("; path=").append(cookie.getPath());
		}

		CookieManager cookieManager = CookieManager.getInstance();
		// Turns acceptance on first, because a CookieManager with acceptance off would not keep or
		// send the cookie.
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, cookieString.toString());
		flush();
	}

	/**
	 * Removes every cookie of the WebViews.
	 */
	@SuppressWarnings("deprecation")
	public static void removeAllCookiesFromApp() {
		CookieManager.getInstance().removeAllCookie();
		flush();
	}

	@SuppressWarnings("deprecation")
	private static void flush() {
		// Below API 21 the cookies go through CookieSyncManager, whose getInstance needs
		// createInstance to have been called earlier in the process.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().flush();
		} else {
			CookieSyncManager.getInstance().sync();
		}
	}
}
