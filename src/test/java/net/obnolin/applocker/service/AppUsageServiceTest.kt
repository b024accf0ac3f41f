/*
 * Tests AppUsageService's foreground notification, partner binding through LockerServiceBinder,
 * manifest service types, the retention notification and cleaner mode. A tap is followed by
 * reading the notification's content intent and handing it to the running MainActivity through
 * host.controller.newIntent. The app then reports it to Dart as onNotificationAction on the lock
 * channel. Singletons are reset before each test and the cleaner-toggle system property is cleared
 * after each one, so neither leaks between tests.
 */
package net.obnolin.applocker.service

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Environment
import android.os.IBinder
import app.locker.service.LockerServiceBinder
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import net.obnolin.applocker.MainActivity
import net.obnolin.applocker.R
import net.obnolin.applocker.service.binder.PartnerService
import net.obnolin.applocker.touch.TouchService
import net.obnolin.applocker.utils.PrefHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import testing.FlutterHost
import testing.freshProcess

@RunWith(RobolectricTestRunner::class)
class AppUsageServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshSingletons() {
        freshProcess()
    }

    @After
    fun clearConfig() {
        // Only the cleaner test sets this property, but it is cleared after every test so later
        // tests see the default config.
        System.clearProperty("remoteconfig.cleaner_toggle_enabled")
    }

    /**
     * startCommand (flags 0, start id 1) is needed on top of create so that onStartCommand runs
     * and the foreground notification is posted.
     */
    private fun startService() = Robolectric.buildService(AppUsageService::class.java).create().startCommand(0, 1).get()

    /**
     * Reads what a tap would deliver: the action string and the param through the untyped
     * extras.get, so an Int param compares as an Int. If extras is null, param is null.
     */
    private fun tapExtras(n: Notification) = shadowOf(n.contentIntent).savedIntent.let {
        mapOf("action" to it.getStringExtra("notification_action"), "param" to it.extras?.get("notification_param"))
    }

    @Test
    fun partnerBindingTellsEachListenerAndRebindsAfterUnbind() {
        val partner = ComponentName(app, PartnerService::class.java)
        // Makes Robolectric connect bindService for this component with a plain Binder.
        shadowOf(app).setComponentNameAndServiceForBindService(partner, Binder())
        val events = mutableListOf<String>()
        fun listener(name: String) = object : LockerServiceBinder.ConnectionListener {
            override fun onConnected(binder: IBinder) { events += "$name connected" }
            override fun onDisconnected() { events += "$name disconnected" }
        }
        val binder = LockerServiceBinder()
        // Idling after each connect delivers that connection's callback before the next connect
        // starts.
        for (name in listOf("first", "second")) { binder.connect(Intent().setComponent(partner), listener(name)); FlutterHost.idle() }
        binder.unbind()
        binder.connect(Intent().setComponent(partner), listener("third"))
        FlutterHost.idle()
        // The expected sequence has only "second", the latest listener before unbind, told of the
        // disconnection. "first" is never told.
        assertEquals(listOf("first connected", "second connected", "second disconnected", "third connected"), events)
        // After unbind and a new connect, exactly one bound connection must remain.
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
    }

    @Test
    fun manifestDeclaresTheForegroundTypeTheServicesStartWith() {
        // Both the running service's actual type and every manifest entry must be special use.
        // cls.name is the assert message, so a failure names the class.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, startService().foregroundServiceType)
        for (cls in listOf(AppUsageService::class.java, NotificationLockedService::class.java, TouchService::class.java))
            assertEquals(cls.name, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                app.packageManager.getServiceInfo(ComponentName(app, cls), 0).foregroundServiceType)
    }

    @Test
    fun toggleNotificationTapsReachDart() {
        val host = FlutterHost()
        // getAction answers null before any tap has been handled.
        assertNull(host.call(FlutterHost.LOCK, "getAction").value)
        val service = startService()
        assertEquals(100, shadowOf(service).lastForegroundNotificationId)
        val n = shadowOf(service).lastForegroundNotification
        assertEquals(R.layout.notification_toggle, n.contentView.layoutId)
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)

        // Android hands the tap to the running MainActivity.
        host.controller.newIntent(tap)
        val action = mapOf("action" to "clickToggle", "param" to 0)
        assertEquals(listOf(Triple(FlutterHost.LOCK, "onNotificationAction", action)),
            host.toDart.filter { it.second == "onNotificationAction" })
        // Besides the push to Dart, the last action can be pulled again through getAction.
        assertEquals(action, host.call(FlutterHost.LOCK, "getAction").value)

        // Toggle button i sends param i.
        n.contentView.apply(app, FrameLayout(app)).findViewById<View>(R.id.fourth_toggle_button).performClick()
        assertEquals(3, shadowOf(app).nextStartedActivity.extras?.get("notification_param"))
    }

    @Test
    fun retentionNotificationTapReachesDartAndClearsIt() {
        val host = FlutterHost()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val args = mapOf("channelId" to "retention", "channelName" to "Retention", "id" to 7,
            "title" to "Come back", "body" to "Your apps wait", "button" to "Open")
        // While notifications are disabled, showRetentionNotification posts nothing.
        shadowOf(manager).setNotificationsEnabled(false)
        host.call(FlutterHost.NATIVE, "showRetentionNotification", args)
        assertEquals(0, shadowOf(manager).size())

        shadowOf(manager).setNotificationsEnabled(true)
        host.call(FlutterHost.NATIVE, "showRetentionNotification", args)
        // The notification is posted under the "id" argument, 7.
        val n = shadowOf(manager).getNotification(7)
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TITLE))

        host.controller.newIntent(shadowOf(n.contentIntent).savedIntent)
        assertEquals(Triple(FlutterHost.LOCK, "onNotificationAction", mapOf("action" to "showRetentionDialog", "param" to 0)),
            host.toDart.last())
        // Handling the tap also cancels notification 7.
        assertNull(shadowOf(manager).getNotification(7))
    }

    @Test
    fun cleanerModeShowsStorageAfterOneDayUntilLockIsActivated() {
        val host = FlutterHost()
        // Switches the cleaner toggle on through the system property the config reads.
        System.setProperty("remoteconfig.cleaner_toggle_enabled", "true")
        // Unmounted external storage makes the root directory's stats apply: 100 blocks in total,
        // with 20 free and 20 available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 20, 20)
        val prefs = PrefHelper.getInstance(app)
        // Install time is one minute short of a day, so the plain toggle layout is still expected.
        prefs.appInstallTime = System.currentTimeMillis() - 24 * 60 * 60 * 1000 + 60_000
        val service = startService()
        assertEquals(R.layout.notification_toggle, shadowOf(service).lastForegroundNotification.contentView.layoutId)

        // A day after install: storage notification, 80% used of 100 blocks of 4096 bytes.
        prefs.appInstallTime = System.currentTimeMillis() - 24 * 60 * 60 * 1000 - 60_000
        // Install time is now one minute past a day, and refreshMode re-evaluates the mode of the
        // service already running.
        AppUsageService.refreshMode(app)
        var n = shadowOf(service).lastForegroundNotification
        assertEquals(R.layout.notification_storage_high, n.contentView.layoutId)
        val view = n.contentView.apply(app, FrameLayout(app))
        // 80 used blocks of 4096 bytes is 327,680 bytes, shown as "328 K"; the 409,600-byte total
        // is shown as "410 K". So K is 1000 bytes rounded to the nearest, and 80/100 gives 80%.
        assertEquals("328 K/410 K  80%", view.findViewById<TextView>(R.id.storage_text).text)
        assertEquals(80, view.findViewById<ProgressBar>(R.id.storage_progress).progress)
        // A tap on the storage notification sends the same param as the fourth toggle button.
        assertEquals(mapOf("action" to "clickToggle", "param" to 3), tapExtras(n))

        // Activating the lock feature ends cleaner mode, so the toggle layout and the body tap's
        // param 0 come back.
        host.call(FlutterHost.LOCK, "activateFeature", mapOf("feature" to "lock"))
        AppUsageService.refreshMode(app)
        n = shadowOf(service).lastForegroundNotification
        assertEquals(R.layout.notification_toggle, n.contentView.layoutId)
        assertEquals(mapOf("action" to "clickToggle", "param" to 0), tapExtras(n))
    }
}
