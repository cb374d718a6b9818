/*
 * Deletes every media-item row through the given resolver, with no selection filter.
 */
package com.belrarix.newsApp.classes.dao;

import android.content.ContentResolver;

import com.belrarix.newsApp.provider.newsAppDBClasses;

public class MediaItemDao {
	
	public static void removeAll(ContentResolver resolver){
		resolver.delete(newsAppDBClasses.MediaItemDB.CONTENT_URI, null, null);
	}
}
