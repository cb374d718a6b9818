/*
 * Times content reading through lazy events kept in the MAS client, and sends one-shot events for
 * URLs and shares. Sections and articles are each kept under a key built from a prefix and their
 * name or id. Sections also share the group KEY_GROUP_READSECTION, so starting another section or
 * a new session pops the whole group and sends each event through sendTimed. Articles belong to no
 * group and leave the client only through sendReadArticle; stop, pause and resume calls leave
 * events in place. Every method works on the shared MASClient.MAS() instance.
 */
package com.galdaro.mas.android.library.v3;

import com.galdaro.mas.android.library.v3.model.IMASEvent;
import com.galdaro.mas.android.library.v3.model.MASEvent;

import java.util.HashMap;

/**
 * Static helpers for the content events: read section (29), read article (7), read URL (28) and
 * share (26). Timed events (sections, articles) are kept as lazy events in the client while they
 * run, and sent with their timespan when they end. Apps extend this class to add their own
 * helpers.
 */
public class MASClientHelper implements IMASEvent.EventConstants, IMASEvent.EventStackId, IMASEvent.ParamNames {

	/**
	 * Protected so that apps can subclass it; every method is static, so no instance is ever
	 * needed.
	 */
	protected MASClientHelper() {
	}

	/**
	 * Ends the section being read (sent with its reading time) and starts timing sectionName. The
	 * section already being read is left running.
	 */
	public static void startReadSection(String sectionName, HashMap<String, Object> params) {
		IMASClient client = MASClient.MAS();
		String key = sectionKey(sectionName);
		// The same section already timed makes this a no-op and its new params are ignored; e.g.
		// while "news" runs, startReadSection("news") does nothing, but startReadSection("sport")
		// sends "news" and starts timing "sport".
		if (client.hasEventLazy(key)) {
			return;
		}
		// The old sections are sent before the new one starts, so their timespans do not overlap
		// the new one.
		for (IMASEvent previous : client.popGroupEventsLazy(KEY_GROUP_READSECTION)) {
			sendTimed(previous);
		}
		IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_SECTIONS, false, IMASEvent.ParamOrders.READ_SECTIONS_ORDER);
		event.addExtraParameters(params);
		// SECTION is added after params, so sectionName is the value written last.
		event.addExtraParameter(SECTION, sectionName);
		event.start();
		// Kept under sectionKey so that hasEventLazy finds it again, and in the section group so
		// that the next start pops it.
		client.pushEventLazy(key, KEY_GROUP_READSECTION, event);
	}

	/**
	 * At a new session: sends the sections read in the last one and starts timing them again.
	 */
	public static void startNewReadSection() {
		IMASClient client = MASClient.MAS();
		for (IMASEvent previous : client.popGroupEventsLazy(KEY_GROUP_READSECTION)) {
			// copied before finish, so the new one has no timespan yet
			IMASEvent next = previous.copy();
			sendTimed(previous);
			next.start();
			// The key is rebuilt from the copied SECTION parameter, so it matches what
			// startReadSection would build for the same name.
			client.pushEventLazy(sectionKey(((MASEvent) next).getExtraParameter(SECTION)), KEY_GROUP_READSECTION, next);
		}
	}

	/**
	 * Resumes every section in the group without removing any; it is the counterpart of
	 * pauseGroupEvents(KEY_GROUP_READSECTION).
	 */
	public static void resumeReadSection() {
		for (IMASEvent event : MASClient.MAS().getGroupEventsLazy(KEY_GROUP_READSECTION)) {
			event.resume();
		}
	}

	/**
	 * Works for any group name; the events use get rather than pop, so they stay kept and can be
	 * resumed.
	 */
	public static void pauseGroupEvents(String group) {
		for (IMASEvent event : MASClient.MAS().getGroupEventsLazy(group)) {
			event.pause();
		}
	}

	/**
	 * Starts timing the article. When it is already kept (shown again, or the same page reporting
	 * twice) it only runs on, counted once.
	 */
	public static void startReadArticle(String articleId, HashMap<String, Object> params) {
		IMASClient client = MASClient.MAS();
		// get rather than pop, so the article stays kept for stopReadArticle and sendReadArticle.
		IMASEvent current = client.getEventLazy(articleKey(articleId));
		if (current != null) {
			// pause then resume leaves exactly one user running, whether it was running or paused
			current.pause();
			current.resume();
			return;
		}
		IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_ARTICLE, false, IMASEvent.ParamOrders.READ_ARTICLE_ORDER);
		event.addExtraParameters(params);
		event.addExtraParameter(ART_ID, articleId);
		event.start();
		// Pushed without a group, so popping the section group never ends an article.
		client.pushEventLazy(articleKey(articleId), event);
	}

	/**
	 * Pauses the article's timing; it is kept, to go on with startReadArticle or end with
	 * sendReadArticle.
	 */
	public static void stopReadArticle(String articleId) {
		// An id with no kept article does nothing.
		IMASEvent event = MASClient.MAS().getEventLazy(articleKey(articleId));
		if (event != null) {
			event.pause();
		}
	}

	/**
	 * Ends the article's reading and sends it with its reading time.
	 */
	public static void sendReadArticle(String articleId) {
		// pop removes the event, so a second send for the same id sends nothing and a later
		// startReadArticle starts fresh timing.
		IMASEvent event = MASClient.MAS().popEventLazy(articleKey(articleId));
		if (event != null) {
			sendTimed(event);
		}
	}

	/**
	 * Not timed and never kept: the event is sent at once.
	 */
	public static void sendReadUrl(String url, HashMap<String, Object> params) {
		IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_URL, false, IMASEvent.ParamOrders.READ_URL_ORDER);
		event.addExtraParameters(params);
		event.addExtraParameter(URL, url);
		MASClient.MAS().sendEvent(event);
	}

	public static void sendShare(String articleId, HashMap<String, Object> params) {
		IMASEvent event = MASEvent.newInstance(EVENT_ID_SHARE, false, IMASEvent.ParamOrders.SHARE_ORDER);
		event.addExtraParameters(params);
		event.addExtraParameter(ART_ID, articleId);
		MASClient.MAS().sendEvent(event);
	}

	/**
	 * Stops the clock (if running), writes the timespan and sends the event.
	 */
	private static void sendTimed(IMASEvent event) {
		event.pause();
		// The event sent is the one returned by finish, which carries the timespan.
		MASClient.MAS().sendEvent(event.finish());
	}

	/**
	 * The prefix keeps section keys apart from article keys: a section and an article both named
	 * "x" get different keys.
	 */
	private static String sectionKey(String sectionName) {
		return KEY_GROUP_READSECTION + "/" + sectionName;
	}

	private static String articleKey(String articleId) {
		return KEY_READ_ARTICLE + "/" + articleId;
	}
}
