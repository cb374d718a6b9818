/*
 * Contract for a queue of pending events. saveEvent adds an event; getNextEvent hands out the
 * oldest; the consumer removes it with deleteEvent once it is handled, so an event stays stored
 * until then.
 */
package com.galdaro.mas.android.library.v3.saver;

import com.galdaro.mas.android.library.v3.model.MASEvent;
import com.galdaro.mas.android.library.v3.model.MASEventDB;

/**
 * Store of the events waiting to be sent, read by MASSenderThread oldest first.
 */
public interface IMASSaver {

	void saveEvent(MASEvent event);

	/**
	 * The oldest stored event. Blocks until there is one, so it never returns null.
	 */
	MASEventDB getNextEvent();

	void deleteEvent(MASEventDB event);

	/**
	 * Removes every stored event with this id (IMASClient.sendUniqueEvent).
	 */
	void deleteEvents(int eventId);
}
