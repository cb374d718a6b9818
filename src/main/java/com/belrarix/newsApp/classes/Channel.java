/*
 * Lateral menu entry for one feed channel: id, names, URL, enabled flag, a feed type code and menu
 * styling. setChannelProperties keeps the raw style string and pushes each styling value it can
 * look up into the inherited menu setters. The int feed type codes, feedType_names and
 * CHANNEL_TYPE share one order, and getType maps the code to the enum by position. getNameForId
 * reads a single channel name straight from the content provider.
 */
package com.belrarix.newsApp.classes;

import android.content.Context;
import android.database.Cursor;

import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.lateralMenu.LateralMenuItem;
import com.belrarix.newsApp.provider.newsAppDBClasses;

public class Channel extends LateralMenuItem {

	private int mId;
	private String mName;
	private String mListName;
	private String mUrl;
	private boolean mEnable;

	private String mChannelProperties;
	

	public int _position;
	/**
	 * Holds one of the CH_TYPE_ codes; the same number indexes feedType_names and
	 * CHANNEL_TYPE.values().
	 */
	private int _feedType;
	
	/**
	 * Each code equals its index in feedType_names and its CHANNEL_TYPE ordinal, e.g. 5 is
	 * "webview" and WEBVIEW.
	 */
	public static final int CH_TYPE_NEWS = 0;
	public static final int CH_TYPE_MEDIA = 1;
	public static final int CH_TYPE_SEARCH = 2;
	public static final int CH_TYPE_AGENDA = 3;
	public static final int CH_TYPE_FAVORITE = 4;
	public static final int CH_TYPE_WEBVIEW = 5;
	public static final int CH_TYPE_MEDIA_LIST = 6;
	
	public final static String[] feedType_names = {"news","media","search","agenda","favorite","webview","media_list"};

	
	public int getId() {
		return mId;
	}
	public void setId(int id) {
		this.mId = id;
	}

	@Override
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	
	
	public String getListName() {
		return mListName;
	}

	public void setListName(String listName) {
		this.mListName = listName;
	}
	public String getUrl() {
		return mUrl;
	}
	public void setUrl(String Url) {
		this.mUrl = Url;
	}
	
    public boolean isEnable() {
    	return mEnable;
    	
    }
    public void setEnable(boolean enable) {
    	this.mEnable = enable;
    }
    
    public String getChannelProperties() {
    	return mChannelProperties;
    	
    }
    public void setChannelProperties(String properties) {    	
    	// Stored before parsing, so getChannelProperties returns the raw string even if every
    	// lookup below fails.
    	mChannelProperties = properties;
    	String tempProperty = null;
    	// Each group sits in its own try block. An exception skips only the remaining setters of
    	// that group, and the groups after it still run. For example, a failure on item_bg_img_off
    	// leaves the on image already set and still applies the colors.
    	try {
    		
    		tempProperty = ConfigManager.getPropertyStringFromChannelStyle(mChannelProperties, "item_bg_img_on");
    		setBgDrawableOn(tempProperty);
    		
    		tempProperty = ConfigManager.getPropertyStringFromChannelStyle(mChannelProperties, "item_bg_img_off");
    		setBgDrawableOff(tempProperty);
    		
    		tempProperty = null;
    	} catch (Exception e) {
    		e.printStackTrace();
        }

    	    	
    	try {
    		tempProperty = ConfigManager.getPropertyStringFromChannelStyle(mChannelProperties, "item_bg_color_on");
    		setBgColorOn(tempProperty);
    		tempProperty = ConfigManager.getPropertyStringFromChannelStyle(mChannelProperties, "item_bg_color_off");
    		setBgColorOff(tempProperty);
    		
    		tempProperty = null;    		
    	} catch (Exception e) {
    		e.printStackTrace();
        }
    	
    	    	
    	try {
    		tempProperty = ConfigManager.getPropertyStringFromChannelStyle(mChannelProperties, "item_label_color_on");
    		setLabelColorOn(tempProperty);    		    		
    		tempProperty = ConfigManager.getPropertyStringFromChannelStyle(mChannelProperties, "item_label_color_off");
    		setLabelColorOff(tempProperty);
    		
    		tempProperty = null;     		
    	} catch (Exception e) {
    		e.printStackTrace();
        }
    	
    	
		try {
			tempProperty = ConfigManager.getPropertyStringFromChannelStyle(mChannelProperties, "item_divider_img_on");
			setDividerDrawableOn(tempProperty);
    		
    		tempProperty = ConfigManager.getPropertyStringFromChannelStyle(mChannelProperties, "item_divider_img_off");
    		setDividerDrawableOff(tempProperty);
    		
    		tempProperty = ConfigManager.getPropertyStringFromChannelStyle(mChannelProperties, "item_divider_img_on_top");
    		setDividerDrawableOnTop(tempProperty);
    		
    		tempProperty = null;
    	} catch (Exception e) {
    		e.printStackTrace();
        }

    	    	
    	try {
    		tempProperty = ConfigManager.getPropertyStringFromChannelStyle(mChannelProperties, "item_divider_color_on");
    		setDividerColorOn(tempProperty);
    		tempProperty = ConfigManager.getPropertyStringFromChannelStyle(mChannelProperties, "item_divider_color_off");
    		setDividerColorOff(tempProperty);
    		tempProperty = ConfigManager.getPropertyStringFromChannelStyle(mChannelProperties, "item_divider_color_on_top");                         
    		setDividerColorOnTop(tempProperty);
    		tempProperty = null;    		
    	} catch (Exception e) {
    		e.printStackTrace();
        }
    	

    	try {
			// The indent flag is read as a boolean, not a string like the other properties.
			setNameIndented(ConfigManager.getPropertyBooleanFromChannelStyle(mChannelProperties, "indent_name"));
		} catch (Exception e) {
			e.printStackTrace();
		}			
    }
    
    public static String getNameForId(Context context, int id) {
    	String name = null;
    	// Selects only _id and name for the row whose _id matches, so column index 1 is the name.
    	Cursor c = context.getContentResolver().query(newsAppDBClasses.ChannelDB.CONTENT_URI, new String[] {"_id", "name"},
				"_id=?", new String[] { String.valueOf(id) }, null);
        // Returns null when the query gives no cursor or no row; a non-null cursor is closed
        // either way.
        if (c != null) {
            if(c.moveToFirst()) {
            	 name = c.getString(1);
            }
            c.close();
        }
    	
    	return name;
    }
   
    public int getFeedType(){
    	return _feedType;
    }
    public void setFeedType(int feedType){
    	_feedType = feedType;
    }
    
	@Override
	public String toString() {
		// Only id, name and enabled state appear; URL, type and styling are left out.
		return "Channel [_id=" + mId + ", _name=" + mName
				+ ", _enable=" + mEnable + "]";
	}   
	
	/**
	 * Class private members
	 */
	private String _OnDrawableLeftImageName, _OffDrawableLeftImageName, _OnDrawableRightImageName, _OffDrawableRightImageName;
	
	/**
	 * The four drawable names below are only stored and returned here.
	 */
	@Override
	public void setOnDrawableLeftName(String fileName) {
		_OnDrawableLeftImageName = fileName;
	}

	@Override
	public void setOffDrawableLeftName(String fileName) {
		_OffDrawableLeftImageName = fileName;
	}

	@Override
	public void setOnDrawableRightName(String fileName) {
		_OnDrawableRightImageName = fileName;
	}

	@Override
	public void setOffDrawableRightName(String fileName) {
		_OffDrawableRightImageName = fileName;
	}
	@Override
	public String getOnDrawableLeftName() {
		return _OnDrawableLeftImageName;
	}

	@Override
	public String getOffDrawableLeftName() {
		return _OffDrawableLeftImageName;
	}

	@Override
	public String getOnDrawableRightName() {
		return _OnDrawableRightImageName;
	}

	@Override
	public String getOffDrawableRightName() {
		return _OffDrawableRightImageName;
	}
	
	/**
	 * Feed type enumerated type.
	 */
	public static enum CHANNEL_TYPE{
		NEWS,
		MEDIA,
		SEARCH,
		AGENDA,
		FAVORITE,
		WEBVIEW,
		MEDIA_LIST
	}
	
	/**
	 * Gets the CHANNEL_TYPE depending on the feed type int member
	 * 
	 * @see Channel#CH_TYPE_NEWS
	 * @see Channel#CH_TYPE_MEDIA
	 * @see Channel#CH_TYPE_SEARCH
	 * @see Channel#CH_TYPE_AGENDA
	 * @see Channel#CH_TYPE_FAVORITE
	 * @see Channel#CH_TYPE_WEBVIEW
	 * @see Channel#CH_TYPE_MEDIA_LIST
	 * @return Feed item type
	 */
	public CHANNEL_TYPE getType(){
		// Maps by ordinal, e.g. _feedType 3 gives AGENDA; a value outside 0 to 6 throws
		// ArrayIndexOutOfBoundsException.
		return CHANNEL_TYPE.values()[_feedType];
	}
}
