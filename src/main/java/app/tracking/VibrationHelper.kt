package app.tracking

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Waveform entries alternate off, on, off, ... starting with off. Each block has 18 entries, and
 * 20 blocks make 360.
 */
object VibrationHelper {

        // Waveform timings in ms: the same block repeated 20 times
        val pattern = longArrayOf(
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 1st pattern
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 2nd
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 3rd
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 4th
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 5th
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 6th
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 7th
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 8th
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 9th
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 10th
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 11th
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 12th
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 13th
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 14th
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 15th
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 16th
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 17th
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 18th
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L, // 19th
                0L, 500L, 120L, 500L, 120L, 460L, 120L, 200L, 120L, 180L, 40L, 460L, 120L, 200L, 120L, 180L, 40L, 500L // 20th
        )

        /**
         * getSystemService may return null, and the is-check returns null then. Otherwise the
         * Vibrator is returned so the caller can cancel it.
         */
        fun vibrate(context: Context): Vibrator? {
                val vibrator = context.getSystemService(Vibrator::class.java)
                if (vibrator is Vibrator) {
                        // One block lasts 3980 ms, so the whole waveform runs about 79.6 s. A
                        // block ends on a 500 ms "on" and the next opens with a 0 ms "off". That
                        // gives 1000 ms of unbroken vibration at each of the 19 joins.
                        val vibrationEffect = VibrationEffect.createWaveform(pattern, -1)
                        // Plays the waveform once, without repeating
                        vibrator.vibrate(vibrationEffect)
                        return vibrator
                }
                return null
        }
}
