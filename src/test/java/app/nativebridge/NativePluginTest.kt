/*
 * Covers the general native bridge calls from Dart: the installed-app list, device facts, camera
 * capture into the vault, the settings screen and plain stored settings. Each test builds a
 * FlutterHost and calls NATIVE, LOCK or SIM methods. It then checks the replies, the Robolectric
 * shadows of the package manager, telephony, storage and activities, and the app's preferences.
 * Analytics events are read back from log lines under the AnalyticsProvider tag. Build.BRAND is
 * saved at construction and restored around each test, because deviceFactsReachDart overwrites it
 * by reflection.
 */
package app.nativebridge

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import net.obnolin.applocker.plugin.LockPlugin
import net.obnolin.applocker.utils.PrefHelper
import testing.freshProcess
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import testing.FlutterHost
import testing.FlutterHost.Companion.LOCK
import testing.FlutterHost.Companion.NATIVE
import testing.FlutterHost.Companion.SIM
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NativePluginTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Read at construction, before any test changes it by reflection.
     */
    private val brand = Build.BRAND

    /** Singletons would keep another test's application and settings: each test starts and leaves them empty. */
    @Before
    @After
    fun freshSingletons() {
        freshProcess()
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", brand)
    }

    /**
     * Analytics calls are seen only through their log messages.
     */
    private fun events() = ShadowLog.getLogsForTag("AnalyticsProvider").map { it.msg }

    /**
     * Registers a package with a label and a blue icon; only a launcher package also gets a main
     * activity with a MAIN and LAUNCHER filter.
     */
    private fun install(pkg: String, label: String, launcher: Boolean) {
        val pm = shadowOf(ctx.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; enabled = true }
        })
        pm.setApplicationIcon(pkg, ColorDrawable(Color.BLUE))
        if (launcher) {
            val main = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @Test
    fun installedAppsListLaunchableAppsWithIcons() {
        install("com.example.chat", "Chat", true)
        install("com.example.helper", "Helper", false)
        val apps = FlutterHost().call(NATIVE, "getInstalledApps").value as List<*>
        // The package without a launcher activity is left out of the list.
        assertEquals(listOf("com.example.chat"), apps.map { (it as Map<*, *>)["package_name"] })
        val chat = apps[0] as Map<*, *>
        assertEquals("Chat", chat["app_name"])
        // The icon arrives as Base64 without line breaks; decoding it to a non-empty byte array
        // shows that an image was encoded.
        assertTrue(Base64.decode(chat["app_icon"] as String, Base64.NO_WRAP).isNotEmpty())
    }

    @Test
    fun deviceFactsReachDart() {
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", "Tecno")
        // 15 of 100 blocks free on the system partition, no external storage: tier 10to20.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 15, 15)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        val tm = shadowOf(ctx.getSystemService(TelephonyManager::class.java))
        tm.setSimCountryIso("de")
        tm.setNetworkCountryIso("fr")
        val host = FlutterHost()

        // The brand is returned in lower case.
        assertEquals("tecno", host.call(NATIVE, "getBrand").value)
        assertEquals("App Locker", host.call(NATIVE, "getAppName").value)
        assertEquals(true, host.call(NATIVE, "isBadDevice").value)
        host.call(NATIVE, "reportAvailableStorageEvent")
        // The trailing space in the match keeps a longer event name with the same prefix from
        // passing.
        assertTrue(events().any { it.startsWith("logEvent: available_storage_percent_10to20 ") })
        assertEquals("de", host.call(SIM, "getSimCountryIso").value)
        assertEquals("fr", host.call(SIM, "getNetworkCountryIso").value)
        // The SIM channel has no getCarrier, so the host sees notImplemented.
        assertTrue(host.call(SIM, "getCarrier").notImplemented)
        // The AppsFlyer stand-in reports an organic install: a limited user.
        assertEquals(true, host.call(NATIVE, "isLimitedUser").value)
    }

    @Test
    fun cameraCaptureLandsInTheVaultAndSettingsOpen() {
        val host = FlutterHost()
        val shadowActivity = shadowOf(host.activity)
        // No camera app: null at once.
        assertNull(host.call(NATIVE, "pickMediaFromCamera").value)

        // Registering an activity for the capture intent lets the call start a camera instead of
        // replying null.
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Cam" } })
        val reply = FlutterHost.Reply()
        // sendFromDart with a Reply is used instead of call, because the answer comes only after
        // the activity result.
        host.messenger.sendFromDart(NATIVE, "pickMediaFromCamera", emptyMap<String, Any>(), reply)
        val capture = shadowActivity.nextStartedActivityForResult
        assertEquals(200, capture.requestCode)
        // The output URI uses the app's FileProvider authority, so the camera app writes into a
        // file the app owns.
        val out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("net.obnolin.applocker.fileprovider", out.authority)
        assertFalse(reply.replied)
        // On an OK result the reply is a path directly inside filesDir/vault, and its file name
        // ends the output URI's path.
        shadowActivity.receiveResult(capture.intent, Activity.RESULT_OK, null)
        val path = reply.value as String
        assertEquals(File(ctx.filesDir, "vault"), File(path).parentFile)
        assertTrue(out.path!!.endsWith(File(path).name))

        // A cancelled capture gives null.
        val cancelled = FlutterHost.Reply()
        host.messenger.sendFromDart(NATIVE, "pickMediaFromCamera", emptyMap<String, Any>(), cancelled)
        // A cancelled capture still replies, with null, so Dart is not left waiting.
        shadowActivity.receiveResult(shadowActivity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.replied)
        assertNull(cancelled.value)

        val settings = FlutterHost.Reply()
        // openAppSetting also waits for the settings screen to return and replies only on its
        // result, even a cancelled one.
        host.messenger.sendFromDart(NATIVE, "openAppSetting", emptyMap<String, Any>(), settings)
        val opened = shadowActivity.nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.intent.action)
        assertEquals("package:net.obnolin.applocker", opened.intent.data.toString())
        assertFalse(settings.replied)
        shadowActivity.receiveResult(opened.intent, Activity.RESULT_CANCELED, null)
        assertTrue(settings.replied)
    }

    @Test
    fun plainSettingsAreKept() {
        val host = FlutterHost()
        val prefs = PrefHelper.getInstance(ctx)
        host.call(LOCK, "setBriefExitInterval", mapOf("seconds" to 30))
        // Called with no arguments, this turns the setting on.
        host.call(LOCK, "setPreventUninstallEnabled")
        host.call(LOCK, "setCameraState", mapOf("isOpening" to true))
        host.call(LOCK, "setVip", mapOf("isVip" to true))
        host.call(NATIVE, "setInstallVersion", mapOf("version" to "1.2.0"))
        host.call(NATIVE, "setInstallTime", mapOf("time" to 1_700_000_000_000L))
        host.call(NATIVE, "setInstallTime", mapOf("time" to 1_800_000_000_000L))
        // This call is checked only for replying.
        assertTrue(host.call(NATIVE, "recordFbRevenue", mapOf("value" to 1.5)).replied)

        assertEquals(30, prefs.briefExitIntervalSeconds)
        // This setting is read straight from the prefs_locker file under its key, not through
        // PrefHelper.
        assertTrue(ctx.getSharedPreferences("prefs_locker", Context.MODE_PRIVATE).getBoolean("is_prevent_uninstall_enabled", false))
        // The camera state is held by the LockPlugin singleton, not in preferences.
        assertTrue(LockPlugin.getOrCreate().isCameraOpening())
        assertTrue(prefs.isVip)
        assertEquals("1.2.0", prefs.getAppInstallVersion())
        // Only the first install time is kept.
        assertEquals(1_700_000_000_000L, prefs.appInstallTime)

        host.call(NATIVE, "closeActivity")
        // closeActivity finishes the host activity.
        assertTrue(host.activity.isFinishing)
    }
}
