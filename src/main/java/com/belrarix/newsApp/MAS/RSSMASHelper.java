/*
 * Static helpers that turn news-app objects into MAS events: an RSS update carrying a JSON
 * payload, section and article reads, category metadata, URL reads and shares. The four
 * article-level calls all start from the map built by datosIdentPublicacion. That map tags the
 * item with the RSS system, the section name and its publication day as yyyyMMdd. Each call then
 * adds item fields and hands the result to MASClientHelper or to MASClient.MAS().sendEvent.
 */
package com.belrarix.newsApp.MAS;

import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.belrarix.newsApp.classes.Category;
import com.belrarix.newsApp.classes.Channel;
import com.belrarix.newsApp.classes.NewsItem;
import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.MASClientHelper;
import com.galdaro.mas.android.library.v3.model.IMASEvent;
import com.galdaro.mas.android.library.v3.model.MASEvent;
import com.galdaro.mas.android.library.v3.model.metadata.KeyWord;
import com.galdaro.mas.android.library.v3.model.metadata.MASMetadataBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RSSMASHelper extends MASClientHelper{
	
	/**
	 * Day-level pattern producing eight digits with no separators. Dates are formatted in the
	 * device's default locale and time zone, so the same instant can yield different days on
	 * different devices.
	 */
	private static final String DATEFORMAT = "yyyyMMdd";
	private static final String RSS = "RSS";
	public static final String FROM_NOTIFICATION = "fromNot";
	
	
	public final static int EVENT_RSS_UPDATE 				= 27;
	
	interface ParamNames{
		public final static String JSON = "JSON";
	}
	
	/**
	 * Parameter order for the RSS update event, which carries a single parameter.
	 */
	public static final String[] RSS_UPDATE_ORDER		= {ParamNames.JSON};
	
	/**
	 * Only static methods are used, so no instance is ever created.
	 */
	private RSSMASHelper(){};
	
	public static void sendRssUpdate(JSONObject sectionsUpdateJSON) {
		try {
			// getLong throws JSONException when "f" is missing or not numeric, and the catch below
			// then drops the whole event.
			long dateInMillis = sectionsUpdateJSON.getLong("f");
	        SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
	        // SimpleDateFormat.format accepts a Number and reads it as epoch milliseconds. The put
	        // below replaces "f" inside the caller's own object, so after this call the caller
	        // sees the day string, not the long.
	        String dateString = dateFormat.format(dateInMillis);
			sectionsUpdateJSON.put("f", dateString);

			// Create the event
			IMASEvent rssUpdateEvent = MASEvent.newInstance(EVENT_RSS_UPDATE, false, RSS_UPDATE_ORDER);
			// Add parameters
			rssUpdateEvent.addExtraParameter(ParamNames.JSON, sectionsUpdateJSON.toString());
			// Send event if valid
			MASClient.MAS().sendEvent(rssUpdateEvent);
		} catch (JSONException e) {e.printStackTrace();}
	}
	
	/**
	 * Unlike the article calls, pubID here is today's date rather than a publication date. tpuID
	 * comes from the channel's list name, while the section name passed on comes from
	 * channel.getName().
	 */
	public static void startReadSection(Channel channel) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
        String dateString = dateFormat.format(new Date());

		HashMap<String, Object> extraParams = new HashMap<String, Object>();
		extraParams.put("tpuIDsys", RSS);
		extraParams.put("tpuID", channel.getListName());
		extraParams.put("pubID", dateString);
		
		MASClientHelper.startReadSection(channel.getName(), extraParams);
	}

	/**
	 * The identity map is copied and then extended. Note that sectionName ends up in tpuID while
	 * channelName goes under "section"; the article is keyed by its _guid.
	 */
	public static void startReadArticle(NewsItem newsItem, String sectionName, String channelName) {
		// extraparams
		HashMap<String, Object> extraParams = new HashMap<String, Object>(datosIdentPublicacion(newsItem, sectionName));
		extraParams.put("title", newsItem._title);
		extraParams.put("URL", newsItem._link);
		extraParams.put("section", channelName);

		MASClientHelper.startReadArticle(newsItem._guid, extraParams);
	}
	
	public static void sendMetaData(NewsItem newsItem, String sectionName, ArrayList<Category> categories) {
		String metaData = getXmlMetaData(categories);
		// A null category list gives an empty string, so no categorize event is sent.
		if(!TextUtils.isEmpty(metaData)) {
			IMASEvent metaDataEvent = MASEvent.newInstance(EVENT_ID_CATEGORIZE, false, IMASEvent.ParamOrders.CATEGORIZE_ORDER);
			metaDataEvent.addExtraParameters(datosIdentPublicacion(newsItem, sectionName));
			metaDataEvent.addExtraParameter("artId", newsItem._guid);
			metaDataEvent.addOfuscatedExtraParameterWithNumber("categorize", metaData, 23);
			MASClient.MAS().sendEvent(metaDataEvent);
		}
	}

	/**
	 * Unlike startReadArticle, "section" here is sectionName itself, and the article id travels as
	 * "artId".
	 */
	public static void sendReadURL(NewsItem newsItem, String sectionName, String url) {
		HashMap<String, Object> extraParams = new HashMap<String, Object>(datosIdentPublicacion(newsItem, sectionName));
		extraParams.put("artId", newsItem._guid);
		extraParams.put("section", sectionName);
		extraParams.put("title", newsItem._title);
		MASClientHelper.sendReadUrl(url, extraParams);
	}
	
	public static void sendShare(NewsItem newsItem, String sectionName) {
		HashMap<String, Object> extraParams = new HashMap<String, Object>(datosIdentPublicacion(newsItem, sectionName));
		extraParams.put("title", newsItem._title);
		extraParams.put("URL", newsItem._link);
		// An empty social id is always sent with shares.
		extraParams.put("socialId", "");
		MASClientHelper.sendShare(newsItem._guid, extraParams);
	}

	/**
	 * Each call returns a new map, so callers may add to it freely. pubID comes from _pubdate read
	 * as epoch milliseconds, and edcID and addonID are always empty.
	 */
	private static HashMap<String, Object> datosIdentPublicacion(NewsItem newsItem, String sectionName) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
        String dateString = dateFormat.format(new Date(newsItem._pubdate));

        HashMap<String, Object> datos = Maps.newHashMap();
		datos.put("tpuIDsys", RSS);
		datos.put("tpuID", sectionName);
		datos.put("pubID", dateString);
		datos.put("edcID", "");
		datos.put("addonID", "");
		return datos;	
	}

	/**
	 * Each Category becomes one KeyWord built from _group and _keyword, added in list order. An
	 * empty list still reaches build().
	 */
	private static String getXmlMetaData(ArrayList<Category> mCategoryArray) {
		if(mCategoryArray == null) {
			return "";
		}
		MASMetadataBuilder mb = new MASMetadataBuilder();
		KeyWord keyWord;
		for (Category category : mCategoryArray) {
			keyWord = new KeyWord(category._group, category._keyword);
			mb.addItem(keyWord);
		}
		
		return mb.build().getXMLString();
	}
	
}
