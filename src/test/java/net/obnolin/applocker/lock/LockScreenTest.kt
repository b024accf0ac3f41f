/*
 * Robolectric tests of the lock screen and its PIN input, each started from freshProcess() so
 * PrefHelper and the other singletons hold nothing from an earlier test. The pattern test stores a
 * passcode over the lock channel and opens LockAppActivity over "com.bank". It then drives
 * PatternLockView with synthetic touches from draw, idling the main looper so delayed handling
 * runs before each check. The second test types into and deletes from two PinPasscodeView classes
 * that both have masked digits switched on.
 */
package net.obnolin.applocker.lock

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import net.obnolin.applocker.R
import net.obnolin.applocker.lock.view.PatternLockView
import net.obnolin.applocker.lock.view.PinPasscodeView
import net.obnolin.applocker.utils.PrefHelper
import testing.freshProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.FlutterHost
import testing.FlutterHost.Companion.LOCK
import java.time.Duration
import kotlin.math.min

@RunWith(RobolectricTestRunner::class)
class LockScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshProcess()

    /** Draws through the centres of [cells] (0-8, row by row) with one finger. */
    private fun draw(view: View, vararg cells: Int) {
        // Treats the grid as a centred square of min(width, height) split into thirds. For
        // example, a 300x450 view gives 100 px cells and a 75 px top offset, so cell 4 (column 1,
        // row 1) is touched at x = 150, y = 225.
        val size = min(view.width, view.height) / 3f
        // cell % 3 gives the column and cell / 3 the row. Adding 0.5 aims at the cell's centre,
        // and the offsets centre the square in a non-square view.
        fun touch(action: Int, cell: Int) = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
            (view.width - size * 3) / 2 + (cell % 3 + 0.5f) * size, (view.height - size * 3) / 2 + (cell / 3 + 0.5f) * size, 0)
        // The gesture is DOWN on the first cell, MOVE over each later one and UP on the last. With
        // a single cell, drop(1) is empty and UP lands on that same cell.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cells.first()))
        cells.drop(1).forEach { view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, it)) }
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cells.last()))
        // Runs posted main-looper work so the view's verdict is applied before the caller asserts.
        FlutterHost.idle()
    }

    @Test
    fun patternLockChecksTheDrawnCells() {
        val host = FlutterHost()
        // The passcode lists cells in the same 0-8 order that draw uses, so drawing 0, 4, 8 is
        // expected to unlock.
        host.call(LOCK, "setPatternPasscode", mapOf("passcode" to "0, 4, 8"))
        val lock = host.openLockScreen().get()
        val pattern = lock.findViewById<PatternLockView>(R.id.pattern_lock_view)
        val error = lock.findViewById<TextView>(R.id.error_text)
        assertEquals(View.VISIBLE, pattern.visibility)
        // A zero-size view would make draw's cell size 0 and put every touch at one point.
        assertTrue(pattern.width > 0)

        draw(pattern, 0, 1, 2)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(app.getString(R.string.pattern_wrong), error.text)
        // A prefix of the right pattern must not count as a match, even after 200 ms of delayed
        // work has run.
        draw(pattern, 0, 4)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue("part of the pattern", !lock.isFinishing)
        // Taken just before the right draw, so the stored unlock time for "com.bank"
        // (openLockScreen's default package) must come from this unlock.
        val before = System.currentTimeMillis()
        draw(pattern, 0, 4, 8)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(lock.isFinishing)
        assertTrue(PrefHelper.getInstance(app).getAppLastUnlockTime("com.bank") >= before)
    }

    @Test
    fun lastDigitDeletedWhileStillShownWithMaskedDigits() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.pinMaskDigits, "true").build()
        // Two distinct classes share the name PinPasscodeView, one in lock.view and one in lock.
        // Both get the same attributes with pinMaskDigits set to "true".
        val views = PinPasscodeView(activity, attrs) to net.obnolin.applocker.lock.PinPasscodeView(activity, attrs)
        activity.setContentView(LinearLayout(activity).apply { addView(views.first); addView(views.second) })
        for (input in listOf(views.first.input, views.second.input)) {
            "1234".forEach { input.append(it.toString()) }
            // Deletes the fourth digit right after it is typed, while it may still be shown
            // unmasked. The 200 ms idle then lets any pending masking run, and the text must still
            // read "123".
            input.text.delete(3, 4)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            assertEquals("123", input.text.toString())
        }
    }
}
