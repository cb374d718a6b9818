/*
 * Sends a GET to a URL through a client bound to a shared cookie store, so the request carries the
 * stored cookies and any cookies the response sets are saved there; the response body itself is
 * never read.
 */
package com.belrarix.newsApp.login.runnables;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateRunnable implements Runnable {
	
	private String url;
	private CookieStore cookieStore;
	private final OnUpdateFinished listener;
	
	public UpdateRunnable(String url, CookieStore cookieStore, OnUpdateFinished listener) {
		super();
		
		this.url = url;
		this.cookieStore = cookieStore;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		
		try{
			// Prepare get
			HttpGet httpGet = new HttpGet(this.url);
			
			// Configure http
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.setCookieStore(this.cookieStore);
			
			// Make get
			httpclient.execute(httpGet);
		} catch(Exception e) {
			e.printStackTrace();
			
		} finally {			
			// Runs in finally, so the listener learns the update finished whether the request
			// succeeded or threw.
			this.listener.onUpdateFinished();
		}
	}

	public interface OnUpdateFinished {
		
		void onUpdateFinished();
	}
}
