/*
 * Immutable holder of one stored event, read by MASEventMapper to build its message and used by
 * toString for logs.
 */
package com.galdaro.mas.android.library.v3.model;

/**
 * An event as the saver stores it: its row, id, date, position and ordered values, ready to be
 * put into a message, plus the event's readable form for the debugger.
 */
public class MASEventDB {

	/**
	 * Row of the stored event; MASEventMapper does not put it into the message.
	 */
	private final long rowId;
	private final int eventId;
	private final long date;
	private final String position;
	/**
	 * Kept as passed and not copied, so changes to the caller's array show through getValues.
	 */
	private final String[] values;
	private final String description;

	public MASEventDB(long rowId, int eventId, long date, String position, String[] values, String description) {
		this.rowId = rowId;
		this.eventId = eventId;
		this.date = date;
		this.position = position;
		this.values = values;
		this.description = description;
	}

	public long getRowId() {
		return rowId;
	}

	public int getEventId() {
		return eventId;
	}

	public long getDate() {
		return date;
	}

	/** Null when the event has no position. */
	public String getPosition() {
		return position;
	}

	/** The values in the event's order; an element may be null. */
	public String[] getValues() {
		return values;
	}

	/** The JSON form MASEvent.toString gave when the event was stored. */
	@Override
	public String toString() {
		return description;
	}
}
