package app.intruder

/**
 * Payload of EventType.RefreshToggle: which notification the usage service shows.
 */
enum class RefreshReason {
    CLEANER, NORMAL, UNKNOWN
}
