/*
 * Performs one login attempt against a configured URL and reports the outcome through an
 * OnLoginFinished listener. run() first signals the start, then reports LOGGED at once if the
 * shared cookie store already holds an unexpired login cookie. Otherwise it sends the request
 * through an HTTP client bound to that same store, so any cookie the server sets lands there. It
 * reads a 200 response body as a plist dictionary, and delivers the final state and optional
 * message in a single onLoginFinished call.
 */
package com.belrarix.newsApp.login.runnables;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.login.LoginEvent;
import com.belrarix.newsApp.login.LoginEvent.LoginProgressState;
import com.belrarix.newsApp.login.LoginManager.LoginMethod;
import com.belrarix.newsApp.utils.CookieStoreUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LoginRunnable implements Runnable {
	
	private String username;
	private String password;
	private String url;
	private LoginMethod method;
	private CookieStore cookieStore;
	private OnLoginFinished listener;
	/**
	 * Starts as UNLOGGED, so a run that fails before assigning it, for example when the request
	 * throws, still reports UNLOGGED.
	 */
	private LoginProgressState resultState = LoginProgressState.UNLOGGED;
	/**
	 * Filled only from the response's msg entry, so it stays null when the cookie shortcut is
	 * taken or the status is not 200.
	 */
	private String resultMessage = null;
	
	public LoginRunnable(String username, String password, String url, LoginMethod method, CookieStore cookieStore, OnLoginFinished listener) {
		super();
		
		this.username = username;
		this.password = password;
		this.url = url;
		this.method = method;
		this.cookieStore = cookieStore;
		this.listener = listener;
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	/**
	 * Returns the server's msg text from the last request that produced one, or null when none was
	 * read.
	 */
	public String getMessage() {
		return this.resultMessage;
	}
	
	@Override
	public void run() {
		
		// Notify starting...
		this.listener.onLoginStarted();
		
		// Check existing cookie...
		Cookie loginCookie = CookieStoreUtils.getCookie(this.cookieStore, ConfigManager.getLoginCookieName());
		// The expiry check uses the current time, so a cookie past its expiry falls through to a
		// fresh request instead of being reused.
		if (loginCookie != null && !loginCookie.isExpired(new Date())) {
			// No message is passed and no network call is made on this path; the return skips the
			// finishing callback below, so the listener still gets exactly one onLoginFinished.
			this.listener.onLoginFinished(this, LoginEvent.LoginProgressState.LOGGED, null);
			return;
		}
			
		DefaultHttpClient httpclient = null;
		try{
	        
			HttpPost httpPost;
			// Any method other than POST sends the request without form parameters, leaving the
			// server to rely on cookies already in the store.
			if (this.method == LoginMethod.POST) {
				// POST method: Send credentials as POST paramaters
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("usr", this.username));
				nameValuePairs.add(new BasicNameValuePair("pwd", this.password));
				
				httpPost = new HttpPost(this.url);
				// The credentials are form-encoded into the body, e.g. usr=a&pwd=b for username a
				// and password b.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} else {
				// GET method: Don't send anything
				httpPost = new HttpPost(this.url);
			}
			
			// Configure http
			httpclient = new DefaultHttpClient();
			// Binding the shared store lets cookies set by the server become visible to the cookie
			// lookups below and to later runs.
			httpclient.setCookieStore(this.cookieStore);
	         
			// Make post
			HttpResponse response = httpclient.execute(httpPost);
			
			// Manage result
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				
				// Parse plist
			    NSDictionary responseDict = (NSDictionary) PropertyListParser.parse(response.getEntity().getContent());
			    
			    // Process result
			    NSObject msg = responseDict.get("msg");
			    // A missing msg key leaves the message null.
			    this.resultMessage = msg != null ? msg.toString() : null;
			    
			    NSObject code = responseDict.get("code");
			    // A code of OK counts as logged in only if the server also left the login cookie
			    // in the store; KO, any other code or no code at all gives UNLOGGED. The
			    // comparison ignores case, so ok and Ok match too.
			    if (code != null && "OK".equalsIgnoreCase(code.toString())) {
			    	Cookie cookieResult = CookieStoreUtils.getCookie(this.cookieStore, ConfigManager.getLoginCookieName());
			    	this.resultState = cookieResult != null ? LoginProgressState.LOGGED : LoginProgressState.UNLOGGED;
			    	
			    } else if (code != null && "KO".equalsIgnoreCase(code.toString())) {
			    	this.resultState = LoginProgressState.UNLOGGED;
			    	
			    } else {
			    	this.resultState = LoginProgressState.UNLOGGED;
			    }
				 	
			} else {
				// Rely on the login cookie only
				Cookie cookieResult = CookieStoreUtils.getCookie(this.cookieStore, ConfigManager.getLoginCookieName());
				// Without a 200 status the body is not parsed and the message stays null; finding
				// the login cookie in the store is taken as success.
				this.resultState = cookieResult != null ? LoginProgressState.LOGGED : LoginProgressState.UNLOGGED;
		    }
			
	    } catch(Exception e) {
	    	// Errors are only printed; execution continues to the finishing callback with whatever
	    	// state was set so far.
	    	e.printStackTrace();
	    } finally {
	    	// Closes the connection and with it the response stream.
	    	if (httpclient != null)
	    		httpclient.getConnectionManager().shutdown();
	    }
		
		// Notify login finished
		this.listener.onLoginFinished(this, this.resultState, this.resultMessage);
	}

	/**
	 * Interface to manage httpLogin events
	 */
	public interface OnLoginFinished {
		
		/**
		 * Called before executing login.
		 */
		void onLoginStarted();
		
		/**
		 * Called after executing login.
		 * 
		 * @param task The runnable that executed the login.
		 * @param state State of the login.
		 * @param message Optional message to be shown to user. NULL if no need to show any message.
		 */
		void onLoginFinished(LoginRunnable task, LoginProgressState state, String message);
	}
}
