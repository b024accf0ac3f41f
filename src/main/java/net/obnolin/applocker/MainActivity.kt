package net.obnolin.applocker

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
        flutterEngine.plugins.add(LockPlugin.getOrCreate())
        flutterEngine.plugins.add(NativePlugin())
        flutterEngine.plugins.add(PermissionPlugin())
        flutterEngine.plugins.add(BlazeAdsPlugin())
        flutterEngine.plugins.add(SimInfoPlugin())
    }
}
