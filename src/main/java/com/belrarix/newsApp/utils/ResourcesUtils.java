/*
 * Looks up drawable ids by name and strips the alpha from a colour string.
 */
package com.belrarix.newsApp.utils;

import android.content.Context;

public class ResourcesUtils {
	public static int getResourceId(Context ctx, String resName) {
		if (resName==null)
			return 0;

		return ctx.getResources().getIdentifier(resName, "drawable", ctx.getPackageName());
	}
	
	public static String getColorNoAlpha(Context context, int resourceId) {
		String color = context.getString(resourceId);
	
		// "#FF336699" becomes "#336699".
		return "#" + color.substring(3);
	}
}
