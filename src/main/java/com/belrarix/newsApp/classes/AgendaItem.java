/*
 * Public-field record of one agenda entry; _order defaults to 1000.
 */
package com.belrarix.newsApp.classes;

public class AgendaItem {
	public int _id;
	public String _guid;
	public long _pubdate;
	public String _imagePath;
	public int _channel_id;
	public int _order = 1000;
	public boolean _isfavorite;

}
