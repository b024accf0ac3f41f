/*
 * Posts a high-priority retention notification whose body, button and full-screen action all open
 * the app's launch component with extras asking it to show the retention dialog. The channel is
 * created again on every call before posting, and the small icon follows the calculator-icon
 * preference in PrefHelper.
 */
package net.obnolin.applocker.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import app.nativebridge.NativePlugin
import net.obnolin.applocker.R

object NotificationHelper {
    fun showRetentionNotification(context: Context, channelId: String, channelName: String,
                                          notificationId: Int, title: String, body: String, button: String){
        // The launched screen receives the action name and this notification's id as extras.
        val intent = Intent()
        intent.setComponent(NativePlugin.getLaunchComponent(context))
        intent.putExtra("notification_action", "showRetentionDialog")
        intent.putExtra("notification_id", notificationId)

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent, so its
        // extras, including notification_id, are replaced by those of the latest notification.
        // FLAG_IMMUTABLE is added from Android 12 on, where a mutability flag is required.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent,
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )

        val customView = RemoteViews(context.packageName, R.layout.notification_retention).apply {
            setTextViewText(R.id.retention_title, title)
            setTextViewText(R.id.retention_body, body)
            setTextViewText(R.id.retention_button, button)
            setOnClickPendingIntent(R.id.retention_button, pendingIntent)
        }

        // The same PendingIntent serves as content intent, button click and full-screen intent.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(if (PrefHelper.getInstance(context).isCalculatorIcon) R.drawable.ic_notification_calculator else R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setCustomContentView(customView)
            .setFullScreenIntent(pendingIntent, true)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels need API 26; creating a channel whose id already exists only updates limited
        // fields such as its name.
        createChannel(notificationManager, channelId, channelName, null)

        val notification = builder.build()

        notificationManager.cancel(notificationId)

        notificationManager.notify(notificationId, notification)
    }

    private fun createChannel(notificationManager: NotificationManager, channelId: String, channelName: String, audioUri: Uri?) {
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)

        // audioUri is null at the only call site, so channels keep the system default sound.
        if (audioUri != null) {
            channel.setSound(audioUri, AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build())
        }

        notificationManager.createNotificationChannel(channel)
    }
}
