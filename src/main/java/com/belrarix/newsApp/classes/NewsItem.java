/*
 * Public-field record of one news entry, with a multimedia content-type code and a check of the
 * fields it must carry.
 */
package com.belrarix.newsApp.classes;

import android.text.TextUtils;
import android.util.Log;

public class NewsItem {
    private static final String LOG_TAG = NewsItem.class.getSimpleName();

	/*
	 * The content type: 0 - no multimedia content, 1 - single
	 * image, 2 - image gallery, 3 - single video, 4 - video gallery, 5 - mixed
	 */
    public static final int CONTENT_TYPE_NONE = 0;
    public static final int CONTENT_TYPE_IMAGE_SINGLE = 1;
    public static final int CONTENT_TYPE_IMAGE_GALLERY = 2;
    public static final int CONTENT_TYPE_VIDEO_SINGLE = 3;
    public static final int CONTENT_TYPE_VIDEO_GALLERY = 4;
    public static final int CONTENT_TYPE_MIXED = 5;
	
	public int _id;
	public String _guid;
	public String _title;
	public String _description;
	public String _contentEncoded;
	public String _link;
	public long _pubdate;
	public int _channel;	
	public String _image;
	public String _creator;
	public boolean _read;
	public boolean _favorite;
	public String _XML;
	public String _searchField;
	public int _multimediaContent = CONTENT_TYPE_NONE;
	public String _listSubtitle;

	public int _order = 1000;

    public boolean isValid () {
        boolean valid = true;

        if (_link == null || _link.length() == 0 || !(_link.startsWith("http://") || _link.startsWith("https://"))) {
            Log.e(LOG_TAG, "Noticia sin link. No se inserta");
            valid = false;
        } else if ((TextUtils.isEmpty(_description)) && (TextUtils.isEmpty(_image)) && (_contentEncoded==null)) {
            Log.e(LOG_TAG, "Noticia sin descripcion y sin imágen. No se inserta");
            valid = false;
        } else if (_title == null || _title.length() == 0) {
            Log.e(LOG_TAG, "Noticia sin titulo. No se inserta");
            valid = false;
        } else if (_guid == null) {
            Log.e(LOG_TAG, "Noticia sin identificador. No se inserta");
            valid = false;
        }

        return valid;
    }
}
