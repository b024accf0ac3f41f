package res

import net.obnolin.applocker.R

/**
 * Drawable ids of the notification and prompt icons.
 */
object NotificationIcons {
    /** The app's own icon. */
    val appIcon = R.drawable.ic_notification
    /** The calculator disguise. */
    val calculatorIcon = R.drawable.ic_notification_calculator
    val cleanerIcon = R.drawable.ic_cleaner
    /** AppInstalledActivity's "don't remind" tick. */
    val lockIcon = R.drawable.ic_lock
}
