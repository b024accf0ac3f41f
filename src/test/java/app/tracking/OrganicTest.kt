/*
 * Checks the limited-user and China-region rules under Robolectric by controlling the default time
 * zone, the SIM country and the locale qualifiers. Both checks keep sticky flags in the default
 * shared preferences. Setup therefore clears those preferences and sets a zone outside the region,
 * and the original zone is restored afterwards.
 */
package app.tracking

import android.content.Context
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class OrganicTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val zone = TimeZone.getDefault()
    /**
     * Lazy, so the shadow is fetched only when a test first uses it.
     */
    private val tm by lazy { shadowOf(ctx.getSystemService(TelephonyManager::class.java)) }

    @Before
    fun outsideTheRegion() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        // commit writes at once, so the cleared flags are gone before the test reads them.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit()
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun limitedUserRules() {
        // An attributed user is limited only in the region, and stays limited after leaving it.
        AppsFlyerHelper.saveAttribution(ctx, false, "ads", "network")
        assertFalse(OrganicFeature.isOrganic(ctx))
        tm.setSimCountryIso("hk")
        // A hk SIM puts the attributed user in the region and makes it limited.
        assertTrue(OrganicFeature.isOrganic(ctx))
        tm.setSimCountryIso("de")
        assertTrue(OrganicFeature.isOrganic(ctx))
        // The China check keeps its own flag.
        assertFalse(OrganicChecker.isChinaRegion(ctx))
    }

    @Test
    fun chinaRegionByZoneOrLanguage() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"))
        assertTrue(OrganicChecker.isChinaRegion(ctx))
        // Sticky once found.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        assertTrue(OrganicChecker.isChinaRegion(ctx))

        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit()
        // Clearing the default preferences drops the sticky result, which shows where that result
        // is kept.
        assertFalse(OrganicChecker.isChinaRegion(ctx))
        // The zh-rTW locale qualifier is enough on its own, with the zone still outside the
        // region.
        RuntimeEnvironment.setQualifiers("zh-rTW")
        assertTrue(OrganicChecker.isChinaRegion(ctx))
    }
}
