/*
 * Shows a bottom sheet with close, settings and unlock buttons. The two action buttons forward to
 * the hosting activity through AutoStartCallback, and every button dismisses the sheet.
 * onCreateView inflates the binding that onViewCreated then uses to attach listeners.
 */
package locker.util

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import databinding.LockerSheetBinding
import locker.AutoStartCallback
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import net.obnolin.applocker.R

class LockerBottomSheet : BottomSheetDialogFragment() {
    private lateinit var binding: LockerSheetBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate because it must be applied before the dialog is created.
        setStyle(
            DialogFragment.STYLE_NORMAL,
            R.style.BottomSheetTheme
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding is lateinit, so it must be assigned here before onViewCreated reads it.
        binding = LockerSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.apply {
            // Close only dismisses the sheet and never calls the activity.
            closeButton.setOnClickListener {
                dismiss()
            }

            settingsButton.setOnClickListener {
                // The action runs only when the hosting activity implements AutoStartCallback. The sheet
                // is dismissed either way.
                val context = requireActivity()
                if (context is AutoStartCallback) {
                    context.openAutoStartSettings()
                }
                dismiss()
            }

            // Same rule as settings: confirm the grant only through an AutoStartCallback activity, then dismiss.
            unlockButton.setOnClickListener {
                val context = requireActivity()
                if (context is AutoStartCallback) {
                    context.onAutoStartGranted()
                }
                dismiss()
            }
        }
    }
}
