/*
 * Collects metadata items in call order and turns them into one XML string. Each item becomes an
 * element named by getName, with its getParameters entries as attributes, and all of them sit
 * inside a Metadata root.
 */
package com.galdaro.mas.android.library.v3.model.metadata;

import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class MASMetadataBuilder {
	
	ArrayList<MASMetadataItem> metadataItems = new ArrayList<>();
	
	public MASMetadataBuilder addItem(MASMetadataItem item){
		metadataItems.add(item);
		
		return this;
	}

	public MASMetadataBuilder addItems(ArrayList<MASMetadataItem> items) {
		metadataItems.addAll(items);
		
		return this;
	}
	
	
	public MASMetadata build(){
		// Passes the builder's own list, so items added to the builder after build also appear in
		// the built object.
		return new MASMetadata(metadataItems);
	}
	
	
	public static class MASMetadata {
		
		ArrayList<MASMetadataItem> mItems;
		
		private MASMetadata(ArrayList<MASMetadataItem> items){
			this.mItems = items;
		}
		
		public String getXMLString(){
			
			String res = "";
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			
			try {
				// No startDocument call is made, so the output has no XML declaration. Any
				// exception leaves the result as an empty string.
				serializer.setOutput(writer);
				serializer.startTag("", "Metadata");
				for (MASMetadataItem item: mItems){
					serializer.startTag("", item.getName());
					for (Map.Entry<String, String> entry : item.getParameters().entrySet()) {
					    serializer.attribute("", entry.getKey(), entry.getValue());
					}
					serializer.endTag("", item.getName());
				}
				serializer.endTag("", "Metadata");
				serializer.endDocument();
				
				res = writer.toString();
				
			} catch (Exception e){				
				e.printStackTrace();
			}
			
			return res;
		}
		
	}

}
