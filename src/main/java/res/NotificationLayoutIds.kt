package res

import net.obnolin.applocker.R

/**
 * View ids inside the NotificationLayouts.
 */
object NotificationLayoutIds {
    /** Root of the toggle, storage and hidden-count layouts. */
    val notificationRoot = R.id.notification_root

    val firstToggleButton = R.id.first_toggle_button
    val secondToggleButton = R.id.second_toggle_button
    val thirdToggleButton = R.id.third_toggle_button
    val fourthToggleButton = R.id.fourth_toggle_button
    val cleanerToggleIcon = R.id.cleaner_toggle_icon
    val cleanerToggleText = R.id.cleaner_toggle_text

    val storageText = R.id.storage_text
    val storageProgress = R.id.storage_progress

    val hiddenCountText = R.id.hidden_count_text

    val tv_body = R.id.tv_body
    val tv_action = R.id.tv_action

    val titleId = R.id.retention_title
    val bodyId = R.id.retention_body
    val buttonId = R.id.retention_button
}
