package com.galdaro.mas.android.library.v3.model;

/**
 * Look of the library's own screens, returned by IMASClient.getMASVisualConfiguration. This build
 * of the library has nothing to configure, so it carries no settings.
 */
public class MASVisualConfiguration {
}
