/*
 * Receives Urban Airship push events, logs them, and saves the school and service ids of the
 * latest push in private SharedPreferences named PREFS_NAME. A received push also calls every
 * registered static listener. An opened notification saves the same values but calls no listener.
 * pullNotification reads the saved ids and clears the flag, so each saved push is handed out once.
 * hasNotification and getPushSchool read the same values without clearing anything.
 */
package com.welvirex.governorphilipkingps.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;

import java.util.ArrayList;

public class IntentReceiver extends BaseIntentReceiver
{

    private static final String TAG = "IntentReceiver";
    public static final String PREFS_NAME = "IntentReceiverPref";

    /**
     * Both lists are static, so they are shared by all receiver instances in the process. The
     * getter returns the list itself, so callers can change it.
     */
    private static ArrayList<PushMessage> pushMessages = new ArrayList<PushMessage>();
    /**
     * Listeners stay registered across receiver instances until emptyCurrentListeners clears them;
     * adding the same listener twice makes it fire twice.
     */
    private static ArrayList<IntentReceiverListener> intentReceiverListeners = new ArrayList<IntentReceiverListener>();

    public static ArrayList<PushMessage> getPushMessages()
    {
        return pushMessages;
    }

    private static void fireEventPushRecieved()
    {
        for (IntentReceiverListener listener : intentReceiverListeners)
        {
            listener.onPushReceived();
        }
    }

    public static void addIntentReceiverListener(IntentReceiverListener listener)
    {
        intentReceiverListeners.add(listener);
    }

    public static void emptyCurrentListeners()
    {
        intentReceiverListeners.clear();
    }
    public static void emptyCurrentPushMessages()
    {
        pushMessages.clear();
    }

    public interface IntentReceiverListener
    {
        public void onPushReceived();
    }

    @Override
    protected void onChannelRegistrationSucceeded(Context context, String channelId)
    {
        Log.i(TAG, "Channel registration updated. Channel Id:" + channelId + ".");
    }

    @Override
    protected void onChannelRegistrationFailed(Context context)
    {
        Log.i(TAG, "Channel registration failed.");
    }

    @Override
    protected void onPushReceived(Context context, PushMessage message, int notificationId)
    {
        Log.i(TAG, "Received push notification. Alert: "
                + message.getAlert() + ". Notification ID: " + notificationId);

        Bundle bundle = message.getPushBundle();

        // The push payload carries the service id under "id" and the school id under "school",
        // both as strings. Android treats putString with a null value as a removal of that key, so
        // a missing field makes later reads fall back to their defaults.
        String sid = bundle.getString("id");
        String schoolid = bundle.getString("school");

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("hasNotification", true);
        editor.putString("schoolid", schoolid);
        editor.putString("serviceid", sid);
        // commit writes synchronously, so the values are on disk before the listeners run and can
        // call pullNotification.
        editor.commit();

        fireEventPushRecieved();
    }

    public static boolean hasNotification(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return preferences.getBoolean("hasNotification", false);
    }

    public static int getPushSchool(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // With no saved school the default "5" gives 5. A non-numeric saved value makes
        // Integer.parseInt throw NumberFormatException.
        String schoolid = preferences.getString("schoolid","5");

        return Integer.parseInt(schoolid);
    }

    public static WelvirexPushNotification pullNotification(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        WelvirexPushNotification notification;

        boolean hasNotification = preferences.getBoolean("hasNotification", false);

        // When the flag is false, null is returned and the saved ids are left as they are.
        if (hasNotification == true)
        {
            String schoolid = preferences.getString("schoolid","5");
            String serviceid = preferences.getString("serviceid","0");

            // Missing values fall back to school 5 and service 0. A saved non-numeric string
            // throws here, before the flag is cleared.
            int schoolid_parsed = Integer.parseInt(schoolid);
            int serviceid_parsed = Integer.parseInt(serviceid);

            notification = new WelvirexPushNotification();
            notification.schoolid = schoolid_parsed;
            notification.sid = serviceid_parsed;

            SharedPreferences.Editor editor = preferences.edit();
            // Only the flag is reset, so the ids stay saved and getPushSchool still returns the
            // last school.
            editor.putBoolean("hasNotification", false);
            editor.commit();
        }
        else
        {
            notification = null;
        }

        return notification;
    }

    @Override
    protected void onBackgroundPushReceived(Context context, PushMessage message)
    {
        Log.i(TAG, "Received background push message: " + message);
    }

    @Override
    protected boolean onNotificationOpened(Context context, PushMessage message, int notificationId)
    {
        Log.i(TAG, "User clicked notification. Alert: " + message.getAlert());

        Bundle bundle = message.getPushBundle();

        String sid = bundle.getString("id");
        String schoolid = bundle.getString("school");

        // Saves the same three values as onPushReceived but does not call fireEventPushRecieved,
        // so the data waits for a later pullNotification call.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("hasNotification", true);
        editor.putString("schoolid", schoolid);
        editor.putString("serviceid", sid);
        editor.commit();

        return false;
    }

    @Override
    protected boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId, String buttonId, boolean isForeground)
    {
        Log.i(TAG, "User clicked notification button. Button ID: " + buttonId + " Alert: " + message.getAlert());

        return false;
    }

    @Override
    protected void onNotificationDismissed(Context context, PushMessage message, int notificationId)
    {
        Log.i(TAG, "Notification dismissed. Alert: "
                + message.getAlert() + ". Notification ID: " + notificationId);
    }

}
