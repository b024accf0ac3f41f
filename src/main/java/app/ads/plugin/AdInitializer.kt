package app.ads.plugin

import android.content.Context
import app.ads.manager.AdEventListener
import com.applovin.sdk.AppLovinSdk
import io.flutter.plugin.common.MethodChannel

/**
 * Holds what the ad managers share: the application context, the `blaze_ads` channel events are
 * reported on, and the native-ad listener of the lock screen on show.
 */
object AdInitializer {
    private var appContext: Context? = null
    private var channel: MethodChannel? = null
    private var listener: AdEventListener? = null

    /**
     * Keeps the application context and starts the AppLovin SDK once.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
        val sdk = AppLovinSdk.getInstance(context)
        if (!sdk.isInitialized) sdk.initializeSdk()
    }

    fun getAppContext(): Context? = appContext

    fun setChannel(channel: MethodChannel?) {
        this.channel = channel
    }

    fun getChannel(): MethodChannel? = channel

    /**
     * While set, NativeAdManager reports native-ad events here instead of on the channel.
     */
    fun setNativeAdListener(listener: AdEventListener?) {
        this.listener = listener
    }

    fun getListener(): AdEventListener? = listener
}
