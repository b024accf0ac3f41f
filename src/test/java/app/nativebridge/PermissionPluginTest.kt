/*
 * Tests the permission bridge. Dart asks on the PERMISSION channel whether a permission is on, or
 * requests it. The plugin opens the matching settings screen or runtime dialog from the activity
 * and answers Dart only when that result comes back, using the permission's actual state at that
 * moment. Requests are sent without waiting, and settings, app ops, power and notification state
 * are set on Robolectric shadows. Tips are read as TextViews added to the window manager, and
 * idleFor advances the main looper for delayed work. One request is handled at a time, and a
 * second one made while the first is open is refused.
 */
package app.nativebridge

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import net.obnolin.applocker.MainActivity
import net.obnolin.applocker.R
import net.obnolin.applocker.service.AppUsageService
import net.obnolin.applocker.service.NotificationLockedService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import testing.FlutterHost
import testing.freshProcess
import testing.FlutterHost.Companion.LOCK
import testing.FlutterHost.Companion.NATIVE
import testing.FlutterHost.Companion.PERMISSION
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PermissionPluginTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() = freshProcess()

    @After
    fun clearConfig() {
        // One test sets this remote-config value as a System property; clearing it keeps it from
        // reaching later tests.
        System.clearProperty("remoteconfig.autostart_permission_enabled")
    }

    /**
     * Advances the main looper's virtual clock, running each task that falls due.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The tip texts shown over other apps right now. */
    private fun tips() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.filterIsInstance<TextView>().map { it.text.toString() }

    /** Sends a request from Dart without waiting: the reply comes when Android answers. */
    private fun request(host: FlutterHost, type: String) = FlutterHost.Reply().also {
        host.messenger.sendFromDart(PERMISSION, "requestPermission", mapOf("permission" to type), it)
        FlutterHost.idle()
    }

    @Test
    fun overlayRequestShowsTipReturnsToAppAndAnswersDart() {
        val host = FlutterHost()
        val activity = host.activity
        // Overlay starts off, while notification reports on.
        assertEquals(false, host.call(PERMISSION, "isPermissionEnabled", mapOf("permission" to "systemAlertWindow")).value)
        assertEquals(true, host.call(PERMISSION, "isPermissionEnabled", mapOf("permission" to "notification")).value)

        // The overlay request opens the app's own overlay settings page.
        val reply = request(host, "systemAlertWindow")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        // The tip is shown over other apps after a delay that ends within 500 ms.
        idleFor(500)
        assertEquals(listOf(app.getString(R.string.overlay_tip_system_alert_window)), tips())

        // Once the switch is on the app comes back to the front by itself.
        assertNull(shadowOf(activity).nextStartedActivity)
        ShadowSettings.setCanDrawOverlays(true)
        // Within 50 virtual ms of the switch turning on, the app is restarted with CLEAR_TOP.
        idleFor(50)
        val back = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Pausing and resuming the activity removes the tip.
        host.controller.pause().resume()
        assertEquals(emptyList<String>(), tips())
        // The result is CANCELED, yet the reply is true, because the answer is the permission's
        // state.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(true, reply.value)
        assertEquals(true, host.call(PERMISSION, "isPermissionEnabled", mapOf("permission" to "systemAlertWindow")).value)
    }

    @Test
    fun eachRequestIsAnsweredByTheStateOfItsOwnPermission() {
        ShadowBuild.setBrand("tecno")
        val host = FlutterHost()
        val activity = host.activity
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // Sets the usage-stats app-op mode for this app's uid.
        fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
        usageAccess(AppOpsManager.MODE_IGNORED)
        // An ordered map, so the requests run one after another in a fixed order; each value
        // grants its permission the way its settings screen would.
        val settingsScreens = linkedMapOf<String, () -> Unit>(
            "systemAlertWindow" to { ShadowSettings.setCanDrawOverlays(true) },
            "usageAccess" to { usageAccess(AppOpsManager.MODE_ALLOWED) },
            "notificationAccess" to {
                Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                    ComponentName(app, NotificationLockedService::class.java).flattenToString())
            },
            "ignoreBatteryOptimizations" to {
                shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            },
            "autoStart" to { host.call(PERMISSION, "setAutoStartPermissionAuthorized") },
        )
        // Each permission is requested twice: left denied the first time, granted while its screen
        // is open the second time.
        for ((type, grant) in settingsScreens) for (granted in listOf(false, true)) {
            val reply = request(host, type)
            val settings = shadowOf(activity).nextStartedActivityForResult.intent
            if (granted) grant()
            // Clearing started services just before the result keeps only the services started by
            // this answer.
            shadowOf(app).clearStartedServices()
            // Every result here is CANCELED, so each reply must come from the permission state,
            // not from the result code.
            shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
            assertEquals("$type granted: $granted", granted, reply.value)
            // Usage access lets the usage service run.
            if (type == "usageAccess" && granted) {
                assertEquals(AppUsageService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
            }
        }

        for ((type, permission) in listOf("notification" to Manifest.permission.POST_NOTIFICATIONS, "camera" to Manifest.permission.CAMERA)) {
            for (granted in listOf(false, true)) {
                val reply = request(host, type)
                // A runtime request must ask for exactly its one permission.
                assertEquals(permission, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
                val dialog = shadowOf(activity).nextStartedActivityForResult.intent
                if (granted) {
                    // Both the runtime grant and the notification switch are set for either type
                    // before the dialog returns.
                    shadowOf(app).grantPermissions(permission)
                    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
                }
                // A dismissed dialog answers with no permissions.
                shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", if (granted) arrayOf(permission) else arrayOf())
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", if (granted) intArrayOf(PackageManager.PERMISSION_GRANTED) else intArrayOf()))
                assertEquals("$type granted: $granted", granted, reply.value)
            }
        }
    }

    @Test
    fun eachRequestIsAnsweredOnceAndOnlyByItsOwnResult() {
        ShadowBuild.setBrand("tecno")
        val host = FlutterHost()
        val activity = host.activity
        val overlay = request(host, "systemAlertWindow")
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        // A second request while one is open is denied at once and launches nothing.
        val second = request(host, "notificationAccess")
        assertEquals(false, second.value)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // Results for other owners' requests don't answer it.
        host.messenger.sendFromDart(NATIVE, "openAppSetting", emptyMap<String, Any>(), FlutterHost.Reply())
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A permission result with an unrelated request code is ignored as well.
        activity.onRequestPermissionsResult(7, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertFalse(overlay.replied)
        ShadowSettings.setCanDrawOverlays(true)
        // Only the overlay's own result answers it, with true because overlay is now allowed.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(true, overlay.value)

        // A settings screen that can't open is answered as denied, and the next request goes on.
        shadowOf(app).checkActivities(true)
        // Both requests are answered false at once, and neither stays open to block the next
        // request.
        assertEquals(false, request(host, "notificationAccess").value)
        assertEquals(false, request(host, "autoStart").value)
        shadowOf(app).checkActivities(false)
        // With checks off again a new request is accepted, so the failed ones were released.
        request(host, "notificationAccess")
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun lockScreenAutostartButtonOpensSettingsThenConfirmSheetGrants() {
        ShadowBuild.setBrand("tecno")
        // The remote-config value is read from this System property, and it makes the autostart
        // button visible.
        System.setProperty("remoteconfig.autostart_permission_enabled", "true")
        val host = FlutterHost()
        host.call(LOCK, "setPatternPasscode", mapOf("passcode" to "0, 4, 8"))
        val lock = host.openLockScreen().get()
        val button = lock.findViewById<View>(R.id.auto_start_button)
        assertEquals(View.VISIBLE, button.visibility)

        // The button starts the autostart screen for a result from the lock activity, not from the
        // host activity.
        button.performClick()
        val settings = shadowOf(lock).nextStartedActivityForResult
        assertEquals("com.cyin.himgr.autostart.AutoStartActivity", settings.intent.component?.className)
        idleFor(500)
        assertEquals(listOf(app.getString(R.string.overlay_tip_auto_start)), tips())
        // Returning from that screen, even cancelled, shows a confirm sheet instead of granting.
        shadowOf(lock).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        FlutterHost.idle()
        val sheet = lock.supportFragmentManager.findFragmentByTag("PermissionConfirmFragment")!!
        // Confirming on the sheet marks autoStart granted, hides the button and removes the sheet.
        sheet.requireView().findViewById<View>(R.id.unlock_button).performClick()
        FlutterHost.idle()
        assertEquals(View.GONE, button.visibility)
        assertEquals(false, sheet.isAdded)
        assertEquals(true, host.call(PERMISSION, "isPermissionEnabled", mapOf("permission" to "autoStart")).value)
    }
}
