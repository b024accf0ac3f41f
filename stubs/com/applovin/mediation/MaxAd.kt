// Stand-in for AppLovin MAX's ad, ad format, error and listener types (the ad service can't be had
// here). No ad network is reached, so the loaders only ever report errors such as NO_FILL.
package com.applovin.mediation

class MaxAd(
    val adUnitId: String,
    val format: MaxAdFormat,
    val networkName: String = "",
    val networkPlacement: String = "",
    val revenue: Double = 0.0,
    val revenuePrecision: String = "",
    val dspName: String? = null,
    val dspId: String? = null,
    val creativeId: String? = null
)

enum class MaxAdFormat(val label: String) { MREC("MREC"), INTERSTITIAL("INTER"), NATIVE("NATIVE") }

class MaxError(val code: Int, val message: String) {
    companion object {
        val NO_FILL = MaxError(204, "No Fill")
        val AD_NOT_READY = MaxError(-24, "Ad not ready")
    }
}

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
    fun onAdClicked(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
}

interface MaxAdViewAdListener : MaxAdListener {
    fun onAdExpanded(ad: MaxAd)
    fun onAdCollapsed(ad: MaxAd)
}

interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
