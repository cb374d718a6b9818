/*
 * Holds an item and group pair as one metadata entry. getParameters puts only the non-null values
 * into a fresh map, and MASMetadataBuilder writes that map as attributes of a Categorization
 * element.
 */
package com.galdaro.mas.android.library.v3.model.metadata;

import java.util.HashMap;

public class Categorization implements MASMetadataItem{

	private static final String NAME = "Categorization";

	String item;
	String group;
	
	
	public Categorization(String item, String group) {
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
