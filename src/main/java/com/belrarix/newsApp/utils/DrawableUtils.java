package com.belrarix.newsApp.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

public class DrawableUtils {
	/**
	 * Tool to build a StateListDrawable from drawable resources
	 */
	public static StateListDrawable buildSelectorWithResources(Context context, int normalResID, int pressedResId, int focusedResId) {
		// A StateListDrawable uses the first entry that matches, so pressed wins over focused. The
		// empty set matches every state and must stay last.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(pressedResId));
		states.addState(new int[] { android.R.attr.state_focused }, context.getResources().getDrawable(focusedResId));
	    states.addState(new int[] { }, context.getResources().getDrawable(normalResID));
	     
	    return states;
	}
	
	/**
	 * Tool to build a StateListDrawable from color strings
	 */
	public static StateListDrawable buildSelectorWithColorStrings(Context context, String normalColor, String pressedColor, String focusedColor) {
	    StateListDrawable states = new StateListDrawable();
	    states.addState(new int[] {android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor(pressedColor)));
	    states.addState(new int[] {android.R.attr.state_focused }, new ColorDrawable(Color.parseColor(focusedColor)));
	    // WILD_CARD matches any state, so it plays the same role as an empty array and must stay
	    // last.
	    states.addState(StateSet.WILD_CARD, new ColorDrawable(Color.parseColor(normalColor)));

	    return states;
	} 
	
	/**
	 * Tool to build a ColorStateList from color resources
	 */
	public static ColorStateList buildColorStateListFromResources(Context context, int normalColorResId, int pressedColorResId) {
	   int[][] states = new int[][]{
	          new int[] {android.R.attr.state_pressed}, // pressed
	          new int[] {android.R.attr.state_focused}, // focused
	          StateSet.WILD_CARD
	    }; 
	    // Entries line up by index with states. The pressed colour is used for both the pressed
	    // and the focused rows.
	    int[] colors = new int[] {context.getResources().getColor(pressedColorResId), context.getResources().getColor(pressedColorResId), 
	    		context.getResources().getColor(normalColorResId)};
	    
	    return new ColorStateList(states, colors);
	}
	
	/**
	 * Tool to build a ColorStateList from color strings
	 */
	public static ColorStateList buildColorStateListFromStrings(String normalColorString, String pressedColorString) {
	 
		// Rows are matched in order, so the wildcard row must remain last.
		int[][] states = new int [][]{
		        new int[]{android.R.attr.state_pressed},  // pressed
		 		new int[]{android.R.attr.state_focused}, // focused
		        new int[]{android.R.attr.state_enabled}, // enabled
		        StateSet.WILD_CARD
		};

		// Colours line up by index with the state rows: pressed and focused use the pressed colour,
		// enabled and the rest the normal colour.
		int[] colors = new int[]{
			Color.parseColor(pressedColorString),
			Color.parseColor(pressedColorString),
			Color.parseColor(normalColorString),
			Color.parseColor(normalColorString)
		};

		return new ColorStateList(states, colors);
	}
}
