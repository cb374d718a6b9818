/*
 * Holds a fixed version string and enables logging only in debug builds.
 */
package com.belrarix.newsApp;

public class Config {

	public static final String PM_Version = "4.1.0.03181135";
	public static final boolean Log_enabled = BuildConfig.DEBUG;
}
