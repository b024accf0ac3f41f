package resources

import net.obnolin.applocker.R

/**
 * Raw ids of the motion alarm sounds, in the order of the selected sound index.
 */
object AlarmSounds {
    val alarm_1 = R.raw.alarm_1
    val alarm_2 = R.raw.alarm_2
    val alarm_3 = R.raw.alarm_3
}
