/*
 * Read-only view of one metadata element: its tag name and a map from attribute name to value.
 */
package com.galdaro.mas.android.library.v3.model.metadata;

import java.util.HashMap;

/**
 * One element of an event's metadata XML: its tag name and attributes (see MASMetadataBuilder).
 */
public interface MASMetadataItem {

	String getName();

	HashMap<String, String> getParameters();
}
