/*
 * Binds the settings, unlock and close buttons of the locker sheet layout to typed fields.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import net.obnolin.applocker.R

/**
 * Views of layout/locker_sheet (LockerBottomSheet, the autostart confirm sheet).
 */
class LockerSheetBinding(val root: View) {
    val settingsButton: Button = root.findViewById(R.id.settings_button)
    val unlockButton: Button = root.findViewById(R.id.unlock_button)
    val closeButton: Button = root.findViewById(R.id.close_button)

    companion object {
        // Works like ActivityLockAppBinding.inflate: layout params come from parent, and the view
        // is attached only when asked. Here every argument must be given.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): LockerSheetBinding {
            val root = inflater.inflate(R.layout.locker_sheet, parent, false)
            if (attachToParent) parent?.addView(root)
            return LockerSheetBinding(root)
        }
    }
}
