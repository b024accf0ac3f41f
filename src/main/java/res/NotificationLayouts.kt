package res

import net.obnolin.applocker.R

/**
 * Layout ids of the notifications' RemoteViews.
 */
object NotificationLayouts {
    val toggleLayout = R.layout.notification_toggle
    val storageHighLayout = R.layout.notification_storage_high
    val storageMediumLayout = R.layout.notification_storage_medium
    val storageLowLayout = R.layout.notification_storage_low
    val hiddenNotificationLayout = R.layout.notification_hidden
    val notification_recommendation = R.layout.notification_recommendation
    val notification_recommendation_big = R.layout.notification_recommendation_big
    val retentionDialog = R.layout.notification_retention
    val touchNotification = R.layout.notification_touch
}
