/*
 * Category record of id, keyword and group; isValid returns false and logs an error when _keyword
 * is null or empty, and accepts anything else.
 */
package com.belrarix.newsApp.classes;

import android.util.Log;

public class Category {
	private static final String LOG_TAG = Multimedia.class.getSimpleName();

	public Integer _id;
	public String _keyword;
	public String _group;

	/**
	 * @return True if the mandatory member _keyword contains data.
	 */
	public boolean isValid () {
		boolean valid = true;

		if (_keyword == null || _keyword.length() == 0) {
			Log.e(LOG_TAG, "Categoría sin keyword. No se inserta");
			valid = false;
		}

		return valid;
	}
}
