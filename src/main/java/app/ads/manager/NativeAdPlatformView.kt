/*
 * Hosts an AppLovin MaxNativeAdView inside a Flutter platform view, bound to a layout picked by
 * name and to a single ad unit. Construction builds the ad view hidden, opens a method channel for
 * this view id and at once asks NativeAdManager to render an ad or start a load. Dart can repeat
 * that step with "refresh". updateAd stores the ad shown, and notifyAdDisplayed reveals the view
 * and sends adInfo back over the channel. dispose unregisters the view from the manager, drops the
 * handler and recycles the ad view.
 */
package app.ads.manager

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import app.ads.plugin.NativeAdIds
import app.ads.plugin.NativeAdLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class NativeAdPlatformView(
    context: Context,
    messenger: BinaryMessenger,
    id: Int,
    params: Map<String, Any>?
) : PlatformView {

    private val container: FrameLayout
    val nativeAdView: MaxNativeAdView
    private val adUnitId: String
    var adChance: String?
        private set
    private val channel: MethodChannel
    var ad: MaxAd? = null
        private set

    /**
     * getIdentifier returns 0 for an unknown name, so a null or unmatched layoutName falls back to
     * NativeAdLayout.defaultLayout.
     */
    fun resolveLayoutId(context: Context, layoutName: String?): Int {
        if (layoutName == null) return NativeAdLayout.defaultLayout
        val id = context.resources.getIdentifier(layoutName, "layout", context.packageName)
        return if (id == 0) NativeAdLayout.defaultLayout else id
    }

    init {
        val layoutName = params?.get("layoutName") as String?
        val layoutId = resolveLayoutId(context, layoutName)

        container = FrameLayout(context)

        val binder = MaxNativeAdViewBinder.Builder(layoutId)
            .setTitleTextViewId(NativeAdIds.titleText)
            .setBodyTextViewId(NativeAdIds.bodyText)
            .setIconImageViewId(NativeAdIds.iconImage)
            .setMediaContentViewGroupId(NativeAdIds.mediaContent)
            .setOptionsContentViewGroupId(NativeAdIds.optionsContent)
            .setCallToActionButtonId(NativeAdIds.callToActionButton)
            .build()

        nativeAdView = MaxNativeAdView(binder, context)
        // The view stays invisible until notifyAdDisplayed, so an empty template is not visible
        // while no ad is bound.
        nativeAdView.visibility = View.INVISIBLE
        container.addView(nativeAdView)

        channel = MethodChannel(messenger, "BlazeNativeAdView_$id")
        // A null params map, or a missing or non-String adUnitId, makes this cast throw and view
        // creation fail. adChance may be absent.
        adUnitId = params?.get("adUnitId") as String
        adChance = params?.get("adChance") as String?

        channel.setMethodCallHandler { call, result ->
            if (call.method == "refresh") {
                loadAd()
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        // This runs last because loadAd reads adUnitId, and the channel must already exist for
        // notifyAdDisplayed.
        loadAd()
    }

    fun loadAd() {
        val adManager = NativeAdManager.getAdManager()
        // A load for this unit is requested only when renderAd returns false.
        if (!adManager.renderAd(adUnitId, this)) {
            adManager.loadAd(adUnitId)
        }
    }

    fun updateAd(maxAd: MaxAd) {
        ad = maxAd
    }

    override fun getView(): View = container

    override fun dispose() {
        NativeAdManager.getAdManager().removeAdView(this)
        channel.setMethodCallHandler(null)
        nativeAdView.recycle()
    }

    fun notifyAdDisplayed(adInfo: Map<String, Any?>) {
        nativeAdView.visibility = View.VISIBLE
        channel.invokeMethod("onAdDisplayed", adInfo)
    }
}
