/*
 * Checks the local config calls on the NATIVE channel and the testing flag through a FlutterHost.
 * A value set as a string is read back as a Boolean, and a missing or unknown name reads as null.
 */
package config.local

import app.tracking.OrganicFeature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.FlutterHost
import testing.FlutterHost.Companion.NATIVE

@RunWith(RobolectricTestRunner::class)
class LocalConfigTest {
    @Test
    fun localConfigValuesAndTestingFlag() {
        val host = FlutterHost()
        val hide = mapOf("name" to "hide_app_navigation")
        // hide + (...) adds the value to the name map, so the set and the get use the same name.
        host.call(NATIVE, "setLocalConfigValue", hide + ("value" to "true"))
        assertEquals(true, host.call(NATIVE, "getAndroidLocalConfigValue", hide).value)
        host.call(NATIVE, "setLocalConfigValue", hide + ("value" to "false"))
        assertEquals(false, host.call(NATIVE, "getAndroidLocalConfigValue", hide).value)
        assertNull(host.call(NATIVE, "getAndroidLocalConfigValue", mapOf<String, Any>()).value)
        assertNull(host.call(NATIVE, "getAndroidLocalConfigValue", mapOf("name" to "other")).value)

        // The testing flag turns the organic (limited) user off.
        assertEquals(true, host.call(NATIVE, "isLimitedUser").value)
        // Before this call the environment counts as limited; the flag enables features, and
        // isLimitedUser then reflects that.
        host.call(NATIVE, "setTestingFeatures", mapOf("isEnabled" to true))
        assertEquals(true, OrganicFeature.isFeatureEnabled(RuntimeEnvironment.getApplication()))
        assertEquals(false, host.call(NATIVE, "isLimitedUser").value)
    }
}
