// Stand-in for the AppLovin MAX SDK object and AppLovinSdkUtils (the ad service can't be had here):
// initializeSdk marks the one SDK instance initialized; no ad network is reached.
package com.applovin.sdk

import android.content.Context
import android.util.TypedValue

class AppLovinSdk private constructor() {
    var isInitialized = false
        private set

    fun initializeSdk() {
        isInitialized = true
    }

    companion object {
        private val instance = AppLovinSdk()

        fun getInstance(context: Context): AppLovinSdk = instance
    }
}

object AppLovinSdkUtils {
    fun dpToPx(context: Context, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
}
