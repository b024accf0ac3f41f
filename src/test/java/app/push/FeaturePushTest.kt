/*
 * Drives the push receiver under Robolectric. One test sends USER_PRESENT broadcasts and reads the
 * posted notification, and the other two call the receiver's candidate, next-feature and cleaner
 * checks directly. The tests share state through the prefs_locker preferences, where they plant
 * push counts, last-shown times and the shown-time list that the receiver reads. A remote-config
 * system property switches the cleaner on, and it is cleared after each test.
 */
package app.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import app.tracking.CleanerPrefs
import net.obnolin.applocker.R
import net.obnolin.applocker.utils.PrefHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import testing.FlutterHost
import testing.freshProcess
import testing.FlutterHost.Companion.LOCK
import testing.FlutterHost.Companion.NATIVE
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FeaturePushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("prefs_locker", Context.MODE_PRIVATE)
    /**
     * One hour in milliseconds.
     */
    private val hour = 60 * 60 * 1000L
    /**
     * A getter, not a stored value: each read calls System.currentTimeMillis, so times computed
     * late in a test are relative to that moment.
     */
    private val now get() = System.currentTimeMillis()

    @Before
    fun fresh() = freshProcess()

    @After
    fun clearConfig() {
        // Tests turn the cleaner on through this property, and removing it means the next test
        // starts with the toggle unset.
        System.clearProperty("remoteconfig.cleaner_toggle_enabled")
    }

    /** Storage of the root volume only, [availablePercent] of it free. */
    private fun storage(availablePercent: Int) {
        // With external storage unmounted, the root volume is the only volume counted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        // The volume has 100 blocks, with free and available both set to the percent, so
        // storage(40) gives 40 of 100 blocks, a 40% free share.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, availablePercent, availablePercent)
    }

    /** [feature] pushed [count] times, the last one at [at]. */
    private fun pushed(feature: Feature, count: Int, at: Long) = prefs.edit()
        .putInt("${feature.name}_push_shown_count", count).putLong("feature_${feature.name}_last_shown_time", at).apply()

    @Test
    fun phoneUnlockPushesFeaturesThenCleanerByTheirRules() {
        // Starting the host puts the app in front, which is why the first unlock posts nothing.
        val host = FlutterHost()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Simulates one phone unlock and returns the notification_action of the push posted under
        // id 400, or null when none is posted.
        fun unlock(): String? {
            // Cancelling first means a notification left by an earlier unlock can't be read as
            // this unlock's result.
            app.getSystemService(NotificationManager::class.java).cancelAll()
            app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
            // Advances the main looper by 4 seconds, so any delayed work the receiver queued has
            // run before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            return manager.getNotification(400)?.let { shadowOf(it.contentIntent).savedIntent.getStringExtra("notification_action") }
        }
        assertNull("app in front", unlock())
        // Pausing and stopping the host sends the app to the background, after which unlocks may
        // push.
        host.controller.pause().stop()
        assertEquals("lock", unlock())
        val first = manager.getNotification(400)
        assertNotNull("full screen while the lock is off", first.fullScreenIntent)
        // The first feature push uses the first entry of feature_push_bodies.
        assertEquals(app.resources.getStringArray(R.array.feature_push_bodies)[0], first.extras.getString("android.text"))

        host.call(NATIVE, "setFeatureRecommendationPushOn", mapOf("isEnabled" to false))
        assertNull("push switched off", unlock())
        host.call(NATIVE, "setFeatureRecommendationPushOn", mapOf("isEnabled" to true))
        // Lock was already pushed today, so once the switch is back on the next push is intruder.
        assertEquals("not twice a day", "intruder", unlock())

        // Activating these features, enabling the cleaner and leaving 80% free set up the cleaner
        // path for the unlocks below.
        for (feature in listOf("lock", "fingerprint", "alarm")) host.call(LOCK, "activateFeature", mapOf("feature" to feature))
        System.setProperty("remoteconfig.cleaner_toggle_enabled", "true")
        storage(80)
        // An hour later.
        prefs.edit().putString("recommendation_feature_push_shown_time_list", "${now - 2 * hour}").apply()
        host.call(NATIVE, "setCleaningTime", mapOf("time" to now))
        assertNull("cleaned within a day", unlock())
        // 25 hours is just outside the one-day window, while 23 hours in cleanerPushLimits is
        // inside it.
        host.call(NATIVE, "setCleaningTime", mapOf("time" to now - 25 * hour))
        assertEquals("cleaner", unlock())
        // With lock activated, this push carries no full-screen intent, unlike the first one.
        assertNull(manager.getNotification(400).fullScreenIntent)
    }

    @Test
    fun candidatesAndNextFeatureFollowTheRules() {
        val receiver = FeaturePushReceiver()
        val helper = PrefHelper.getInstance(app)
        val twoDaysAgo = now - 48 * hour
        // With nothing pushed and lock not activated, the candidates are lock, intruder and alarm,
        // in that order.
        assertEquals(listOf(Feature.lock, Feature.intruder, Feature.alarm), receiver.getCandidates(app))

        // Lock off: three pushes per feature, none twice a day, activated ones skipped.
        pushed(Feature.lock, 3, twoDaysAgo)
        // Traced: lock is out at three pushes, and intruder stays with two pushes two days back.
        // Alarm was never counted but was last shown now, so only intruder remains.
        pushed(Feature.intruder, 2, twoDaysAgo)
        pushed(Feature.alarm, 0, now)
        assertEquals(listOf(Feature.intruder), receiver.getCandidates(app))
        // Activating the last remaining candidate empties the list.
        helper.addActivatedFeature(Feature.intruder)
        assertEquals(emptyList<Feature>(), receiver.getCandidates(app))

        // Lock on: the lock-on list, two pushes per feature, at most one push an hour.
        helper.addActivatedFeature(Feature.lock)
        // Fingerprint reaches the two-push cap that applies with lock on, while alarm, with one
        // push two days back, is left as the only candidate.
        pushed(Feature.fingerprint, 2, twoDaysAgo)
        pushed(Feature.alarm, 1, twoDaysAgo)
        assertEquals(listOf(Feature.alarm), receiver.getCandidates(app))
        // The second entry is 59 minutes old (one hour less 60,000 ms), inside the hourly window,
        // so nothing qualifies.
        prefs.edit().putString("recommendation_feature_push_shown_time_list", "${twoDaysAgo}, ${now - hour + 60_000}").apply()
        assertEquals(emptyList<Feature>(), receiver.getCandidates(app))

        // The next feature follows the last pushed one among the candidates, wrapping around.
        prefs.edit().clear().apply()
        pushed(Feature.intruder, 1, twoDaysAgo)
        // Each pair is the stored last feature and the expected pick. No last gives lock, intruder
        // is followed by alarm, alarm wraps to lock, and fingerprint, not among the candidates,
        // also gets lock.
        for ((last, next) in listOf(null to Feature.lock, Feature.intruder to Feature.alarm,
            Feature.alarm to Feature.lock, Feature.fingerprint to Feature.lock)) {
            prefs.edit().putString("last_recommendation_feature", last?.name ?: "").apply()
            assertEquals("after $last", next, receiver.pickNextFeature(app))
        }
    }

    @Test
    fun cleanerPushLimits() {
        val receiver = FeaturePushReceiver()
        // 40% free is enough with lock off but not with lock on, as the asserts below show.
        storage(40)
        assertFalse("toggle off", receiver.shouldShowCleaner(app, false))
        System.setProperty("remoteconfig.cleaner_toggle_enabled", "true")
        // 23 hours since cleaning is inside the one-day window, and 25 hours is outside it.
        CleanerPrefs.setLastCleaningTime(app, now - 23 * hour)
        assertFalse("cleaned within a day", receiver.shouldShowCleaner(app, false))
        CleanerPrefs.setLastCleaningTime(app, now - 25 * hour)
        assertTrue(receiver.shouldShowCleaner(app, false))
        // The second argument, called lock on in the message, tightens the storage rule: 40% free
        // fails and 51% passes.
        assertFalse("storage rule with the lock on", receiver.shouldShowCleaner(app, true))
        storage(51)
        assertTrue(receiver.shouldShowCleaner(app, true))

        // Three a day; an older history is cleared.
        repeat(2) { FeaturePushReceiver.showFeaturePush(Feature.cleaner, app, receiver, false) }
        // Two cleaner pushes today still leave room, and the third reaches the daily cap of three.
        assertTrue(receiver.shouldShowCleaner(app, false))
        FeaturePushReceiver.showFeaturePush(Feature.cleaner, app, receiver, false)
        assertFalse("three today", receiver.shouldShowCleaner(app, false))
        CleanerPrefs.clearShownTimes(app)
        // Three entries from two days ago don't count as today's pushes, and the check also drops
        // them, leaving the history empty.
        CleanerPrefs.addShownTime(app, now - 48 * hour)
        CleanerPrefs.addShownTime(app, now - 48 * hour)
        CleanerPrefs.addShownTime(app, now - 48 * hour)
        assertTrue(receiver.shouldShowCleaner(app, false))
        assertEquals(emptyList<Long>(), CleanerPrefs.getShownTimes(app))

        // The cleaner texts rotate through their array.
        val bodies = app.resources.getStringArray(R.array.cleaner_push_bodies)
        // Each of the three cleaner pushes advanced the index one step modulo the array size; with
        // two texts, for example, it ends at 3 % 2 = 1.
        assertEquals(3 % bodies.size, CleanerPrefs.getLastIndex(app))
    }
}
