/*
 * Serves as the Flutter plugin entry point for native ads. Attaching to the engine opens the
 * "blaze_ads" channel, registers the "BlazeNativeAdView" platform view factory and hands the
 * channel to AdInitializer so NativeAdManager can send events back. Attaching to an activity
 * initializes AdInitializer with the application context, which the ad loaders need. Method calls
 * are forwarded to the shared NativeAdManager.
 */
package app.ads.plugin

import android.os.Build

import app.ads.manager.NativeAdManager
import app.ads.manager.NativeAdViewFactory

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Blaze Ads Plugin */
class BlazeAdsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "blaze_ads")
        channel.setMethodCallHandler(this)

        NativeAdViewFactory(flutterPluginBinding.binaryMessenger)
            .also {
                flutterPluginBinding.platformViewRegistry.registerViewFactory("BlazeNativeAdView", it)
            }

        AdInitializer.setChannel(channel)
    }

    /**
     * Only the call handler is cleared; the channel stays set in AdInitializer.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "loadNativeAd" -> loadNativeAd(call, result)
            "isNativeAdReady" -> isNativeAdReady(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Replies at once with null without waiting for the load; readiness is learned from
     * isNativeAdReady or the onAdLoaded event. A missing adUnitId argument throws a
     * NullPointerException.
     */
    private fun loadNativeAd(call: MethodCall, result: MethodChannel.Result) {
        val adUnitId = call.argument<String>("adUnitId")!!
        NativeAdManager.getAdManager().loadAd(adUnitId)
        result.success(null)
    }

    private fun isNativeAdReady(call: MethodCall, result: MethodChannel.Result) {
        val adUnitId = call.argument<String>("adUnitId")!!
        // True only when an ad is already queued for the unit.
        result.success(NativeAdManager.getAdManager().hasAds(adUnitId))
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        AdInitializer.initialize(binding.activity.applicationContext)
    }

    /**
     * Config changes need no work, since only the application context was kept.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }
}
