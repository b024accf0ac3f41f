package app.ads.manager

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdView

/**
 * Native-ad callbacks NativeAdManager hands to the listener set in AdInitializer. Each does nothing
 * until a screen overrides it.
 */
open class AdEventListener {
    open fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {}
    open fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {}
    open fun onNativeAdClicked(ad: MaxAd) {}
    open fun onAdRevenuePaid(ad: MaxAd) {}
    open fun onAdShown(adUnitId: String) {}
}
