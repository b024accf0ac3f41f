package res

import net.obnolin.applocker.R

/**
 * String resource ids of the app.
 */
object LockerStrings {
    val appName = R.string.app_name
    val cleanerToggleLabel = R.string.cleaner_toggle_label

    val usePassword = R.string.use_password
    val useFingerprint = R.string.use_fingerprint
    val patternHint = R.string.draw_pattern
    val pinHint = R.string.enter_pin
    val patternWrong = R.string.pattern_wrong
    val pinWrong = R.string.pin_wrong
    val unlockWithPattern = R.string.unlock_with_pattern
    val unlockWithPin = R.string.unlock_with_pin

    val fingerprintPromptTitle = R.string.fingerprint_prompt_title
    val fingerprintPromptSubtitle = R.string.fingerprint_prompt_subtitle
    val fingerprintPromptCancel = R.string.fingerprint_prompt_cancel
    val fingerprintTitle = R.string.fingerprint_title
    val fingerprintSubtitle = R.string.fingerprint_subtitle
    val fingerprintNegativeButton = R.string.fingerprint_negative_button
    val fingerprintFailed = R.string.fingerprint_failed
    val fingerprintCanceled = R.string.fingerprint_canceled
    val fingerprintLockout = R.string.fingerprint_lockout
    val fingerprintTimeout = R.string.fingerprint_timeout
    val fingerprintSucceeded = R.string.fingerprint_succeeded

    /** Takes the count. */
    val hiddenNotificationCount = R.string.hidden_notification_count

    /** Takes the wrong-try count and the app name. */
    val intruder_capture_message = R.string.intruder_capture_message
    val intruder_capture_action = R.string.intruder_capture_action
    val feature_action_lock_enabled = R.string.feature_action_lock_enabled
    val feature_action_lock_disabled = R.string.feature_action_lock_disabled

    /** Permission tips of OverlayManager. */
    val overlayTipSystemAlertWindow = R.string.overlay_tip_system_alert_window
    val overlayTipUsageAccess = R.string.overlay_tip_usage_access
    val overlayTipNotification = R.string.overlay_tip_notification
    val overlayTipNotificationAccess = R.string.overlay_tip_notification_access
    val overlayTipCamera = R.string.overlay_tip_camera
    val overlayTipBattery = R.string.overlay_tip_battery
    val overlayTipAutoStart = R.string.overlay_tip_auto_start
}
