/*
 * Checks StorageInfo's free-space tiers, volume totals and size formatting against volumes faked
 * with ShadowStatFs.
 */
package app.tracking

import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class StorageInfoTest {
    @Test
    fun tiersCountFreeShareOfBothVolumes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The external volume has 60 blocks, 0 free and 6 available; tiers follow available blocks
        // across both volumes, 100 blocks in all.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 60, 0, 6)
        // The free share is (6 + rootFree) / 100. So 3 gives 9% (below10), 4 gives exactly 10%
        // (10to20, so lower bounds are inclusive), and 34 gives 40% (above40).
        for ((rootFree, tier) in listOf(3 to "below10", 4 to "10to20", 14 to "20to30", 24 to "30to40", 34 to "above40")) {
            ShadowStatFs.registerStats(Environment.getRootDirectory(), 40, 0, rootFree)
            assertEquals(tier, StorageInfo.getStorageTier())
        }
        // The pair is (available, total) in bytes: 6 + 34 and 60 + 40 blocks.
        assertEquals(Pair(40L * ShadowStatFs.BLOCK_SIZE, 100L * ShadowStatFs.BLOCK_SIZE), StorageInfo.getTotalVolume())

        // Unmounted external storage counts as nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        assertEquals(Pair(34L * ShadowStatFs.BLOCK_SIZE, 40L * ShadowStatFs.BLOCK_SIZE), StorageInfo.getTotalVolume())
        assertEquals("above40", StorageInfo.getStorageTier())
    }

    @Test
    fun sizesUseDecimalUnitsRounded() {
        // Units are base 1000, rounded to whole units with a half going up: 1,234,567 shows as 1 M
        // and 2,500,000,000 as 3 G.
        assertEquals(listOf("0 B", "999 B", "1 K", "1 M", "3 G", "2 T"),
            listOf(0L, 999L, 1000L, 1_234_567L, 2_500_000_000L, 1_999_999_999_999L).map { StorageInfo.formatSize(it) })
    }
}
