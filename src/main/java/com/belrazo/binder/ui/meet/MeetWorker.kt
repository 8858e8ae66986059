/*
 * Runs as a one-shot coroutine worker that shows or removes the ongoing meet notification,
 * depending on the input flag show_notification, which defaults to true. Each branch first posts
 * its own bus event on the default EventBus. Both branches use notification id -1001, so a later
 * run replaces or cancels the same notification. Tapping the notification opens the activity that
 * BinderNavigator maps to 4, with an extra marking it as launched from this notification.
 */
package com.belrazo.binder.ui.meet

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.belrazo.binder.ui.meet.MeetEventBus
import com.belrazo.binder.ui.common.BinderNavigator
import app.core.AppContext
import event.BusEvent
import res.R
import org.greenrobot.eventbus.EventBus

class MeetWorker(
    private val context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {

    private fun createNotification(): Notification {
        // The channel id is the app id plus a $meet suffix, and the escaped dollar keeps Kotlin
        // from reading it as a template.
        val builder = NotificationCompat.Builder(context, AppContext.appId + "\$meet")
        builder.setOngoing(true)
        builder.setAutoCancel(false)
        builder.setPriority(NotificationCompat.PRIORITY_LOW)
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE)

        builder.setSmallIcon(R.drawable.notificationIcon)
        builder.setColor(context.resources.getColor(R.color.brand))
        builder.setContentTitle(context.getString(R.string.meetTitle))
        builder.setContentText(context.getString(R.string.meetText))

        val intent = Intent(context, BinderNavigator.activityClass(4))
        // The call_type extra is added only while the meet bus holds an active call.
        if (MeetEventBus.instance.activeCall != null) {
            intent.putExtra("call_type", 0)
        }
        intent.putExtra("meet_foreground_notification", true)
        // FLAG_IMMUTABLE is only available from API 23. FLAG_UPDATE_CURRENT makes a repeat build
        // refresh the extras of the existing pending intent with request code 0.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT
        val contentIntent = PendingIntent.getActivity(context, 0, intent, flags)
        builder.setContentIntent(contentIntent)
        return builder.build()
    }

    override suspend fun doWork(): Result {
        val showNotification = inputData.getBoolean("show_notification", true)
        if (showNotification) {
            EventBus.getDefault().post(BusEvent(146))
            val notification = createNotification()
            NotificationManagerCompat.from(applicationContext).notify(-1001, notification)
        } else {
            EventBus.getDefault().post(BusEvent(147))
            NotificationManagerCompat.from(applicationContext).cancel(-1001)
        }
        // Both branches report success, so the work is never retried.
        return Result.success()
    }

    companion object {}
}
