/*
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.belrarix.newsApp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.etype.stmarynow.android.rssviewer.permission.C2D_MESSAGE";
    }
}
