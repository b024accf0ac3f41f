/*
 * Checks that starting the application queues AppUsageService and registers a USER_PRESENT
 * receiver, and that the Flutter channels answer.
 */
package net.obnolin.applocker

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.FlutterHost

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsItsPartsAndPluginsAnswerDart() {
        val app = RuntimeEnvironment.getApplication()
        // nextStartedService returns the first service queued by application startup.
        val started = shadowOf(app).nextStartedService
        assertEquals("net.obnolin.applocker.service.AppUsageService", started.component?.className)
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_USER_PRESENT) })

        val host = FlutterHost()
        host.call(FlutterHost.LOCK, "setPinPasscode", mapOf("passcode" to "1234"))
        // Under Robolectric the device brand reads robolectric.
        assertEquals("robolectric", host.call(FlutterHost.NATIVE, "getBrand").value)
    }
}
