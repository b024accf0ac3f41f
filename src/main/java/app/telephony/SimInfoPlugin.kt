package app.telephony

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

import t8.j_2
import t8.k_2

/** SimInfoPlugin */
class SimInfoPlugin : o8.a_2, k_2.c_2 {
    // The MethodChannel that will the communication between Flutter and native Android
    //
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the Flutter Engine is detached from the Activity
    private lateinit var channel: k_2
    /**
     * Set only in onAttachedToEngine. The TelephonyManager branches below read it and throw if
     * they run before that.
     */
    private lateinit var applicationContext: Context

    override fun onAttachedToEngine(flutterPluginBinding: o8.a_2.b_2) {
        channel = k_2(flutterPluginBinding.b(), "blaze")
        channel.e(this)
        applicationContext = flutterPluginBinding.a()
    }

    override fun onDetachedFromEngine(binding: o8.a_2.b_2) {
        channel.e(null)
    }

    override fun onMethodCall(call: j_2, result: k_2.d_2) {
        if (call.a == "getPlatformVersion") {
            result.a("Android ${Build.VERSION.RELEASE}")
        } else if (call.a == "getSimCountryIso") {
            // TelephonyManager is looked up again on every call instead of being kept. The ISO
            // code can be an empty string when no SIM or network is available.
            val tm =
                applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            result.a(tm.simCountryIso)
        } else if (call.a == "getNetworkCountryIso") {
            val tm =
                applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            result.a(tm.networkCountryIso)
        } else {
            result.c()
        }
    }
}
