/*
 * Sleep helper for background loops that do not want to handle InterruptedException.
 */
package com.galdaro.mas.android.library.utils;

/**
 * Thread helpers for the library's background work.
 */
public class ThreadUtils {

	/**
	 * Sleeps for the given milliseconds. An interrupt only ends the sleep early: it is swallowed,
	 * so callers keep their own loop and stop flag.
	 */
	public static void silentSleep(long millis) {
		try {
			// The interrupt flag stays cleared after the catch, so later blocking calls will not
			// see the interrupt.
			Thread.sleep(millis);
		} catch (InterruptedException ignored) {
		}
	}
}
