/*
 * Runs one synchronous sync of a channel. It picks a SAX handler by feed type, fetches the channel
 * URL with the logged-in HTTP client, streams the body into the handler and reads back its counts.
 * The handler does the storing; parse only wires it up and maps every failure to -1. Each call
 * shuts down its client's connection manager, so a parser holds no connection between calls.
 * mChannelUpdateJSON is replaced only after a news feed parses without error.
 */
package com.belrarix.newsApp.XMLParser;

import android.content.Context;
import android.util.Log;

import com.belrarix.newsApp.classes.Channel;
import com.belrarix.newsApp.login.LoginManager;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Downloads one channel's feed and parses it into the database with the handler of its feed
 * type: XMLHandler_News for news (0) and media-list (6) channels, XMLHandler_Media for media (1)
 * channels.
 */
public class XMLParser {

	private static final String LOG_TAG = "newsApp_XMLParser";

	/**
	 * Milliseconds allowed to open the connection; SO_TIMEOUT is the longest wait between bytes of
	 * the response.
	 */
	private static final int CONNECTION_TIMEOUT = 15000;
	private static final int SO_TIMEOUT = 30000;

	private Channel mChannel;
	private long mTimeThreshold;
	private Context mContext;

	private JSONObject mChannelUpdateJSON = new JSONObject();

	public XMLParser(Channel channel, long timeThreshold, Context context) {
		mChannel = channel;
		mTimeThreshold = timeThreshold;
		mContext = context;
	}

	/**
	 * Downloads and parses the feed. Returns the number of new items for a news feed, 0 for a media
	 * feed, and -1 when the channel type has no parser, the download fails or answers other than
	 * 200, or the XML cannot be parsed or stored.
	 */
	public int parse() {
		// Stays -1 on every early return, so callers can tell a failed sync from one with no new
		// items (0).
		int result = -1;

		XMLHandler_News newsHandler = null;
		XMLHandler_Media mediaHandler = null;
		switch (mChannel.getFeedType()) {
			case Channel.CH_TYPE_NEWS:
			case Channel.CH_TYPE_MEDIA_LIST:
				newsHandler = new XMLHandler_News(mContext, mTimeThreshold, mChannel);
				break;
			case Channel.CH_TYPE_MEDIA:
				mediaHandler = new XMLHandler_Media(mContext, mTimeThreshold, mChannel.getId());
				break;
			default:
				Log.e(LOG_TAG, "Tipo de canal sin parser: " + mChannel.getFeedType());
				return result;
		}

		DefaultHttpClient client = null;
		HttpEntity entity = null;
		try {
			// Waits while a login or a session refresh is in flight, so the feed is requested with
			// the current login cookie.
			client = LoginManager.getHttpClient();
			// Set before execute, so both the connect and the read of this request are bounded.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(client.getParams(), SO_TIMEOUT);

			HttpResponse response = client.execute(new HttpGet(mChannel.getUrl()));
			entity = response.getEntity();
			int status = response.getStatusLine().getStatusCode();
			// A missing entity is treated like a bad status; the finally block still runs on this
			// return.
			if (status != HttpStatus.SC_OK || entity == null) {
				Log.e(LOG_TAG, "Error " + status + " al descargar " + mChannel.getUrl());
				return result;
			}

			// Namespace-aware and reporting qualified names: the news handler matches
			// "media:content", "content:encoded" and "dc:creator" by qName and "order" by
			// localName; the media handler matches by localName.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			// The switch leaves exactly one of the two handlers non-null here.
			reader.setContentHandler(newsHandler != null ? newsHandler : mediaHandler);

			// The byte stream lets the parser take the encoding from the XML declaration.
			InputStream in = entity.getContent();
			try {
				reader.parse(new InputSource(in));
			} finally {
				// Closed even when the handler throws, before the outer catch logs the failure.
				in.close();
			}

			if (newsHandler != null) {
				mChannelUpdateJSON = newsHandler.getChannelUpdateJSON();
				// Only the news handler exposes counts; a media feed that parses reports 0.
				result = newsHandler.getNewElements();
			} else {
				result = 0;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error al sincronizar " + mChannel.getUrl(), e);
			// Any failure lands here, whether from the network, the parser setup or the handler,
			// and mChannelUpdateJSON keeps its previous value.
			result = -1;
		} finally {
			// Runs on every path, including the non-200 return; consumeQuietly does nothing for a
			// null entity.
			EntityUtils.consumeQuietly(entity);
			if (client != null) {
				// Shutting down the connection manager releases this client's connections, so the
				// client is not used again after parse.
				client.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * What the last parse of a news feed reports for the RSS-update metric ({channel name: new
	 * items}); an empty object for a media feed or before a successful parse.
	 */
	public JSONObject getChannelUpdateJSON() {
		return mChannelUpdateJSON;
	}
}
