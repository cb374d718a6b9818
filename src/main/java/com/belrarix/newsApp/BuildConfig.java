package com.belrarix.newsApp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.etype.stmarynow.android.rssviewer";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "StMaryNow";
    public static final boolean SEND_CRASH_REPORTS = true;
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "4.1.0.03181135";
}
