/*
 * Serves app settings from two sources: a bundled plist resource that is parsed once and cached,
 * and a JSON video configuration merged from a bundled resource and a file refreshed from the
 * network. Typed getters pick a top-level plist dictionary by CONFIG_TYPE and read one key from
 * it. The channel-property helpers instead parse plist text passed in by the caller on every call.
 * The first JSON lookup starts a one-off background download, and when that finishes the cached
 * JSON is dropped and rebuilt so later lookups see the new file.
 */
package com.belrarix.newsApp;

import android.content.Context;
import android.text.TextUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.belrarix.newsApp.exception.InvalidConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Access to the configuration settings
 * 
 * 
 */

public class ConfigManager {

	/**
	 * Key under which a section entry holds its properties dictionary, read by
	 * getSectionProperties.
	 */
	public static  final String						SECTION_PROPERTIES								= "section_properties";
	public static  final String						CHANNEL_PROPERTIES = "channel_properties";

	/**
	 * Keys inside a channel's properties plist; CHANNEL_STYLE has the same value as the "style"
	 * key that the channel-style helpers below hard-code.
	 */
	public static final String                       NEWS_IMAGE_HIDDEN                                = "news_image_hidden";
	public static final String                       CHANNEL_STYLE                                    = "style";
	public static final String                       CHANNEL_TITLE_COLOR                              = "channel_title_color";
	public static final String                       CHANNEL_TITLE_BACKGROUND_COLOR                   = "channel_title_background_color";
	public static final String                       CHANNEL_NEWS_LIST_SUBTITLE                       = "list_subtitle";
	public static final String                       CHANNEL_NEWS_LIST_SUBTITLE_TAG                   = "tag";
	public static final String                       CHANNEL_NEWS_LIST_SUBTITLE_LIST_DATE_FORMAT      = "list_date_format";
	public static final String                       CHANNEL_NEWS_ITEM_DIVIDER_COLOR_OFF              = "item_divider_color_off";
	public static final String                       CHANNEL_NEWS_ITEM_DIVIDER_COLOR_ON               = "item_divider_color_on";
	public static final String                       CHANNEL_NEWS_ITEM_DIVIDER_COLOR_ON_TOP           = "item_divider_color_on_top";
	public static final String                       CHANNEL_NEWS_ITEM_LABEL_COLOR_ON                 = "item_label_color_on";
	public static final String                       CHANNEL_NEWS_ITEM_LABEL_COLOR_OFF                = "item_label_color_off";
	public static final String                       CHANNEL_NEWS_ITEM_BG_COLOR_ON                    = "item_bg_color_on";
	public static final String                       CHANNEL_NEWS_ITEM_BG_COLOR_OFF                   = "item_bg_color_off";
	public static final String                       CHANNEL_INDENT_NAME                              = "indent_name";

	/**
	 * Option keys are matched exactly, so their spaces and letter case must agree with the plist.
	 */
	public static final String                       OPTION_NEWS_DETAIL_BAR_VISIBLE                   = "News Detail Bar Visible";
	public static final String                       OPTION_WEB_ACTION_BAR_VISIBLE                    = "Web Action Bar Visible";
	public static final String                       OPTION_CHANNEL_TITLE_POSITION                    = "Channel Title Position";
	public static final String                       OPTION_DATE_INPUT_FORMAT                         = "Date Input Format";
	public static final String                       OPTION_DATE_OUTPUT_FORMAT                        = "Date Output Format";
	/**
	 * Same value as CHANNEL_NEWS_LIST_SUBTITLE_LIST_DATE_FORMAT, so both constants address one
	 * key.
	 */
	public static final String                       OPTION_LIST_DATE_FORMAT                          = "list_date_format";
	public static final String                       OPTION_YOUTUBE_API_KEY                           = "Youtube API Key";
	public static final String                       OPTION_PUSH_SENDERID                             = "Push Sender Id";
	public static final String                       OPTION_PUSH_SECRET                               = "PushSecret";
	public static final String                       OPTION_LIST_FORMAT                               = "List Format";
	public static final String                       OPTION_NEW_FEATURED                              = "New Featured";
	public static final String                       OPTION_MARK_READ_NEWS                            = "Mark Read News";
	public static final String                       OPTION_CODIFICATION                              = "Codification";                            
	public static final String						 OPTION_INFINITE_SWIPE_NEWS_TABLE_ENABLE          = "infinite_swipe_news_table_enable";
	public static final String						 OPTION_SWIPE_NEWS_TABLE_ENABLE          		  = "swipe_news_table_enable";
	public static final String						 OPTION_SWIPE_NEWS_SKIP_WEBCHANNELS               = "swipe_news_skip_webchannels";
	public static final String						 TOOLBAR_ACTIVE                                   = "toolbar_active";
	public static final String						 OPTION_SHOW_EXTRA_MULTIMEDIA                     = "show_extra_multimedia";
	
	
	public static final String                       NEWS_DETAIL_TABBAR_COLOR                         = "news_detail_tabBar_color";

	/**
	 * METRIC: Metrics settings.
	 */
	public static final String                       METRIC_ID                                        = "AnalyticsID";
	public static final String                       METRIC_TYPE                                      = "AnalyticsType";
	public static final String                       METRIC_EVENT_SYNC_LABEL                          = "AnEventSyncLabel";
	public static final String                       METRIC_EVENT_SEARCH_LABEL                        = "AnEventSearchLabel";
	public static final String                       METRIC_GOOGLE_DISPATCH_TIME                      = "GoogleAnDispatchTime";
	public static final String                       METRIC_NEWS_PRE_PAG                              = "AnNoticiasPrePag";
	public static final String                       METRIC_MEDIA_PRE_PAG                             = "AnMultimediaPrePag";
	public static final String                       METRIC_NEWS_DETAIL_SLASH_OFFSET                  = "AnNoticiasDetalleSlashOffset";
	public static final String                       METRIC_MEDIA_SLASH_OFFSET                        = "AnMultimediaDetalleSlashOffset";

	public static final String                       ADS_BANNER_IN_MAIN                               = "BannerInMain";
	public static final String                       ADS_BANNER_IN_NEWS_DETAIL                        = "BannerInNewsDetail";
	public static final String						 ADS_BANNER_IN_MAIN_ID                            = "BannerInMainId";
	public static final String						 ADS_BANNER_IN_NEWS_DETAIL_ID                     = "BannerInNewsDetailId";
	public static final String						 ADS_BANNER_TYPE_KEY				                  = "BannerType";
	public static final String                       ADS_BANNER_ID                                    = "BannerId";
	public static final String                       ADS_BANNER_DFP_TARGET                            = "BannerDfpTarget";
	public static final String                       ADS_BANNER_HEIGHT                                = "BannerHeight";
	public static final String                       ADS_INTERSTITIAL_TYPE_KEY                        = "InterstitialType";
	public static final String                       ADS_INTERSTITIAL_ID                              = "InterstitialId";
	public static final String                       ADS_INTERSTITIAL_TIME                            = "InterstitialTime";

	
	public static final String SIDE_MENU_ITEM_DIVIDER_BG_ON_IMG = "lateral_menu_list_item_divider_bg_on_img";
	public static final String SIDE_MENU_ITEM_DIVIDER_BG_OFF_IMG = "lateral_menu_list_item_divider_bg_off_img";
	public static final String SIDE_MENU_ITEM_DIVIDER_BG_ON_TOP_IMG = "lateral_menu_list_item_divider_bg_on_top_img";
	public static final String SIDE_MENU_HEADER_DIVIDER_IMAGE = "lateral_menu_list_header_divider_image";
	public static final String SIDE_MENU_HEADER_BG_IMAGE = "lateral_menu_list_header_bg_image";
	public static final String SIDE_MENU_SYNC_BG_IMG = "lateral_menu_sync_bg_img";
	public static final String SIDE_MENU_ITEM_BG_IMG = "lateral_menu_list_item_bg_img";
	public static final String SIDE_MENU_ITEM_BG_IMG_HIGHLIGHTED = "lateral_menu_list_item_bg_img_highlighted";
	
	public static final String CHANNEL_NEWS_ITEM_DIVIDER_IMG_ON_TOP = "item_divider_img_on_top";
	public static final String CHANNEL_NEWS_ITEM_DIVIDER_IMG_ON = "item_divider_img_on";
	public static final String CHANNEL_NEWS_ITEM_DIVIDER_IMG_OFF = "item_divider_img_off";
	@SuppressWarnings("unused")
	public static final String CHANNEL_NEWS_ITEM_BG_ON = "item_bg_img_on";
	@SuppressWarnings("unused")
	public static final String CHANNEL_NEWS_ITEM_BG_OFF = "item_bg_img_off";
	
	/**
	 * 
	 * STYLE: Specific options of section style
	 */
	public static  final String                             SECTION_STYLE                                    = "style";
	public static  final String                             SECTION_STYLE_HEADER_LABEL_COLOR                 = "header_label_color";
	public static  final String                             SECTION_STYLE_HEADER_DIVIDER_COLOR               = "header_divider_color";
	public static  final String                             SECTION_STYLE_HEADER_BG_COLOR                    = "header_bg_color";
	public static  final String                             SECTION_STYLE_HEADER_DIVIDER_IMG                 = "header_divider_img";
	public static  final String                             SECTION_STYLE_HEADER_BG_IMG                      = "header_bg_img";

	/**
	 * Enum for type of configuration.
	 */
	public enum CONFIG_TYPE {
		/**
		 * Each value selects one top-level plist dictionary in getDictionaryForType: STRING reads
		 * "strings", METRIC reads "metric", ADVERTISING reads "advertising", OPTION reads
		 * "options" and SIDE_MENU reads "side_menu".
		 */
		STRING, METRIC, ADVERTISING, OPTION, SIDE_MENU
	}

	public enum ADS_BANNER_TYPE {
		ADMOB, DFP, HTML
	};

	public enum ADS_INTERSTITIAL_TYPE {
		ADMOB, DFP
	};

	// Configuration parsed from the raw plist resource
	private static NSDictionary mConfigDict;

	/**
	 * Parses the raw plist resource lazily on first use; it is synchronized so that concurrent
	 * first callers parse it only once. A parse failure is cached as an empty dictionary, so the
	 * parse is not retried and every later section lookup finds nothing.
	 */
	private static synchronized NSDictionary getDict() {
		if (mConfigDict == null) {
			Context ctx = newsApp.getInstance().getApplicationContext();
			// Resolves the resource id by name at runtime rather than through a generated
			// constant.
			int fileId = ctx.getResources().getIdentifier("raw/config", "raw", ctx.getPackageName());
			InputStream fileInputStream = ctx.getResources().openRawResource(fileId);

			try {
				mConfigDict = (NSDictionary) PropertyListParser.parse(fileInputStream);
			} catch (Exception e) {
				e.printStackTrace();
				mConfigDict = new NSDictionary();
			}
		}

		return mConfigDict;
	}

	/**
	 * Created on the first getJson call; once it is non-null, getJson does not start another
	 * download.
	 */
	private static ExecutorService	updater;


	/**
	 * Drops the cached JSON and rebuilds it at once from the current files; because updater is
	 * already set, this does not start a new download.
	 */
	public static void invalidateConfigJson() {
		mConfigJson = null;
		getJson();
	}

	/**
	 * Runs the download on a new single-thread executor so the caller is never blocked.
	 */
	public static void updateConfigFromWeb() {
		updater = Executors.newSingleThreadExecutor();

		updater.execute(new Runnable() {

			@Override
			public void run() {
				Context ctx = newsApp.getInstance().getApplicationContext();
				File fileWithWeb = new File(ctx.getFilesDir() + File.separator + "Config" + File.separator + "config.json");
				// Downloaded beside it and then renamed, so getJson never reads a file half written
				File fileDownloading = new File(fileWithWeb.getPath() + ".part");
				try {
					// Connect and read timeouts are 3000 ms each. Any failure, including a
					// timeout, is swallowed, and the previously saved file and cached JSON stay in
					// use.
					FileUtils.copyURLToFile(new URL("https://config.example:81/APPPREFS/RSS/config.json"), fileDownloading, 3000, 3000);
					fileDownloading.renameTo(fileWithWeb);
					// Reached only after a successful copy, so the rebuilt JSON reads the new
					// file.
					invalidateConfigJson();
				} catch (Exception e) {
				}
			}
		});

	}

	/**
	 * Merged JSON built by getJson; it is null before the first build, after invalidateConfigJson,
	 * or when the last build threw.
	 */
	private static ConfigJson mConfigJson;

	/**
	 * Builds the merged JSON lazily under the class lock. On the very first call it starts the web
	 * download and then reads whatever config.json is already on disk, so fresh data appears only
	 * after the download's own rebuild. Any exception leaves the cache null, so the next call
	 * tries again.
	 */
	private static synchronized ConfigJson getJson() {
		if (mConfigJson == null) {
			Context ctx = newsApp.getInstance().getApplicationContext();
			try {
				if (updater == null) {
					updateConfigFromWeb();
				}

				String appData = null;
				int fileId = ctx.getResources().getIdentifier("raw/video", "raw", ctx.getPackageName());
				// getIdentifier returns 0 when no such raw resource exists; that leaves the app
				// data null instead of failing the build.
				if (fileId != 0) {
					appData = IOUtils.toString(ctx.getResources().openRawResource(fileId));
				}

				String webData = null;
				File fileWithWeb = new File(ctx.getFilesDir() + File.separator + "Config" + File.separator + "config.json");
				if (fileWithWeb.exists()) {
					webData = IOUtils.toString(new FileInputStream(fileWithWeb));
				}

				// Argument order matters: the first document is consulted before the second in
				// every lookup.
				mConfigJson = ConfigJson.init(webData, appData);
			} catch (Exception e) {
				mConfigJson = null;
			}
		}

		return mConfigJson;
	}

	/**
	 * Get the plist dictionary depending on the configuration type.
	 * 
	 * @param type
	 *            Configuration type
	 * @return NSDictionary Plist dictionary
	 */
	private static NSDictionary getDictionaryForType(CONFIG_TYPE type) {

		NSObject dtypes = null;
		switch (type) {
		case STRING:
			dtypes = getDict().get("strings");
			break;

		case METRIC:
			dtypes = getDict().get("metric");
			break;

		case ADVERTISING:
			dtypes = getDict().get("advertising");
			break;

		case OPTION:
			dtypes = getDict().get("options");
			break;
		case SIDE_MENU:
			dtypes = getDict().get("side_menu");
			break;
		}

		// The result is null when the plist lacks that section. Callers use it without a null
		// check, so the plist must contain the section for every type queried.
		return (NSDictionary) dtypes;
	}

	public static boolean isSet(ConfigManager.CONFIG_TYPE type, String key) {

		return getDictionaryForType(type).containsKey(key);
	}

	/**
	 * Returns the plist "sections" array, or null if the plist has none.
	 */
	public static NSArray getSections() {
		return (NSArray) getDict().get("sections");
	}

	/**
	 * i must be a valid index into getSections(); the section entry must hold a "channels" array,
	 * or the result is null.
	 */
	public static NSArray getChannelsForSection(int i) {
		return (NSArray) ((NSDictionary) getSections().objectAtIndex(i)).get("channels");
	}

	/**
	 * Scans sections in order for an exact, case-sensitive name match whose entry also has
	 * SECTION_PROPERTIES. A matching name without properties does not stop the scan, and null is
	 * returned when nothing qualifies. Every entry must have a "name" key.
	 */
	public static NSDictionary getSectionProperties(String sectionName) {
		NSDictionary dictSectionProps = null;
		for (int i = 0; i < getSections().count(); i++) {
			NSDictionary dictSection = (NSDictionary) ConfigManager.getSections().objectAtIndex(i);
			String name = dictSection.get("name").toString();

			if (name.equals(sectionName)) {
				if (dictSection.containsKey(SECTION_PROPERTIES)) {
					dictSectionProps = (NSDictionary) dictSection.get(SECTION_PROPERTIES);
					break;
				}
			}
		}
		return dictSectionProps;

	}

	public static String getLoginUrl() {
		String url = getStringWithDefault(CONFIG_TYPE.OPTION, null, "login_url");
		// Absent and empty values both become null, so callers need to test only for null.
		return (TextUtils.isEmpty(url)) ? null : url;
	}


	public static String getLoginCookieName() {
		String cookieName = getStringWithDefault(CONFIG_TYPE.OPTION, null, "login_cookie_name");
		// Absent or empty names fall back to a built-in default cookie name.
		return (TextUtils.isEmpty(cookieName)) ? "USER-DOGTAG" : cookieName;
	}

	public static String getLoginRefreshUrl() {
		String url = getStringWithDefault(CONFIG_TYPE.OPTION, null, "login_refresh_url");
		return (TextUtils.isEmpty(url)) ? null : url;
	}
	
	/**
	 * Unlike the other getters, a missing key raises InvalidConfigurationException carrying the
	 * type name and the key; any present value is returned through its toString.
	 */
	public static String getString(ConfigManager.CONFIG_TYPE type, String key) {

		NSObject data = getDictionaryForType(type).get(key);
		if (data == null) {
			throw new InvalidConfigurationException(type.toString(), key);
		}

		return data.toString();
	}

	/**
	 * Requires the key to exist with a numeric value; otherwise the cast or the boolValue call
	 * throws. The overload with a default checks isSet first.
	 */
	public static boolean getBoolean(ConfigManager.CONFIG_TYPE type, String key) {
		return ((NSNumber) getDictionaryForType(type).get(key)).boolValue();
	}

	/**
	 * Same precondition as the two-argument getBoolean.
	 */
	public static int getInteger(ConfigManager.CONFIG_TYPE type, String key) {
		return ((NSNumber) getDictionaryForType(type).get(key)).intValue();
	}

	/**
	 * Checks isSet first, so only an absent key yields def; a present empty string is returned as
	 * is.
	 */
	public static String getStringWithDefault(ConfigManager.CONFIG_TYPE type, String def, String key) {
		return isSet(type, key) ? getString(type,key) : def;
	}

	public static boolean getBoolean(ConfigManager.CONFIG_TYPE type, boolean def, String key) {
		return isSet(type, key) ? getBoolean(type, key) : def;
	}

	public static int getInteger(ConfigManager.CONFIG_TYPE type, int def, String key) {
		return isSet(type, key) ? getInteger(type, key) : def;
	}

	/**
	 * True only when the key exists and its text is non-empty; for example, an empty string value
	 * gives false.
	 */
	public static boolean isSetAndEnabled(ConfigManager.CONFIG_TYPE type, String key) {
		return isSet(type, key) && getString(type, key).length() > 0;
	}

	/**
	 * Both JSON lookups return null when the merged JSON could not be built.
	 */
	public static String getRegexForName(String name) {
		return (getJson() != null) ? getJson().getRegexForName(name) : null;
	}

	public static String getRegexUrlForName(String name) {
		return (getJson() != null) ? getJson().getRegexUrlForName(name) : null;
	}

	public static String getThumbnailForName(String name) {
		// Reads getJson once into a local, so a rebuild between two calls cannot swap the instance
		// in the middle of this lookup.
		ConfigJson json = getJson();
		return (json != null) ? json.getThumbnailFornName(name) : null;
	}

	/**
	 * Parses the caller's plist text on every call, with no caching, and getBytes uses the
	 * platform default charset. The text must hold a "style" dictionary containing key; otherwise
	 * a null dereference throws, and the throws clause passes it to the caller.
	 */
	public static String getPropertyStringFromChannelStyle(String mChannelProperties, String key) throws Exception {
		String ret;
		InputStream is = new ByteArrayInputStream(mChannelProperties.getBytes());
		NSDictionary dictionaryProps = (NSDictionary) PropertyListParser.parse(is);
		NSDictionary dictStyleProp = (NSDictionary) dictionaryProps.get("style");
		ret = dictStyleProp.get(key).toString();
		return ret;
	}

	/**
	 * Follows the same parsing path as the string variant; the style value must be a plist number
	 * or boolean.
	 */
	public static boolean getPropertyBooleanFromChannelStyle(String mChannelProperties, String key) throws Exception {
		boolean ret;
		InputStream is = new ByteArrayInputStream(mChannelProperties.getBytes());
		NSDictionary dictionaryProps = (NSDictionary) PropertyListParser.parse(is);
		NSDictionary dictStyleProp = (NSDictionary) dictionaryProps.get("style");
		ret = ((NSNumber) dictStyleProp.get(key)).boolValue();
		return ret;
	}

	/**
	 * Reads key from the top level of the parsed properties rather than from its "style"
	 * dictionary; a missing key throws.
	 */
	public static String getPropertyStringFromChannelProperties(String mChannelProperties, String key) throws Exception {
		String ret;
		InputStream is = new ByteArrayInputStream(mChannelProperties.getBytes());
		NSDictionary dictionaryChannelProps = (NSDictionary) PropertyListParser.parse(is);
		ret = dictionaryChannelProps.get(key).toString();
		return ret;
	}


	/**
	 * Top-level counterpart of getPropertyBooleanFromChannelStyle; the value must be an NSNumber.
	 */
	public static boolean getPropertyBooleanFromChannelProperties(String mChannelProperties, String key) throws Exception {
		boolean ret;
		InputStream is = new ByteArrayInputStream(mChannelProperties.getBytes());
		NSDictionary dictionaryChannelProps = (NSDictionary) PropertyListParser.parse(is);
		ret = ((NSNumber) dictionaryChannelProps.get(key)).boolValue();
		return ret;
	}


}
