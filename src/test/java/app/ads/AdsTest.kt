/*
 * Drives the native-ad bridge from a simulated Flutter host under Robolectric. Dart calls go in
 * through host.call on the ADS channel, and every event sent back is recorded in host.toDart as
 * triples of target, method name and argument map. Fills and revenue are pushed straight into the
 * shared NativeAdManager, so the tests check how its queue, load retries and waiting platform
 * views react. Retry timing is checked by advancing the paused main looper with idleFor, so each
 * assertion counts failure events at a known virtual time.
 */
package app.ads

import android.view.View
import app.ads.manager.NativeAdManager
import app.ads.manager.NativeAdPlatformView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import testing.FlutterHost
import testing.freshProcess
import testing.FlutterHost.Companion.ADS
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @Before
    fun setUp() = freshProcess()

    private val manager = NativeAdManager.getAdManager()

    /**
     * Keeps the recorded outgoing events for one method name and one ad unit; the third element is
     * cast to a Map, so an event with other arguments would throw ClassCastException.
     */
    private fun FlutterHost.events(method: String, unit: String) =
        toDart.filter { it.second == method && (it.third as Map<*, *>)["adUnitId"] == unit }

    /**
     * Advances the main looper's virtual clock by ms and runs each posted task that falls due;
     * retry timers fire only through this.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun nativeAdsForDart() {
        val host = FlutterHost()
        // The AppLovin stand-in never fills: Dart hears the failure.
        assertTrue(host.call(ADS, "loadNativeAd", mapOf("adUnitId" to "dartUnit")).replied)
        // single() also asserts that exactly one failure was sent for this unit, so no retry has
        // fired yet.
        val error = host.events("onAdLoadFailed", "dartUnit").single().third as Map<*, *>
        // The code sits in an error map nested inside the event arguments.
        assertEquals(204, (error["error"] as Map<*, *>)["code"])
        // A failed load leaves nothing queued, so the unit reports not ready.
        assertEquals(false, host.call(ADS, "isNativeAdReady", mapOf("adUnitId" to "dartUnit")).value)

        // A platform view waits, hidden, for an ad of its unit; the fill shows it.
        val view = host.activity.flutterEngine.platformViewRegistry.createView(host.activity, "BlazeNativeAdView", 7,
            mapOf("adUnitId" to "viewUnit", "adChance" to "home")) as NativeAdPlatformView
        // The view starts INVISIBLE, not GONE, while no ad of viewUnit is at hand.
        assertEquals(View.INVISIBLE, view.nativeAdView.visibility)
        val ad = MaxAd("viewUnit", MaxAdFormat.NATIVE, networkName = "net", revenue = 0.02)
        // The fill goes straight to the manager, which hands it to the view waiting for the same
        // unit.
        manager.onNativeAdLoaded(null, ad)
        assertEquals(View.VISIBLE, view.nativeAdView.visibility)
        assertEquals(ad, view.ad)
        // The display event goes to the view's own target, named from the view type and its id 7,
        // and carries the adChance given at creation.
        val shown = host.toDart.single { it.first == "BlazeNativeAdView_7" && it.second == "onAdDisplayed" }
        assertEquals("home", ((shown.third as Map<*, *>)["ad"] as Map<*, *>)["adChance"])
        // The fill is also reported once on the manager-wide events for the unit.
        assertEquals(1, host.events("onAdLoaded", "viewUnit").size)

        // The revenue is forwarded inside the nested ad map of the event.
        manager.onAdRevenuePaid(ad)
        val paid = host.events("onAdRevenuePaid", "viewUnit").single().third as Map<*, *>
        assertEquals(0.02, (paid["ad"] as Map<*, *>)["revenue"])
        view.dispose()
    }

    @Test
    fun nativeAdQueueAndBackoff() {
        val host = FlutterHost()
        val unit = mapOf("adUnitId" to "backoffUnit")
        host.call(ADS, "loadNativeAd", unit)
        assertEquals(1, host.events("onAdLoadFailed", "backoffUnit").size)
        // Retries after 2 s, then 4 s.
        idleFor(1900)
        assertEquals(1, host.events("onAdLoadFailed", "backoffUnit").size)
        idleFor(100)
        assertEquals(2, host.events("onAdLoadFailed", "backoffUnit").size)
        // A call from Dart while loading starts no load of its own but resets the backoff.
        host.call(ADS, "loadNativeAd", unit)
        assertEquals(2, host.events("onAdLoadFailed", "backoffUnit").size)
        // The retry scheduled 4 s after the second failure (t = 2 s) still fires at t = 6 s, so
        // the Dart call did not cancel it.
        idleFor(4000)
        assertEquals(3, host.events("onAdLoadFailed", "backoffUnit").size)
        // Because the backoff was reset, the retry after the third failure comes only 2 s later,
        // at t = 8 s.
        idleFor(2000)
        assertEquals(4, host.events("onAdLoadFailed", "backoffUnit").size)

        // A filled ad is queued: ready, no further loads, and the next view takes it at once.
        manager.onNativeAdLoaded(null, MaxAd("backoffUnit", MaxAdFormat.NATIVE))
        assertEquals(true, host.call(ADS, "isNativeAdReady", unit).value)
        host.call(ADS, "loadNativeAd", unit)
        // Ten virtual seconds pass with an ad queued and a Dart load call made, yet no new failure
        // is reported.
        idleFor(10_000)
        assertEquals(4, host.events("onAdLoadFailed", "backoffUnit").size)
        val view = host.activity.flutterEngine.platformViewRegistry.createView(host.activity, "BlazeNativeAdView", 8, unit)
            as NativeAdPlatformView
        // A view created while an ad is queued takes it at once, so the view is visible and the
        // unit is no longer ready.
        assertEquals(View.VISIBLE, view.nativeAdView.visibility)
        assertEquals(false, host.call(ADS, "isNativeAdReady", unit).value)
    }
}
