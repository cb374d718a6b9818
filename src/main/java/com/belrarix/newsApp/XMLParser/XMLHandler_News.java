/*
 * Parses an RSS-style feed for one channel with SAX and turns each of its items into queued
 * content provider writes. startDocument reads the channel's subtitle settings and the ids of
 * items already stored for it. characters collects element text into a shared buffer, which
 * startElement and endElement read and reset. endElement builds each NewsItem with its media and
 * categories and queues an insert, update or delete. endDocument applies the whole batch in one
 * call and records how many items were new; startDocument must run first because it creates the
 * buffers and id list that the other callbacks use.
 */
package com.belrarix.newsApp.XMLParser;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.classes.Category;
import com.belrarix.newsApp.classes.Channel;
import com.belrarix.newsApp.classes.Multimedia;
import com.belrarix.newsApp.classes.NewsItem;
import com.belrarix.newsApp.provider.newsAppDBClasses;
import com.belrarix.newsApp.provider.newsAppDBClasses.CategoryDB;
import com.belrarix.newsApp.provider.newsAppDBClasses.CategoryItemsDB;
import com.belrarix.newsApp.provider.newsAppDBClasses.MultimediaDB;
import com.belrarix.newsApp.provider.newsAppDBClasses.NewsItemDB;
import com.belrarix.newsApp.provider.newsAppProvider;
import com.belrarix.newsApp.utils.HtmlUtils;
import com.belrarix.newsApp.utils.StringUtils;
import com.belrarix.newsApp.utils.URLUtils;
import com.belrarix.newsApp.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler_News extends DefaultHandler {
	
	private static final String LOG_TAG = "newsApp_XMLParser";

	/**
	 * The channel's item ids, the date-cutoff and the collected batch are per-channel state; the
	 * constructor only stores them, and startDocument builds the rest.
	 */
	private Context mContext;
	/**
	 * The item being built, created at each item start. It is not cleared at item end, so elements
	 * after an item still reach the per-item branches of endElement.
	 */
	private NewsItem mCurrent;
	/**
	 * Text of the current element, appended across characters calls and cleared after each element
	 * while an item exists.
	 */
	private StringBuilder mBuilder;
	private Multimedia currentMultimedia;
	private ArrayList<Multimedia> mMultimediaArray;
	private ArrayList<Category> mCategoryArray;	
	/**
	 * Writes for the whole document, applied together in endDocument so that every new item, its
	 * media rows and its category rows are sent in a single applyBatch call.
	 */
	private ArrayList<ContentProviderOperation> mItemBatch;
	private Channel mChannel;
	/**
	 * Ids of this channel's stored items, used to choose between update, insert and delete for
	 * each parsed item.
	 */
	private ArrayList<Integer> mCurrentIds;
	/**
	 * Items whose pubdate is below this value are not stored, and a stored copy matching the
	 * guid-based id is deleted.
	 */
	private long mTimeThreshold;		
	
	/**
	 * Holds the item's description and content:encoded HTML with img tags stripped; it is saved as
	 * the item's xml column and cleared at each item end.
	 */
	private StringBuilder mXMLBuilder;
	private SimpleDateFormat _dateFormatter;
	private SimpleDateFormat _subtitleDateFormatter;
	private boolean inItem = false;
	/**
	 * Counts only inserted items; updates and deletes are not counted.
	 */
	private int newElements = 0;
	/**
	 * Name of the element whose text becomes the list subtitle. It is empty when the channel
	 * properties give none, and no element name matches an empty tag.
	 */
	private String listSubtitleTag = "";
		
	/**
	 * Ends up holding the channel name mapped to newElements, written in endDocument.
	 */
	JSONObject mChannelJSONUpdate = new JSONObject();
	
	public XMLHandler_News(Context ctx, long timeThreshold, Channel channel) {
		super();
		mContext = ctx;
		mChannel = channel;
		mTimeThreshold = timeThreshold;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// The feed date pattern comes from configuration. Locale.ENGLISH keeps English month and
		// day names parsing on any device locale.
		_dateFormatter = new SimpleDateFormat(ConfigManager.getString(ConfigManager.CONFIG_TYPE.OPTION,
				"Date Input Format"), Locale.ENGLISH);
		
		try {			
			// If the channel properties fail to parse, or the subtitle formatter cannot be made, the
			// error is only printed and listSubtitleTag is "". Descriptions then serve as the list
			// subtitle.
			InputStream is = new ByteArrayInputStream(mChannel.getChannelProperties().getBytes()); 
			NSDictionary dictionaryChannelProps = (NSDictionary) PropertyListParser.parse(is);

			listSubtitleTag = ((NSDictionary) dictionaryChannelProps
					.get("list_subtitle")).get("tag").toString();

			// Only a pubDate subtitle needs a second formatter, which re-formats the parsed date
			// for display. A non-empty list_date_format in the channel properties overrides the
			// configured default.
			if ("pubDate".equals(listSubtitleTag)) {	
							
				String listDateFormat = ((NSDictionary)dictionaryChannelProps.get("list_subtitle")).
						get("list_date_format").toString();
				
				if(listDateFormat.length() > 0){
					_subtitleDateFormatter = new SimpleDateFormat(listDateFormat, Locale.ENGLISH);
				}
				else{
					_subtitleDateFormatter = new SimpleDateFormat(ConfigManager.getString(
							ConfigManager.CONFIG_TYPE.OPTION, "list_date_format"), Locale.ENGLISH);
				}
			}				
			
		} catch (Exception e) {
			e.printStackTrace();		
			listSubtitleTag = "";
		}		
		
		mItemBatch = new ArrayList<ContentProviderOperation>();
		mBuilder = new StringBuilder();
		mXMLBuilder = new StringBuilder();

		// Loads every stored item id of this channel once, so each item end can check membership
		// in memory rather than querying again.
		Cursor cursor = mContext.getContentResolver().query(NewsItemDB.CONTENT_URI,
				new String[] { "_id" }, "channel=?",
				new String[] { String.valueOf(mChannel.getId()) },
				null);
		if (cursor.moveToFirst()) {
			mCurrentIds = new ArrayList<Integer>(cursor.getCount());
			do {
				mCurrentIds.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		} else {
			mCurrentIds = new ArrayList<Integer>(0);
		}
		cursor.close();
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		try {
			
			// Reset the order of this channel's items below 1000 before applying the batch
			ContentValues cv = new ContentValues();
			cv.put("orderNum", 1000);
			mContext.getContentResolver().update(newsAppDBClasses.NewsItemDB.CONTENT_URI, cv,
					"channel=? AND orderNum<1000" , 
					new String[] { String.valueOf(mChannel.getId())});
			
			// Runs after the orderNum reset, so items the feed refreshes write their own order
			// over the 1000 default, while items absent from the feed keep 1000.
			mContext.getContentResolver().applyBatch(newsAppProvider.CONTENT_AUTHORITY, mItemBatch);
			
			try {
				mChannelJSONUpdate.put(mChannel.getName(), newElements);
			} catch (JSONException e) {				
				e.printStackTrace();
			}			

		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Error en el XML: "+e.getMessage());
			throw new SAXException(e);
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Error en el XML: "+e.getMessage());
			throw new SAXException(e);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX may deliver one element's text in several chunks, so the chunks are appended rather
		// than assigned.
		mBuilder.append(ch, start, length); 
	}
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes att) throws SAXException {
		super.startElement(uri, localName, name, att);
		// A new item resets the per-item media, category and text state. Clearing the buffer here
		// drops any channel-level text left over while no item existed.
		if (name.equalsIgnoreCase("item")) {
			inItem = true;
			mCurrent = new NewsItem();
			mMultimediaArray = null;
			currentMultimedia = null;
			mCategoryArray = null;
			mBuilder.setLength(0);	
		}		
		else if(inItem && name.equalsIgnoreCase("enclosure")) {
			if(mMultimediaArray == null)
				mMultimediaArray = new ArrayList<Multimedia>();
			currentMultimedia = new Multimedia();
			currentMultimedia._medium = att.getValue("medium");
			currentMultimedia._srcUrl = att.getValue("url");
			currentMultimedia._mimeType = att.getValue("type");
			if (currentMultimedia._medium == null) {
				// With no medium attribute, the medium is the MIME prefix, e.g. "image/jpeg" gives
				// "image"; a type without "/" is the medium itself, and no type leaves no medium.
				currentMultimedia._medium = org.apache.commons.lang3.StringUtils.substringBefore(currentMultimedia._mimeType, "/");
			} else if (currentMultimedia._mimeType == null) {
				// Without a type attribute, the medium stands in as the MIME type, e.g. medium
				// "video" gives type "video".
				currentMultimedia._mimeType = currentMultimedia._medium;
			}
			
			if(org.apache.commons.lang3.StringUtils.startsWith(currentMultimedia._mimeType, "image")){
				String urlString = att.getValue("url");
				if(!TextUtils.isEmpty(urlString)) {
					// Only the first image URL of an item becomes its main image; later ones still
					// go into the media list.
					if(mCurrent._image == null || mCurrent._image.isEmpty()) {
						mCurrent._image = escapeURL(urlString);
					}
				}
			}
			
			// Track the kind of media the item contains
			if ("image".equals(currentMultimedia._medium)) {
				// Image and video medium values step the content type up. For example image,
				// image, video gives IMAGE_SINGLE, then IMAGE_GALLERY, then MIXED. Any other
				// medium leaves the content type unchanged.
				switch(mCurrent._multimediaContent){
					case NewsItem.CONTENT_TYPE_NONE:
						mCurrent._multimediaContent = NewsItem.CONTENT_TYPE_IMAGE_SINGLE;
						break;
					case NewsItem.CONTENT_TYPE_IMAGE_SINGLE:
						mCurrent._multimediaContent = NewsItem.CONTENT_TYPE_IMAGE_GALLERY;
						break;
					case NewsItem.CONTENT_TYPE_IMAGE_GALLERY:
						break;
					default:
						mCurrent._multimediaContent = NewsItem.CONTENT_TYPE_MIXED;
						break;
				}
			} else if ("video".equals(currentMultimedia._medium)) {
				switch(mCurrent._multimediaContent){
					case NewsItem.CONTENT_TYPE_NONE:
						mCurrent._multimediaContent = NewsItem.CONTENT_TYPE_VIDEO_SINGLE;
						break;
					case NewsItem.CONTENT_TYPE_VIDEO_SINGLE:
						mCurrent._multimediaContent = NewsItem.CONTENT_TYPE_VIDEO_GALLERY;
						break;
					case NewsItem.CONTENT_TYPE_VIDEO_GALLERY:
						break;
					default:
						mCurrent._multimediaContent = NewsItem.CONTENT_TYPE_MIXED;
						break;
				}					
			}
			
		} else if(inItem && name.equalsIgnoreCase("media:content")) {
			if(mMultimediaArray == null)			
				mMultimediaArray = new ArrayList<Multimedia>();
			currentMultimedia = new Multimedia();
			currentMultimedia._medium = att.getValue("medium");
			currentMultimedia._srcUrl = att.getValue("url");
			currentMultimedia._mimeType = att.getValue("type");
			if (currentMultimedia._medium == null) {
				// Same medium fallback as for enclosure: "video/mp4" with no medium gives "video".
				currentMultimedia._medium = org.apache.commons.lang3.StringUtils.substringBefore(currentMultimedia._mimeType, "/");
			} else if (currentMultimedia._mimeType == null) {
				currentMultimedia._mimeType = currentMultimedia._medium;
			}
			if("image".equalsIgnoreCase(currentMultimedia._medium)) {
				String urlString = att.getValue("url");
				if(!TextUtils.isEmpty(urlString)) {
					if(mCurrent._image == null || mCurrent._image.isEmpty()) {
						mCurrent._image = escapeURL(urlString);
					}
				}
			}
			
			// Track the kind of media the item contains
			if ("image".equals(currentMultimedia._medium)) {
				switch(mCurrent._multimediaContent){
					case NewsItem.CONTENT_TYPE_NONE:
						mCurrent._multimediaContent = NewsItem.CONTENT_TYPE_IMAGE_SINGLE;
						break;
					case NewsItem.CONTENT_TYPE_IMAGE_SINGLE:
						mCurrent._multimediaContent = NewsItem.CONTENT_TYPE_IMAGE_GALLERY;
						break;
					case NewsItem.CONTENT_TYPE_IMAGE_GALLERY:
						break;
					default:
						mCurrent._multimediaContent = NewsItem.CONTENT_TYPE_MIXED;
						break;
				}
			} else if ("video".equals(currentMultimedia._medium)) {
				switch(mCurrent._multimediaContent){
					case NewsItem.CONTENT_TYPE_NONE:
						mCurrent._multimediaContent = NewsItem.CONTENT_TYPE_VIDEO_SINGLE;
						break;
					case NewsItem.CONTENT_TYPE_VIDEO_SINGLE:
						mCurrent._multimediaContent = NewsItem.CONTENT_TYPE_VIDEO_GALLERY;
						break;
					case NewsItem.CONTENT_TYPE_VIDEO_GALLERY:
						break;
					default:
						mCurrent._multimediaContent = NewsItem.CONTENT_TYPE_MIXED;
						break;
				}					
			}
		} else if(inItem && name.equalsIgnoreCase("category")) {
			// The category is only allocated here; its keyword is the element text, read when the
			// element ends.
			if(mCategoryArray == null)
				mCategoryArray = new ArrayList<Category>();			
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if(mCurrent!=null) {
			if(name.equalsIgnoreCase("title")) {
				mCurrent._title = StringUtils.removeInitialSpaces(mBuilder.toString());
				// Delete HTML tags
				mCurrent._title = HtmlUtils.removeHTMLFromString(mCurrent._title);
			} else if(name.equalsIgnoreCase("guid")) {
				// The first guid in an item is kept and later ones are ignored.
				if(mCurrent._guid == null) {
					mCurrent._guid = StringUtils.removeInitialSpaces(mBuilder.toString());
				}
			} else if(name.equalsIgnoreCase("link")) { 
				// A later link element replaces the stored one unless the stored one is already an
				// absolute http or https URL, so the first absolute link wins.
				if(mCurrent._link == null || !(mCurrent._link.startsWith("http://") || mCurrent._link.startsWith("https://"))) {
					mCurrent._link = StringUtils.removeInitialAndFinalSpaces(mBuilder.toString());
				}
			} else if(name.equalsIgnoreCase("description")) {
				String desc = StringUtils.removeInitialSpaces(mBuilder.toString());
				// When no media element supplied an image, the first image found in the
				// description HTML is used. The img tags are then removed so that they don't stay
				// in the stored text.
				if(mCurrent._image == null) {
					String urlString =  HtmlUtils.extractImage(desc);
					if(!TextUtils.isEmpty(urlString)) {
						mCurrent._image = escapeURL(urlString);
					}
				}
				if(desc != null){
					desc = desc.replaceAll("<img[^>]+>", "");
				}
				mXMLBuilder.append(desc);
				
				// Stores the text with its HTML removed for display and search, while the HTML
				// form goes to mXMLBuilder.
				mCurrent._description = StringUtils.removeInitialSpaces(HtmlUtils.removeHTMLFromString(desc));
				
				// Actualizamos el texto introductorio solo si no tiene asignada otra etiqueta
				if(listSubtitleTag.length() == 0)
					mCurrent._listSubtitle = mCurrent._description;
					
			} else if(name.equalsIgnoreCase("content:encoded")) {
				String cont = StringUtils.removeInitialSpaces(mBuilder.toString());
				// Same image fallback as for description. Because a description found earlier may
				// already have set _image, element order in the item decides which image wins.
				if(mCurrent._image == null) {
					String urlString = HtmlUtils.extractImage(cont);
					if(!TextUtils.isEmpty(urlString)) {
						mCurrent._image = escapeURL(urlString);
					}
				}
				if(cont != null){
					cont = cont.replaceAll("<img[^>]+>", "");
				}			
				mXMLBuilder.append(cont);
				//Save it without html tags
				mCurrent._contentEncoded = StringUtils.removeInitialSpaces(HtmlUtils.removeHTMLFromString(cont));
			} else if(name.equalsIgnoreCase("pubDate")) {
				String date = StringUtils.removeInitialSpaces(mBuilder.toString());
				
				try{
					// A date that fails to parse appears to fall back to 0, which lies below any
					// positive time threshold. Only an exception yields the current time.
					mCurrent._pubdate = Utils.parseDateWithDefaultValue(date, 0L, _dateFormatter);
				}
				catch(Exception e){					
					mCurrent._pubdate = System.currentTimeMillis();
				}			
				 				
			} else if(name.equalsIgnoreCase("author")) {
				mCurrent._creator = HtmlUtils.removeHTMLFromString(mBuilder.toString());
				mCurrent._creator = StringUtils.removeInitialSpaces(mCurrent._creator);
				mCurrent._creator = StringUtils.removeFinalSpaces(mCurrent._creator);			
			} else if(name.equalsIgnoreCase("dc:creator")) {
				// dc:creator is used only when no author element gave a non-empty name first.
				if(mCurrent._creator == null || mCurrent._creator.length() == 0){
					mCurrent._creator = HtmlUtils.removeHTMLFromString(mBuilder.toString());
					mCurrent._creator = StringUtils.removeInitialSpaces(mCurrent._creator);
					mCurrent._creator = StringUtils.removeFinalSpaces(mCurrent._creator);
				}				 				
			} else if(name.equalsIgnoreCase("item")) {	
				
				// A null description falls back to content:encoded, or else to "". An empty
				// description is replaced only when content:encoded exists.
				if (mCurrent._description == null) {
					if (mCurrent._contentEncoded != null)
						mCurrent._description = mCurrent._contentEncoded;
					else 
						mCurrent._description = "";
				}				
				else if(mCurrent._description.isEmpty()) {
					if (mCurrent._contentEncoded != null)
						mCurrent._description = mCurrent._contentEncoded;
				}
				
				if (mCurrent.isValid()) {
					
					mCurrent._channel = mChannel.getId();
					mCurrent._XML = mXMLBuilder.toString();
					// The id is the hash of the channel id joined with the guid, so channel 7 with
					// guid "abc" gives "7abc".hashCode(). The same guid gives the same id on every
					// parse, which is how stored items are matched.
					mCurrent._id = (mCurrent._channel+mCurrent._guid).hashCode();
					mCurrent._image = mCurrent._image != null ? mCurrent._image : "";
					
					// Insert Youtube thumbnails
					if ((mCurrent._image== null || mCurrent._image.isEmpty()) && mMultimediaArray != null) {
						// Take a video for thumbnail
						String mThumbnailPattern = ConfigManager.getThumbnailForName("youtube");
						// The first media URL from which a video id can be extracted fills the
						// configured thumbnail pattern, with "[videoId]" replaced by that id.
						for (Multimedia multimedia : mMultimediaArray) {
							String videoId = URLUtils.getYoutubeId(multimedia._srcUrl);
							if (videoId != null) {
								mCurrent._image = mThumbnailPattern.replaceAll("\\[videoId\\]", videoId);
								break;
							}
						}
					}
					
					// Builds the search column from creator, title and description, lower-cased
					// and without accents.
					mCurrent._searchField = getNormalizedString(mCurrent._creator, mCurrent._title, mCurrent._description);
					//Eliminamos las noticias anteriores a la fecha 'timeThreshold'
					if (mCurrent._pubdate >= mTimeThreshold) {		
						if (mCurrentIds.contains(mCurrent._id)) {
							Uri newsItemUri = NewsItemDB.buildItemUri(String.valueOf(mCurrent._id));
							Builder item = ContentProviderOperation.newUpdate(newsItemUri);
							fillOperationWithNewsItem(item,mCurrent);
							mItemBatch.add(item.build());		
							
						} else if(mCurrentIds.contains((mCurrent._channel + URLUtils.getFileFromURL(mCurrent._link)).hashCode())) {
							mCurrent._id = (mCurrent._channel + URLUtils.getFileFromURL(mCurrent._link)).hashCode();
							Uri newsItemUri = NewsItemDB.buildItemUri(String.valueOf(mCurrent._id));
							Builder item = ContentProviderOperation.newUpdate(newsItemUri);
							fillOperationWithNewsItem(item,mCurrent);
							mItemBatch.add(item.build());
						} else{		
							// Only inserted items also get media and category rows; updates
							// rewrite the item row alone.
							Builder item = ContentProviderOperation.newInsert(NewsItemDB.CONTENT_URI);
							fillOperationWithNewsItem(item,mCurrent);
							mItemBatch.add(item.build());
							if (mMultimediaArray != null) {
								for (Multimedia multimedia : mMultimediaArray) {
									// The media id hashes channel, guid and source URL, so the
									// same URL in two items gives two rows.
									multimedia._id = (mCurrent._channel+mCurrent._guid+multimedia._srcUrl).hashCode();
									multimedia._itemId = mCurrent._id;
									item = ContentProviderOperation.newInsert(MultimediaDB.CONTENT_URI);
									fillOperationWithMultimedia(item,multimedia);
									mItemBatch.add(item.build());
								}	
							}
							if (mCategoryArray != null) {
								for (Category category : mCategoryArray) {
									// The category id depends only on the keyword, so a keyword
									// shared across items yields the same category id each time.
									category._id = category._keyword.hashCode();
									item = ContentProviderOperation.newInsert(CategoryDB.CONTENT_URI);
									fillOperationWithCategory(item, category);
									mItemBatch.add(item.build());
									item = ContentProviderOperation.newInsert(CategoryItemsDB.CONTENT_URI);
									fillOperationWithCategoryItem(item, category, mCurrent);
									mItemBatch.add(item.build());		
								}	
							}					
							newElements++;
						}
					}
					else if (mCurrentIds.contains(mCurrent._id)) {
						Uri newsItemUri = NewsItemDB.buildItemUri(String.valueOf(mCurrent._id));
						Builder item = ContentProviderOperation.newDelete(newsItemUri);
						mItemBatch.add(item.build());	
					}				
				}
				mXMLBuilder.setLength(0);
				inItem = false;
			} else if (localName.equalsIgnoreCase("order")) {
				// Matched on localName, unlike the other elements. Missing or bad text gives 1000,
				// the same value endDocument gives to items not in the feed.
				mCurrent._order = Utils.parseIntWithDefaultValue(StringUtils.removeInitialSpaces(mBuilder.toString()), 1000);
			} else if (name.equalsIgnoreCase("media:content") || name.equalsIgnoreCase("enclosure")) {
				if (currentMultimedia != null) {
					// Media are added to the list only when their element closes, so a media:title
					// inside the element has already been attached.
					mMultimediaArray.add(currentMultimedia);
				}
			} else if (name.equalsIgnoreCase("media:title")) {
				// An item-level title, before any media of the item, has no media to name
				if (currentMultimedia != null) currentMultimedia._title = mBuilder.toString();
			} else if (name.equalsIgnoreCase("media:thumbnail")) {
				// Thumbnails are ignored
			} else if (inItem && name.equalsIgnoreCase("category")) {
				Category category = new Category();
				category._keyword = StringUtils.removeInitialSpaces(mBuilder.toString());
				// Runs only inside an item, where startElement has already created mCategoryArray
				// for this element.
				mCategoryArray.add(category);
			}
			
			// Runs after the element-specific branch, so the subtitle tag can overwrite the
			// subtitle that description set. For pubDate, the feed date is re-formatted with the
			// subtitle pattern, and an unparseable date shows the current time.
			if (localName.equalsIgnoreCase(listSubtitleTag)) {
				
				if(mCurrent != null) {
					if ("pubDate".equals(listSubtitleTag)) {	
								
						String inputDate = StringUtils.removeInitialSpaces(mBuilder.toString());
						
						mCurrent._listSubtitle = _subtitleDateFormatter.format(new Date(Utils.parseDateWithDefaultValue(
								inputDate, System.currentTimeMillis(), _dateFormatter)));
					}
					else{
						mCurrent._listSubtitle = HtmlUtils.removeHTMLFromString(mBuilder.toString()).trim();										
					}
				}				
			}
			
			
			// Clears the text after each element, so that the next element starts with an empty
			// buffer.
			mBuilder.setLength(0);
		}
	}
	
	@SuppressLint("DefaultLocale")
	private String getNormalizedString(String...args) {
		StringBuffer sb = new StringBuffer();
		if (args.length > 0) {
			for (String str: args) {
				if (str!=null) {
					String tmp = org.apache.commons.lang3.StringUtils.stripAccents(str).toLowerCase();
					if (sb.length() == 0) {
						sb.append(tmp);
					} else {
						sb.append("*#*#*").append(tmp);
					}
				}
			}			
		}
		return sb.toString();
	}

	private String escapeURL(String urlStr) {
		
		String escapedUrlStr = null;
		
		try {
			URL url = new URL(urlStr);
		    URI uri = new URI(
		    		url.getProtocol(), 
		    		url.getUserInfo(),
		    		url.getHost(),
		    		url.getPort(),
		    		decodeString(url.getPath()),
		    		decodeString(url.getQuery()),
		    		url.getRef()
		    		                );
		    
		    escapedUrlStr = uri.toString();
		    
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return escapedUrlStr;
	}
	
	/**
	 * Null or empty input returns null, which the URI constructor treats as no path or no query.
	 */
	private String decodeString(String data) {
		String escapedData = null;
		if(!TextUtils.isEmpty(data)) {
			try {
				escapedData = URLDecoder.decode(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return escapedData;
	}
	/**
	 * Puts every item column into the operation; the same values serve inserts and updates.
	 */
	private void fillOperationWithNewsItem(Builder operation, NewsItem item) {
		operation.withValue("_id", item._id);
		operation.withValue("guid", item._guid);
		operation.withValue("orderNum", item._order);
		operation.withValue("pubdate", item._pubdate);
		operation.withValue("channel", item._channel);
		operation.withValue("xml", item._XML);
		operation.withValue("search", item._searchField);
		operation.withValue("description", item._description);
		operation.withValue("title", item._title);
		operation.withValue("multimedia_content", item._multimediaContent);
		operation.withValue("creator", item._creator);
		operation.withValue("image", item._image);
		operation.withValue("link", item._link);
		operation.withValue("list_subtitle", item._listSubtitle);
	}
	
	/**
	 * Column values for one media row, linked to its item through item_id.
	 */
	private void fillOperationWithMultimedia(Builder operation, Multimedia multimedia) {
		operation.withValue("_id", multimedia._id);
		operation.withValue("item_id", multimedia._itemId);
		operation.withValue("mime_type", multimedia._mimeType);
		operation.withValue("src_url", multimedia._srcUrl);
		operation.withValue("medium", multimedia._medium);
		operation.withValue("title", multimedia._title);
	}
	
	/**
	 * Column values for one category row; _group is written as the Category holds it, since this
	 * handler sets only _id and _keyword.
	 */
	private void fillOperationWithCategory(Builder operation, Category category) {
		operation.withValue("_id", category._id);
		operation.withValue("category_group", category._group);
		operation.withValue("keyword", category._keyword);
	}
	
	/**
	 * Join row linking a category id to an item id; one is queued per category of each new item.
	 */
	private void fillOperationWithCategoryItem(Builder operation, Category category, NewsItem item) {
		operation.withValue("category_id", category._id);
		operation.withValue("item_id", item._id);
	}

	
	/**
	 * The count is final only once endDocument has run.
	 */
	public int getNewElements() {
		return newElements;
	}
	
	/**
	 * Holds the channel's entry once endDocument has added it.
	 */
	public JSONObject getChannelUpdateJSON(){
		return mChannelJSONUpdate;
	}

}
