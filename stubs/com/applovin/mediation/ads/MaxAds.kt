// Stand-in for AppLovin MAX's MREC/banner view and interstitial (the ad service can't be had here):
// every load reports NO_FILL on the main thread, and showing an interstitial that is not ready
// reports a display failure, as MAX does.
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdk

class MaxAdView(private val adUnitId: String, format: MaxAdFormat, context: Context) : FrameLayout(context) {
    private var listener: MaxAdViewAdListener? = null

    fun setListener(listener: MaxAdViewAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {}

    fun loadAd() {
        Handler(Looper.getMainLooper()).post { listener?.onAdLoadFailed(adUnitId, MaxError.NO_FILL) }
    }

    fun startAutoRefresh() {}

    fun stopAutoRefresh() {}

    fun destroy() {
        listener = null
    }
}

class MaxInterstitialAd(private val adUnitId: String, sdk: AppLovinSdk, context: Context) {
    private var listener: MaxAdListener? = null

    /** No ad is ever filled. */
    val isReady = false

    fun setListener(listener: MaxAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {}

    fun loadAd() {
        Handler(Looper.getMainLooper()).post { listener?.onAdLoadFailed(adUnitId, MaxError.NO_FILL) }
    }

    fun showAd(activity: Activity) {
        listener?.onAdDisplayFailed(MaxAd(adUnitId, MaxAdFormat.INTERSTITIAL), MaxError.AD_NOT_READY)
    }
}
