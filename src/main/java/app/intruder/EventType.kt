package app.intruder

/**
 * Event kinds carried by EventBus.
 */
enum class EventType {
    Notification, RefreshToggle
}
