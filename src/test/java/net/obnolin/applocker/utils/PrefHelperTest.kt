/*
 * Checks that PrefHelper's stored lists survive a restart. Writes go in through Dart calls or
 * PrefHelper, and fresh() drops the cached singletons so each read comes from storage. The
 * activated features must keep their first-activation order with no duplicates. Notification items
 * must survive commas, quotes, non-ASCII text and empty strings. Removal must take only exact
 * matches.
 */
package net.obnolin.applocker.utils

import app.push.Feature
import net.obnolin.applocker.service.NotificationItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.FlutterHost
import testing.freshProcess

@RunWith(RobolectricTestRunner::class)
class PrefHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Drops the cached instance, so the next one reads what was stored. */
    private fun fresh(): PrefHelper {
        freshProcess()
        return PrefHelper.getInstance(app)
    }

    @Test
    fun storedListsKeepOrderOnceEachAndExactItems() {
        fresh()
        val host = FlutterHost()
        // "vault" is activated twice; the second activation must not add an entry or change its
        // position.
        for (f in listOf("vault", "lock", "vault", "cleaner")) host.call(FlutterHost.LOCK, "activateFeature", mapOf("feature" to f))
        assertEquals(listOf(Feature.vault, Feature.lock, Feature.cleaner), fresh().getActivatedFeatures())

        // The quotes and commas in title and message test that storage keeps field boundaries.
        val a = NotificationItem(1L, "com.chat", "Ann, \"Bo\"", "hi, there")
        val b = NotificationItem(2L, "com.chat", "Ann", "again")
        val c = NotificationItem(3L, "com.mail", "Re: ß", "")
        // Writes go through the current instance; only the read afterwards uses fresh().
        for (item in listOf(a, b, c)) PrefHelper.getInstance(app).addNotificationItem(item)
        assertEquals(listOf(a, b, c), fresh().notificationItemList)

        // Only an exact match is removed; the Dart side sends the items it got back.
        host.call(FlutterHost.LOCK, "removeNotification", mapOf("notificationList" to
            "[{\"package_name\":\"com.chat\",\"title\":\"Ann\",\"message\":\"again\",\"post_time\":2}," +
            "{\"package_name\":\"com.mail\",\"title\":\"Re: ß\",\"message\":\"\",\"post_time\":4}]"))
        // The first entry matches b exactly and is removed. The second differs from c only in
        // post_time (4 against 3), so c stays.
        assertEquals(listOf(a, c), fresh().notificationItemList)
    }
}
