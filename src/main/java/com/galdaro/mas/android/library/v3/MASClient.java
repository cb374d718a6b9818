/*
 * Single entry point through which an app records analytics events and handles push and
 * notification preferences. init replaces any previous client, shutting it down first, and the
 * constructor sets up the preference stores, device id, event store and sender thread in that
 * order before hooking lifecycle callbacks. sendEvent and sendUniqueEvent run events through the
 * optional filter, add a position when wanted, and save them for the sender thread, so nothing is
 * sent from the caller's thread. Lazy events live in an insertion-ordered map guarded by its own
 * monitor, and failures go to raise instead of being thrown.
 */
package com.galdaro.mas.android.library.v3;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.galdaro.mas.android.library.utils.AndroidUtils;
import com.galdaro.mas.android.library.utils.PMAppStateUtil;
import com.galdaro.mas.android.library.utils.StandardPreferences;
import com.galdaro.mas.android.library.uuid.PM_UUID;
import com.galdaro.mas.android.library.v3.debugger.IMASDebugger;
import com.galdaro.mas.android.library.v3.filter.IMASFilter;
import com.galdaro.mas.android.library.v3.gcm.GCMIntentService;
import com.galdaro.mas.android.library.v3.model.IMASEvent;
import com.galdaro.mas.android.library.v3.model.MASEvent;
import com.galdaro.mas.android.library.v3.model.MASVisualConfiguration;
import com.galdaro.mas.android.library.v3.notificationpreference.Constant;
import com.galdaro.mas.android.library.v3.notificationpreference.MASPreferences;
import com.galdaro.mas.android.library.v3.notificationpreference.NotificationsFragment;
import com.galdaro.mas.android.library.v3.notificationpreference.NotificationsFragmentSupport;
import com.galdaro.mas.android.library.v3.saver.IMASSaver;
import com.galdaro.mas.android.library.v3.saver.MASSQLiteSaver;
import com.galdaro.mas.android.library.v3.sender.MASSenderThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The library's client. init stores events in an SQLite store, starts the sender thread that
 * posts them one at a time, and tracks the app's foreground and background through
 * PMAppStateUtil and MASAppStateHelper. Lazy events are kept in memory, as the live objects, until
 * they are popped and sent.
 */
public class MASClient implements IMASClient {

	private static final String LOG_TAG = "MASClient";

	/** Event sent with the push token once the device is registered for push. */
	private static final String PARAM_PUSH_TOKEN = "token";
	private static final String PARAM_SANDBOX = "sandbox";
	/**
	 * Passed to MASEvent.newInstance with the device event: the token parameter first, then the
	 * sandbox flag.
	 */
	private static final String[] DEVICE_ORDER = new String[]{PARAM_PUSH_TOKEN, PARAM_SANDBOX};

	/**
	 * volatile because MAS() reads it without the class lock; any thread sees the client the last
	 * init published.
	 */
	private static volatile MASClient instance;

	private final Application application;
	private final String secret;
	private final boolean usePosition;
	/**
	 * volatile because setSandbox and setPushToken may run on different threads.
	 */
	private volatile boolean sandbox;

	private final IMASSaver saver;
	/**
	 * Null when the constructor caught SecurityException; every use checks for null first.
	 */
	private volatile MASSenderThread sender;
	private final PMAppStateUtil appStateUtil;

	/**
	 * Insertion order is kept for the group queries; every access holds this map's monitor.
	 */
	private final Map<String, LazyEvent> lazyEvents = new LinkedHashMap<String, LazyEvent>();

	private volatile IMASFilter filter;
	private volatile IMASDebugger debugger;
	private volatile IExceptionHandler exceptionHandler;
	/**
	 * Guarded by this, via the synchronized getMASPreferences and setMASPreferences.
	 */
	private MASPreferences preferences;
	private final MASVisualConfiguration visualConfiguration = new MASVisualConfiguration();
	private volatile String pushToken;

	/**
	 * The group may be null, which collectLazy treats as a group of its own.
	 */
	private static class LazyEvent {
		final String group;
		final IMASEvent event;

		LazyEvent(String group, IMASEvent event) {
			this.group = group;
			this.event = event;
		}
	}

	/**
	 * Creates the client that MAS() returns from now on.
	 *
	 * @param secret      the app's secret, sent in every events header
	 * @param sandbox     true for sandbox mode (see setSandbox)
	 * @param fakeSend    true to log the messages instead of sending them
	 * @param usePosition true to give events that need a position the last known location, when
	 *                    the app holds a location permission
	 */
	public static synchronized MASClient init(Application application, String secret, boolean sandbox, boolean fakeSend, boolean usePosition) {
		if (instance != null) {
			// Without this the old client's lifecycle callbacks would keep firing and its sender
			// thread keep running beside the new one.
			instance.shutdown();
		}
		instance = new MASClient(application, secret, sandbox, fakeSend, usePosition);
		return instance;
	}

	/**
	 * The client made by the last init; null before init.
	 */
	public static MASClient MAS() {
		return instance;
	}

	private MASClient(Application application, String secret, boolean sandbox, boolean fakeSend, boolean usePosition) {
		this.application = application;
		this.secret = secret;
		this.sandbox = sandbox;
		this.usePosition = usePosition;

		// These come before the sender because it is given PM_UUID.getUUID(), which is null until
		// PM_UUID.init has run.
		StandardPreferences.init(application);
		PM_UUID.init(application);

		saver = new MASSQLiteSaver(application);

		try {
			sender = new MASSenderThread(secret, PM_UUID.getUUID(), saver, application, fakeSend);
			// A daemon thread does not keep the JVM from exiting.
			sender.setDaemon(true);
			sender.start();
		} catch (SecurityException e) {
			// MASNetworkReceiver needs ACCESS_NETWORK_STATE: without it events are stored but
			// not sent.
			sender = null;
			// The client stays usable: events are still saved, and setServiceUrl and shutdown skip
			// the missing sender.
			raise(e);
		}

		appStateUtil = new PMAppStateUtil();
		// The helper gets this client, so foreground and background changes are reported to it.
		appStateUtil.setOnAppChangedListener(new MASAppStateHelper(this));
		application.registerActivityLifecycleCallbacks(appStateUtil);
		application.registerComponentCallbacks(appStateUtil);
	}

	/**
	 * Detaches a client that a new init replaces.
	 */
	private void shutdown() {
		application.unregisterActivityLifecycleCallbacks(appStateUtil);
		application.unregisterComponentCallbacks(appStateUtil);
		if (sender != null) {
			sender.stopIt();
			// interrupt wakes the thread if it is blocked, so it can notice the stop request.
			sender.interrupt();
		}
	}

	@Override
	public IMASClient setServiceUrl(String serviceUrl) {
		if (sender != null) {
			sender.setServiceUrl(serviceUrl);
		}
		return this;
	}

	@Override
	public IMASClient setSandbox(boolean flag) {
		sandbox = flag;
		return this;
	}

	/**
	 * Keeps the token and tells the events server about it (device event, with the sandbox flag).
	 */
	@Override
	public IMASClient setPushToken(String pushToken) {
		this.pushToken = pushToken;
		// The sandbox value is read now, so setSandbox must come before setPushToken to change
		// what is sent.
		IMASEvent device = MASEvent.newInstance(IMASEvent.EventConstants.EVENT_ID_DEVICE, false, DEVICE_ORDER)
				.addExtraParameter(PARAM_PUSH_TOKEN, pushToken)
				.addExtraParameter(PARAM_SANDBOX, sandbox ? "1" : "0");
		// Unique, so an older device event still waiting is dropped and only the latest token goes
		// out.
		sendUniqueEvent(device);
		return this;
	}

	public String getPushToken() {
		return pushToken;
	}

	@Override
	public IMASClient registerForPushNotifications(Context context, String senderId, int notificationResourceId, Class<? extends Activity> activity) {
		// These fields are static and shared by every client: the last call decides the icon and
		// the Activity.
		GCMIntentService.INTENT_CLASS = activity;
		GCMIntentService.ICON_RES_ID = notificationResourceId;
		try {
			GCMRegistrar.register(context, senderId);
		} catch (Exception e) {
			// Registration errors, such as a manifest not set up for GCM, go to raise instead of
			// the caller.
			raise(e);
		}
		return this;
	}

	/**
	 * Uses the notification preferences of another app id (a sandbox build's package) and the
	 * given push token.
	 */
	@Override
	public void setMASPreferencesSandobox(Context context, String appId, String pushToken) {
		// The preferences are replaced first, so later fragments and checks use the given app id.
		setMASPreferences(MASPreferences.init(context, Constant.MAS_SURVEYS_URL, appId));
		setPushToken(pushToken);
	}

	@Override
	public void setDebugger(IMASDebugger debugger) {
		this.debugger = debugger;
	}

	@Override
	public IMASDebugger getDebugger() {
		return debugger;
	}

	/**
	 * Stores the event for the sender, unless the filter discards it.
	 */
	@Override
	public void sendEvent(IMASEvent event) {
		store(event, false);
	}

	/**
	 * Like sendEvent, but first drops any stored event with the same id that is still waiting, so
	 * only the latest one is sent.
	 */
	@Override
	public void sendUniqueEvent(IMASEvent event) {
		store(event, true);
	}

	private void store(IMASEvent event, boolean unique) {
		try {
			// Read once into a local, so a setFilter or removeFilter on another thread cannot
			// change the filter between the null check and isValid.
			IMASFilter currentFilter = filter;
			if (currentFilter != null && !currentFilter.isValid(event)) {
				return;
			}
			// Any other IMASEvent implementation throws ClassCastException here; the catch passes
			// it to raise and the event is dropped.
			MASEvent masEvent = (MASEvent) event;
			// A position the caller already set is never overwritten.
			if (usePosition && masEvent.needPosition() && masEvent.getPosition() == null) {
				masEvent.setPosition(lastKnownPosition());
			}
			if (unique) {
				// Deleting before saving keeps the new event itself from being removed.
				saver.deleteEvents(masEvent.getEventId());
			}
			saver.saveEvent(masEvent);
		} catch (Exception e) {
			raise(e);
		}
	}

	/**
	 * The newest last known location of any provider, in KEY_POSITION_FORMAT; null without a
	 * location permission or a location.
	 */
	private String lastKnownPosition() {
		// Either location permission is enough; getLastKnownLocation returns what the granted one
		// allows.
		if (!AndroidUtils.hasPermission(application, Manifest.permission.ACCESS_FINE_LOCATION)
				&& !AndroidUtils.hasPermission(application, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			return null;
		}
		LocationManager manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		// Only enabled providers count; with fixes at times 1000 and 2000 ms, the one at 2000 is
		// chosen.
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best == null ? null
				: String.format(Locale.US, IMASEvent.EventConstants.KEY_POSITION_FORMAT, best.getLatitude(), best.getLongitude());
	}

	@Override
	public String pushEventLazy(IMASEvent event) {
		// The random key is the caller's only handle for popping this event later.
		String key = UUID.randomUUID().toString();
		pushEventLazy(key, null, event);
		return key;
	}

	@Override
	public void pushEventLazy(String eventKey, IMASEvent event) {
		pushEventLazy(eventKey, null, event);
	}

	@Override
	public void pushEventLazy(String eventKey, String eventGroup, IMASEvent event) {
		synchronized (lazyEvents) {
			// LinkedHashMap keeps a replaced key in its old place; removing first moves a
			// re-pushed event to the end of the order.
			lazyEvents.remove(eventKey);
			lazyEvents.put(eventKey, new LazyEvent(eventGroup, event));
		}
	}

	@Override
	public boolean hasEventLazy(String eventKey) {
		synchronized (lazyEvents) {
			return lazyEvents.containsKey(eventKey);
		}
	}

	@Override
	public IMASEvent popEventLazy(String eventKey) {
		synchronized (lazyEvents) {
			LazyEvent lazy = lazyEvents.remove(eventKey);
			// An unknown key gives null, and the map is left as it was.
			return lazy == null ? null : lazy.event;
		}
	}

	@Override
	public IMASEvent getEventLazy(String eventKey) {
		synchronized (lazyEvents) {
			LazyEvent lazy = lazyEvents.get(eventKey);
			return lazy == null ? null : lazy.event;
		}
	}

	@Override
	public ArrayList<IMASEvent> getGroupEventsLazy(String group) {
		return collectLazy(group, true, false);
	}

	@Override
	public ArrayList<IMASEvent> popGroupEventsLazy(String group) {
		return collectLazy(group, true, true);
	}

	@Override
	public ArrayList<IMASEvent> popDifferentGroupEventsLazy(String group) {
		return collectLazy(group, false, true);
	}

	/**
	 * The lazy events whose group is (inGroup) or is not (!inGroup) the given one, in the order
	 * they were pushed; removed from the store when remove is set.
	 */
	private ArrayList<IMASEvent> collectLazy(String group, boolean inGroup, boolean remove) {
		ArrayList<IMASEvent> result = new ArrayList<IMASEvent>();
		synchronized (lazyEvents) {
			Iterator<LazyEvent> iterator = lazyEvents.values().iterator();
			while (iterator.hasNext()) {
				LazyEvent lazy = iterator.next();
				// A null group matches only events pushed without a group; a named group never
				// matches them.
				boolean sameGroup = group == null ? lazy.group == null : group.equals(lazy.group);
				if (sameGroup == inGroup) {
					// With A(g1), B(no group), C(g1) pushed, popGroupEventsLazy("g1") gives [A, C]
					// and popDifferentGroupEventsLazy("g1") then gives [B].
					result.add(lazy.event);
					if (remove) {
						// Removing through the iterator is what keeps the loop from throwing
						// ConcurrentModificationException.
						iterator.remove();
					}
				}
			}
		}
		return result;
	}

	@Override
	public void setExceptionHandler(IExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}

	private void raise(Exception exception) {
		// Read once into a local, so a handler set concurrently cannot turn null between the check
		// and the call.
		IExceptionHandler handler = exceptionHandler;
		if (handler != null) {
			handler.onExceptionRaised(exception);
		} else {
			Log.e(LOG_TAG, "MAS library error", exception);
		}
	}

	@Override
	public NotificationsFragment getNotificationFragment(int resId) {
		// Each fragment getter goes through getMASPreferences, so it creates the preferences on
		// first use.
		return getMASPreferences().newFragmentInstance(resId);
	}

	@Override
	public NotificationsFragment getNotificationFragment() {
		return getMASPreferences().newFragmentInstance();
	}

	@Override
	public NotificationsFragmentSupport getNotificationFragmentSupport(int resId) {
		return getMASPreferences().newSupportFragmentInstance(resId);
	}

	@Override
	public NotificationsFragmentSupport getNotificationFragmentSupport() {
		return getMASPreferences().newSupportFragmentInstance();
	}

	/**
	 * The notification preferences, made on first use against the server in Constant unless
	 * setMASPreferences gave others.
	 */
	@Override
	public synchronized MASPreferences getMASPreferences() {
		if (preferences == null) {
			// Made under the instance lock, so concurrent first calls share one instance.
			preferences = MASPreferences.init(application);
		}
		return preferences;
	}

	/**
	 * Replaces the notification preferences, e.g. with MASPreferences.init(context, url, package)
	 * for another preferences server.
	 */
	public synchronized void setMASPreferences(MASPreferences preferences) {
		this.preferences = preferences;
	}

	/**
	 * With onNotNow the preferences server is asked (network: not on the main thread); otherwise
	 * the last answer is used.
	 */
	@Override
	public boolean isNotificationEnabled(boolean onNotNow) {
		return getMASPreferences().isNotificationEnabled(onNotNow);
	}

	@Override
	public MASVisualConfiguration getMASVisualConfiguration() {
		return visualConfiguration;
	}

	@Override
	public IMASFilter getFilter() {
		return filter;
	}

	@Override
	public void setFilter(IMASFilter filter) {
		// Applies only to events stored from now on; events already saved are sent as they are.
		this.filter = filter;
	}

	@Override
	public void removeFilter() {
		filter = null;
	}
}
