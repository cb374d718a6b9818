/*
 * Public-field record of one media entry. Type codes and format codes reuse numbers (AUDIO and
 * IMAGE_JPEG are both 0), so _type and _format must each be read against their own set.
 */
package com.belrarix.newsApp.classes;

public class MediaItem {
	public static int AUDIO = 0;
	public static int VIDEO = 1;
	public static int IMAGE = 2;
	public static int IMAGE_JPEG = 0;
	public static int IMAGE_PNG = 1;
	public static int VIDEO_MP4 = 2;
	public static int VIDEO_AVI = 3;
	public static int VIDEO_FLV = 4;
	public static int VIDEO_M4V = 5;
	
	public int _id;
	public String _guid;
	public String _link;
	public long _pubdate;
	public int _channel;
	public String _image;
	public boolean _favorite;
	public int _type;
	public int _format;
	public int _order = 1000;	
}
