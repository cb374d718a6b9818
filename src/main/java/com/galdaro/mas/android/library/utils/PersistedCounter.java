/*
 * Persists a 15-bit sequence number with few writes to SharedPreferences. The constructor loads
 * the stored value and reserves a block at once, and increment writes again each time the value
 * reaches the end of that block. getValue and increment share the instance's lock.
 */
package com.galdaro.mas.android.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A counter that survives restarts without a write on every increment. It counts from 0 to
 * 32767 and then wraps, since the events header gives it 15 bits.
 *
 * The stored value is the first number not yet handed out: the counter reserves saveInterval
 * numbers ahead at a time and writes again only when it reaches the end of that block. After a
 * restart it starts at the stored value, so a number is never used twice (unused ones of the last
 * block are skipped).
 */
public class PersistedCounter {

	/**
	 * 32768; values run from 0 to 32767.
	 */
	private static final int LIMIT = 1 << 15;

	private final SharedPreferences preferences;
	private final String key;
	private final int saveInterval;

	private int value;
	private int reservedUntil;

	public PersistedCounter(Context context, String store, String key, int saveInterval) {
		this.preferences = context.getSharedPreferences(store, Context.MODE_PRIVATE);
		this.key = key;
		// An interval below 1 is raised to 1, which writes on every increment.
		this.saveInterval = Math.max(1, saveInterval);
		// The modulo keeps a stored value outside the range from breaking the wrap.
		this.value = preferences.getInt(key, 0) % LIMIT;
		reserve();
	}

	public synchronized int getValue() {
		return value;
	}

	public synchronized void increment() {
		value = (value + 1) % LIMIT;
		// With interval 10 and stored 0, 10 is written first; at value 10 20 is written; after a
		// restart at 13 the counter resumes at 20, skipping 13 to 19.
		if (value == reservedUntil) {
			reserve();
		}
	}

	private void reserve() {
		// Wraps like the value: at 32760 with interval 10 the bound is 2, which increment reaches
		// after wrapping through 0.
		reservedUntil = (value + saveInterval) % LIMIT;
		preferences.edit().putInt(key, reservedUntil).commit();
	}
}
