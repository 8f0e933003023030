/*
 * Stand-in for Urban Airship's BaseIntentReceiver (the push library is not served here).
 * The push service's broadcasts, by action, go to the methods an app's receiver overrides.
 * Extras: the push's own keys ("alert" among them), "notification_id", "channel_id" (absent when
 * registration failed), "button_id" and "foreground" (a notification's action button).
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class BaseIntentReceiver extends BroadcastReceiver {

    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        PushMessage message = new PushMessage(extras);
        int notificationId = extras.getInt("notification_id", -1);
        String buttonId = extras.getString("button_id");

        if (ACTION_CHANNEL_UPDATED.equals(action)) {
            String channelId = extras.getString("channel_id");
            if (channelId != null) {
                onChannelRegistrationSucceeded(context, channelId);
            } else {
                onChannelRegistrationFailed(context);
            }
        } else if (ACTION_PUSH_RECEIVED.equals(action)) {
            if (message.getAlert() != null) {
                onPushReceived(context, message, notificationId);
            } else {
                onBackgroundPushReceived(context, message);
            }
        } else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
            if (buttonId == null) {
                // The boolean results of onNotificationOpened and onNotificationActionOpened are
                // ignored in this stub. In Urban Airship, a false result makes the library launch
                // the app's launcher activity.
                onNotificationOpened(context, message, notificationId);
            } else {
                onNotificationActionOpened(context, message, notificationId, buttonId, extras.getBoolean("foreground", true));
            }
        } else if (ACTION_NOTIFICATION_DISMISSED.equals(action)) {
            onNotificationDismissed(context, message, notificationId);
        }
    }

    protected abstract void onChannelRegistrationSucceeded(Context context, String channelId);

    protected abstract void onChannelRegistrationFailed(Context context);

    protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

    protected abstract void onBackgroundPushReceived(Context context, PushMessage message);

    protected abstract boolean onNotificationOpened(Context context, PushMessage message, int notificationId);

    protected abstract boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId, String buttonId, boolean isForeground);

    protected abstract void onNotificationDismissed(Context context, PushMessage message, int notificationId);
}
