package net.obnolin.applocker

import android.content.Intent
import app.ads.plugin.BlazeAdsPlugin
import app.nativebridge.NativePlugin
import app.nativebridge.PermissionPlugin
import app.telephony.SimInfoPlugin
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import net.obnolin.applocker.plugin.LockPlugin

/**
 * The Flutter screen. The launcher's disguised entry, CalculatorActivity, is an alias of it.
 */
class MainActivity : FlutterFragmentActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // LockPlugin is the shared instance that NotificationLockedService reaches.
        flutterEngine.plugins.add(LockPlugin.orCreate)
        flutterEngine.plugins.add(NativePlugin())
        flutterEngine.plugins.add(PermissionPlugin())
        flutterEngine.plugins.add(BlazeAdsPlugin())
        flutterEngine.plugins.add(SimInfoPlugin())
    }

    // Notification taps and activity/permission results go on to the plugins that asked for them.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        flutterEngine.activityPluginBinding.newIntentListeners.toList().forEach { it.onNewIntent(intent) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        flutterEngine.activityPluginBinding.activityResultListeners.toList()
            .forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        flutterEngine.activityPluginBinding.requestPermissionsResultListeners.toList()
            .forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }
}
