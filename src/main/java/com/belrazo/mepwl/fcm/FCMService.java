package com.belrazo.mepwl.fcm;

import android.content.Context;
import android.content.Intent;

import app.notification.NotificationHelper;

/**
 * Where a meet push ends up once MeetStatusMonitor knows whether the user is in that meet (push
 * messaging itself cannot be had here: the push arrives as the intent it would have carried).
 */
public final class FCMService {
    private FCMService() {
    }

    /** The user is already in the meet: its ring notifications are taken down. */
    public static void handleInMeet(Context context, String meetId) {
        NotificationHelper.getInstance().clearNotifications(meetId);
    }

    /** The user is not in the meet: the push's screen (the ringer) opens. */
    public static void handleNotInMeet(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
