package com.braravia.zhapfan.helpers.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Receives the scheduled reminder broadcast and posts the Notification it carries under the given
 * id, so a newer reminder with the same id replaces the older one.
 */
class NotificationPublisherUtil : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Without a Notification extra there is nothing to post, so the broadcast is dropped.
        val notification = intent.getParcelableExtra<Notification>(NOTIFICATION) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The reminder is built with this channel id; on API 26 and higher it is not shown
            // unless the channel exists.
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Unfinished Order", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // A missing id falls back to 0, so all such reminders replace one another.
        notificationManager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification)
    }

    companion object {
        /**
         * Extra keys that the scheduling side must use when it puts the notification and its id.
         */
        const val NOTIFICATION_ID = "notification_id"
        const val NOTIFICATION = "notification"
        private const val CHANNEL_ID = "myChannelID"
    }
}
