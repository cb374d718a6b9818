/*
 * Maps content URIs under the app's package name onto SQLite tables opened through
 * newsAppDatabase. onCreate registers the URI patterns; query, insert, update and delete each turn
 * the URI into a UriArgs holding table, selection and arguments, then call the matching
 * SQLiteDatabase method. Single-row URIs replace the caller's selection with a match on the row
 * id. Reads of category items go through a join with Category, while writes use the plain
 * CategoryItems table. applyBatch runs a list of operations in one transaction, each applied back
 * through these methods.
 */
package com.belrarix.newsApp.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class newsAppProvider extends ContentProvider {

  @SuppressWarnings("unused")
  private static final String TAG = "newsApp_Provider";

  private static final boolean LOGV = false;


  /**
   * Holds the package name once onCreate has run and is null before that; every URI pattern is
   * registered under this authority.
   */
  public static String CONTENT_AUTHORITY;

  /**
   * Static and empty until onCreate adds the patterns, so no URI matches before the provider is
   * created.
   */
  private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  /**
   * Match codes: each table has its own hundred, with xx0 for the whole collection and xx1 for one
   * row.
   */
  private static final int CHANNEL = 100;
  private static final int CHANNEL_ID = 101;
  private static final int NEWSITEM = 200;
  private static final int NEWSITEM_ID = 201;
  private static final int MEDIAITEM = 300;
  private static final int MEDIAITEM_ID = 301;
  private static final int AGENDAITEM = 400;
  private static final int AGENDAITEM_ID = 401;
  private static final int SECTION = 500;
  private static final int SECTION_ID = 501;
  private static final int MULTIMEDIA = 600;
  private static final int MULTIMEDIA_ID = 601;
  private static final int CATEGORY = 700;
  private static final int CATEGORY_ID = 701;
  private static final int CATEGORYITEMS = 800;
  private static final int CATEGORYITEMS_ID = 801;

  /**
   * Result of resolving a URI; a null table means the URI matched no known pattern, and every
   * caller checks that before touching the database.
   */
  private class UriArgs {
    public int uriMatch;
    public String table;
    public String selection;
    public String[] selectionArgs;
  }

  private newsAppDatabase mOpenHelper;

  @Override
  public boolean onCreate() {

    mOpenHelper = new newsAppDatabase(getContext());

    // URIs whose authority is not the package name get NO_MATCH from the matcher.
    CONTENT_AUTHORITY = getContext().getPackageName();

    // In UriMatcher "#" accepts only a numeric segment and "*" any single segment, so
    // "section/abc" fails to match while "newsItem/abc" matches NEWSITEM_ID.
    sUriMatcher.addURI(CONTENT_AUTHORITY, "section", SECTION);
    sUriMatcher.addURI(CONTENT_AUTHORITY, "section/#", SECTION_ID);
    sUriMatcher.addURI(CONTENT_AUTHORITY, "channel", CHANNEL);
    sUriMatcher.addURI(CONTENT_AUTHORITY, "channel/#", CHANNEL_ID);
    sUriMatcher.addURI(CONTENT_AUTHORITY, "newsItem", NEWSITEM);
    sUriMatcher.addURI(CONTENT_AUTHORITY, "newsItem/*", NEWSITEM_ID);
    sUriMatcher.addURI(CONTENT_AUTHORITY, "mediaItem", MEDIAITEM);
    sUriMatcher.addURI(CONTENT_AUTHORITY, "mediaItem/*", MEDIAITEM_ID);
    sUriMatcher.addURI(CONTENT_AUTHORITY, "agendaItem", AGENDAITEM);
    sUriMatcher.addURI(CONTENT_AUTHORITY, "agendaItem/*", AGENDAITEM_ID);
    sUriMatcher.addURI(CONTENT_AUTHORITY, "multimedia", MULTIMEDIA);
    sUriMatcher.addURI(CONTENT_AUTHORITY, "multimedia/*", MULTIMEDIA_ID);
    sUriMatcher.addURI(CONTENT_AUTHORITY, "category", CATEGORY);
    sUriMatcher.addURI(CONTENT_AUTHORITY, "category/*", CATEGORY_ID);
    sUriMatcher.addURI(CONTENT_AUTHORITY, "categoryItems", CATEGORYITEMS);
    sUriMatcher.addURI(CONTENT_AUTHORITY, "categoryItems/*", CATEGORYITEMS_ID);

    return true;
  }

  @Override
  public String getType(Uri uri) {

    // Collection codes give a cursor.dir type and single-row codes a cursor.item type; an unknown
    // URI throws instead of returning null.
    switch (sUriMatcher.match(uri)) {

    case SECTION:
      return "vnd.android.cursor.dir/vnd.newsapp.section";
    case SECTION_ID:
      return "vnd.android.cursor.item/vnd.newsapp.section";
    case CHANNEL:
      return "vnd.android.cursor.dir/vnd.newsapp.channel";
    case CHANNEL_ID:
      return "vnd.android.cursor.item/vnd.newsapp.channel";
    case NEWSITEM:
      return "vnd.android.cursor.dir/vnd.newsapp.newsitem";
    case NEWSITEM_ID:
      return "vnd.android.cursor.item/vnd.newsapp.newsitem";
    case MEDIAITEM:
      return "vnd.android.cursor.dir/vnd.newsapp.mediaitem";
    case MEDIAITEM_ID:
      return "vnd.android.cursor.item/vnd.newsapp.mediaitem";
    case AGENDAITEM:
      return "vnd.android.cursor.dir/vnd.newsapp.agendaitem";
    case AGENDAITEM_ID:
      return "vnd.android.cursor.item/vnd.newsapp.agendaitem";
    case MULTIMEDIA:
      return "vnd.android.cursor.dir/vnd.newsapp.multimedia";
    case MULTIMEDIA_ID:
      return "vnd.android.cursor.item/vnd.newsapp.multimedia";
    case CATEGORY:
      return "vnd.android.cursor.dir/vnd.newsapp.category";
    case CATEGORY_ID:
      return "vnd.android.cursor.item/vnd.newsapp.category";
    case CATEGORYITEMS:
      return "vnd.android.cursor.dir/vnd.newsapp.categoryitems";
    case CATEGORYITEMS_ID:
      return "vnd.android.cursor.item/vnd.newsapp.categoryitems";
    default:
      throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Uses the read resolver, so category item queries run against the joined view.
    UriArgs args = getUriMatchArguments(uri, selection, selectionArgs);

    if (args.table == null)
      throw new UnsupportedOperationException("Unknown table for uri: " + uri);

    SQLiteDatabase db = mOpenHelper.getReadableDatabase();

    // No grouping or having clause; projection and sort order are passed through unchanged.
    Cursor c = db.query(args.table, projection, args.selection, args.selectionArgs, null, null,
        sortOrder);
    // Ties the cursor to the requested URI so it is told when a change is notified for that URI.
    c.setNotificationUri(getContext().getContentResolver(), uri);

    return c;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    Uri newUri = null;
    // Only the table is needed for an insert, so no selection is passed; for a single-row URI the
    // id-based selection is built but ignored, and the row is created from the values alone.
    UriArgs args = getInsertUriMatchArguments(uri, null, null);

    if (args.table == null)
      throw new UnsupportedOperationException("Unknown table for uri: " + uri);

    SQLiteDatabase db = mOpenHelper.getReadableDatabase();

    long id = 0;

    try {
      // With CONFLICT_REPLACE, a row that clashes on a unique or primary key is deleted and the
      // new one inserted, so repeated inserts act as upserts. An SQLException is logged and
      // thrown on, so no Uri is returned for a row that was not created.
      id = db.insertWithOnConflict(args.table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    } catch (SQLException e) {
      e.printStackTrace();
      Log.d("newsApp_Provider", "Error en insert: " + e.getMessage());
      throw e;
    }

    // Collection and single-row matches map to the same builder, fed with the SQLite row id; for
    // example, id 42 inserted via "newsItem" yields NewsItemDB.buildItemUri("42").
    switch (args.uriMatch) {
    case NEWSITEM:
      newUri = newsAppDBClasses.NewsItemDB.buildItemUri(String.valueOf(id));
    	break;
    case NEWSITEM_ID:
      newUri = newsAppDBClasses.NewsItemDB.buildItemUri(String.valueOf(id));
    	break;
    case MEDIAITEM:
      newUri = newsAppDBClasses.MediaItemDB.buildItemUri(String.valueOf(id));
    	break;
    case MEDIAITEM_ID:
      newUri = newsAppDBClasses.MediaItemDB.buildItemUri(String.valueOf(id));
    	break;
    case AGENDAITEM:
      newUri = newsAppDBClasses.AgendaItemDB.buildItemUri(String.valueOf(id));
    	break;
    case AGENDAITEM_ID:
      newUri = newsAppDBClasses.AgendaItemDB.buildItemUri(String.valueOf(id));
    	break;
    case MULTIMEDIA:
      newUri = newsAppDBClasses.MultimediaDB.buildMultimediaUri(String.valueOf(id));
    	break;
    case MULTIMEDIA_ID:
      newUri = newsAppDBClasses.MultimediaDB.buildMultimediaUri(String.valueOf(id));
    	break;
    case CATEGORY:
      newUri = newsAppDBClasses.CategoryDB.buildCategoryUri(String.valueOf(id));
    	break;
    case CATEGORY_ID:
      newUri = newsAppDBClasses.CategoryDB.buildCategoryUri(String.valueOf(id));
    	break;
    case CATEGORYITEMS:
      newUri = newsAppDBClasses.CategoryItemsDB.buildCategoryItemsUri(String.valueOf(id));
    	break;
    case CATEGORYITEMS_ID:
      newUri = newsAppDBClasses.CategoryItemsDB.buildCategoryItemsUri(String.valueOf(id));
    	break;
    case SECTION:
      newUri = newsAppDBClasses.SectionDB.buildSectionUri(String.valueOf(id));
    	break;
    case SECTION_ID:
      newUri = newsAppDBClasses.SectionDB.buildSectionUri(String.valueOf(id));
    	break;
    case CHANNEL:
      newUri = newsAppDBClasses.ChannelDB.buildChannelUri(String.valueOf(id));
    	break;
    case CHANNEL_ID:
      newUri = newsAppDBClasses.ChannelDB.buildChannelUri(String.valueOf(id));
    	break;
    default:
      // Reached only if a match code resolves to a table but has no case here; unmatched URIs
      // already threw above.
      throw new UnsupportedOperationException("Unknown table for uri: " + uri);
    }

    return newUri;

  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    // Goes through the write resolver so category items are changed in the plain table; for a
    // single-row URI the caller's selection and arguments are replaced by the id match.
    UriArgs args = getInsertUriMatchArguments(uri, selection, selectionArgs);

    if (args.table == null)
      throw new UnsupportedOperationException("Unknown table for uri: " + uri);

    SQLiteDatabase db = mOpenHelper.getReadableDatabase();

    // Returns the number of rows changed.
    return db.update(args.table, values, args.selection, args.selectionArgs);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Same resolution as update; with a collection URI and a null selection, every row of the
    // table is deleted and the count returned.
    UriArgs args = getInsertUriMatchArguments(uri, selection, selectionArgs);

    if (args.table == null)
      throw new UnsupportedOperationException("Unknown table for uri: " + uri);

    SQLiteDatabase db = mOpenHelper.getReadableDatabase();

    return db.delete(args.table, args.selection, args.selectionArgs);
  }

  @Override
  public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
      throws OperationApplicationException {
    // Operations call back into insert, update and delete, which obtain the database from the same
    // helper, so their writes run inside this transaction.
    final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    db.beginTransaction();
    try {
      final int numOperations = operations.size();
      final ContentProviderResult[] results = new ContentProviderResult[numOperations];
      for (int i = 0; i < numOperations; i++) {
        try {
          // The results array and index are passed so an operation can take back-references to
          // earlier results in the batch.
          results[i] = operations.get(i).apply(this, results, i);
        } catch (SQLiteConstraintException e) {
          Log.e("Provider", e.getMessage(), e);
          e.printStackTrace();
        }
      }
      // Any other exception skips this line, so endTransaction in the finally block rolls back the
      // whole batch.
      db.setTransactionSuccessful();
      return results;
    } finally {
      db.endTransaction();
    }
  }

  // Inserts, updates and deletes of category items go to the plain table instead of the joined
  // view used for reads.
  private UriArgs getInsertUriMatchArguments(Uri uri, String selection, String[] selectionArgs) {
    UriArgs res = new UriArgs();

    res.uriMatch = sUriMatcher.match(uri);
    res.selection = selection;
    res.selectionArgs = selectionArgs;

    switch (res.uriMatch) {
    case CATEGORYITEMS:
      res.table = "CategoryItems";
      break;
      
    // The id match is unqualified here because the plain table has a single _id column.
    case CATEGORYITEMS_ID:
      res.table = "CategoryItems";
      res.selection = "_id=?";
      res.selectionArgs = new String[] { String.valueOf(newsAppDBClasses.CategoryItemsDB.getItemId(uri)) };
      break;
      
    default:
      // Every other code resolves exactly as it does for reads, re-matching the URI there.
      res = getUriMatchArguments(uri, selection, selectionArgs);
      break;

    }
    return res;
  }
  /**
   * Resolves a URI for reads: sets the table for each known code and, for single-row codes, swaps
   * the caller's selection for an "_id=?" match built from the id taken out of the URI.
   */
  private UriArgs getUriMatchArguments(Uri uri, String selection, String[] selectionArgs) {
    UriArgs res = new UriArgs();

    res.uriMatch = sUriMatcher.match(uri);
    res.selection = selection;
    res.selectionArgs = selectionArgs;

    switch (res.uriMatch) {
    case NEWSITEM:
      res.table = "NewsItem";
      break;
    case NEWSITEM_ID:
      res.table = "NewsItem";
      res.selection = "_id=?";
      res.selectionArgs = new String[] { String.valueOf(newsAppDBClasses.NewsItemDB.getItemId(uri)) };
      break;
    case MEDIAITEM:
      res.table = "MediaItem";
      break;
    case MEDIAITEM_ID:
      res.table = "MediaItem";
      res.selection = "_id=?";
      res.selectionArgs = new String[] { String.valueOf(newsAppDBClasses.MediaItemDB.getItemId(uri)) };
      break;
    case AGENDAITEM:
      res.table = "AgendaItem";
      break;
    case AGENDAITEM_ID:
      res.table = "AgendaItem";
      res.selection = "_id=?";
      res.selectionArgs = new String[] { String.valueOf(newsAppDBClasses.AgendaItemDB.getItemId(uri)) };
      break;
    case MULTIMEDIA:
      res.table = "Multimedia";
      break;
    case MULTIMEDIA_ID:
      res.table = "Multimedia";
      res.selection = "_id=?";
      res.selectionArgs = new String[] { String.valueOf(newsAppDBClasses.MultimediaDB.getItemId(uri)) };
      break;
    case CATEGORY:
      res.table = "Category";
      break;
    case CATEGORY_ID:
      res.table = "Category";
      res.selection = "_id=?";
      res.selectionArgs = new String[] { String.valueOf(newsAppDBClasses.CategoryDB.getItemId(uri)) };
      break;
    case CATEGORYITEMS:
      // Joins each category item to its Category row so reads also return the category's columns.
      res.table = "CategoryItems INNER JOIN Category ON category_id = Category._id";
      break;
    case CATEGORYITEMS_ID:
      res.table = "CategoryItems INNER JOIN Category ON category_id = Category._id";
      // Qualified with the table name because both joined tables have an _id column.
      res.selection = "CategoryItems._id=?";
      res.selectionArgs = new String[] { String.valueOf(newsAppDBClasses.CategoryItemsDB.getItemId(uri)) };
      break;
    case SECTION:
      res.table = "Section";
      break;
    case SECTION_ID:
      res.table = "Section";
      res.selection = "_id=?";
      res.selectionArgs = new String[] { String.valueOf(newsAppDBClasses.SectionDB.getSectionId(uri)) };
      break;
    case CHANNEL:
      res.table = "Channel";
      break;
    case CHANNEL_ID:
      res.table = "Channel";
      res.selection = "_id=?";
      res.selectionArgs = new String[] { String.valueOf(newsAppDBClasses.ChannelDB.getChannelId(uri)) };
      break;
    // An unmatched URI leaves table null, which callers turn into UnsupportedOperationException.
    default:
      break;
    }
    return res;
  }
}
