/*
 * Stores each event as a row in one SQLite table and serves the rows back oldest first by
 * autoincrement id. saveEvent inserts a row and wakes any thread blocked in getNextEvent.
 * getNextEvent loops on readOldest and waits on the shared lock while the table is empty. Reading
 * leaves the row in place, so the same event comes back until deleteEvent removes it. Ordered
 * values travel as a JSON array, so null entries survive the round trip.
 */
package com.galdaro.mas.android.library.v3.saver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galdaro.mas.android.library.v3.model.MASEvent;
import com.galdaro.mas.android.library.v3.model.MASEventDB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IMASSaver over an SQLite table, so events wait across restarts until they are sent.
 */
public class MASSQLiteSaver extends SQLiteOpenHelper implements IMASSaver {

	/** The name newsApp deletes when it drops the metrics of old app versions. */
	public static final String DATABASE_NAME = "metricMAS";
	/**
	 * A change of this number runs onUpgrade, which drops the table and every unsent event in it.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE = "events";
	private static final String COL_ID = "_id";
	private static final String COL_EVENT_ID = "event_id";
	private static final String COL_DATE = "date";
	private static final String COL_POSITION = "position";
	/**
	 * Holds the JSON array text of the ordered values; saveEvent always fills it, matching the NOT
	 * NULL column.
	 */
	private static final String COL_VALUES = "ordered_values";
	private static final String COL_DESCRIPTION = "description";

	/**
	 * Held around the insert and around the empty check and wait in getNextEvent. An insert
	 * therefore cannot slip between a null read and the wait, which would leave the reader asleep.
	 */
	private final Object lock = new Object();

	public MASSQLiteSaver(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " ("
				+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COL_EVENT_ID + " INTEGER NOT NULL, "
				+ COL_DATE + " INTEGER NOT NULL, "
				+ COL_POSITION + " TEXT, "
				+ COL_VALUES + " TEXT NOT NULL, "
				+ COL_DESCRIPTION + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	@Override
	public void saveEvent(MASEvent event) {
		JSONArray values = new JSONArray();
		for (String value : event.getOrderedValues()) {
			// Storing JSONObject.NULL for a null value lets readOldest's isNull check restore null
			// instead of the text "null".
			values.put(value == null ? JSONObject.NULL : value);
		}
		ContentValues row = new ContentValues();
		row.put(COL_EVENT_ID, event.getEventId());
		row.put(COL_DATE, event.getDate());
		row.put(COL_POSITION, event.getPosition());
		row.put(COL_VALUES, values.toString());
		row.put(COL_DESCRIPTION, event.toString());

		synchronized (lock) {
			getWritableDatabase().insert(TABLE, null, row);
			// notifyAll wakes every waiting reader, and each one checks the table again in its
			// while loop.
			lock.notifyAll();
		}
	}

	@Override
	public MASEventDB getNextEvent() {
		synchronized (lock) {
			MASEventDB event;
			// A while rather than an if, because a reader can wake and still find the table empty.
			while ((event = readOldest()) == null) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// The sender has no null check, so an interrupt does not end the wait.
				}
			}
			return event;
		}
	}

	@Override
	public void deleteEvent(MASEventDB event) {
		// Deletes by row id only, so other rows with the same event id stay.
		getWritableDatabase().delete(TABLE, COL_ID + " = ?", new String[]{String.valueOf(event.getRowId())});
	}

	@Override
	public void deleteEvents(int eventId) {
		getWritableDatabase().delete(TABLE, COL_EVENT_ID + " = ?", new String[]{String.valueOf(eventId)});
	}

	private MASEventDB readOldest() {
		Cursor cursor = getReadableDatabase().query(TABLE,
				new String[]{COL_ID, COL_EVENT_ID, COL_DATE, COL_POSITION, COL_VALUES, COL_DESCRIPTION},
				null, null, null, null, COL_ID + " ASC", "1");
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			// Column indexes follow the projection order: 0 _id, 1 event_id, 2 date, 3 position, 4
			// ordered_values, 5 description.
			JSONArray array = new JSONArray(cursor.getString(4));
			String[] values = new String[array.length()];
			for (int i = 0; i < values.length; i++) {
				values[i] = array.isNull(i) ? null : array.getString(i);
			}
			return new MASEventDB(cursor.getLong(0), cursor.getInt(1), cursor.getLong(2),
					cursor.isNull(3) ? null : cursor.getString(3), values, cursor.getString(5));
		} catch (JSONException e) {
			// Written by saveEvent, so it always parses.
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
	}
}
