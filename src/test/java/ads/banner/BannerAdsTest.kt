/*
 * Checks ad rules under Robolectric. It covers which ad a lock screen's PIN page shows (MREC,
 * preloaded native, or none for VIP), when interstitials are allowed, and MREC revenue milestones
 * together with the average interstitial eCPM report. Remote config keys are set as System
 * properties prefixed "remoteconfig.", and analytics are read back from the AnalyticsProvider log
 * tag. Each test starts with UTC, cleared default preferences and a reset MREC manager. Teardown
 * restores the properties, zone, brand and native preload ids.
 */
package ads.banner

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import android.widget.FrameLayout
import app.ads.manager.NativeAdManager
import app.tracking.AppsFlyerHelper
import app.tracking.OrganicFeature
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import net.obnolin.applocker.R
import net.obnolin.applocker.lock.LockAppActivity
import net.obnolin.applocker.utils.AdManager
import net.obnolin.applocker.utils.PrefHelper
import testing.freshProcess
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import testing.FlutterHost
import testing.FlutterHost.Companion.NATIVE
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class BannerAdsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * The default time zone and Build.BRAND are saved here because tests change them; restore puts
     * them back.
     */
    private val zone = TimeZone.getDefault()
    private val brand = Build.BRAND
    /**
     * Only these keys are cleared after each test. A config call with any other key would carry
     * into later tests.
     */
    private val keys = listOf("locker_page_native_replenish_mrec", "organic_locker_inter_enabled",
        "interstitial_chance_unlock_count", "locker_inter_unlock_screen_enabled", "interstitial_ecpm_threshold")

    @Before
    fun fresh() {
        freshProcess()
        // The MREC manager is obtained through getOrCreate, so it is reset to keep one test's
        // state out of the next.
        MrecAdManager.getOrCreate().reset()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // commit writes synchronously, so the preferences are empty before the test body runs.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit()
    }

    @After
    fun restore() {
        freshProcess()
        keys.forEach { System.clearProperty("remoteconfig.$it") }
        TimeZone.setDefault(zone)
        // BRAND is a static final field, so it is both changed and restored by reflection.
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", brand)
        // Clears the preload ids left by the native preload in the lock screen test.
        NativeAdManager.getAdManager().setPreloadIds(emptyList())
    }

    private fun config(key: String, value: String) = System.setProperty("remoteconfig.$key", value)

    /**
     * Drops the "logEvent: " prefix, so entries start with the event name and can be matched by
     * equality or startsWith.
     */
    private fun events() = ShadowLog.getLogsForTag("AnalyticsProvider").map { it.msg.removePrefix("logEvent: ").trim() }

    /** Opens a lock screen over an app, returns its PIN page ad container and closes it. */
    private fun lockScreenAd(): Any? {
        // Opens the screen the same way TopAppManager does, with the locked app's package under
        // "package_name".
        val intent = Intent(ctx, LockAppActivity::class.java).putExtra("package_name", "com.example.chat")
        // setup takes the activity through create, start and resume, so its ad is placed before
        // the container is read.
        val controller = Robolectric.buildActivity(LockAppActivity::class.java, intent).setup()
        // Null when the PIN page's ad container has no child.
        val shown = controller.get().findViewById<FrameLayout>(R.id.password_ad_container).getChildAt(0)
        // Tearing the activity down keeps one call from affecting the next.
        controller.pause().stop().destroy()
        return shown
    }

    @Test
    fun lockScreensShowMrecOrPreloadedNativeAndNoneForVip() {
        PrefHelper.getInstance(ctx).pinPasscode = "1234"
        assertTrue(lockScreenAd() is MaxAdView)
        // Exactly one banner chance event for the single screen shown so far.
        assertEquals(1, events().count { it == "ads_banner_locker_pin_chance" })

        // With usage access and overlay granted, the native preload replaces an unfilled MREC.
        config("locker_page_native_replenish_mrec", "true")
        // The overlay and usage-access grants are the two conditions the comment above names.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(ctx.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName, AppOpsManager.MODE_ALLOWED)
        AdManager.preloadMrec(ctx)
        val manager = NativeAdManager.getAdManager()
        val unit = "YOUR_NATIVE_AD_UNIT_ID"
        // After preloadMrec, the native unit counts as a priority unit.
        assertTrue(manager.isPriority(unit))
        val nativeView = manager.createAdView(ctx)
        // A load report with a fresh view. The next screen must show this same instance.
        manager.onNativeAdLoaded(nativeView, MaxAd(unit, MaxAdFormat.NATIVE))
        assertEquals(nativeView, lockScreenAd())
        assertTrue("ads_native_locker_pin_show" in events())

        PrefHelper.getInstance(ctx).isVip = true
        assertEquals(null, lockScreenAd())
        // Still one: neither the native screen nor the VIP screen logged another banner chance.
        assertEquals(1, events().count { it == "ads_banner_locker_pin_chance" })
    }

    @Test
    fun interstitialRules() {
        val prefs = PrefHelper.getInstance(ctx)
        // Organic users get no interstitial unless remote config allows it.
        assertFalse(AdManager.shouldShowInterstitial(ctx))
        config("organic_locker_inter_enabled", "true")
        // Then the unlock count decides: a configured 3 allows it from 2 shown pages.
        config("interstitial_chance_unlock_count", "3")
        prefs.incrementUnlockPageShownCount()
        assertFalse(AdManager.shouldShowInterstitial(ctx))
        prefs.incrementUnlockPageShownCount()
        assertTrue(AdManager.shouldShowInterstitial(ctx))

        // Listed brands with the unlock-screen flag: once per screen unlock, whatever the count.
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", "HUAWEI")
        config("locker_inter_unlock_screen_enabled", "true")
        // The count is back to 0, so the brand rule alone has to allow the interstitial.
        prefs.resetUnlockPageShownCount()
        assertTrue(AdManager.shouldShowInterstitial(ctx))
        prefs.setInterstitialShownAfterScreenUnlocked(true)
        assertFalse(AdManager.shouldShowInterstitial(ctx))
        // Cleared so the region checks below start from an allowed state.
        prefs.setInterstitialShownAfterScreenUnlocked(false)

        // China region restricts organic users; the testing flag and attributed users are exempt.
        shadowOf(ctx.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("CN")
        // With brand HUAWEI and a count of 0, the CN country still blocks this organic user, so
        // the region rule wins over the brand rule.
        assertFalse(AdManager.shouldShowInterstitial(ctx))
        OrganicFeature.setFeatureEnabled(ctx, true)
        assertTrue(AdManager.shouldShowInterstitial(ctx))
        OrganicFeature.setFeatureEnabled(ctx, false)
        // Saved as not organic, with channel "ads" and media source "network", in the same
        // argument order MainApp uses.
        AppsFlyerHelper.saveAttribution(ctx, false, "ads", "network")
        assertTrue(AdManager.shouldShowInterstitial(ctx))

        // VIP turns the banner off.
        prefs.isVip = true
        assertFalse(AdManager.shouldShowBanner(ctx))
    }

    @Test
    fun mrecRevenueMilestonesAndAverageEcpm() {
        val host = FlutterHost()
        // Two recorded eCPMs, 2.0 and 4.0, average 3.0.
        host.call(NATIVE, "recordInterstitialEcpm", mapOf("value" to 2.0))
        host.call(NATIVE, "recordInterstitialEcpm", mapOf("value" to 4.0))
        // With high 5.0 and low 1.0, the 3.0 average falls between them, so the report should read
        // "medium".
        config("interstitial_ecpm_threshold", """{"high": 5.0, "low": 1.0}""")
        val mrec = MrecAdManager.getOrCreate()
        // Every paid event carries 0.01 of revenue.
        val ad = MaxAd("YOUR_MREC_AD_UNIT_ID", MaxAdFormat.MREC, revenue = 0.01)
        // Revenue before any placement was shown is no milestone.
        mrec.onAdRevenuePaid(ad)
        assertFalse("mrec1" in events())

        // Showing the "pin" placement is what makes later revenue count toward milestones.
        mrec.show(FrameLayout(ctx), "pin", null)
        // Shown events carry their parameters.
        mrec.onAdDisplayed(MaxAd("YOUR_MREC_AD_UNIT_ID", MaxAdFormat.MREC, networkName = "Net"))
        assertTrue(events().single { it.startsWith("ads_banner_locker_pin_show") }.contains("vendor=Net"))
        // Ten payments of 0.01 after the show.
        repeat(10) { mrec.onAdRevenuePaid(ad) }
        val reached = events().filter { it.startsWith("mrec") || it.startsWith("ads_interstitial_average") }
        // The order shows the average is reported right after the first milestone, before mrec3.
        assertEquals(listOf("mrec1", "ads_interstitial_average_ecpm_medium", "mrec3", "mrec5", "mrec10"), reached)
        // Once the average is reported, no more eCPMs are kept.
        host.call(NATIVE, "recordInterstitialEcpm", mapOf("value" to 9.0))
        // Only the two values from before the report are kept.
        assertEquals(listOf(2.0, 4.0), PrefHelper.getInstance(ctx).getInterstitialRevenues())
    }
}
