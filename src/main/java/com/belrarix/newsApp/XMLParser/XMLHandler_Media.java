/*
 * A SAX handler that syncs one channel's media feed into the content provider. startDocument must
 * run first: it creates the text buffer and batch and loads the ids already stored for the
 * channel. The element callbacks fill one MediaItem per item from the buffered text and
 * attributes. Each finished item queues an insert, update or delete. endDocument demotes the
 * channel's current order values and then applies the whole batch.
 */
package com.belrarix.newsApp.XMLParser;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.classes.MediaItem;
import com.belrarix.newsApp.provider.newsAppDBClasses.MediaItemDB;
import com.belrarix.newsApp.provider.newsAppProvider;
import com.belrarix.newsApp.utils.StringUtils;
import com.belrarix.newsApp.utils.URLUtils;
import com.belrarix.newsApp.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler_Media extends DefaultHandler {

	private boolean inItem = false;
	private int mChannel;
	private MediaItem mCurrent;
	private ArrayList<ContentProviderOperation> mBatch;
	private StringBuilder mBuilder;
	/**
	 * Items whose pubdate is below this are not written, and are deleted if already stored.
	 */
	private long mTimeThreshold;

	/**
	 * Ids stored for the channel before parsing; they decide update versus insert, and whether an
	 * expired item has a row to delete.
	 */
	private ArrayList<Integer> mCurrentIds;
	private Context mContext;
	private SimpleDateFormat _dateFormatter;
	private static final String LOG_TAG = "newsApp_XMLParser";

	public XMLHandler_Media (Context ctx, long timeThreshold, int channelID) {
		mContext = ctx;
		mChannel = channelID;
		mTimeThreshold = timeThreshold;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		// English locale, so month and day names parse the same whatever the device locale is.
		_dateFormatter = new SimpleDateFormat (ConfigManager.getString(ConfigManager.CONFIG_TYPE.OPTION, "Date Input Format"), Locale.ENGLISH);

		mBatch = new ArrayList<ContentProviderOperation>();
		mBuilder = new StringBuilder();
		Cursor cursor = mContext.getContentResolver().query(MediaItemDB.CONTENT_URI, new String[]{"_id"}, "channel=?", new String[]{String.valueOf(mChannel)}, null);
		if (cursor.moveToFirst()) {
			mCurrentIds = new ArrayList<Integer>(cursor.getCount());
			do {
				mCurrentIds.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		} else {
			// An empty cursor still gives a list, so contains() works for every item.
			mCurrentIds = new ArrayList<Integer>(0);
		}
		cursor.close();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		try {
			//Importante para que no aparezcan juntas noticias "antiguas"
			//y nuevas. Las nuevas tienen <1000, las antiguas se quedan en orden 1000

			ContentValues cv = new ContentValues();
			cv.put("orderNum", 1000);
			// Runs before the batch: items present in the feed get their order back through their
			// update, while rows absent from it stay at 1000.
			mContext.getContentResolver().update(MediaItemDB.CONTENT_URI, cv, "channel=? AND orderNum<1000", new String[]{String.valueOf(mChannel)});
			// If the batch fails, the parse fails with it, and the orderNum update above stays
			// applied.
			mContext.getContentResolver().applyBatch(newsAppProvider.CONTENT_AUTHORITY, mBatch);
		} catch (RemoteException e) {
			e.printStackTrace();

			Log.e(LOG_TAG, "Error en el XML: " + e.getMessage());
			// Wrapping the failure makes the whole parse fail instead of ending quietly.
			throw new SAXException(e);
		} catch (OperationApplicationException e) {
			e.printStackTrace();

			Log.e(LOG_TAG, "Error en el XML: " + e.getMessage());
			throw new SAXException(e);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX may split one text node over several calls, so text accumulates until an element
		// ends or an item starts.
		mBuilder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes att) throws SAXException {
		super.startElement(uri, localName, name, att);
		super.startElement(uri, localName, name, att);
		if (localName.equalsIgnoreCase("item")) {
			inItem = true;
			mCurrent = new MediaItem();
			mBuilder.setLength(0);
		} else if (inItem && localName.equalsIgnoreCase("image")) {
			// Only read inside an item; elsewhere an image element is ignored.
			mCurrent._image = att.getValue("href");
		} else if (localName.equalsIgnoreCase ("enclosure") && mCurrent != null) {
			mCurrent._link = att.getValue("url");

			String tipo = att.getValue("type");
			// With medium and no type (valid Media RSS), the medium stands as a type with an empty subtype
			if (tipo == null) tipo = att.getValue("medium") + "/";

			// The prefix check is case-sensitive but the format check ignores case. "video/x-m4v"
			// gives VIDEO with VIDEO_M4V; "video/mp4" gives VIDEO and leaves the format unset.
			if (tipo.startsWith("video")) {
				mCurrent._type = MediaItem.VIDEO;
				// The whole type is compared, so a type without a subtype, e.g. "video", has no format.
				if (tipo.equalsIgnoreCase("video/x-m4v")) mCurrent._format = MediaItem.VIDEO_M4V;
			} else if (tipo.startsWith("image")) {
				mCurrent._type = MediaItem.IMAGE;
				if (tipo.equalsIgnoreCase("image/jpeg")) mCurrent._format = MediaItem.IMAGE_JPEG;
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if (mCurrent != null) {
			if (localName.equalsIgnoreCase ("pubDate")) {
				String date = StringUtils.removeInitialSpaces(mBuilder.toString());
				// An unparseable date becomes 0, which falls below any positive threshold, so the
				// item is skipped or deleted.
				mCurrent._pubdate = Utils.parseDateWithDefaultValue(date, 0, _dateFormatter);
			} else if (localName.equalsIgnoreCase("order")) {
				// A missing or invalid order defaults to 1000, the same value endDocument gives to
				// older rows.
				mCurrent._order = Utils.parseIntWithDefaultValue(StringUtils.removeInitialSpaces(mBuilder.toString()), 1000);
			} else if (localName.equalsIgnoreCase("item")) {
				//Comprobamos si tiene link
				if (mCurrent._link == null || mCurrent._link.length() == 0 || !(mCurrent._link.startsWith("http://") || mCurrent._link.startsWith("https://"))) {
					Log.e(LOG_TAG, "Noticia sin link");
					inItem = false;
				} else {
					// A link with no file part yields null and the item is skipped.
					mCurrent._guid = URLUtils.getFileFromURL(mCurrent._link);
					if (mCurrent._guid == null) {
						inItem = false;
					} else {
						mCurrent._channel = mChannel;
						// The id is stable per channel and file. For example, channel 3 with guid
						// "a.jpg" hashes the string "3a.jpg", so a re-sent item maps to the same
						// row.
						mCurrent._id = (mCurrent._channel + mCurrent._guid).hashCode();
						//Comprobamos si el id ha caducado (es demasiado viejo)
						if (mCurrent._pubdate >= mTimeThreshold) {
							//Comprobamos si el id ya existia
							if (mCurrentIds.contains(mCurrent._id)) {
								Uri itemUri = MediaItemDB.buildItemUri(String.valueOf(mCurrent._id));
								ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(itemUri);
								fillOperationWithMediaItem(op, mCurrent);
								mBatch.add(op.build());
							} else {
								ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(MediaItemDB.CONTENT_URI);
								fillOperationWithMediaItem(op, mCurrent);
								mBatch.add(op.build());
							}
						} else if (mCurrentIds.contains(mCurrent._id)) {
							//Si ha caducado y es un registro antiguo, lo eliminamos
							Uri itemUri = MediaItemDB.buildItemUri(String.valueOf(mCurrent._id));
							// An expired item with no stored row queues nothing.
							ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(itemUri);
							mBatch.add(op.build());
						}
						inItem = false;
					}
				}
			}
			// Runs only once an item has started; before that, text keeps accumulating until the
			// first item start clears it.
			mBuilder.setLength(0);
		}
	}

	/**
	 * Inserts and updates write the same full column set, so an update overwrites every column,
	 * including null image or format values.
	 */
	private void fillOperationWithMediaItem (ContentProviderOperation.Builder op, MediaItem item) {
		op.withValue("_id", item._id);
		op.withValue("guid", item._guid);
		op.withValue("channel", item._channel);
		op.withValue("orderNum", item._order);
		op.withValue("pubdate", item._pubdate);
		op.withValue("image", item._image);
		op.withValue("link", item._link);
		op.withValue("format", item._format);
		op.withValue("type", item._type);
	}
}
