/*
 * Keeps an in-memory map of cookies keyed by keyOf and mirrors it to one JSON string in private
 * preferences. The constructor loads that string once; after that the map is what counts, and
 * every method that changes it rewrites the whole string. All public methods synchronize on the
 * store, so the map and its saved copy change together when several clients share it.
 */
package com.belrarix.newsApp.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookie store of the HTTP clients that is kept in SharedPreferences, so the login session
 * survives a restart. As in httpclient's BasicCookieStore, a cookie is identified by name, domain
 * and path: adding one replaces the stored one with the same identity, and an expired one is not
 * kept. Every change is written at once.
 */
public class PersistentCookieStore implements CookieStore {

	private static final String LOG_TAG = "PersistentCookieStore";
	private static final String PREFS_NAME = "CookiePrefsFile";
	private static final String PREFS_COOKIES = "cookies";

	/** Cookie attributes kept with each cookie; the domain one tells a domain cookie from a host one. */
	private static final String[] ATTRIBUTES = {
			ClientCookie.VERSION_ATTR, ClientCookie.PATH_ATTR, ClientCookie.DOMAIN_ATTR,
			ClientCookie.MAX_AGE_ATTR, ClientCookie.SECURE_ATTR, ClientCookie.COMMENT_ATTR,
			ClientCookie.EXPIRES_ATTR, ClientCookie.PORT_ATTR, ClientCookie.COMMENTURL_ATTR,
			ClientCookie.DISCARD_ATTR };

	private final SharedPreferences mPrefs;
	/**
	 * Insertion-ordered, so getCookies and the saved JSON list cookies in the order they were
	 * stored. Replacing a cookie moves it to the end, because addCookie removes before it puts.
	 */
	private final Map<String, Cookie> mCookies = new LinkedHashMap<String, Cookie>();

	public PersistentCookieStore(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		load();
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		if (cookie == null) {
			return;
		}
		String key = keyOf(cookie);
		// Removing first means an expired cookie deletes the stored one with the same identity,
		// which is how servers clear a cookie.
		mCookies.remove(key);
		if (!cookie.isExpired(new Date())) {
			mCookies.put(key, cookie);
		}
		// Saved even when nothing changed, for example for an expired cookie with no stored match.
		save();
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		// Returns a copy, so callers may iterate while other threads add cookies.
		return new ArrayList<Cookie>(mCookies.values());
	}

	/**
	 * Removes the cookies expired at date; true when any was removed.
	 */
	@Override
	public synchronized boolean clearExpired(Date date) {
		if (date == null) {
			return false;
		}
		boolean removed = false;
		// The iterator's remove is used so the map can change during the loop.
		for (Iterator<Cookie> it = mCookies.values().iterator(); it.hasNext();) {
			if (it.next().isExpired(date)) {
				it.remove();
				removed = true;
			}
		}
		if (removed) {
			save();
		}
		return removed;
	}

	@Override
	public synchronized void clear() {
		mCookies.clear();
		save();
	}

	/**
	 * Removes the stored cookie with the identity (name, domain, path) of cookie.
	 */
	public synchronized void deleteCookie(Cookie cookie) {
		if (cookie != null && mCookies.remove(keyOf(cookie)) != null) {
			save();
		}
	}

	private static String keyOf(Cookie cookie) {
		// Domains compare without case. A missing domain becomes empty and a missing path becomes
		// "/", so a cookie without a path matches one with path "/". For example, name SID with
		// domain Example.com and no path gives SID|example.com|/.
		String domain = cookie.getDomain() != null ? cookie.getDomain().toLowerCase() : "";
		String path = cookie.getPath() != null ? cookie.getPath() : "/";
		return cookie.getName() + "|" + domain + "|" + path;
	}

	private void save() {
		JSONArray array = new JSONArray();
		try {
			for (Cookie cookie : mCookies.values()) {
				array.put(toJSON(cookie));
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "No se pueden guardar las cookies", e);
			return;
		}
		// commit writes synchronously, so the call waits for storage while holding the store's
		// lock.
		mPrefs.edit().putString(PREFS_COOKIES, array.toString()).commit();
	}

	private void load() {
		String stored = mPrefs.getString(PREFS_COOKIES, null);
		if (stored == null) {
			return;
		}
		try {
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				Cookie cookie = fromJSON(array.getJSONObject(i));
				// Cookies that expired after they were saved are loaded too; they stay until
				// clearExpired or a replacement removes them.
				mCookies.put(keyOf(cookie), cookie);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cookies guardadas no válidas", e);
			// One bad entry drops every cookie, leaving an empty store rather than a partial one;
			// the stored string stays in preferences until the next save.
			mCookies.clear();
		}
	}

	private static JSONObject toJSON(Cookie cookie) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", cookie.getName());
		json.put("value", cookie.getValue());
		json.put("domain", cookie.getDomain());
		json.put("path", cookie.getPath());
		json.put("comment", cookie.getComment());
		json.put("version", cookie.getVersion());
		json.put("secure", cookie.isSecure());
		// Session cookies have no expiry and are saved without the key, so they load back as
		// session cookies.
		if (cookie.getExpiryDate() != null) {
			json.put("expiry", cookie.getExpiryDate().getTime());
		}
		if (cookie instanceof ClientCookie) {
			ClientCookie clientCookie = (ClientCookie) cookie;
			JSONObject attributes = new JSONObject();
			for (String name : ATTRIBUTES) {
				if (clientCookie.containsAttribute(name)) {
					String value = clientCookie.getAttribute(name);
					// JSONObject.NULL keeps an attribute that is present without a value; fromJSON
					// turns it back into null.
					attributes.put(name, value != null ? value : JSONObject.NULL);
				}
			}
			json.put("attributes", attributes);
		}
		return json;
	}

	private static Cookie fromJSON(JSONObject json) throws JSONException {
		// The name is required, so a stored entry without one throws and causes the reset in load.
		BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), optString(json, "value"));
		cookie.setDomain(optString(json, "domain"));
		cookie.setPath(optString(json, "path"));
		cookie.setComment(optString(json, "comment"));
		cookie.setVersion(json.optInt("version", 0));
		cookie.setSecure(json.optBoolean("secure", false));
		if (json.has("expiry")) {
			cookie.setExpiryDate(new Date(json.getLong("expiry")));
		}
		JSONObject attributes = json.optJSONObject("attributes");
		if (attributes != null) {
			for (Iterator<String> it = attributes.keys(); it.hasNext();) {
				String name = it.next();
				// Attributes are restored by name, so containsAttribute(DOMAIN_ATTR) still holds
				// after a restart.
				cookie.setAttribute(name, optString(attributes, name));
			}
		}
		return cookie;
	}

	/** The string at name, or null when it is missing or JSON null. */
	private static String optString(JSONObject json, String name) throws JSONException {
		return json.isNull(name) ? null : json.getString(name);
	}
}
