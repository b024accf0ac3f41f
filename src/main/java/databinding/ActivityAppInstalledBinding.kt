/*
 * Finds each view of the installed-app layout once, when the binding is built, so callers use
 * typed fields instead of repeated findViewById calls.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import net.obnolin.applocker.R

/**
 * Views of layout/activity_app_installed (AppInstalledActivity).
 */
class ActivityAppInstalledBinding(val root: View) {
    /**
     * Every lookup runs in the constructor. If an id is missing from the layout, findViewById
     * returns null and the non-null field type makes construction throw.
     */
    val appIcon: ImageView = root.findViewById(R.id.app_icon)
    val appName: TextView = root.findViewById(R.id.app_name)
    val lockButton: Button = root.findViewById(R.id.lock_button)
    val lockInAppButton: Button = root.findViewById(R.id.lock_in_app_button)
    val dontRemindLayout: LinearLayout = root.findViewById(R.id.dont_remind_layout)
    val dontRemindIcon: ImageView = root.findViewById(R.id.dont_remind_icon)
    val closeButton: Button = root.findViewById(R.id.close_button)

    companion object {
        // Inflates with no parent, so the root tag's layout params are dropped and nothing is
        // attached. The caller places root itself, for example with setContentView.
        fun inflate(inflater: LayoutInflater): ActivityAppInstalledBinding =
            ActivityAppInstalledBinding(inflater.inflate(R.layout.activity_app_installed, null, false))
    }
}
