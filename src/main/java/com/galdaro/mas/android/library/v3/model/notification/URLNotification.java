/*
 * Adds a decoded URL and an open mode, both taken from the payload's value JSON.
 * performDefaultAction opens the URL either in MASWebViewActivity or in an external browser.
 */
package com.galdaro.mas.android.library.v3.model.notification;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.galdaro.mas.android.library.v3.ui.activity.MASWebViewActivity;

import org.json.JSONException;

public class URLNotification extends MASNotification {
	
	/**
	 * The mode ordinal is read from open_url_mode. BANNER has no action in performDefaultAction.
	 */
	public static enum MODE { FULL_SCREEN, BANNER, EXTERNAL_BROWSER };

	String url;
	MODE mode;
	
	protected URLNotification(Bundle data) throws JSONException {
		super(data);
		
		// jsonValues is null when the value string was not JSON. Missing open_url or open_url_mode
		// keys also throw, so createNewNotification returns null.
		if (jsonValues == null) {
			throw new JSONException("URL notification without values");
		}
		url = Uri.decode( jsonValues.getString("open_url") );
		int modeInt = jsonValues.getInt("open_url_mode");
		if (modeInt < 0 || modeInt >= MODE.values().length) {
			throw new JSONException("URL mode " + modeInt + " not recognized");
		}
		mode = MODE.values()[modeInt];
		
	}
	
	protected URLNotification(Parcel in){
		super(in, TYPE.URL.ordinal());
	}
	
	
	@Override
	public void performDefaultAction(Activity a) {
		
		if (mode == null)
			return;
		
		switch (mode) {
		case FULL_SCREEN:
		{
			Intent i = new Intent(a, MASWebViewActivity.class);
			i.putExtra("web_url", url);
			a.startActivity(i);
		}
			break;
		case EXTERNAL_BROWSER:
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://" + url;
			
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			a.startActivity(browserIntent);
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public void onReadFromParcel(Parcel in) {
		//Implement the reading of obj parts
		url = in.readString();
		int modeInt = in.readInt();
		// Unknown ordinals, including the -1 written for a null mode, become null, which makes
		// performDefaultAction do nothing.
		mode = (modeInt >= 0 && modeInt < MODE.values().length) ? MODE.values()[modeInt] : null;
	}
	
	@Override
	public void onWriteToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeInt(mode != null ? mode.ordinal() : -1);
	}

	
	public MODE getMode() {
		return mode;
	}
	
	public String getUrl() {
		return url;
	}
}
