/*
 * Shows one tip text per PermissionType in an overlay window at the bottom of the screen. It
 * listens to activity lifecycle callbacks only while a tip is up. show first removes any earlier
 * tip, so at most one tip is attached at a time. The tip goes away either on a new show or when
 * any of the app's activities resumes.
 */
package net.obnolin.applocker.dialog

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import app.nativebridge.PermissionType
import net.obnolin.applocker.MainApp
import net.obnolin.applocker.R

/**
 * The tip shown over a settings screen the app opened, telling which switch to turn on. It lets
 * touches through, and goes when one of the app's screens is back in front.
 */
class OverlayManager private constructor() : Application.ActivityLifecycleCallbacks {
    /**
     * Non-null only while the view is added to the window manager.
     */
    private var tipView: TextView? = null

    fun show(type: PermissionType) {
        // Removes the previous tip and unregisters the callbacks before a new tip is added.
        hide()
        val app = MainApp.getInstance()
        val textView = TextView(app)
        textView.text = app.getString(tipText(type))
        textView.textSize = 16f
        textView.setTextColor(Color.WHITE)
        // An ARGB colour: mostly opaque black, so white text stays readable over any settings
        // screen.
        textView.setBackgroundColor(0xE0000000.toInt())
        // setPadding takes pixels, so the padding looks smaller on denser screens.
        textView.setPadding(48, 32, 48, 32)
        // Not focusable, so keys stay with the settings screen, and not touchable, so taps reach
        // the switch under the tip. TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.BOTTOM
        // Without the overlay permission addView throws, and no tip is shown.
        try {
            windowManager().addView(textView, params)
            tipView = textView
            // Callbacks are registered only after addView succeeds, so a failed show leaves
            // nothing listening.
            app.registerActivityLifecycleCallbacks(this)
        } catch (e: Exception) {
        }
    }

    private fun hide() {
        tipView?.let {
            try {
                windowManager().removeView(it)
            } catch (e: Exception) {
            }
        }
        tipView = null
        MainApp.getInstance().unregisterActivityLifecycleCallbacks(this)
    }

    /**
     * Uses the application's window manager, so the tip is not tied to any activity's window.
     */
    private fun windowManager() = MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * An exhaustive when over the enum: adding a PermissionType constant stops compilation until
     * it gets a tip string.
     */
    private fun tipText(type: PermissionType): Int = when (type) {
        PermissionType.systemAlertWindow -> R.string.overlay_tip_system_alert_window
        PermissionType.usageAccess -> R.string.overlay_tip_usage_access
        PermissionType.notification -> R.string.overlay_tip_notification
        PermissionType.notificationAccess -> R.string.overlay_tip_notification_access
        PermissionType.camera -> R.string.overlay_tip_camera
        PermissionType.ignoreBatteryOptimizations -> R.string.overlay_tip_battery
        PermissionType.autoStart -> R.string.overlay_tip_auto_start
    }

    /**
     * Any resume of one of the app's activities ends the tip. Apart from the hide inside show,
     * this is the only way the tip is removed.
     */
    override fun onActivityResumed(activity: Activity) {
        hide()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        /**
         * Created eagerly when the class loads. MainApp is reached only later, inside show and
         * hide.
         */
        private val instance = OverlayManager()

        fun getInstance(): OverlayManager = instance
    }
}
