package com.belrarix.newsApp.utils;

/**
 * Mutable holder with chained setters. Until set, mType is null and mChannelId is 0.
 */
public class UpdateToken {
	public enum TYPE_UPDATES {
		SYNCHRONIZATION, // synchronization
		FAVORITE, // favorites filter
		DELETE // delete changed
	}
	
	public TYPE_UPDATES mType;
	public int mChannelId;
	
	/**
	 * Method to generate a new UpdateToken object.
	 */
	public static UpdateToken newInstance() {
		return new UpdateToken();
	}
	
	/**
	 * Method to set the update type.
	 */
	public UpdateToken setType(TYPE_UPDATES type) {
		mType = type;
		return this;
	}
	
	/**
	 * Method to set the updated channelId
	 */
	public UpdateToken setChannelId(int channelId) {
		mChannelId = channelId;
		return this;
	}
}
