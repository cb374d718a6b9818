package com.belrarix.newsApp.provider;

import android.net.Uri;

import com.belrarix.newsApp.newsApp;

/**
 * Contract for the content provider: table paths, column names, content URIs and MIME types. The
 * column strings are stored in existing databases, so changing one needs a matching step in
 * newsAppDBMigration.
 */
public class newsAppDBClasses {
    
	private static final String CONTENT_AUTHORITY = newsApp.getInstance().getPackageName();
	private static final Uri BASE_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	 /** Path to the section table */
	public static final String PATH_SECTION = "section";

	 /** Path to the channel table */
	public static final String PATH_CHANNEL = "channel";

	/** Path to the newsItem table */
	public static final String PATH_NEWSITEM = "newsItem";
	
	/** Path to the mediaItem table */
	public static final String PATH_MEDIAITEM = "mediaItem";
	
	/** Path to the agendaItem table */
	public static final String PATH_AGENDAITEM = "agendaItem";
	
	/** Path to the multimedia table */
	public static final String PATH_MULTIMEDIA = "multimedia";
	
	/** Path to the categories table */
	public static final String PATH_CATEGORY = "category";
	
	public static final String PATH_CATEGORY_ITEMS = "categoryItems";
	
	/**
	 * "_id" is the row key name Android's CursorAdapter looks for, so ID keeps that exact value in
	 * every table.
	 */
	public interface SectionColumns {
		/** Unique string identifying the section. */
		String ID = "_id"; 
		String NAME = "name";
	}

	public interface ChannelColumns {
		/** Unique string identifying the channel. */
		String ID = "_id";
		String LISTNAME = "listname";
		String NAME = "name";
		/**
		 * The constants say LEFT, but the stored columns are "image_on" and "image_off"; the
		 * strings, not the constant names, must stay as they are to match existing databases.
		 */
		String IMAGE_LEFT_ON = "image_on";
		String IMAGE_LEFT_OFF = "image_off";
		String IMAGE_RIGHT_ON = "image_right_on";
		String IMAGE_RIGHT_OFF = "image_right_off";
		String CHANNEL_PROPERTIES = "channel_properties";
		String ENABLE = "enable";
		String FEEDTYPE = "feedType";
		String DATA = "data";
	}
	
	interface NewsItemColumns {
		/** Unique string identifying the newsItem. */
		String ID = "_id";
		String GUID = "guid";
		String CHANNEL = "channel";
		String DESCRIPTION = "description";
		String TITLE = "title";
		String XML = "xml";
		String LINK = "link";
		String PUBDATE = "pubdate";
		/**
		 * ORDER is an SQL keyword, so the column is stored as "orderNum", which needs no quoting
		 * in statements.
		 */
		String ORDER = "orderNum";
		String FAVORITE = "favorite";
		String IMAGE = "image";
		String SEARCH_FIELD = "search";
		String LIST_SUBTITLE = "list_subtitle";
		String MULTIMEDIA_CONTENT = "multimedia_content";
		String CREATOR = "creator";
		String READ = "read";
	}
	
	interface MediaItemColumns {
		/** Unique string identifying the mediaItem. */
		String ID = "_id";
		String GUID = "guid";
		String CHANNEL = "channel";
		String LINK = "link";
		String PUBDATE = "pubdate";
		String ORDER = "orderNum";
		String FAVORITE = "favorite";
		String IMAGE = "image";
		String TYPE = "type";
		String FORMAT = "format";
	}
	
	interface AgendaItemColumns {
		/** Unique string identifying the agendaItem. */
		String ID = "_id";
		String GUID = "guid";
		String CHANNEL = "channel";
		String CONTENT = "content";
		String STARTAT = "startAt";
		String LAT = "lat";
		String LON = "lon";
		String TITLE = "title";
		String LINK = "link";
	}
	
	interface MultimediaColumns {
		/** Unique string identifying the multimedia entry. */
		String ID = "_id";
		String ITEM_ID = "item_id";
		String MIMETYPE = "mime_type";
		String SRC_URL = "src_url";
		String MEDIUM = "medium";
		String TITLE = "title";
	}
	
	interface CategoryColumns {
		String ID = "_id";
		String CATEGORY_GROUP = "category_group";
		String KEYWORD = "keyword";
	}
	
	interface CategoryItemsColumns {
		String ID = "_id";
		String CATEGORY_ID = "category_id";
		String ITEM_ID = "item_id";
	}

	/**
	 * Each *DB class pairs a table path with its content URI and MIME types:
	 * "vnd.android.cursor.dir" for a URI that returns many rows, "vnd.android.cursor.item" for a
	 * single row.
	 */
	public static class SectionDB implements SectionColumns {
		public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH_SECTION).build();

		/** MIME type for lists of sections */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.newsapp.section";

		/** MIME type for item sections */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.newsapp.section";


		/**
		 * Build a {@link Uri} that references a given section
		 */
		public static Uri buildSectionUri(final String sectionId) {
			return CONTENT_URI.buildUpon().appendPath(sectionId).build();
		}

		/** Read section ID from section detail URI. */
		public static String getSectionId(Uri itemUri) {
			// Returns the decoded last segment. On CONTENT_URI itself that is "section", not an
			// id, so pass only URIs built by buildSectionUri. A null itemUri throws
			// NullPointerException.
			return itemUri.getLastPathSegment();
		}
	}

	/**
	 * Same URI scheme as SectionDB over the channel table; buildChannelUri and getChannelId
	 * round-trip the id the same way.
	 */
	public static class ChannelDB implements ChannelColumns {
		public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH_CHANNEL).build();

		/** MIME type for lists of items */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.newsapp.channel";

		/** MIME type for item channels */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.newsapp.channel";

		/**
		 * Build a {@link Uri} that references a given item
		 */
		public static Uri buildChannelUri(final String channelId) {
			return CONTENT_URI.buildUpon().appendPath(channelId).build();
		}

		/** Read channel ID from channel detail URI. */
		public static String getChannelId(Uri itemUri) {
			return itemUri.getLastPathSegment();
		}
	}

	/**
	 * Same URI scheme as SectionDB over the newsItem table; getItemId on CONTENT_URI returns
	 * "newsItem" rather than an id.
	 */
	public static class NewsItemDB implements NewsItemColumns {
		public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH_NEWSITEM).build();

		/** MIME type for lists of items */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.newsapp.newsitem";

		/** MIME type for single items */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.newsapp.newsitem";


		/**
		 * Build a {@link Uri} that references a given item
		 */
		public static Uri buildItemUri(final String itemId) {
			return CONTENT_URI.buildUpon().appendPath(itemId).build();
		}

		/** Read item ID from item detail URI. */
		public static String getItemId(Uri itemUri) {
			return itemUri.getLastPathSegment();
		}
	}

	/**
	 * Same URI scheme as SectionDB over the mediaItem table.
	 */
	public static class MediaItemDB implements MediaItemColumns {
		public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH_MEDIAITEM).build();

		/** MIME type for lists of items */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.newsapp.mediaitem";

		/** MIME type for single items */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.newsapp.mediaitem";

		/**
		 * Build a {@link Uri} that references a given item
		 */
		public static Uri buildItemUri(final String itemId) {
			return CONTENT_URI.buildUpon().appendPath(itemId).build();
		}

		/** Read item ID from item detail URI. */
		public static String getItemId(Uri itemUri) {
			return itemUri.getLastPathSegment();
		}
	}

	/**
	 * Same URI scheme as SectionDB over the agendaItem table.
	 */
	public static class AgendaItemDB implements AgendaItemColumns {
		public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH_AGENDAITEM).build();

		/** MIME type for lists of items */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.newsapp.agendaitem";

		/** MIME type for single items */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.newsapp.agendaitem";

		/**
		 * Build a {@link Uri} that references a given item
		 */
		public static Uri buildItemUri(final String itemId) {
			return CONTENT_URI.buildUpon().appendPath(itemId).build();
		}

		/** Read item ID from item detail URI. */
		public static String getItemId(Uri itemUri) {
			return itemUri.getLastPathSegment();
		}
	}
	
	/**
	 * Same URI scheme as SectionDB over the multimedia table.
	 */
	public static class MultimediaDB implements MultimediaColumns {
		public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH_MULTIMEDIA).build();

		/** MIME type for lists of items */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.newsapp.multimedia";

		/** MIME type for single items */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.newsapp.multimedia";

		/**
		 * Build a {@link Uri} that references a given item
		 */
		public static Uri buildMultimediaUri(final String itemId) {
			return CONTENT_URI.buildUpon().appendPath(itemId).build();
		}

		/** Read item ID from item detail URI. */
		public static String getItemId(Uri itemUri) {
			return itemUri.getLastPathSegment();
		}
	}
	
	/**
	 * Same URI scheme as SectionDB over the category table.
	 */
	public static class CategoryDB implements CategoryColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH_CATEGORY).build();

        /** MIME type for lists of items */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.newsapp.category";

        /** MIME type for single items */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.newsapp.category";

        /**
         * Build a {@link Uri} that references a given item
         */
        public static Uri buildCategoryUri(final String itemId) {
            return CONTENT_URI.buildUpon().appendPath(itemId).build();
        }
        
        /** Read item ID from item detail URI. */
        public static String getItemId(Uri itemUri) {
            return itemUri.getLastPathSegment();
        }
    }
	
	/**
	 * Same URI scheme as SectionDB; getItemId on CONTENT_URI returns "categoryItems" rather than
	 * an id.
	 */
	public static class CategoryItemsDB implements CategoryItemsColumns {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH_CATEGORY_ITEMS).build();

        /** MIME type for lists of items */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.newsapp.categoryitems";

        /** MIME type for single items */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.newsapp.categoryitems";

        /**
         * Build a {@link Uri} that references a given item
         */
        public static Uri buildCategoryItemsUri(final String itemId) {
            return CONTENT_URI.buildUpon().appendPath(itemId).build();
        }
        
        /** Read item ID from item detail URI. */
        public static String getItemId(Uri itemUri) {
            return itemUri.getLastPathSegment();
        }
    }

}
