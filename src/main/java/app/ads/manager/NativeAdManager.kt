/*
 * Keeps per-ad-unit queues of loaded native ads from the AppLovin MAX SDK and hands them to
 * platform views or to preloaded MaxNativeAdView objects. loadAd starts a load through a per-unit
 * loader. The MAX callbacks then queue the ad and either keep the SDK's ad view (priority units)
 * or render into the oldest waiting platform view. Failed loads reschedule themselves with growing
 * delays on the main thread. Callbacks are forwarded either to the AdInitializer listener or as
 * events on the Flutter channel, and one shared instance is reached through getAdManager.
 */
package app.ads.manager

import android.content.Context
import android.os.Handler
import android.os.Looper

import app.ads.plugin.AdInitializer
import app.ads.plugin.NativeAdIds
import app.ads.plugin.NativeAdLayout

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder

import kotlin.math.min
import kotlin.math.pow

/**
 * Acts as both the native ad listener and the revenue listener for every loader it creates, so all
 * ad units report to this one object.
 */
class NativeAdManager : MaxNativeAdListener(), MaxAdRevenueListener {
    // Loaders, loaded ads, views waiting for an ad and preloaded ad views, each keyed by ad unit id.
    private var loaders = mutableMapOf<String, MaxNativeAdLoader>()
    private var loadedAds = mutableMapOf<String, MutableList<MaxAd>>()
    private var pendingViews = mutableMapOf<String, MutableList<NativeAdPlatformView>>()
    private var loadedViews = mutableMapOf<String, MutableList<MaxNativeAdView>>()
    /**
     * The adChance of the platform view most recently rendered into; it is sent with every ad
     * event and cleared when any view is removed.
     */
    private var currentAdChance: String? = null

    /**
     * Consecutive load failures per unit, used as the backoff exponent and reset to 0 on a
     * successful load.
     */
    private val retryCounts = mutableMapOf<String, Int>()
    /**
     * Set by loadAd and cleared only by onNativeAdLoaded; a failure leaves it set, which is why
     * retries pass retry = true.
     */
    private val loadingFlags = mutableMapOf<String, Boolean>()

    /**
     * Bound to the main looper, so delayed retry loads run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Units listed here are priority units: their ads load together with a preloaded ad view and
     * are taken through popAdAndView.
     */
    private val preloadIds = mutableListOf<String>();

    /**
     * Does nothing when AdInitializer returns no channel.
     */
    fun sendEvent(eventName: String, params: Map<String, Any>?) {
        val channel = AdInitializer.getChannel()
        channel?.invokeMethod(eventName, params)
    }

    fun createAdView(context: Context): MaxNativeAdView {
        val nativeAdViewBinder = MaxNativeAdViewBinder.Builder(NativeAdLayout.defaultLayout)
            .setTitleTextViewId(NativeAdIds.titleText)
            .setBodyTextViewId(NativeAdIds.bodyText)
            .setIconImageViewId(NativeAdIds.iconImage)
            .setOptionsContentViewGroupId(NativeAdIds.optionsContent)
            .setCallToActionButtonId(NativeAdIds.callToActionButton)
            .setMediaContentViewGroupId(NativeAdIds.mediaContent)
            .build()
        return MaxNativeAdView(nativeAdViewBinder, context)
    }

    /**
     * Drops the view from every unit's waiting list so nothing is rendered into it later, then
     * destroys the ad it shows.
     */
    fun removeAdView(adView: NativeAdPlatformView) {
        currentAdChance = null
        pendingViews.forEach {
            it.value.remove(adView)
        }
        destroyViewAd(adView)
    }

    fun destroyAd(ad: MaxAd) {
        loaders[ad.adUnitId]?.destroy(ad)
        logMessage("Destroy ad ${ad.creativeId}, unit id: ${ad.adUnitId}")
    }

    private fun destroyViewAd(adView: NativeAdPlatformView) {
        adView.ad?.let { ad ->
            loaders[ad.adUnitId]?.destroy(ad)
            logMessage("Destroy ad ${ad.hashCode()}, creativeId: ${ad.creativeId}, dspName: ${ad.dspName}, networkName: ${ad.networkName}")
        }
    }

    /**
     * The "ad" entry carries the ad's fields, with missing dspName, dspId and adChance sent as
     * empty strings; "adUnitId" and "error" are added only when given, so a load failure carries
     * no "ad" key.
     */
    private fun buildEventParams(ad: MaxAd?, adUnitId: String?, error: MaxError?): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        ad?.let {
            map["ad"] = mapOf(
                "adUnitId" to it.adUnitId,
                "format" to it.format.label.lowercase(),
                "networkName" to it.networkName,
                "networkPlacement" to it.networkPlacement,
                "revenue" to it.revenue,
                "revenuePrecision" to it.revenuePrecision,
                "dspName" to (it.dspName ?: ""),
                "dspId" to (it.dspId ?: ""),
                "adChance" to (currentAdChance ?: ""),
            )
        }
        adUnitId?.let {
            map["adUnitId"] = it
        }
        error?.let {
            map["error"] = mapOf(
                "code" to it.code,
                "domain" to "MaxError",
                "message" to it.message
            )
        }
        return map
    }

    /**
     * Pairs the oldest queued ad with the oldest preloaded view. Returns null when no ad is
     * queued, or when no view is available, in which case the ad stays queued.
     */
    fun popAdAndView(adUnitId: String): Pair<MaxAd?, MaxNativeAdView?>? {
        if (!hasAds(adUnitId))
            return null
        val ad = loadedAds[adUnitId]?.removeAt(0)
        if (ad == null)
            return null

        if (loadedViews[adUnitId] == null || loadedViews[adUnitId]!!.isEmpty()) {
            // The ad goes back to the front of the queue, for a platform view to render.
            loadedAds[adUnitId]?.add(0, ad)
            return null
        }

        val nativeAdView = loadedViews[adUnitId]?.removeAt(0)
        if (nativeAdView == null)
            return null

        // The listener hears onAdShown here; no channel event is sent for this.
        if (isPriority(adUnitId) || AdInitializer.getListener() != null) {
            AdInitializer.getListener()?.onAdShown(adUnitId)
        }

        return Pair(ad, nativeAdView)
    }

    fun hasAds(adUnitId: String) = loadedAds[adUnitId]?.isNotEmpty() == true;

    fun isPriority(adUnitId: String): Boolean {
        return preloadIds.contains(adUnitId)
    }

    // MAX Ad Listener
    override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
        // Native ad is loaded and ready to be displayed
        loadedAds[ad.adUnitId] = loadedAds[ad.adUnitId] ?: mutableListOf()
        // Ads queue in arrival order, and every consumer takes from index 0.
        loadedAds[ad.adUnitId]?.add(ad)

        val adUnitId = ad.adUnitId
        // A priority unit keeps the SDK's ad view for popAdAndView, and the same view is never
        // added twice.
        if (isPriority(adUnitId) && nativeAdView != null) {
            // The native ad view you've created earlier
            loadedViews[ad.adUnitId] = loadedViews[ad.adUnitId] ?: mutableListOf()
            loadedViews[ad.adUnitId]?.let {
                if (!it.contains(nativeAdView)) {
                    it.add(nativeAdView)
                }
            }
        } else {
            // Otherwise the oldest waiting platform view is filled at once; renderAd takes the ad
            // just queued, so with one waiting view and a previously empty queue, the queue ends
            // empty again.
            if (pendingViews[ad.adUnitId] != null
                && pendingViews[ad.adUnitId]!!.isNotEmpty()
            ) {
                pendingViews[ad.adUnitId]
                    ?.removeAt(0)
                    ?.let { renderAd(adUnitId, it) }
            }
        }

        // Success clears the backoff and the loading flag, so the next loadAd call starts fresh.
        retryCounts[ad.adUnitId] = 0
        loadingFlags[ad.adUnitId] = false
        // For a priority unit or when a listener is present, events go only to the listener; the
        // channel event is sent only when neither applies.
        if (isPriority(adUnitId) || AdInitializer.getListener() != null) {
            AdInitializer.getListener()?.onNativeAdLoaded(nativeAdView, ad)
        } else {
            sendEvent("onAdLoaded", buildEventParams(ad, ad.adUnitId, null))
        }
        logMessage("AdManager onNativeAdLoaded: ${ad.adUnitId}")
    }

    // MAX Ad Listener
    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
        // Native ad failed to load - We recommend re-trying the load with exponentially higher delays, up to a maximum delay (in this case of 64 seconds)
        if (isPriority(adUnitId) || AdInitializer.getListener() != null) {
            AdInitializer.getListener()?.onNativeAdLoadFailed(adUnitId, error)
        } else {
            sendEvent("onAdLoadFailed", buildEventParams(null, adUnitId, error))
        }
        logMessage("AdManager onNativeAdLoadFailed: ${adUnitId}")
        // The delay is 2^min(6, count) seconds: the first failure waits 2 s, the second 4 s, and
        // the sixth and later 64 s.
        var count = retryCounts[adUnitId] ?: 0
        count++
        retryCounts[adUnitId] = count
        val delaySeconds = 2.0.pow(min(6, count).toDouble())
        handler.postDelayed(
            {
                retryLoad(adUnitId)
            },
            (delaySeconds * 1000).toLong()
        )
    }

    private fun retryLoad(adUnitId: String) {
        loadAd(adUnitId, true)
    }

    // MAX Ad Listener
    override fun onNativeAdClicked(ad: MaxAd) {
        if (isPriority(ad.adUnitId) || AdInitializer.getListener() != null) {
            AdInitializer.getListener()?.onNativeAdClicked(ad)
        } else {
            sendEvent("onAdClicked", buildEventParams(ad, ad.adUnitId, null))
        }
    }

    // MAX Ad Revenue Listener
    override fun onAdRevenuePaid(ad: MaxAd) {
        if (isPriority(ad.adUnitId) || AdInitializer.getListener() != null) {
            AdInitializer.getListener()?.onAdRevenuePaid(ad)
        } else {
            sendEvent("onAdRevenuePaid", buildEventParams(ad, ad.adUnitId, null))
        }
    }

    /**
     * Starts a load unless the unit already has a queued ad. A non-retry call while a load is in
     * flight only resets the retry count; retries skip that check because a failed load leaves the
     * flag set.
     */
    fun loadAd(adUnitId: String, retry: Boolean = false) {
        if (hasAds(adUnitId)) {
            return
        }
        if (!retry && loadingFlags[adUnitId] == true) {
            retryCounts[adUnitId] = 0
            return
        }
        // One loader per unit is created lazily with the app context and reused, so destroyAd and
        // render can find it by ad unit id.
        if (loaders[adUnitId] == null)
            loaders[adUnitId] = MaxNativeAdLoader(adUnitId, AdInitializer.getAppContext())
        loaders[adUnitId]?.let {
            it.setNativeAdListener(this)
            it.setRevenueListener(this)
            // Priority units load into a freshly built ad view that returns in onNativeAdLoaded;
            // other units load without a view and are rendered later. Without an app context, a
            // priority unit falls back to the plain load.
            if (isPriority(adUnitId) && AdInitializer.getAppContext() != null) {
                val context = AdInitializer.getAppContext()!!
                it.loadAd(createAdView(context))
            } else {
                it.loadAd()
            }
        }
        loadingFlags[adUnitId] = true
    }

    private fun logMessage(message: String) {
        // Logging is disabled.
    }

    /**
     * Replaces the whole priority list; each later loadAd call decides its mode from the new list.
     */
    fun setPreloadIds(preloadIds: List<String>) {
        this.preloadIds.clear()
        preloadIds.forEach { this.preloadIds.add(it) }
    }

    /**
     * Renders the oldest queued ad into the platform view and returns true. With no ad queued, it
     * adds the view once to the unit's waiting list and returns false, so onNativeAdLoaded can
     * fill the view later.
     */
    fun renderAd(adUnitId: String, adView: NativeAdPlatformView): Boolean {
        if (hasAds(adUnitId)) {
            val ad = loadedAds[adUnitId]?.removeAt(0)
            if (ad != null) {
                // The view's previous ad is destroyed before the new one replaces it.
                destroyViewAd(adView)
                loaders[adUnitId]?.render(adView.nativeAdView, ad)
                currentAdChance = adView.adChance
                adView.updateAd(ad)
                adView.notifyAdDisplayed(buildEventParams(ad, adUnitId, null))
                return true
            }
        }
        if (pendingViews[adUnitId] == null) {
            pendingViews[adUnitId] = mutableListOf()
        }
        pendingViews[adUnitId]?.let {
            if (!it.contains(adView))
                it.add(adView)
        }
        return false
    }

    companion object {
        /**
         * An eager single instance shared by all callers through getAdManager.
         */
        private val instance = NativeAdManager()

        fun getAdManager(): NativeAdManager = instance
    }
}
