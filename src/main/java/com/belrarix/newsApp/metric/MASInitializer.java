/*
 * Sets up the MAS analytics client at application start. init reads the push secret from the
 * option config and initialises the client. It then installs an event filter and an exception
 * handler on the shared MASClient.MAS() instance. It registers for push notifications only when a
 * sender id is configured. initDebugger stands apart and init does not call it, so readable debug
 * event names are attached only when a caller invokes it.
 */
package com.belrarix.newsApp.metric;

import android.app.Application;

import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.MAS.RSSMASHelper;
import com.belrarix.newsApp.R;
import com.belrarix.newsApp.activity.newsAppActivity;
import com.galdaro.mas.android.library.v3.IMASClient;
import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.debugger.IMASDebugger;
import com.galdaro.mas.android.library.v3.debugger.MASDebugger;
import com.galdaro.mas.android.library.v3.filter.IMASFilter;
import com.galdaro.mas.android.library.v3.filter.MASFilter;
import com.galdaro.mas.android.library.v3.filter.rule.MASRuleNeverValid;
import com.galdaro.mas.android.library.v3.model.IMASEvent;

public class MASInitializer {
	
	/**
	 * @brief Initialize MAS Analytics for the application.
	 * @param RSSApplication Reference to this application.
	 */
	public static void init(Application RSSApplication) {
		
		String PushSecretProperty = ConfigManager.getString(ConfigManager.CONFIG_TYPE.OPTION, "PushSecret");

		// Runs before initFilter and initExceptionHandler, which both configure the instance
		// returned by MASClient.MAS().
		MASClient.init(RSSApplication, PushSecretProperty, false, false, true);

		initFilter();
		initExceptionHandler();
		
		String nGCMSenderId = ConfigManager.getString(ConfigManager.CONFIG_TYPE.OPTION, "Push Sender Id");
		// An empty sender id skips push registration; otherwise the app icon and newsAppActivity
		// are passed along with it.
		if (nGCMSenderId.length() > 0) {				
			// to enable the push notifications
			MASClient.MAS().registerForPushNotifications(RSSApplication, nGCMSenderId, R.drawable.app_icon, newsAppActivity.class);
		}
	}
	
	private static void initExceptionHandler() {
		MASClient.MAS().setExceptionHandler(new IMASClient.IExceptionHandler() {
			
			@Override
			public void onExceptionRaised(Exception exception) {
				// Exceptions raised by the MAS library are ignored
			}
		});
	}
	
	/**
	 * Initiate the MAS Lib Debugger
	 */
	public static void initDebugger() {

		IMASDebugger debugger = MASDebugger.createDebugger();
		debugger.setLogType(IMASDebugger.EVENT_LOG_TYPE.NORMAL);
		// Names are keyed by numeric event id, so the debugger log shows APP_ACTIVATE instead of
		// 2; ids from the library and from RSSMASHelper are labelled the same way.
		debugger.setEventName(IMAS.EVENT_TYPE.APP_ACTIVATE.getValue(), "APP_ACTIVATE");
		debugger.setEventName(IMAS.EVENT_TYPE.APP_DEACTIVATE.getValue(), "APP_DEACTIVATE");
		debugger.setEventName(IMASEvent.EventConstants.EVENT_ID_READ_ARTICLE, "READ_ARTICLE");
		debugger.setEventName(IMASEvent.EventConstants.EVENT_ID_READ_SECTIONS, "READ_SECTIONS");
		debugger.setEventName(IMASEvent.EventConstants.EVENT_ID_SHARE, "SHARE");
		debugger.setEventName(IMASEvent.EventConstants.EVENT_ID_READ_URL, "READ_URL");
		debugger.setEventName(IMASEvent.EventConstants.EVENT_ID_CATEGORIZE, "CATEGORIZE");
		debugger.setEventName(RSSMASHelper.EVENT_RSS_UPDATE, "RSS_UPDATE");
		
		MASClient.MAS().setDebugger(debugger);
	}
	
	public static void initFilter() {
		IMASFilter filter = MASFilter.createFilter();
		// Article (101) and synchronization (100) events get the discardAlways rule, so the filter
		// drops those ids.
		filter.addRuleForEventId(IMAS.EVENT_TYPE.MAS_ARTICLE.getValue(), MASRuleNeverValid.discardAlways());
		filter.addRuleForEventId(IMAS.EVENT_TYPE.MAS_SYNCHRONIZATION.getValue(), MASRuleNeverValid.discardAlways());
		
		MASClient.MAS().setFilter(filter);
	}
}
