/*
 * Public contract of the MAS client. It covers chained configuration setters, push registration,
 * immediate event sending, and a keyed, optionally grouped local store of events that can be
 * inspected, read, popped or drained by group. It also hands out notification preference
 * fragments, preferences, visual configuration, an event filter, a debugger and an exception
 * handler hook. MASAppStateHelper drives the lazy store by key to keep one pending deactivate
 * event across background periods.
 */
package com.galdaro.mas.android.library.v3;

import android.app.Activity;
import android.content.Context;

import com.galdaro.mas.android.library.v3.debugger.IMASDebugger;
import com.galdaro.mas.android.library.v3.filter.IMASFilter;
import com.galdaro.mas.android.library.v3.model.IMASEvent;
import com.galdaro.mas.android.library.v3.model.MASVisualConfiguration;
import com.galdaro.mas.android.library.v3.notificationpreference.MASPreferences;
import com.galdaro.mas.android.library.v3.notificationpreference.NotificationsFragment;
import com.galdaro.mas.android.library.v3.notificationpreference.NotificationsFragmentSupport;

import java.util.ArrayList;

/**
 * This class expose the methods that the MasClient implements to customize it.
 *
 */
public interface IMASClient {

    /**
     * This method fill the serviceUrl of the client. Is not needed if you do not want to change it.
     * @param serviceUrl Url of the service
     * @return the client
     */
    public IMASClient setServiceUrl(String serviceUrl);

    /**
     * This method sets whether the MasClient runs in sandbox mode.
     * If want to start it in production mode set to false.
     * @param flag true for sandbox mode
     * @return the client
     */
    public IMASClient setSandbox(boolean flag);

    /**
     * This method put the notification token to the MasClient.
     * @param pushToken Notification token
     * @return the client
     */
    public IMASClient setPushToken(String pushToken);
    /**
     * This method registers the client for push notifications.
     * @param context Context
     * @param senderId Sender id
     * @param notificationResourceId Resource id of the notification icon
     * @param activity Activity class to open from a notification
     * @return the client
     */
    public IMASClient registerForPushNotifications(Context context, String senderId, int notificationResourceId, Class<? extends Activity> activity);

    /**
     * Unlike the setters above it returns nothing, so it cannot be chained.
     */
    public void setMASPreferencesSandobox(Context context, String appId, String pushToken);
    
    public void setDebugger(IMASDebugger debugger);
    
    public IMASDebugger getDebugger();
    /**
     * Method to send an event through the MASClient.
     * @param event IMASEvent to send
     */
    public void sendEvent(IMASEvent event);

    public void sendUniqueEvent(IMASEvent event);


    /**
     * This method sent an event to a local storage to be sent later.
     * @param event IMASEvent to send
     * @return Return a custom string as a key for the event.
     */
    public String pushEventLazy(IMASEvent event);

    /**
     * This method sent an event to a local storage to be sent later but replacing any saved event with the same Key
     * @param eventKey Key to identify the event
     * @param event IMASEvent to send
     */
    public void pushEventLazy(String eventKey, IMASEvent event);

    /**
     * This method sent an event to a local storage to be sent later but replacing any saved event with the same Key and Group
     * @param eventKey Key to identify the event
     * @param eventGroup to group the event
     * @param event IMASEvent to send
     */
    public void pushEventLazy(String eventKey, String eventGroup, IMASEvent event);

    /**
     * This method check if in the local storage there is an event with this key.
     * @param eventKey Key to check if exists.
     * @return Returns true if exists and false if not.
     */
    public boolean hasEventLazy(String eventKey);

    /**
     * This method removes the event with a key parameter.
     * @param eventKey Key to search
     * @return returns the event if it has been deleted.
     */
    public IMASEvent popEventLazy(String eventKey);

    /**
     * Reads a stored event by key. MASAppStateHelper calls it only after hasEventLazy returns
     * true, then calls pause, resume or setDate on the result without pushing it back, so it
     * relies on those changes being kept in the store.
     */
    public IMASEvent getEventLazy(String eventKey);

    /**
     * This method allows to select all the events from one group to send them.
     * @param group Group to select and send to the server.
     * @return Arraylist of events to send.
     */
    public ArrayList<IMASEvent> getGroupEventsLazy(String group);

    /**
     * This method returns the events of the group and removes them from the storage
     * and do not return them for the other groups
     * @param group group to select the events.
     * @return returns the events.
     */
    public ArrayList<IMASEvent> popGroupEventsLazy(String group);

    /**
     * This method returns the events which do not belong to a group and removes them
     * BUt do not return the events collected with that group
     * @param group group to select the events to return.
     * @return returns the events.
     */
    public ArrayList<IMASEvent> popDifferentGroupEventsLazy(String group);

    /**
     * This method fill the exception handler to allow the developer to show or management this exceptions in its aplication.
     * @param exceptionHandler Handler for raised exceptions
     */
    public void setExceptionHandler(IMASClient.IExceptionHandler exceptionHandler);

    /**
     * Two overloads exist, with and without a resource id. The Support variants below return
     * NotificationsFragmentSupport instead.
     */
    public NotificationsFragment getNotificationFragment(int resId);

    public NotificationsFragment getNotificationFragment();

    public NotificationsFragmentSupport getNotificationFragmentSupport(int resId);

    public NotificationsFragmentSupport getNotificationFragmentSupport();

    public MASPreferences getMASPreferences();

    public boolean isNotificationEnabled(boolean onNotNow);

    public MASVisualConfiguration getMASVisualConfiguration();

    /**
     * This method returns a Filter model to fill.
     * @return returns a filter model to filter the event.
     */
    public IMASFilter getFilter();

    public void setFilter(IMASFilter filter);

    public void removeFilter();

    /**
     * Callback for exceptions reported by the client, registered through setExceptionHandler.
     */
    public interface IExceptionHandler {
        void onExceptionRaised(Exception exception);
    }
}
