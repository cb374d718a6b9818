/*
 * Creates and upgrades the app's SQLite schema through Android's SQLiteOpenHelper, which calls
 * onCreate for a database with no stored version and onUpgrade when the stored version is below
 * DATABASE_VERSION. The create statements build all eight tables in their current form. onUpgrade
 * either replays per-version steps from newsAppDBMigration or, for old versions, drops and
 * recreates every table, which discards the stored rows. The table names in Tables and the column
 * constants from newsAppDBClasses feed the create, drop and migration SQL, so a schema change must
 * keep those constants, the create statements and the migration cases in agreement.
 */
package com.belrarix.newsApp.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belrarix.newsApp.provider.newsAppDBClasses.AgendaItemColumns;
import com.belrarix.newsApp.provider.newsAppDBClasses.CategoryColumns;
import com.belrarix.newsApp.provider.newsAppDBClasses.CategoryItemsColumns;
import com.belrarix.newsApp.provider.newsAppDBClasses.ChannelColumns;
import com.belrarix.newsApp.provider.newsAppDBClasses.MediaItemColumns;
import com.belrarix.newsApp.provider.newsAppDBClasses.MultimediaColumns;
import com.belrarix.newsApp.provider.newsAppDBClasses.NewsItemColumns;
import com.belrarix.newsApp.provider.newsAppDBClasses.SectionColumns;

/**
 * Helper for managing {@link SQLiteDatabase} that stores data for the app.
 */
public class newsAppDatabase extends SQLiteOpenHelper {

	private static final String LOG_TAG = "newsApp_DB";
	/**
	 * Raising this makes existing installs run onUpgrade. Each new version needs a case in
	 * newsAppDBMigration, and the create statements must already contain its changes, because
	 * fresh installs run only onCreate and skip the migrations.
	 */
	private static final int DATABASE_VERSION = 208;
	/**
	 * Name of the database file the helper opens or creates.
	 */
	public static final String DATABASE_NAME = "data.db";

	/**
	 * Table names shared by the create and drop statements here and by the ALTER statements in
	 * newsAppDBMigration; renaming one breaks access to tables already stored under the old name.
	 */
	public interface Tables {
		String SECTION = "Section";
		String CHANNEL = "Channel";
		String NEWSITEM = "NewsItem";
		String MEDIAITEM = "MediaItem";
		String AGENDAITEM = "AgendaItem";
		String MULTIMEDIA = "Multimedia";
		String CATEGORY = "Category";
		String CATEGORY_ITEMS = "CategoryItems";
	}	

	//Section table SQL create statement
	private static final String CREATE_TABLE_SECTION = "CREATE TABLE "
			+ Tables.SECTION + " (" 
			+ SectionColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ SectionColumns.NAME + " TEXT NOT NULL);"; 

	//Channel table SQL create statement
	private static final String CREATE_TABLE_CHANNEL = "CREATE TABLE "
			+ Tables.CHANNEL + " (" 
			+ ChannelColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ ChannelColumns.LISTNAME + " TEXT NOT NULL," 
			+ ChannelColumns.NAME + " TEXT NOT NULL," 
			+ ChannelColumns.IMAGE_LEFT_ON + " TEXT,"
			+ ChannelColumns.IMAGE_LEFT_OFF + " TEXT,"
			+ ChannelColumns.IMAGE_RIGHT_ON + " TEXT,"
			+ ChannelColumns.IMAGE_RIGHT_OFF + " TEXT,"
			+ ChannelColumns.CHANNEL_PROPERTIES + " TEXT,"
			+ ChannelColumns.ENABLE + " INTEGER NOT NULL,"
			+ ChannelColumns.FEEDTYPE + " INTEGER NOT NULL,"
			+ ChannelColumns.DATA + " TEXT NOT NULL);";

	//News item table SQL create statement
	private static final String CREATE_TABLE_NEWSITEM = "CREATE TABLE "
			+ Tables.NEWSITEM + " (" 
			+ NewsItemColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ NewsItemColumns.GUID + " TEXT NOT NULL ," 
			+ NewsItemColumns.CHANNEL + " INTEGER NOT NULL,"
			+ NewsItemColumns.ORDER + " INTEGER DEFAULT 1000,"
			+ NewsItemColumns.PUBDATE + " INTEGER,"
			+ NewsItemColumns.FAVORITE + " INTEGER DEFAULT 0,"
			+ NewsItemColumns.LINK + " TEXT NOT NULL," 
			+ NewsItemColumns.XML + " TEXT,"
			+ NewsItemColumns.SEARCH_FIELD + " TEXT,"
			+ NewsItemColumns.DESCRIPTION + " TEXT," 
			+ NewsItemColumns.TITLE + " TEXT,"
			+ NewsItemColumns.LIST_SUBTITLE + " TEXT,"
			+ NewsItemColumns.MULTIMEDIA_CONTENT + " INTEGER DEFAULT 0,"
			+ NewsItemColumns.CREATOR + " TEXT,"
			+ NewsItemColumns.IMAGE + " TEXT,"
			+ NewsItemColumns.READ + " INTEGER DEFAULT 0"
			+ ");";
	
	//Media item table SQL create statement
	private static final String CREATE_TABLE_MEDIAITEM = "CREATE TABLE "
			+ Tables.MEDIAITEM + " (" 
			+ MediaItemColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ MediaItemColumns.GUID + " TEXT NOT NULL ," 
			+ MediaItemColumns.CHANNEL + " INTEGER NOT NULL,"
			+ MediaItemColumns.ORDER + " INTEGER DEFAULT 1000,"
			+ MediaItemColumns.PUBDATE + " INTEGER,"
			+ MediaItemColumns.FAVORITE + " INTEGER DEFAULT 0,"
			+ MediaItemColumns.TYPE + " INTEGER,"
			+ MediaItemColumns.FORMAT + " INTEGER,"
			+ MediaItemColumns.LINK + " TEXT NOT NULL,"
			+ MediaItemColumns.IMAGE + " TEXT"
			+ ");";
	
	//Agenda item table SQL create statement
	private static final String CREATE_TABLE_AGENDAITEM = "CREATE TABLE "
			+ Tables.AGENDAITEM + " (" 
			+ AgendaItemColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ AgendaItemColumns.GUID + " TEXT NOT NULL ," 
			+ AgendaItemColumns.CHANNEL + " INTEGER NOT NULL,"
			+ AgendaItemColumns.STARTAT + " INTEGER,"
			+ AgendaItemColumns.LAT + " INTEGER,"
			+ AgendaItemColumns.LON + " INTEGER,"
			+ AgendaItemColumns.TITLE + " TEXT,"
			+ AgendaItemColumns.LINK + " TEXT NOT NULL,"
			+ AgendaItemColumns.CONTENT + " TEXT"
			+ ");";
	
	//Multimedia table SQL create statement
	public static final String CREATE_TABLE_MULTIMEDIA = "CREATE TABLE "
			+ Tables.MULTIMEDIA + " (" 
			+ MultimediaColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ MultimediaColumns.ITEM_ID + " INTEGER NOT NULL ," 
			+ MultimediaColumns.MIMETYPE + " TEXT,"
			+ MultimediaColumns.SRC_URL + " TEXT,"
			+ MultimediaColumns.MEDIUM + " INTEGER,"
			+ MultimediaColumns.TITLE + " TEXT"
			+ ");";
	
	//Category table SQL create statement
	public static final String CREATE_TABLE_CATEGORY = "CREATE TABLE "
            + Tables.CATEGORY + " (" 
            + CategoryColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
            + CategoryColumns.CATEGORY_GROUP + " TEXT," 
            + CategoryColumns.KEYWORD + " TEXT UNIQUE"
            + ");";
	
	//Category items table SQL create statement
	public static final String CREATE_TABLE_CATEGORY_ITEMS = "CREATE TABLE "
	        + Tables.CATEGORY_ITEMS + " (" 
	        + CategoryItemsColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
	        + CategoryItemsColumns.CATEGORY_ID + " INTEGER," 
	        + CategoryItemsColumns.ITEM_ID + " INTEGER"
	        + ");";
		
	//Drop the section table 
	private static final String DROP_TABLE_SECTION = "DROP TABLE IF EXISTS " + Tables.SECTION;
	//Drop the channel table 
	private static final String DROP_TABLE_CHANNEL = "DROP TABLE IF EXISTS " + Tables.CHANNEL;
	//Drop the newsItem table 
	private static final String DROP_TABLE_NEWSITEM = "DROP TABLE IF EXISTS " + Tables.NEWSITEM;
	//Drop the mediaItem table 
	private static final String DROP_TABLE_MEDIAITEM = "DROP TABLE IF EXISTS " + Tables.MEDIAITEM;
	//Drop the agendaItem table 
	private static final String DROP_TABLE_AGENDAITEM = "DROP TABLE IF EXISTS " + Tables.AGENDAITEM;
	//Drop the Multimedia table 
	private static final String DROP_TABLE_MULTIMEDIA = "DROP TABLE IF EXISTS " + Tables.MULTIMEDIA;
	//Drop the Category table 
    private static final String DROP_TABLE_CATEGORY = "DROP TABLE IF EXISTS " + Tables.CATEGORY;
	//Drop the CategoryItems table 
    private static final String DROP_TABLE_CATEGORY_ITEMS = "DROP TABLE IF EXISTS " + Tables.CATEGORY_ITEMS;

	/**
	 * The null cursor factory selects the default cursors. The database file is not opened here
	 * but on the first getReadableDatabase or getWritableDatabase call, which is when onCreate or
	 * onUpgrade runs.
	 */
	public newsAppDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper runs this inside a transaction and records DATABASE_VERSION afterwards, so
	 * a failing statement leaves no partial schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(LOG_TAG, "onCreate() with version: " + DATABASE_VERSION) ;
		db.execSQL(CREATE_TABLE_SECTION);
		db.execSQL(CREATE_TABLE_CHANNEL);
		db.execSQL(CREATE_TABLE_NEWSITEM);
		db.execSQL(CREATE_TABLE_MEDIAITEM);
		db.execSQL(CREATE_TABLE_AGENDAITEM);
		db.execSQL(CREATE_TABLE_MULTIMEDIA);
		db.execSQL(CREATE_TABLE_CATEGORY);
		db.execSQL(CREATE_TABLE_CATEGORY_ITEMS);
	}

	/**
	 * Like onCreate, this runs inside the helper's transaction; an exception from any statement
	 * rolls the whole upgrade back and leaves the old version recorded.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		Log.d(LOG_TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);
		// Only databases at version 202 or later keep their data; anything older takes the rebuild
		// branch below.
		if(oldVersion > 201){
			// Steps start one above the stored version. An upgrade from 205 to 208 applies the
			// statements for 206, 207 and 208 in that order, which matters because later steps
			// rely on earlier ones.
			for (int i = oldVersion+1; i <= newVersion; i++) {
				// Versions with no migration case return an empty array, so the inner loop simply
				// does nothing for them.
				String[] migrationStatements = newsAppDBMigration.getMigrationStatements(i);
				for (String migrationStatement : migrationStatements) {
					db.execSQL(migrationStatement);
				}
			}
        }
        else{
        	//older versions
        	db.execSQL(DROP_TABLE_SECTION);
        	db.execSQL(DROP_TABLE_CHANNEL);
        	db.execSQL(DROP_TABLE_NEWSITEM);
        	db.execSQL(DROP_TABLE_MEDIAITEM);
        	db.execSQL(DROP_TABLE_AGENDAITEM);
        	db.execSQL(DROP_TABLE_MULTIMEDIA);
        	// IF EXISTS lets the drop succeed even when an old schema never had the table, as with
        	// the category tables.
        	db.execSQL(DROP_TABLE_CATEGORY);
            db.execSQL(DROP_TABLE_CATEGORY_ITEMS);
        	// Recreating after the drops yields the same schema onCreate builds, but every row
        	// stored before the upgrade is gone.
        	db.execSQL(CREATE_TABLE_SECTION);
        	db.execSQL(CREATE_TABLE_CHANNEL);
        	db.execSQL(CREATE_TABLE_NEWSITEM);
        	db.execSQL(CREATE_TABLE_MEDIAITEM);
        	db.execSQL(CREATE_TABLE_AGENDAITEM);
        	db.execSQL(CREATE_TABLE_MULTIMEDIA);
        	db.execSQL(CREATE_TABLE_CATEGORY);
        	db.execSQL(CREATE_TABLE_CATEGORY_ITEMS);
        }
	}


}
