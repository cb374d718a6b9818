/*
 * Reads a string from a Bundle with a fallback default, using the two-argument getter only on
 * versions that provide it.
 */
package com.belrarix.newsApp.utils.versions;

import android.os.Bundle;

import com.belrarix.newsApp.utils.VersionUtils;

public class HoneycombMR1Utils {

	public static String getString(Bundle arguments, String key, String defaultValue){
		String returnValue;
		if(VersionUtils.isHoneycombMr1OrHigher()){
			returnValue = arguments.getString(key, defaultValue);
		}else{
			// Older platforms lack the default-taking overload, so a missing or null value is
			// replaced by hand; arguments must not be null.
			String temp = arguments.getString(key);
			returnValue = temp != null?temp:defaultValue;
		}
		
		return returnValue;
	}
}
