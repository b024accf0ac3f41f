/*
 * Loads and shows AppLovin MAX interstitial ads, keeping one cached ad per ad unit id and
 * receiving every ad and revenue callback in this object. loadAd resets the retry count and starts
 * a load. Each failed load schedules retryLoad on the main looper with exponential backoff, and a
 * successful load resets the count. show records a chance event, stores a single caller listener
 * and displays the ad. On display failure or close, that listener is notified, cleared, and the
 * next ad is loaded; revenue callbacks go to analytics and AppsFlyer.
 */
package ads.banner

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.tracking.AppsFlyerHelper
import app.tracking.EventTracker
import app.tracking.AnalyticsTracker
import app.tracking.StorageInfo
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk
import net.obnolin.applocker.MainApp
import kotlin.math.pow

object InterstitialManager : MaxAdListener, MaxAdRevenueListener {
    // Logging is disabled; messages are discarded.
    private fun log(msg: String) {
    }

    interface InterstitialListener {
        fun onDisplayFailed()
        fun onDisplayed()
        fun onAdClosed()
    }

    /**
     * Keyed by ad unit id; nothing here removes entries, so each id keeps one ad object for the
     * life of the process.
     */
    private val adCache = HashMap<String, MaxInterstitialAd>(4)
    /**
     * Failed-load count per ad unit, used by onAdLoadFailed to size the backoff delay; loadAd and
     * onAdLoaded set it back to 0.
     */
    private val retryAttempts = HashMap<String, Int>(4)
    /**
     * A single listener is shared by all ad units, so a later show replaces an earlier caller's
     * listener; it is cleared after a display failure or close.
     */
    private var listener: InterstitialListener? = null

    fun loadAd(adUnitId: String) {
        retryAttempts[adUnitId] = 0
        val ad = getOrCreateAd(adUnitId)
        if (!ad.isReady) {
            log("InterstitialAd start load: $adUnitId")
            ad.loadAd()
        } else {
            log("InterstitialAd is already loaded")
        }
    }


    /**
     * New ads register this object as both listener and revenue listener, so every cached ad
     * reports back here.
     */
    private fun getOrCreateAd(adUnitId: String): MaxInterstitialAd {
        var ad = adCache[adUnitId]
        if (ad == null) {
            ad = MaxInterstitialAd(
                adUnitId,
                AppLovinSdk.getInstance(MainApp.getInstance()),
                MainApp.getInstance()
            )
            ad.setListener(this)
            ad.setRevenueListener(this)
            adCache[adUnitId] = ad
        }
        return ad
    }

    /**
     * For an unseen id this creates and caches an ad but does not start a load, so it returns
     * false until loadAd is called.
     */
    fun isReady(adUnitId: String): Boolean = getOrCreateAd(adUnitId).isReady

    fun show(activity: Activity, adUnitId: String, listener: InterstitialListener?) {
        EventTracker.logEventAppContext("ads_interstitial_lockerpage_chance")

        // Qualified because the parameter shadows the field of the same name.
        this@InterstitialManager.listener = listener
        getOrCreateAd(adUnitId).showAd(activity)
    }

    // MAX Ad Listener
    override fun onAdClicked(ad: MaxAd) {
        log("InterstitialAd onAdClicked: ${ad.adUnitId}")
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        log("InterstitialAd onAdDisplayFailed: ${ad.adUnitId}")
        listener?.onDisplayFailed()
        listener = null
        // Goes through loadAd, so the retry count is reset before the next load.
        loadAd(ad.adUnitId)
    }

    override fun onAdDisplayed(ad: MaxAd) {
        log("InterstitialAd onAdDisplayed: ${ad.adUnitId}")
        EventTracker.logEventAppContext(
            "ads_interstitial_lockerpage_show${StorageInfo.getDeviceSuffix()}",
            mapOf(
                "vendor" to ad.networkName,
                "ad_unit_id" to ad.adUnitId
            )
        )
        listener?.onDisplayed()
    }

    override fun onAdHidden(ad: MaxAd) {
        log("InterstitialAd onAdClosed: ${ad.adUnitId}")
        listener?.onAdClosed()
        listener = null
        loadAd(ad.adUnitId)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        log("InterstitialAd onAdLoadFailed: $adUnitId")

        // Worked example: the first failure gives attempts 1 and a 2 s delay, the third gives 8 s,
        // and from the sixth on the cap holds it at 2^6 = 64 s.
        val attempts = (retryAttempts[adUnitId] ?: 0) + 1
        retryAttempts[adUnitId] = attempts

        // Exponential backoff, capped at 2^6 seconds
        val delay = (2.0.pow(attempts.coerceAtMost(6))).toInt() * 1000L

        Handler(Looper.getMainLooper()).postDelayed({
            retryLoad(adUnitId)
        }, delay)
    }

    override fun onAdLoaded(ad: MaxAd) {
        val adUnitId = ad.adUnitId
        // Null-checked before being used as a map key.
        if (adUnitId != null) {
            retryAttempts[adUnitId] = 0
        }

        log("InterstitialAd onAdLoaded: ${ad.adUnitId}, price: ${ad.revenue}")
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        log("InterstitialAd onAdRevenuePaid :${ad.revenue} USD")

        AnalyticsTracker.trackEvent("ads_interstitial_lockerpage_revenue${StorageInfo.getDeviceSuffix()}")

        val networkName = ad.networkName
        val adUnitId = ad.adUnitId

        AnalyticsTracker.trackAdImpression(
            adType = "interstitial",
            networkName = networkName,
            placementId = adUnitId,
            revenue = ad.revenue
        )

        // Sends the same event name as the analytics call above, along with the ad's revenue.
        AppsFlyerHelper.logRevenue(
            MainApp.getInstance(),
            "ads_interstitial_lockerpage_revenue${StorageInfo.getDeviceSuffix()}",
            ad.revenue
        )
    }

    /**
     * Unlike loadAd, this keeps the retry count, so the backoff keeps growing across repeated
     * failures. It also skips the load if the ad became ready while the retry was waiting.
     */
    fun retryLoad(adUnitId: String) {
        val ad = getOrCreateAd(adUnitId)
        if (!ad.isReady) {
            log("InterstitialAd retry load: $adUnitId")
            ad.loadAd()
        }
    }
}
