/*
 * Checks that switching the app icon from Dart swaps which launcher activity of the package is
 * shown, and restarts the background services. launcherEntries reads the launcher activities as
 * triples of class name, label and icon resource, and services drains one of Robolectric's started
 * or stopped service queues into class names. The move-monitoring preference set before each
 * switch decides whether TouchService is started again.
 */
package app.nativebridge

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import net.obnolin.applocker.R
import net.obnolin.applocker.service.AppUsageService
import net.obnolin.applocker.touch.TouchService
import net.obnolin.applocker.utils.PrefHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.FlutterHost
import testing.freshProcess
import testing.FlutterHost.Companion.NATIVE

@RunWith(RobolectricTestRunner::class)
class AppIconTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() = freshProcess()

    private fun launcherEntries() = app.packageManager.queryIntentActivities(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
    ).map { listOf(it.activityInfo.name, it.loadLabel(app.packageManager).toString(), it.activityInfo.iconResource) }

    /**
     * generateSequence calls next until it returns null, so each call empties that queue, in the
     * order the services were stopped or started.
     */
    private fun services(next: () -> Intent?) = generateSequence(next).map { it.component?.className }.toList()

    @Test
    fun switchingTheIconSwapsTheLauncherEntryAndRestartsServices() {
        val host = FlutterHost()
        val calculator = "net.obnolin.applocker.CalculatorActivity"
        val main = listOf("net.obnolin.applocker.MainActivity", "App Locker", R.drawable.ic_launcher)
        assertEquals(listOf(main), launcherEntries())
        PrefHelper.getInstance(app).isMoveMonitoring = true
        // Services started during setup are cleared so that only the restarts caused by the switch
        // are counted.
        shadowOf(app).clearStartedServices()

        host.call(NATIVE, "switchAppIcon", mapOf("isCalculator" to true))
        assertEquals(listOf(listOf(calculator, "Calculator", R.drawable.ic_launcher_calculator)), launcherEntries())
        // getLaunchComponent follows the switch to the calculator entry.
        assertEquals(ComponentName(app, calculator), NativePlugin.getLaunchComponent(app))
        val restarted = listOf(AppUsageService::class.java.name, TouchService::class.java.name)
        // Both services are stopped and then started again, in the same order.
        assertEquals(restarted, services { shadowOf(app).nextStoppedService })
        assertEquals(restarted, services { shadowOf(app).nextStartedService })

        PrefHelper.getInstance(app).isMoveMonitoring = false
        host.call(NATIVE, "switchAppIcon", mapOf("isCalculator" to false))
        assertEquals(listOf(main), launcherEntries())
        // Switching back leaves the calculator entry explicitly disabled, not merely at its
        // default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, calculator)))
        assertEquals(restarted, services { shadowOf(app).nextStoppedService })
        // With move monitoring off, only AppUsageService comes back, though both services were
        // stopped.
        assertEquals(listOf(AppUsageService::class.java.name), services { shadowOf(app).nextStartedService })
    }
}
