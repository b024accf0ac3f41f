// Stand-in for the AppsFlyer SDK (the attribution service can't be had here): events are logged
// with android.util.Log, and start() reports the conversion data of an install no campaign led to
// ("af_status" = "Organic") to the listener given to init, on the main thread.
package com.appsflyer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(conversionData: Map<String, Any>?)
    fun onConversionDataFail(errorMessage: String?)
}

class AppsFlyerLib private constructor() {
    private var listener: AppsFlyerConversionListener? = null

    fun init(devKey: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        this.listener = listener
        return this
    }

    fun start(context: Context) {
        Handler(Looper.getMainLooper()).post { listener?.onConversionDataSuccess(mapOf("af_status" to "Organic")) }
    }

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
        Log.i("AppsFlyerLib", "logEvent: $eventName $eventValues")
    }

    companion object {
        private val instance = AppsFlyerLib()

        fun getInstance(): AppsFlyerLib = instance
    }
}
