/*
 * Queries the category-item rows that share one item id through the ContentResolver and returns
 * one Category per row, with only its _id set from the first column.
 */
package com.belrarix.newsApp.classes.dao;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.belrarix.newsApp.classes.Category;
import com.belrarix.newsApp.provider.newsAppDBClasses;

public class CategoryDao {
	private ContentResolver mResolver;

	public CategoryDao(ContentResolver contentResolver) {
		mResolver=contentResolver;
	}
		
	public Category[] findAllByItemId(int itemId){
		Category [] categories=null;
		int i=0;
		Cursor c=mResolver.query(newsAppDBClasses.CategoryItemsDB.CONTENT_URI, null, "item_id=?", new String[]{String.valueOf(itemId)}, null);
		Log.d("CATEGORIES ",DatabaseUtils.dumpCursorToString(c));	
		if(c!=null){
				// The array is sized from the row count first, so no matching rows gives an empty
				// array; a null cursor gives null.
				categories= new Category[c.getCount()];
			if(c.moveToFirst()){
				do{
					Category category= new Category();
					category._id =c.getInt(0);
					categories[i]=category;
				    ++i;
				}while (c.moveToNext());
				
			}
			c.close();
		}
		return categories;
	}
	
	
	
}
