/*
 * Defines the numeric ids of the app's analytics events and, for each logged event, its field keys
 * and the order in which those fields are written.
 */
package com.belrarix.newsApp.metric;

/**
 * 
 * Log fields definition and order.
 * 
 *
 */
public interface IMAS {
	
	/**
	 * Event definition for the App
	 */
	public enum EVENT_TYPE {
		/**
		 * getValue exposes these ids to the analytics filter and debugger, e.g. APP_ACTIVATE is 2
		 * and MAS_ARTICLE is 101.
		 */
		APP_ACTIVATE(2),
		APP_DEACTIVATE(3),
		MAS_SYNCHRONIZATION(100),
		MAS_ARTICLE(101);
		
		private final int value;
		
		EVENT_TYPE(int newValue) {
			value = newValue;
		}
		
		public int getValue() {
			return value;
		}
	}
	
	public interface MAS_ACTIVATE {
		public static final String fromNotification = "fromNot";
		public static final String[] order = new String[] {fromNotification};
	}

	public interface MAS_DEACTIVATE {
		public static final String fromNotification = "fromNot";
		
		/**
		 * The order begins with the literal key timespan, which has no named constant here,
		 * followed by the notification flag.
		 */
		public static final String[] order = new String[] {"timespan", fromNotification};
		public static final String unique = ";*appDeactivate*" + ";";
	}

	public interface MAS_SYNCRHONIZATION {
		public static final String channelID = "channelID";
		
		public static final String[] order = new String[] {channelID};
	}
	

	public interface MAS_ARTICLE {
		public static final String artID = "artID";
		public static final String channelID = "channelID";
		public static final String categorize = "categorize";

		/**
		 * Article fields are ordered timespan, channelID, artID, categorize.
		 */
		public static final String[] order = new String[] { "timespan", channelID, artID, categorize };
		public final static String unique = ";*article*" + ";";
	}
}
