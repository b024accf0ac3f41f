/*
 * Binds the lock-screen layout to typed fields, grouped as the PIN/pattern page, the fingerprint
 * page and the entrance page, each with its own ad container, plus the mode, autostart and selfie
 * views. The companion inflate lets a screen either take root for itself or have it added to a
 * given parent.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import net.obnolin.applocker.R
import net.obnolin.applocker.lock.view.PatternLockView
import net.obnolin.applocker.lock.view.PinPasscodeView
import net.obnolin.applocker.lock.view.SnapSurfaceView

/**
 * Views of layout/activity_lock_app, shared by LockAppActivity, XiaomiLockAppActivity and
 * LockerView.
 */
class ActivityLockAppBinding(val root: View) {
    val passwordLayout: LinearLayout = root.findViewById(R.id.password_layout)
    val hintText: TextView = root.findViewById(R.id.hint_text)
    val errorText: TextView = root.findViewById(R.id.error_text)
    /**
     * The custom view types are enforced by the field types. If the layout puts another view class
     * under one of these ids, construction fails with a ClassCastException.
     */
    val pinPasscodeView: PinPasscodeView = root.findViewById(R.id.pin_passcode_view)
    val patternLockView: PatternLockView = root.findViewById(R.id.pattern_lock_view)
    val passwordAdContainer: FrameLayout = root.findViewById(R.id.password_ad_container)
    val fingerprintLayout: LinearLayout = root.findViewById(R.id.fingerprint_layout)
    val fingerprintAppIcon: ImageView = root.findViewById(R.id.fingerprint_app_icon)
    val fingerprintButton: ImageView = root.findViewById(R.id.fingerprint_button)
    val fingerprintAdContainer: FrameLayout = root.findViewById(R.id.fingerprint_ad_container)
    val entranceLayout: LinearLayout = root.findViewById(R.id.entrance_layout)
    val entranceAppIcon: ImageView = root.findViewById(R.id.entrance_app_icon)
    val entranceAppName: TextView = root.findViewById(R.id.entrance_app_name)
    val entranceUnlockButton: Button = root.findViewById(R.id.entrance_unlock_button)
    val entranceAdContainer: FrameLayout = root.findViewById(R.id.entrance_ad_container)
    val switchModeButton: Button = root.findViewById(R.id.switch_mode_button)
    val autoStartButton: Button = root.findViewById(R.id.auto_start_button)
    val snapSurfaceView: SnapSurfaceView = root.findViewById(R.id.snap_surface_view)

    companion object {
        // Inflating against parent without attaching makes the root tag's layout params come from
        // parent's type. With attachToParent, the same view and params are then added by addView.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ActivityLockAppBinding {
            val root = inflater.inflate(R.layout.activity_lock_app, parent, false)
            // When parent is null, attachToParent has no effect and the view is only returned.
            if (attachToParent) parent?.addView(root)
            return ActivityLockAppBinding(root)
        }
    }
}
