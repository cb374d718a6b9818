package com.belrarix.newsApp.classes.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.belrarix.newsApp.classes.NewsItem;
import com.belrarix.newsApp.provider.newsAppDBClasses;

import java.util.ArrayList;

/**
 * Esta clase encapsula todas las operaciones comunes sobre la base de datos que tienen
 * que ver directamente con los items de feed descargados.
 */
public class NewsItemDao {
		
	/**
	 * The finders take the resolver on every call, while removeAll and markItemAsRead are static.
	 */
	public NewsItemDao(){
	}
	/**
	 * Remueve todos los elementos NewsItem de la base de datos
	 */
	public static void removeAll(ContentResolver resolver){
		resolver.delete(newsAppDBClasses.NewsItemDB.CONTENT_URI, null, null);
	}
	
	/**
	 * Marca un NewsItem como leído en la base de datos
	 * @param mItemId El identificador del item a marcar como leído.
	 */
	public static int markItemAsRead(ContentResolver resolver, int mItemId){
		// Returns the number of rows updated, 0 when no item has that id.
		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		return resolver.update(newsAppDBClasses.NewsItemDB.CONTENT_URI, cv, "_id = ?", new String[]{String.valueOf(mItemId)});
	}

    /**
     * Dado el identificador de un item, retorna un NewsItem
     * @param itemId
     * @return El item asociado al identificador que se pasa
     */

    public NewsItem findByItemId(ContentResolver mResolver, int itemId){
        // If several rows share the id, the loop keeps the last one. Returns null when there is
        // none.
        NewsItem res = null;

        Cursor c=mResolver.query(newsAppDBClasses.NewsItemDB.CONTENT_URI,null, "_id = ?", new String[]{String.valueOf(itemId)}, null);
        if(c!=null){
            if(c.moveToFirst()){
                do{
                    res= cursor2NewsItem(c);
                }while(c.moveToNext());
            }
            c.close();
        }

        return res;
    }

    /**
	 * Obtener todos los items de feed descargados.
	 * @return Un ArrayList con la totalidad de los items descargados y almacenados en la base de datos.
	 */	
	public ArrayList<NewsItem> findAll(ContentResolver mResolver){
		// Never returns null: the list stays empty when there is no cursor or no rows.
		ArrayList<NewsItem> res = new ArrayList<NewsItem>();

		Cursor c= mResolver.query(newsAppDBClasses.NewsItemDB.CONTENT_URI,null,null,null,null);
		if(c!=null){
			if (c.moveToFirst()){
				do{
					res.add(cursor2NewsItem(c));
				}while(c.moveToNext());
			}
			c.close();
		}
		
		return res;
	}
	
	/**
	 * Selecionar un item por URL
	 * @param url Url del item novedad a buscar en la base de datos.
	 * @return Un newsItem dada una URL.
	 */
	public NewsItem findByUrl(ContentResolver mResolver, String url){
		NewsItem res=null;
		// Only the first row with that link is returned; null when there is none.
		Cursor c=mResolver.query(newsAppDBClasses.NewsItemDB.CONTENT_URI, null, "link=?", new String[]{url}, null);
		if(c!=null){
			if (c.moveToFirst()){
				res=cursor2NewsItem(c);
			}
			c.close();
		}
		return res;
	}

	/**
	 * Seleccionar items de novedades filtrados por Identificador de canal
	 * @param channelId Identificador del canal de novedades del cual se quieren obtener los items
	 * @return Un array con los items de novedades que una vez descargados pertenecen al canal con identificador {@code channelId}
	 */
	public NewsItem[] findByChannelId(ContentResolver mResolver, int channelId){
		NewsItem[] res =null;
		// Sorted by orderNum, then newest pubdate first, then title. Returns null when there is no
		// cursor and an empty array when there are no rows.
		Cursor c=mResolver.query(newsAppDBClasses.NewsItemDB.CONTENT_URI, null, "channel=?", new String[]{String.valueOf(channelId)},"orderNum asc, pubdate desc, title asc");
		if(c!=null){
			res=new NewsItem[c.getCount()];
			if (c.moveToFirst()){
				int i=0;
				do{
					res[i++]=cursor2NewsItem(c);				
				}while (c.moveToNext());
			}
			c.close();
		}
		
		return res;
	}


    /**
     * Reads the current row by column name. favorite and read are true only when stored as 1.
     */
    private NewsItem cursor2NewsItem(Cursor c) {
        NewsItem item= new NewsItem();

        item._id=c.getInt(c.getColumnIndex("_id"));
        item._guid=c.getString(c.getColumnIndex("guid"));
        item._channel=c.getInt(c.getColumnIndex("channel"));
        item._pubdate=c.getLong(c.getColumnIndex("pubdate"));
        item._favorite = (c.getInt(c.getColumnIndex("favorite"))==1? true: false);
        item._XML=c.getString(c.getColumnIndex("xml"));
        item._searchField=c.getString(c.getColumnIndex("search"));
        item._description=c.getString(c.getColumnIndex("description"));
        item._title=c.getString(c.getColumnIndex("title"));
        item._listSubtitle=c.getString(c.getColumnIndex("list_subtitle"));
        item._multimediaContent=c.getInt(c.getColumnIndex("multimedia_content"));
        item._creator=c.getString(c.getColumnIndex("creator"));
        item._image=c.getString(c.getColumnIndex("image"));
        item._link=c.getString(c.getColumnIndex("link"));
        item._read = (c.getInt(c.getColumnIndex("read"))==1? true: false);


        return item;
    }

}
