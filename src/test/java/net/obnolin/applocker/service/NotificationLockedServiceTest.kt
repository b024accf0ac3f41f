/*
 * Tests NotificationLockedService by calling onNotificationPosted directly with built
 * StatusBarNotifications. The test then waits for the service's worker thread, which reports each
 * stored item to Dart as onNotificationReceive. The stored items are read back through
 * getHiddenNotificationList, and the count from the foreground notification's hidden_count_text
 * view. The order matters: the app list is chosen before the service is created, and toDart is
 * cleared before posting so only the posts are counted.
 */
package net.obnolin.applocker.service

import android.app.Notification
import android.graphics.Typeface
import android.os.Process
import android.service.notification.StatusBarNotification
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.FrameLayout
import android.widget.TextView
import net.obnolin.applocker.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.FlutterHost
import testing.freshProcess

@RunWith(RobolectricTestRunner::class)
class NotificationLockedServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshSingletons() {
        freshProcess()
    }

    private fun post(service: NotificationLockedService, pkg: String, title: CharSequence?, text: CharSequence?, time: Long) {
        // Title and text may be null, and the tests rely on that.
        val n = Notification.Builder(app, "c").setContentTitle(title).setContentText(text).build()
        // The package is used as both package and op package, with id 1, no tag, uid and pid 0,
        // and the current user. time becomes the stored post_time.
        service.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, time))
    }

    /**
     * The reply's value must be a List, or the cast throws.
     */
    private fun hidden(host: FlutterHost) = host.call(FlutterHost.LOCK, "getHiddenNotificationList").value as List<*>

    /** Waits until the service's worker thread has handled [count] items (each one tells Dart). */
    private fun awaitHandled(host: FlutterHost, count: Int): List<*> {
        // The 5-second cap makes a worker that never reports fail at the assert below instead of
        // hanging the test.
        val end = System.currentTimeMillis() + 5000
        while (host.toDart.count { it.second == "onNotificationReceive" } < count && System.currentTimeMillis() < end) {
            // Idling runs results posted to the main looper, and the sleep gives the worker thread
            // time.
            FlutterHost.idle(); Thread.sleep(10)
        }
        // Checking the exact count also catches extra items reported during the last wait.
        assertEquals(count, host.toDart.count { it.second == "onNotificationReceive" })
        return hidden(host)
    }

    private fun countText(service: NotificationLockedService): CharSequence {
        // Inflates the RemoteViews to read the shown count.
        val n = shadowOf(service).lastForegroundNotification
        return n.contentView.apply(app, FrameLayout(app)).findViewById<TextView>(R.id.hidden_count_text).text
    }

    @Test
    fun hidesChosenAppsNotificationsAndDartListsAndRemovesThem() {
        val host = FlutterHost()
        // The chosen apps are sent as a JSON array string.
        host.call(FlutterHost.LOCK, "lockNotificationOfAppList", mapOf("appList" to "[\"com.chat\"]"))
        val service = Robolectric.buildService(NotificationLockedService::class.java).create().get()
        assertEquals("0 notifications hidden", countText(service))

        host.toDart.clear()
        post(service, "com.chat", "Ann", "hello", 1000L)
        // "com.other" is not chosen, so only one item is awaited and stored.
        post(service, "com.other", "Bob", "hi", 2000L)
        val list = awaitHandled(host, 1)
        assertEquals(listOf(mapOf("package_name" to "com.chat", "title" to "Ann", "message" to "hello", "post_time" to 1000L)), list)
        assertEquals("1 notifications hidden", countText(service))
        val tap = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        assertEquals("showNotificationList", tap.getStringExtra("notification_action"))

        // The removal sends back JSON that matches the stored item's four fields.
        host.call(FlutterHost.LOCK, "removeNotification", mapOf("notificationList" to
            "[{\"package_name\":\"com.chat\",\"title\":\"Ann\",\"message\":\"hello\",\"post_time\":1000}]"))
        assertEquals(emptyList<Any>(), hidden(host))
        assertEquals("0 notifications hidden", countText(service))
    }

    @Test
    fun untitledPassesStyledIsHiddenAndNarrowingTheChoiceDropsStoredItems() {
        val host = FlutterHost()
        host.call(FlutterHost.LOCK, "lockNotificationOfAppList", mapOf("appList" to "[\"com.chat\",\"com.mail\"]"))
        val service = Robolectric.buildService(NotificationLockedService::class.java).create().get()
        host.toDart.clear()
        // Expected results: no title and no text is dropped, text only and title only are kept,
        // and styled text is kept. So the stored post_time values are 2, 3 and 4.
        post(service, "com.chat", null, null, 1L)
        post(service, "com.chat", null, "only text", 2L)
        post(service, "com.mail", "only title", null, 3L)
        val bold = SpannableString("bold").apply { setSpan(StyleSpan(Typeface.BOLD), 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }
        post(service, "com.chat", bold, bold, 4L)
        val stored = awaitHandled(host, 3).map { it as Map<*, *> }
        assertEquals(listOf(2L, 3L, 4L), stored.map { it["post_time"] })
        // The bold SpannableString must come back as the plain String "bold".
        assertEquals("bold", stored.last()["title"])

        // Narrowing the choice to "com.mail" drops the "com.chat" items already stored, leaving
        // only the item with time 3, and the shown count follows.
        host.call(FlutterHost.LOCK, "lockNotificationOfAppList", mapOf("appList" to "[\"com.mail\"]"))
        assertEquals(listOf("com.mail"), hidden(host).map { (it as Map<*, *>)["package_name"] })
        assertEquals("1 notifications hidden", countText(service))
    }
}
