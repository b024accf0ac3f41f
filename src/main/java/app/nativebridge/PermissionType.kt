package app.nativebridge

/**
 * The permissions the Dart side asks about, by the names it sends.
 */
enum class PermissionType {
    systemAlertWindow, usageAccess, notification, notificationAccess, camera, ignoreBatteryOptimizations, autoStart
}
