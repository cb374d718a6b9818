/*
 * Exposes three methods to JavaScript running in a WebView, each forwarding the call unchanged to
 * the provider given at construction. The provider interface adds these three callbacks to the
 * base web view provider, so page script can report primary and secondary multimedia clicks and
 * ask for a YouTube video by id.
 */
package com.belrarix.newsApp.webview.bridge;

import android.webkit.JavascriptInterface;

import com.belrarix.webhybridlib.webbridge.BaseJavaScriptInterface;
import com.belrarix.webhybridlib.webbridge.BaseWebViewProvider;

public class NewsDetailJSInterface extends BaseJavaScriptInterface {

	NewsDetailWebProvider newsDetailWebProvider;
	
	public interface NewsDetailWebProvider extends BaseWebViewProvider{
		public void onPrimaryMultimediaClick();
		public void onSecondaryMultimediaClick();
		public void launchYoutube(String videoId);
	}
	
	public NewsDetailJSInterface(NewsDetailWebProvider newsDetailWebProvider) {
		this.newsDetailWebProvider = newsDetailWebProvider;
	}


	@JavascriptInterface
	public void onPrimaryMultimediaClick(){
		newsDetailWebProvider.onPrimaryMultimediaClick();
	}
	@JavascriptInterface
	public void onSecondaryMultimediaClick(){
		newsDetailWebProvider.onSecondaryMultimediaClick();
	}
	
	@JavascriptInterface
	public void launchYoutube(String youtubeVideoId){
		newsDetailWebProvider.launchYoutube(youtubeVideoId);
	}
	
}
