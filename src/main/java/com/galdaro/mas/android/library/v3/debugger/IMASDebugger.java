/*
 * Settings for the debugger's event log: how much of each event is written, and which event ids
 * are written at all.
 */
package com.galdaro.mas.android.library.v3.debugger;

/**
 * Logging of the events the client sends, set with IMASClient.setDebugger.
 */
public interface IMASDebugger {

	/** NORMAL logs the event's name and content, SHORT only its name (or id). */
	public enum EVENT_LOG_TYPE {NORMAL, SHORT}

	/** What happened to the event being logged. */
	public enum LOG_PHASE {SENT, FAKE_SENT, SEND_FAILED}

	/**
	 * Name logged for an event id; without one, SHORT logs fall back to the id.
	 */
	void setEventName(int id, String name);

	void setLogType(EVENT_LOG_TYPE logType);

	/** Turns logging of one event id on or off, over the setAllEventsLog default. */
	void setEventLog(int eventId, boolean isEnabled);

	void setAllEventsLog(boolean isEnabled);
}
