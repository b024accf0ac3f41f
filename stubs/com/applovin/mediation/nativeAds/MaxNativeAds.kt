// Stand-in for AppLovin MAX native ads (the ad service can't be had here): the loader reports
// NO_FILL for every load on the main thread, so no ad is ever rendered into a MaxNativeAdView.
package com.applovin.mediation.nativeAds

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError

abstract class MaxNativeAdListener {
    open fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {}
    open fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {}
    open fun onNativeAdClicked(ad: MaxAd) {}
}

class MaxNativeAdLoader(private val adUnitId: String, context: Context?) {
    private var listener: MaxNativeAdListener? = null

    fun setNativeAdListener(listener: MaxNativeAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {}

    fun loadAd(adView: MaxNativeAdView? = null) {
        Handler(Looper.getMainLooper()).post { listener?.onNativeAdLoadFailed(adUnitId, MaxError.NO_FILL) }
    }

    /** False: no ad from this stand-in can be rendered. */
    fun render(adView: MaxNativeAdView, ad: MaxAd): Boolean = false

    fun destroy(ad: MaxAd) {}
}

class MaxNativeAdView(binder: MaxNativeAdViewBinder, context: Context) : FrameLayout(context) {
    fun recycle() {
        removeAllViews()
    }
}

class MaxNativeAdViewBinder private constructor(val layoutResourceId: Int) {
    /** Only the layout is kept; the view ids would name where an ad's parts go. */
    class Builder(private val layoutResourceId: Int) {
        fun setTitleTextViewId(id: Int) = this
        fun setBodyTextViewId(id: Int) = this
        fun setIconImageViewId(id: Int) = this
        fun setMediaContentViewGroupId(id: Int) = this
        fun setOptionsContentViewGroupId(id: Int) = this
        fun setCallToActionButtonId(id: Int) = this
        fun build() = MaxNativeAdViewBinder(layoutResourceId)
    }
}
