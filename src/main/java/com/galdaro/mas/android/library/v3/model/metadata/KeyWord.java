/*
 * Holds the same item and group entry as Categorization, but it is written as a KeyWord element,
 * with only the non-null values as attributes.
 */
package com.galdaro.mas.android.library.v3.model.metadata;

import java.util.HashMap;

public class KeyWord implements MASMetadataItem{

	private static final String NAME = "KeyWord";

	String item;
	String group;
	
	
	/**
	 * Takes group first and then item, the reverse of the order in Categorization's constructor.
	 */
	public KeyWord(String group, String item) {
		this.item = item;
		this.group = group;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public HashMap<String, String> getParameters(){
		HashMap<String, String> res = new HashMap<String, String>();

		if (item!=null)
			res.put("item", item);
		if (group!=null)
			res.put("group", group);
		return res;
	}
	
}
