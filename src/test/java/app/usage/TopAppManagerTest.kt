/*
 * Exercises the foreground-app monitoring path: AppUsageService is started by hand and foreground
 * changes are fed in as usage events. The test then checks which lock screen is launched or which
 * overlay is added. Lock settings go in through FlutterHost channel calls. The host is stopped
 * before monitoring, so the app itself is not the app in front. Each started-activity check drains
 * the shadow's queue, so later checks see only new launches.
 */
package app.usage

import android.app.ActivityManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.locker.view.LockerView
import locker.util.LockerHelper
import net.obnolin.applocker.R
import net.obnolin.applocker.lock.LockAppActivity
import net.obnolin.applocker.lock.floatwindow.XiaomiLockAppActivity
import net.obnolin.applocker.lock.view.PinPasscodeView
import net.obnolin.applocker.service.AppUsageService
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowWindowManagerImpl
import testing.FlutterHost
import testing.FlutterHost.Companion.LOCK
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TopAppManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshProcess()

    /** The usage service runs, as Android starts it for MainApp. */
    private fun runUsageService() {
        // The service is listed as running in the ActivityManager shadow so a running-services
        // query finds it, and is then created and sent one start command.
        val service = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, AppUsageService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(service))
        Robolectric.buildService(AppUsageService::class.java).create().startCommand(0, 1)
    }

    /** Usage events carry the wall clock, which runs on while the looper's clock stands. */
    private fun toFront(packageName: String) {
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)
        // The pause makes the next event's wall-clock time strictly later. The 300 ms of looper
        // time lets main-looper work scheduled in that span run.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    private fun started(screen: Class<*>) =
        generateSequence { shadowOf(app).nextStartedActivity }.filter { it.component?.className == screen.name }.toList()

    private fun enterPin(root: View, pin: String) {
        pin.forEach { root.findViewById<PinPasscodeView>(R.id.pin_passcode_view).input.append(it.toString()) }
        FlutterHost.idle()
    }

    private fun errorText(root: View) = root.findViewById<TextView>(R.id.error_text)

    @Test
    fun lockedAppInFrontGetsLockScreenPinUnlocksAndBriefExitHonoured() {
        val host = FlutterHost()
        host.call(LOCK, "setPinPasscode", mapOf("passcode" to "1234"))
        host.call(LOCK, "lockAppList", mapOf("appList" to "[\"com.bank\"]"))
        // A one-second brief-exit interval keeps the timing below short.
        host.call(LOCK, "setBriefExitInterval", mapOf("seconds" to 1))
        host.controller.pause().stop()
        runUsageService()

        toFront("com.other")
        assertTrue(started(LockAppActivity::class.java).isEmpty())
        toFront("com.bank")
        // single fails unless exactly one lock screen was launched.
        val intent = started(LockAppActivity::class.java).single()
        assertEquals("com.bank", intent.getStringExtra("package_name"))

        val lock = Robolectric.buildActivity(LockAppActivity::class.java, intent).setup().get()
        enterPin(lock.window.decorView, "1111")
        assertEquals(View.VISIBLE, errorText(lock.window.decorView).visibility)
        // A wrong PIN shows the error text and leaves the lock screen open.
        assertEquals(app.getString(R.string.pin_wrong), errorText(lock.window.decorView).text)
        assertTrue(!lock.isFinishing)
        enterPin(lock.window.decorView, "1234")
        // Looper time lets the correct PIN finish the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(lock.isFinishing)

        // Used longer than the interval, then back within it from the exit: no lock; after it: locked again.
        Thread.sleep(1200)
        toFront("com.other")
        toFront("com.bank")
        // com.bank was in use for 1200 ms, past the 1 s interval, then left and reopened with no
        // pause, so the return is within the interval and nothing locks.
        assertTrue(started(LockAppActivity::class.java).isEmpty())
        toFront("com.other")
        Thread.sleep(1100)
        toFront("com.bank")
        // This time 1100 ms pass after leaving, which is past the interval, so exactly one lock
        // screen starts.
        assertEquals(1, started(LockAppActivity::class.java).size)
    }

    @Test
    fun lockDecisionFollowsListLockTypeAndCameraFlag() {
        val host = FlutterHost()
        host.call(LOCK, "lockAppList", mapOf("appList" to "[\"com.bank\"]"))
        host.controller.pause().stop()
        runUsageService()
        fun locks(packageName: String): Boolean {
            // Bringing the launcher forward first makes each call a fresh switch into the package.
            toFront("com.launcher")
            toFront(packageName)
            return started(LockAppActivity::class.java).isNotEmpty()
        }
        // The biometric shadow decides what the fingerprint setting can use.
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))

        // Lock status reads -1 while no passcode is set, and nothing is locked.
        assertEquals(-1, LockerHelper.getLockStatus(app))
        assertTrue("no passcode set", !locks("com.bank"))
        host.call(LOCK, "setPatternPasscode", mapOf("passcode" to "0, 1, 2"))
        assertEquals(101, LockerHelper.getLockStatus(app))
        assertTrue(locks("com.bank"))
        assertTrue("not on the list", !locks("com.mail"))
        host.call(LOCK, "setPinPasscode", mapOf("passcode" to "1234"))
        assertEquals(102, LockerHelper.getLockStatus(app))
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        // With no enrolled finger the call still gets a reply, but the status stays at 102.
        assertTrue(host.call(LOCK, "setFingerprintOn", mapOf("isOn" to true)).replied)
        assertEquals("no finger enrolled", 102, LockerHelper.getLockStatus(app))
        biometrics.setAuthenticatorType(0)
        biometrics.setCanAuthenticate(true)
        // Once authentication is possible, the fingerprint setting made earlier moves the status
        // to 100.
        assertEquals(100, LockerHelper.getLockStatus(app))

        host.call(LOCK, "setCameraState", mapOf("isOpening" to true))
        assertTrue("the app's camera is opening", !locks("com.bank"))
        host.call(LOCK, "setCameraState", mapOf("isOpening" to false))
        assertTrue(locks("com.bank"))
    }

    @Test
    fun onXiaomiTheOverlayLocksAndFingerprintOpensXiaomiLockScreen() {
        // With this brand, locking goes through a LockerView overlay instead of LockAppActivity.
        ShadowBuild.setBrand("Xiaomi")
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val host = FlutterHost()
        host.call(LOCK, "setPinPasscode", mapOf("passcode" to "1234"))
        host.call(LOCK, "lockAppList", mapOf("appList" to "[\"com.bank\"]"))
        host.controller.pause().stop()
        runUsageService()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        // Returns the single LockerView among the windows added to the WindowManager; null when
        // none is shown, and also null if there are two.
        fun overlay() = windows.views.filterIsInstance<LockerView>().singleOrNull()

        toFront("com.bank")
        assertTrue(started(LockAppActivity::class.java).isEmpty())
        enterPin(overlay()!!, "1111")
        assertEquals(app.getString(R.string.pin_wrong), errorText(overlay()!!).text)
        enterPin(overlay()!!, "1234")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The correct PIN removes the overlay.
        assertEquals(null, overlay())

        host.call(LOCK, "setFingerprintOn", mapOf("isOn" to true))
        toFront("com.other")
        toFront("com.bank")
        // The fingerprint button closes the overlay and hands off to XiaomiLockAppActivity.
        overlay()!!.findViewById<View>(R.id.fingerprint_button).performClick()
        assertEquals(null, overlay())
        val intent = started(XiaomiLockAppActivity::class.java).single()
        // lock_style carries 100, the status the previous test reaches with a PIN set and a usable
        // fingerprint.
        assertEquals(100, intent.getIntExtra("lock_style", -1))
        val lock = Robolectric.buildActivity(XiaomiLockAppActivity::class.java, intent).setup().get()
        FlutterHost.idle()
        // Completes the biometric prompt that the activity opened.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(lock.isFinishing)
        toFront("com.bank")
        // Returning to com.bank right after the fingerprint unlock adds no overlay.
        assertEquals(null, overlay())
    }
}
