/*
 * Posts the single recommendation notification for FeaturePushReceiver, built from a custom layout
 * filled with the body and action text. Tapping it opens the component supplied by NativePlugin,
 * with the action name as an extra. With fullScreen set, it also gets a heads-up layout and a
 * full-screen intent. The channel is created on each call before notifying, and a fixed id means
 * each new push replaces the one before it.
 */
package app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import app.nativebridge.NativePlugin
import net.obnolin.applocker.R
import net.obnolin.applocker.utils.PrefHelper

object RecommendationNotifier {

    /**
     * Called on every showNotification; creating a channel whose id already exists does not reset
     * the user's settings for it. The id must match the one given to the builder.
     */
    fun createChannel(manager: NotificationManager, channelId: String) {
        val channel = NotificationChannel(
            channelId,
            "Recommendation Feature Channel",
            NotificationManager.IMPORTANCE_HIGH,
        )
        manager.createNotificationChannel(channel)
    }

    fun buildContentViews(context: Context, body: String, actionText: String): RemoteViews =
        RemoteViews(context.packageName, R.layout.notification_recommendation).apply {
            setTextViewText(R.id.tv_body, body)
            setTextViewText(R.id.tv_action, actionText)
        }

    /**
     * Same fields as buildContentViews in a larger layout; used only as the heads-up view for the
     * two brands checked below.
     */
    fun buildBigContentViews(context: Context, body: String, actionText: String): RemoteViews =
        RemoteViews(context.packageName, R.layout.notification_recommendation_big).apply {
            setTextViewText(R.id.tv_body, body)
            setTextViewText(R.id.tv_action, actionText)
        }

    fun showNotification(context: Context, action: String, body: String, actionText: String, fullScreen: Boolean) {
        val intent = Intent().apply {
            component = NativePlugin.getLaunchComponent(context)
            // Carries the feature name or intruderCapture, so the launched screen can tell which
            // push was tapped.
            putExtra("notification_action", action)
        }
        // FLAG_IMMUTABLE is required from Android 12 on; FLAG_UPDATE_CURRENT with request code 0
        // lets a later push overwrite the extra of the existing PendingIntent.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, flags)

        // The same compact view is reused for the collapsed and expanded states and for most
        // heads-up displays.
        val contentView = buildContentViews(context, body, actionText)

        val builder = NotificationCompat.Builder(context, "RecommendationFeatureChannel")
            .setSmallIcon(
                if (PrefHelper.getInstance(context).isCalculatorIcon)
                    R.drawable.ic_notification_calculator else R.drawable.ic_notification
            )
            .setContentText(body)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setCustomContentView(contentView)
            .setCustomBigContentView(contentView)
            .setDefaults(NotificationCompat.DEFAULT_ALL)

        if (fullScreen) {
            // Xiaomi and Redmi devices get their own heads-up layout
            val brand = NativePlugin.getBrand()
            if (brand == "xiaomi" || brand == "redmi") {
                builder.setCustomHeadsUpContentView(buildBigContentViews(context, body, actionText))
            } else {
                builder.setCustomHeadsUpContentView(contentView)
            }

            val dummyIntent = Intent()
            val dummyFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            // Built around an empty Intent, separate from the tap intent; passing true marks it as
            // a high-priority full-screen intent.
            val fullScreenPending = PendingIntent.getActivity(context, 0, dummyIntent, dummyFlags)
            builder.setFullScreenIntent(fullScreenPending, true)
        }

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createChannel(manager, "RecommendationFeatureChannel")

        val notification = builder.build()
        // Fixed id: cancelling and then notifying replaces any earlier recommendation instead of
        // stacking them.
        val notiId = 400
        manager.cancel(notiId)
        manager.notify(notiId, notification)
    }
}
