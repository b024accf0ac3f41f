package locker

/**
 * Implemented by the lock screen that shows LockerBottomSheet after the autostart settings screen.
 */
interface AutoStartCallback {
    fun openAutoStartSettings()
    fun onAutoStartGranted()
}
