package app.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import app.core.AppContext;

/**
 * Takes the app's notifications off the shade once they are dealt with. Notifications are tagged
 * with the conversation (binder) they belong to and grouped by the portal domain they came from.
 */
public final class NotificationHelper {
    private static final NotificationHelper INSTANCE = new NotificationHelper();

    private NotificationHelper() {
    }

    public static NotificationHelper getInstance() {
        return INSTANCE;
    }

    /** Removes the notifications of one conversation (tag or group equal to its id). */
    public void clearNotifications(String binderId) {
        Context context = AppContext.getContext();
        if (context == null || TextUtils.isEmpty(binderId)) {
            return;
        }
        cancelMatching(context, binderId);
    }

    /** Removes every notification that came from the portal {@code domain}; all of them when null. */
    public static void clearNotifications(Context context, String domain) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(domain)) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancelAll();
            }
            return;
        }
        cancelMatching(context, domain);
    }

    private static void cancelMatching(Context context, String key) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            String group = sbn.getNotification() == null ? null : sbn.getNotification().getGroup();
            if (key.equals(sbn.getTag()) || key.equals(group)) {
                nm.cancel(sbn.getTag(), sbn.getId());
            }
        }
    }
}
