package net.obnolin.applocker

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import net.obnolin.applocker.utils.FirebaseRemoteConfigUtils

/**
 * Base of the lock screens: a FragmentActivity (BiometricPrompt, bottom sheets) shown full screen.
 */
open class BaseFullscreenActivity : FragmentActivity() {
    /**
     * Hides the status bar, and the navigation bar too when remote config says so. A swipe shows
     * the bars for a moment.
     */
    fun setupWindow() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.statusBars())
        if (FirebaseRemoteConfigUtils.isLockerPageHideNavigation()) {
            controller.hide(WindowInsetsCompat.Type.navigationBars())
        }
    }
}
