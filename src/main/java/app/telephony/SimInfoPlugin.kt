package app.telephony

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** SimInfoPlugin */
class SimInfoPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    // The MethodChannel that will the communication between Flutter and native Android
    //
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Set only in onAttachedToEngine. The TelephonyManager branches below read it and throw if
     * they run before that.
     */
    private lateinit var applicationContext: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "blaze")
        channel.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else if (call.method == "getSimCountryIso") {
            // TelephonyManager is looked up again on every call instead of being kept. The ISO
            // code can be an empty string when no SIM or network is available.
            val tm =
                applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            result.success(tm.simCountryIso)
        } else if (call.method == "getNetworkCountryIso") {
            val tm =
                applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            result.success(tm.networkCountryIso)
        } else {
            result.notImplemented()
        }
    }
}
