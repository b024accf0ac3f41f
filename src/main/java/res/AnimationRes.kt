package res

import net.obnolin.applocker.R

/**
 * Animation ids of the lock screens.
 */
object AnimationRes {
    /** Closing a lock screen. */
    val exitAnim = R.anim.locker_exit
    /** The shake on a wrong entry. */
    val shakeAnim = R.anim.shake
}
