/*
 * Tests the prompt shown when a package is installed. com.bank and com.chat are default-locked,
 * only com.chat is locked, and three packages are installed with readable labels. installed()
 * delivers PACKAGE_ADDED to the registered receiver and returns the activity it starts, and
 * prompt() builds that AppInstalledActivity. The tests then press its buttons and read the locked
 * list back over the LOCK channel.
 */
package net.obnolin.applocker.lock

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import net.obnolin.applocker.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.FlutterHost
import testing.freshProcess

@RunWith(RobolectricTestRunner::class)
class AppInstalledTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: FlutterHost

    @Before
    fun setUp() {
        freshProcess()
        host = FlutterHost()
        host.call(FlutterHost.LOCK, "setDefaultLockedAppList", mapOf("packageList" to "[\"com.bank\",\"com.chat\"]"))
        host.call(FlutterHost.LOCK, "lockAppList", mapOf("appList" to "[\"com.chat\"]"))
        // nonLocalizedLabel supplies the name the prompt shows as the app name.
        for (pkg in listOf("com.bank", "com.chat", "com.game")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Label of $pkg" }
            })
        }
        // Drains the started-activity queue so installed() sees only the prompt it triggers.
        while (shadowOf(app).nextStartedActivity != null) { }
    }

    /**
     * Android delivers PACKAGE_ADDED to the manifest's receiver (Robolectric registers it without the
     * filter's package scheme, so it is handed over directly); returns the prompt it starts, if any.
     */
    private fun installed(pkg: String): Intent? {
        shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED) }
            .broadcastReceiver.onReceive(app, Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
        FlutterHost.idle()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Builds and shows the prompt from the intent produced by the install.
     */
    private fun prompt(pkg: String) = Robolectric.buildActivity(AppInstalledActivity::class.java, installed(pkg)).setup().get()

    private fun lockedApps() = host.call(FlutterHost.LOCK, "getLockedAppList").value

    @Test
    fun installingADefaultLockedAppPromptsAndLockLocksIt() {
        val screen = prompt("com.bank")
        assertEquals("com.bank", screen.intent.getStringExtra("package_name"))
        assertEquals("Label of com.bank", screen.binding.appName.text)
        screen.binding.lockButton.performClick()
        assertTrue(screen.isFinishing)
        // Lock appends com.bank after the already locked com.chat.
        assertEquals(listOf("com.chat", "com.bank"), lockedApps())
    }

    @Test
    fun promptRulesAndItsOtherButtons() {
        // There is no prompt for a package outside the defaults, or for a default package that is
        // already locked.
        assertNull(installed("com.game"))
        assertNull(installed("com.chat"))

        val inApp = prompt("com.bank")
        inApp.binding.lockInAppButton.performClick()
        // Lock in app hands on to MainActivity with the lockApp action and the package name, and
        // the prompt stays open.
        val handOn = shadowOf(inApp).nextStartedActivity
        assertEquals(MainActivity::class.java.name, handOn.component?.className)
        assertEquals("lockApp", handOn.getStringExtra("notification_action"))
        assertEquals("com.bank", handOn.getStringExtra("notification_param"))
        assertFalse(inApp.isFinishing)

        val close = prompt("com.bank")
        close.binding.closeButton.performClick()
        assertTrue(close.isFinishing)
        // Close finishes the prompt without locking the app.
        assertEquals(listOf("com.chat"), lockedApps())

        val dontRemind = prompt("com.bank")
        dontRemind.binding.dontRemindLayout.performClick()
        assertTrue(dontRemind.isFinishing)
        // After don't remind, installing com.bank again gives no prompt.
        assertNull(installed("com.bank"))
    }
}
