package app.ads.plugin

import android.os.Build

import app.ads.manager.NativeAdManager
import app.ads.manager.NativeAdViewFactory

import t8.j_2
import t8.k_2

/** Blaze Ads Plugin */
class BlazeAdsPlugin : o8.a_2, k_2.c_2, p8.a_2 {
    private lateinit var channel: k_2

    override fun onAttachedToEngine(flutterPluginBinding: o8.a_2.b_2) {
        channel = k_2(flutterPluginBinding.b(), "blaze_ads")
        channel.e(this)

        // The factory is registered under the name "BlazeNativeAdView". Anything that creates this
        // view has to use exactly that name.
        NativeAdViewFactory(flutterPluginBinding.b())
            .also {
                flutterPluginBinding.e().a("BlazeNativeAdView", it)
            }

        // NativeAdManager.sendEvent reaches the channel through AdInitializer. While no channel is
        // set, events are silently dropped.
        AdInitializer.setChannel(channel)
    }

    override fun onDetachedFromEngine(binding: o8.a_2.b_2) {
        channel.e(null)
    }

    override fun onMethodCall(call: j_2, result: k_2.d_2) {
        when (call.a) {
            "getPlatformVersion" -> result.a("Android ${Build.VERSION.RELEASE}")
            "loadNativeAd" -> loadNativeAd(call, result)
            "isNativeAdReady" -> isNativeAdReady(call, result)
            else -> result.c()
        }
    }

    private fun loadNativeAd(call: j_2, result: k_2.d_2) {
        // The "!!" throws if "adUnitId" is missing, before any reply is sent.
        val adUnitId = call.a<String>("adUnitId")!!
        NativeAdManager.getAdManager().loadAd(adUnitId)
        // This replies at once. The outcome of the load arrives later through listener callbacks
        // or channel events.
        result.a(null)
    }

    private fun isNativeAdReady(call: j_2, result: k_2.d_2) {
        val adUnitId = call.a<String>("adUnitId")!!
        result.a(NativeAdManager.getAdManager().hasAds(adUnitId))
    }

    override fun onAttachedToActivity(binding: p8.c_2) {
        AdInitializer.initialize(binding.getActivity().applicationContext)
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: p8.c_2) {
    }

    override fun onDetachedFromActivity() {
    }
}
