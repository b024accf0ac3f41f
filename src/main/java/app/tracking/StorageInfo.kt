/*
 * Reads storage sizes with StatFs for the external storage directory, when it is mounted, and for
 * the system root directory. From these it derives a used percentage, a combined pair, a
 * free-space tier label and readable sizes, and it also flags listed brands as low-end. The pair
 * orders differ: the per-volume getters return (total, available), while getTotalVolume returns
 * (available, total).
 */
package app.tracking

import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.io.File
import java.util.Locale
import kotlin.math.ln
import kotlin.math.pow

object StorageInfo {

    fun isLowEndDevice(): Boolean {
        val brand = Build.BRAND.lowercase(Locale.ROOT)
        return lowEndBrands.contains(brand)
    }

    fun getDeviceSuffix(): String {
        // Gives "_device" for a listed brand; the brand is lowercased first, so "Xiaomi" matches.
        return if (isLowEndDevice()) "_device" else ""
    }

    fun getUsedPercent(): Int {
        val externalVolume = getExternalVolume()
        val internalVolume = getInternalVolume()
        val totalVolume = externalVolume.first + internalVolume.first

        // Used space is the total minus both available sizes. For example, a total of 100 with 30
        // and 10 available gives 60 percent. A zero total makes the double division NaN, which
        // toInt turns into 0.
        val usedVolume = totalVolume - externalVolume.second - internalVolume.second
        return (usedVolume * 100.0 / totalVolume).toInt()
    }

    fun getTotalVolume(): Pair<Long, Long> {
        val externalVolume = getExternalVolume()
        val internalVolume = getInternalVolume()
        val totalVolume = externalVolume.first + internalVolume.first
        val availableVolume = externalVolume.second + internalVolume.second
        return Pair(availableVolume, totalVolume)
    }

    fun getExternalVolume(): Pair<Long, Long> {

        val totalVolume: Long
        val availableVolume: Long
        val hasExternalStorage =
            Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        if (hasExternalStorage) {

            val path = Environment.getExternalStorageDirectory()

            val stat = StatFs(path.path)
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong
            val availableBlocks =
                stat.availableBlocksLong
            // Block count times block size gives bytes, and both are Long.
            totalVolume = totalBlocks * blockSize
            availableVolume = availableBlocks * blockSize
            DebugLog.logDebug(
                "LogEvent extern storage volume: " + totalVolume / 1024.0 / 1024.0 / 1024.0 + " GB," +
                        " available volume: " + availableVolume / 1024.0 / 1024.0 / 1024.0 + " GB"
            )
        } else {
            // Unmounted external storage counts as zero, so it adds nothing to the sums.
            totalVolume = 0
            availableVolume = 0
            DebugLog.logDebug("LogEvent extern storage volume: 0 GB, available volume: 0 GB")
        }
        return Pair(totalVolume, availableVolume)
    }

    fun getInternalVolume(): Pair<Long, Long> {

        val path: File = Environment.getRootDirectory()
        val stat = StatFs(path.path)
        val blockSize = stat.blockSizeLong
        val totalBlocks = stat.blockCountLong
        val availableBlocks = stat.availableBlocksLong
        val totalVolume = totalBlocks * blockSize
        val availableVolume = availableBlocks * blockSize
        DebugLog.logDebug(
            "LogEvent internal storage volume: " + totalVolume / 1024.0 / 1024.0 / 1024.0 + " GB, " +
                    "available volume: " + availableVolume / 1024.0 / 1024.0 / 1024.0 + " GB"
        )
        return Pair(totalVolume, availableVolume)
    }

    fun formatSize(size: Long): String {
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "K", "M", "G", "T")
        // The index is the floor of log base 1000. For example, 1,500,000 gives 2.06 and so index
        // 2, which yields 1.5, formatted as "2 M".
        val index = (ln(size.toDouble()) / ln(1000.0)).toInt()
        val bytes = size / 1000.0.pow(
            index.toDouble()
        )
        val sizeString = String.format("%.0f", bytes)
        val unit = units[index]
        return "$sizeString $unit"
    }

    private val lowEndBrands = listOf(
        "tecno", "infinix", "honor", "itel", "vivo", "tcl", "huawei", "xiaomi", "redmi"
    )


    fun getStorageTier(): String {
        val totalVolume = getTotalVolume()
        val total = totalVolume.second
        val availableVolume: Long = totalVolume.first
        DebugLog.logDebug("LogEvent total volume: " + total / 1000.0 / 1000.0 / 1000.0 + " GB")
        DebugLog.logDebug("LogEvent available volume: " + availableVolume / 1000.0 / 1000.0 / 1000.0 + " GB")
        // The percentage is the free share: for example, 25 GB free of 100 GB gives 25 and
        // "20to30". The thresholds are checked from lowest upward.
        val percent = availableVolume * 100.0 / total
        DebugLog.logDebug("LogEvent 存储空间剩余比例：$percent %")
        if (percent < 10) return "below10"
        if (percent < 20) return "10to20"
        if (percent < 30) return "20to30"
        return if (percent < 40) "30to40" else "above40"
    }

}
