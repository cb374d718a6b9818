/*
 * Loads the multimedia rows for one item id through the ContentResolver and maps each row to a
 * Multimedia by fixed column positions; a null cursor gives null.
 */
package com.belrarix.newsApp.classes.dao;

import android.content.ContentResolver;
import android.database.Cursor;

import com.belrarix.newsApp.classes.Multimedia;
import com.belrarix.newsApp.provider.newsAppDBClasses;

public class MultimediaDao {
	private ContentResolver mResolver;

	public MultimediaDao(ContentResolver contentResolver) {
		mResolver=contentResolver;
	}

	public Multimedia[] findAllByItemId(int itemId){
		Multimedia[] multimedia=null;
		int i=0;

		Cursor c=mResolver.query(newsAppDBClasses.MultimediaDB.CONTENT_URI, null, "item_id=?", new String[]{String.valueOf(itemId)}, null);
		if(c!=null){
			multimedia=new Multimedia[c.getCount()];
			if(c.moveToFirst()){
				do{
					Multimedia m = new Multimedia();
					//Estos valores debieran ser constantes
					m._id = c.getInt(0);//Indice del campo _id
					// Column 1 is never read because the item id comes from the argument; columns
					// 2 to 5 map by position, so reordering the table's columns would shift these
					// fields.
					m._itemId = itemId;
					m._mimeType = c.getString(2);
					m._srcUrl = c.getString(3);
					m._medium = c.getString(4);
					m._title = c.getString(5);

					multimedia[i]=m;
					++i;

				}while (c.moveToNext());

			}
			c.close();
		}
		return multimedia;
	}
}
