/*
 * Builds two-state selectors in which the first matching entry wins and an empty state set matches
 * anything.
 */
package com.belrarix.newsApp.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class StateListUtils {
	/**
	 * Tool to build a StateListDrawable
	 */
	public static StateListDrawable newTwoStateDrawable(Drawable drawableOn, Drawable drawableOff) {
	     StateListDrawable states = new StateListDrawable();
	     // drawableOn is used only while the view is both pressed and focused; any other state
	     // falls through to drawableOff.
	     states.addState(new int[] { android.R.attr.state_pressed , android.R.attr.state_focused, android.R.attr.state_pressed }, drawableOn);
	     states.addState(new int[] { }, drawableOff);
	     
	     return states;
	}
	
	/**
	 * Tool to build a ColorStateList
	 */
	public static ColorStateList newTwoStateColor(String colorStringOn, String colorStringOff) {
	 
		// colorStringOn needs enabled, pressed and focused at once; every other combination takes
		// colorStringOff from the empty default row.
		int[][] states = new int [][]{
	        new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed , android.R.attr.state_focused},  // enabled, pressed and focused
	        new int[] {}  // default
		};

		int[] colors = new int []{
			Color.parseColor(colorStringOn),
			Color.parseColor(colorStringOff)
		};

		return new ColorStateList(states, colors);
	}
}
