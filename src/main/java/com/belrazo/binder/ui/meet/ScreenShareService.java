/*
 * Keeps screen sharing alive as a foreground service that holds the MediaProjection. Each start
 * command posts a foreground notification. When the intent is present, it also stops any earlier
 * projection and obtains a new one from MediaProjectionManager, using the result_code and data
 * extras. Bound clients get a ScreenShareBinder whose getService returns this instance, and
 * getMediaProjection2 reads the current projection from it; onDestroy stops the projection.
 */
package com.belrazo.binder.ui.meet;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.config.ColorRes2;
import app.config.DrawableRes;
import app.config.ResourceIds;
import app.config.StringRes;

import com.belrazo.util.Log;

import app.core.AppContext;

public class ScreenShareService extends Service {
    /**
     * Null until a start intent arrives; replaced on each later one and cleared in onDestroy.
     */
    private MediaProjection mediaProjection;

    private void startForegroundNotification() {
        Context ctx = getApplicationContext();
        // The channel id is the app's channel prefix followed by $meet.
        String channelId = AppContext.getChannelIdPrefix() + "$meet";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId);
        Intent unusedIntent = new Intent();
        // FLAG_IMMUTABLE is passed only from API 23, the level where that flag exists; below that
        // no flags are set.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, unusedIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        builder.setContentIntent(contentIntent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), app.config.DrawableRes.notification_large_icon))
                .setContentTitle(getString(StringRes.screen_share_notification_title))
                .setSmallIcon(ResourceIds.screen_share_notification_icon)
                .setColor(getResources().getColor(ColorRes2.notification_color))
                .setContentText(getString(StringRes.screen_share_notification_text))
                .setWhen(System.currentTimeMillis());

        // The id is the current time truncated to int, so it changes from call to call.
        int notificationId = (int) System.currentTimeMillis();
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        startForeground(notificationId, notification);
    }

    public ScreenShareService() {}

    @Override
    public void onCreate() {
        Log.i("ScreenShareService", "onCreate()");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i("ScreenShareService", "onDestroy()");
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        super.onDestroy();
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent unusedIntent, int unusedFlags, final int unusedStartId) {
        Log.d("ScreenShareService", "onStartCommand() intent={}", unusedIntent);
        // Below API 21 no notification is posted and no projection is obtained; the service only
        // returns START_STICKY.
        if (Build.VERSION.SDK_INT >= 21) {
            startForegroundNotification();

            if (unusedIntent != null) {
                // Get the result code and data from the Intent and obtain the media projection
                // from the MediaProjectionManager
                int resultCode = unusedIntent.getIntExtra("result_code", -1);
                Intent extra = unusedIntent.getParcelableExtra("data");
                // MediaProjectionManager
                MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // The earlier projection is stopped first, so the service holds one at a time.
                if (mediaProjection != null) {
                    mediaProjection.stop();
                }
                mediaProjection = mpm.getMediaProjection(resultCode, extra);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which the null check above covers.
        return START_STICKY;
    }

    public MediaProjection getMediaProjection2() {
        return mediaProjection;
    }

    @Override
    public IBinder onBind(Intent unusedIntent) {
        // Each bind returns a new binder, and every one of them points at this same service
        // instance.
        return new ScreenShareBinder();
    }

    public class ScreenShareBinder
            extends Binder {

        public ScreenShareBinder() {
        }

        public ScreenShareService getService() {
            return ScreenShareService.this;
        }
    }
}
