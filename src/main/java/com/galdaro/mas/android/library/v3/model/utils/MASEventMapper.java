/*
 * Turns a stored event into one protocol line: a MASEventHeader, then the event's values, joined
 * by MASStringJoiner.
 */
package com.galdaro.mas.android.library.v3.model.utils;

import com.galdaro.mas.android.library.v3.model.MASEventDB;
import com.galdaro.mas.android.library.v3.model.MASEventHeader;

/**
 * Builds the message the sender posts for one stored event.
 */
public class MASEventMapper {

	/**
	 * The event's header (with counter as its number) followed by the event's ordered values,
	 * all joined by MASStringJoiner.
	 */
	public static String toMetricString(MASEventDB event, int counter, String deviceId, String secret) {
		String header = new MASEventHeader()
				.eventId(event.getEventId())
				.number(counter)
				.secret(secret)
				.deviceId(deviceId)
				.position(event.getPosition())
				.date(event.getDate())
				.create();

		// The header goes first, and the values keep their order and their nulls; with header H
		// and values {"a", null, "c"}, the fields are {H, "a", null, "c"} and the result is
		// "H|a||c".
		String[] values = event.getValues();
		String[] fields = new String[values.length + 1];
		fields[0] = header;
		System.arraycopy(values, 0, fields, 1, values.length);
		return MASStringJoiner.joinStrings(fields);
	}
}
