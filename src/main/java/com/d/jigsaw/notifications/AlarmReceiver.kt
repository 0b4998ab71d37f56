/*
 * Handles the scheduled alarm broadcast by first re-arming the shared AlarmData for its next daily
 * time and then posting a reminder notification. On Android O and later it registers the
 * "reminders" channel before building the notification, because notifications there need a
 * channel. Tapping the notification opens MainActivity.
 */
package com.d.jigsaw.notifications

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build

import androidx.core.app.NotificationCompat

import com.d.jigsaw.R
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.app.JigsawApp

/**
 * Alarm broadcast receiver.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val alarm = JigsawApp.notifAlarmManger.alarm
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // If the alarm is disabled, AlarmData.next is null and nothing is scheduled. Otherwise
        // next compares against now plus ten seconds, so an 08:00 alarm firing at 08:00:00 sees
        // 08:00:10 as later and rolls to 08:00 tomorrow.
        alarm.set(context, alarmManager)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val title = context.getString(R.string.app_name)
        val contentText = context.getString(R.string.notification_content)


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val mChannel = NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_HIGH
            )
            mChannel.description = context.getString(R.string.channel_description)
            mChannel.enableLights(true)
            mChannel.lightColor = Color.BLUE
            // This runs on every alarm. Registering an ID that already exists does not add a
            // second channel.
            notificationManager.createNotificationChannel(mChannel)
        }

        val notificationBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(context, CHANNEL_ID)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle(title)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentText(contentText)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.ic_notification)

        @Suppress("DEPRECATION")
        val d = context.resources.getDrawable(R.mipmap.ic_launcher) as BitmapDrawable
        notificationBuilder.setLargeIcon(d.bitmap)

        val viewIntent = Intent(context, MainActivity::class.java)
        // Together these flags bring an existing MainActivity to the front instead of stacking a
        // new copy.
        viewIntent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 2 before making
        // this one.
        val pendingIntent = PendingIntent.getActivity(
                context, 2, viewIntent, PendingIntent.FLAG_CANCEL_CURRENT
        )
        notificationBuilder.setContentIntent(pendingIntent)

        // The fixed ID 1 makes each reminder replace the previous one instead of adding another
        // notification.
        notificationManager.notify(
                1, notificationBuilder.build()
        )
    }

    companion object {
        /**
         * Both the channel and the builder use this ID. On versions before O, the builder ignores
         * it.
         */
        private const val CHANNEL_ID = "reminders"
    }
}
