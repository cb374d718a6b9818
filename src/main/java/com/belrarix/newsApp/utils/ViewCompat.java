/*
 * Sets a view's background drawable, choosing the API call by platform version, and does nothing
 * when the view is null.
 */
package com.belrarix.newsApp.utils;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewCompat {
    
    @SuppressLint("NewApi")
	public static void setBackground(View view, Drawable drawable) {
    	if(view != null) {
	        if(!VersionUtils.isBeforeJellyBean()){
	        	view.setBackground(drawable);
	        }else{
	        	view.setBackgroundDrawable(drawable);
	        }
    	}
    }
}
