/*
 * Keeps one MREC banner from the AppLovin MAX SDK, loads it once, moves it into whatever container
 * show is given, and logs load, display and revenue events. The class is its own SDK listener, so
 * the callbacks set the loaded flag and read placementSuffix, which show sets before the view is
 * attached. Revenue callbacks that arrive after a placement is set feed trackRevenueMilestones,
 * which counts paid impressions in SharedPreferences and logs events at counts 1, 3, 5 and 10.
 * reset stops and destroys the view and clears all state, so the next loadAd builds a fresh view.
 */
package ads.banner

import app.tracking.AppsFlyerHelper
import app.tracking.DebugLog
import app.tracking.EventTracker
import app.tracking.AnalyticsTracker
import app.tracking.StorageInfo
import android.content.Context
import android.content.SharedPreferences
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import net.obnolin.applocker.MainApp
import net.obnolin.applocker.utils.FirebaseRemoteConfigUtils
import net.obnolin.applocker.utils.PrefHelper

class MrecAdManager : MaxAdViewAdListener, MaxAdRevenueListener {
    private val adUnitId = "YOUR_MREC_AD_UNIT_ID"

    private var mrecView: MaxAdView? = null
    private var clickCallback: ((MaxAd) -> Unit)? = null
    private var loaded = false
    private var placementSuffix: String = ""

    companion object {
        private var instance: MrecAdManager? = null
        fun getOrCreate(): MrecAdManager {
            // Double-checked locking: the outer null test skips the lock once the instance exists,
            // and the inner test stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: MrecAdManager().also { instance = it }
            }
        }
    }

    fun reset() {
        mrecView?.stopAutoRefresh()
        mrecView?.destroy()
        mrecView = null
        clickCallback = null
        loaded = false
        placementSuffix = ""
    }

    /**
     * Looked up on every access rather than cached; the milestone counter lives in the
     * "ad_event_prefs" file.
     */
    private val prefs: SharedPreferences
        get() = MainApp.getInstance().applicationContext
            .getSharedPreferences("ad_event_prefs", Context.MODE_PRIVATE)

    val isLoaded: Boolean get() {
        return loaded
    }

    fun loadAd(context: Context) {
        // Only one view is created until reset clears mrecView; later calls return at once.
        if (mrecView != null) return
        synchronized(this) {
            val view = MaxAdView(adUnitId, MaxAdFormat.MREC, context)
            mrecView = view
            view.setListener(this)
            view.setRevenueListener(this)
            // The MREC size of 300x250 dp is converted to pixels for the current screen density
            // and centered in a FrameLayout parent.
            val width = AppLovinSdkUtils.dpToPx(context, 300)
            val height = AppLovinSdkUtils.dpToPx(context, 250)
            val params = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
            view.layoutParams = params
            view.startAutoRefresh()
            view.loadAd()
        }
    }

    fun trackRevenueMilestones() {
        // The count persists across launches, so each milestone fires once per install unless the
        // prefs are cleared. For example, a stored 2 becomes 3 and logs "mrec3", while a stored 3
        // becomes 4 and logs nothing.
        var bannerTotalCount = prefs.getInt("locker_page_mrec_revenue_count", 0);
        bannerTotalCount+=1
        prefs.edit().putInt("locker_page_mrec_revenue_count", bannerTotalCount).apply()
        when (bannerTotalCount) {
            1 -> {
                EventTracker.logEventAppContext("mrec1" + StorageInfo.getDeviceSuffix())
                val prefHelper = PrefHelper.getInstance(MainApp.getInstance().applicationContext)
                val revenues = prefHelper.getInterstitialRevenues()
                if (revenues.isNotEmpty()) {
                    // The average interstitial revenue is bucketed against remote-config
                    // thresholds: with high 0.02 and low 0.005, an average of 0.01 logs the medium
                    // event. A missing or non-positive threshold returns early, so no bucket event
                    // is logged and the reported flag is not set.
                    val ecpm = FirebaseRemoteConfigUtils.getInterstitialEcpmThreshold()
                    val high = ecpm["high"] ?: 0.0
                    val low = ecpm["low"] ?: 0.0
                    if (high <= 0 || low <= 0) return
                    val avg = revenues.sum() / revenues.size
                    when {
                        avg >= high -> EventTracker.logEventAppContext("ads_interstitial_average_ecpm_high" + StorageInfo.getDeviceSuffix())
                        avg < low -> EventTracker.logEventAppContext("ads_interstitial_average_ecpm_low" + StorageInfo.getDeviceSuffix())
                        else -> EventTracker.logEventAppContext("ads_interstitial_average_ecpm_medium" + StorageInfo.getDeviceSuffix())
                    }
                    prefHelper.setAverageInterEcpmReported()
                }
            }
            3 -> EventTracker.logEventAppContext("mrec3" + StorageInfo.getDeviceSuffix())
            5 -> EventTracker.logEventAppContext("mrec5" + StorageInfo.getDeviceSuffix())
            10 -> EventTracker.logEventAppContext("mrec10" + StorageInfo.getDeviceSuffix())
        }
    }

    fun show(adContainer: ViewGroup, chance: String, handleClick: ((MaxAd) -> Unit)?) {
        // Set before loading or attaching so the listener callbacks tag their events with this
        // placement; a chance of "x" gives "_x".
        placementSuffix = "_${chance}"

        var adView: MaxAdView? = mrecView
        // When this object is the singleton, loadAd sets mrecView synchronously, so the re-read
        // below finds the new view.
        if (adView == null) {
             getOrCreate().loadAd(MainApp.getInstance())
        }
        clickCallback = handleClick
        adView = mrecView
        if (adView != null) {
            // A view can have only one parent, so it is detached from its previous container
            // first; this removes every child of that container, not just the ad.
            val parentView = adView.parent
            if (parentView is ViewGroup) {
                parentView.removeAllViews()
            }
            adContainer.addView(adView)
            adView.startAutoRefresh()
        }
    }

    // ---------- MaxAdViewAdListener ----------
    override fun onAdLoaded(ad: MaxAd) {
        loaded = true
        EventTracker.logEventAppContext("ads_banner_locker${placementSuffix}_loaded", mapOf("vendor" to ad.networkName, "ad_unit_id" to ad.adUnitId))
        // An ad loaded before any show has no placement, so refresh stops after its first load;
        // show starts it again.
        if (placementSuffix.isEmpty()){
            mrecView?.stopAutoRefresh()
        }
        else{
            EventTracker.logEventAppContext("unlock_ads_show")
        }
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        loaded = false
        DebugLog.logDebug("LogEvent: mrec load failed")
    }

    override fun onAdDisplayed(ad: MaxAd) {
        EventTracker.logEventAppContext("ads_banner_locker${placementSuffix}_show" + StorageInfo.getDeviceSuffix(), mapOf("vendor" to ad.networkName, "ad_unit_id" to ad.adUnitId))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
    }
    /**
     * Forwards to the callback from the latest show; after reset it is null and clicks are
     * ignored.
     */
    override fun onAdClicked(ad: MaxAd) {
        clickCallback?.invoke(ad)
    }
    override fun onAdCollapsed(ad: MaxAd) {
    }
    override fun onAdExpanded(ad: MaxAd) {
    }

    override fun onAdHidden(ad: MaxAd) {
    }

    // ---------- MaxAdRevenueListener ----------
    override fun onAdRevenuePaid(ad: MaxAd) {
        AnalyticsTracker.logEvent("ads_banner_locker_revenue" + StorageInfo.getDeviceSuffix())
        val adSource = ad.networkName
        val adUnitId = ad.adUnitId
        AnalyticsTracker.trackAdImpression("Banner", adSource, adUnitId, ad.revenue)
        AppsFlyerHelper.logRevenue(MainApp.getInstance(), "ads_banner_locker_revenue" + StorageInfo.getDeviceSuffix(), ad.revenue)
        // Only revenue that arrives after show has set a placement advances the milestone count.
        if (placementSuffix.isNotEmpty()) {
            trackRevenueMilestones()
        }
    }
}
