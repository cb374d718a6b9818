/*
 * Robolectric tests of the notification preferences screen against local events and preferences
 * servers, which @Before starts on free ports and @After stops. openPreferences builds the screen
 * and polls until its check boxes exist, and checkBoxes and checked read the current choice from
 * the view tree. The first test reaches the screen from the side menu, unchecks a group and checks
 * both the stored shared preference and the event the events server received. The other tests stop
 * the preferences server to check what the screen and MASClient fall back to.
 */
package com.belrarix.newsApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.belrarix.newsApp.activity.NotificationPreferencesActivity;
import com.belrarix.newsApp.activity.newsAppActivity;
import com.belrarix.newsApp.lateralMenu.LateralMenuItem;
import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.notificationpreference.MASPreferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.EventsServer;
import stubserver.PreferencesServer;

/**
 * Notification preferences: the side menu's row, the groups of the preferences server and the
 * saved choice (MAS event 21).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledNewsApp.class)
public class NotificationPreferencesTest {

    /**
     * The Robolectric application of the current test; it is also the context for the shared
     * preferences and MAS preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer preferences;
    private HttpServer events;

    @Before
    public void pointClientAtServers() {
        // Port 0 lets the server pick a free port, which is then read back to build the client's
        // URLs.
        events = EventsServer.start(0);
        // Drops messages kept from earlier tests, so report only sees this test's events.
        EventsServer.clearMessages();
        MASClient.MAS().setServiceUrl("http://127.0.0.1:" + events.getAddress().getPort() + EventsServer.PATH);
        preferences = PreferencesServer.start(0);
        // The preferences client is rebuilt for each test, because its URL depends on that test's
        // server port.
        MASClient.MAS().setMASPreferences(MASPreferences.init(app, "http://127.0.0.1:" + preferences.getAddress().getPort() + "/APPPREFS", app.getPackageName()));
    }

    @After
    public void stopServers() {
        events.stop(0);
        preferences.stop(0);
    }

    /** Idles the main looper until the condition holds (background tasks post their results there). */
    private static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 seconds. The final assertTrue calls the condition once more, so a
        // timeout fails without a message.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static List<CheckBox> checkBoxes(View view) {
        List<CheckBox> result = new ArrayList<CheckBox>();
        // A CheckBox is taken as a leaf; other groups are searched depth-first, so boxes come back
        // in on-screen order.
        if (view instanceof CheckBox) {
            result.add((CheckBox) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(checkBoxes(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }

    private static List<String> checked(List<CheckBox> boxes) {
        List<String> names = new ArrayList<String>();
        for (CheckBox box : boxes) {
            if (box.isChecked()) {
                names.add(box.getText().toString());
            }
        }
        return names;
    }

    /** Opens the preferences screen and waits for its check boxes. */
    private static ActivityController<NotificationPreferencesActivity> openPreferences(Intent intent) throws Exception {
        final ActivityController<NotificationPreferencesActivity> controller = Robolectric.buildActivity(NotificationPreferencesActivity.class, intent).setup();
        // The groups arrive in the background, so the screen is only ready once at least one check
        // box is in the window.
        idleUntil(() -> !checkBoxes(controller.get().getWindow().getDecorView()).isEmpty());
        return controller;
    }

    @Test
    public void theMenuRowListsTheServersGroupsAndSavingStoresTheChoice() throws Exception {
        final Activity main = Robolectric.buildActivity(newsAppActivity.class).setup().get();
        final String rowName = main.getString(R.string.lateral_menu_notifications_item_name);
        final ListView menu = (ListView) main.findViewById(R.id.menu_lateral_listview);
        // The menu fills in after setup, so the test polls until the row exists before clicking
        // it.
        idleUntil(() -> position(menu, rowName) >= 0);
        int row = position(menu, rowName);
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);

        // The click only records the started intent; the test then builds the preferences screen
        // itself from that intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationPreferencesActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<NotificationPreferencesActivity> screen = openPreferences(started);
        List<CheckBox> boxes = checkBoxes(screen.get().getWindow().getDecorView());
        // Never seen before: all checked.
        assertEquals(Arrays.asList("Breaking news", "Daily summary", "Match results"), checked(boxes));

        // Unchecks the second box, Daily summary, leaving the first and third groups chosen.
        boxes.get(1).setChecked(false);
        // Pausing the screen is what saves the choice, both to shared preferences and as an event
        // sent to the events server.
        screen.pause();

        assertEquals("101/201/", app.getSharedPreferences("galdaro", Context.MODE_PRIVATE).getString("pushNotification", null));
        idleUntil(() -> report() != null);
        // The event's values are compared as a list, with the group ids joined by commas, unlike
        // the slash-ended string stored locally.
        assertEquals(Arrays.asList("7", "101,201"), Arrays.asList(EventsServer.values(report())));
    }

    /** The MAS event 21 (notification preferences) received by the events server; null if none. */
    private static String report() {
        // Returns the first event 21 in the order the server received them.
        for (String message : EventsServer.getMessages()) {
            if (EventsServer.eventId(message) == 21) {
                return message;
            }
        }
        return null;
    }

    private static int position(ListView menu, String name) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            if (item instanceof LateralMenuItem && name.equals(((LateralMenuItem) item).getName())) {
                return i;
            }
        }
        // Returns -1 instead of throwing, so idleUntil can keep polling until the row appears.
        return -1;
    }

    @Test
    public void offlineThePreferencesComeFromTheCachedFile() throws Exception {
        Intent intent = new Intent(app, NotificationPreferencesActivity.class);
        // The first visit loads the groups from the running server, which fills the cache the
        // second visit reads.
        openPreferences(intent).pause().stop().destroy();

        preferences.stop(0);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the server stopped, the screen can only get the groups from
        // the cache.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        List<CheckBox> boxes = checkBoxes(openPreferences(intent).get().getWindow().getDecorView());
        assertEquals(Arrays.asList("Breaking news", "Daily summary", "Match results"), checked(boxes));
    }

    @Test
    public void aFailedSurveyRequestWhileConnectedShowsTheSavedChoiceFromTheCache() throws Exception {
        Intent intent = new Intent(app, NotificationPreferencesActivity.class);
        ActivityController<NotificationPreferencesActivity> screen = openPreferences(intent);
        // Unchecks the second group, and destroying the screen saves that choice before the server
        // goes away.
        checkBoxes(screen.get().getWindow().getDecorView()).get(1).setChecked(false);
        screen.pause().stop().destroy();

        preferences.stop(0);
        // The network is still up here, so the request is made and fails; the saved choice comes
        // back with Daily summary unchecked.
        List<CheckBox> boxes = checkBoxes(openPreferences(intent).get().getWindow().getDecorView());
        assertEquals(Arrays.asList("Breaking news", "Match results"), checked(boxes));
    }

    @Test
    public void aFailedSurveyRequestKeepsNotificationsEnabled() {
        assertTrue(MASClient.MAS().isNotificationEnabled(true));
        preferences.stop(0);
        // Its result is ignored: this call only runs the request against the stopped server.
        MASClient.MAS().isNotificationEnabled(true);
        assertTrue(MASClient.MAS().isNotificationEnabled(false));
    }
}
