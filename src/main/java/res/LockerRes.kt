package res

import net.obnolin.applocker.R

/**
 * Style ids of the lock screens.
 */
object LockerRes {
    /** LockerBottomSheet's style. */
    val bottomSheetTheme = R.style.BottomSheetTheme
    /** The LockerView overlay window's animations. */
    val lockerAnimation = R.style.LockerAnimation
}
