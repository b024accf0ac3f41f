/*
 * Formats epoch milliseconds as local month/day and time to milliseconds, building a new formatter
 * on each call.
 */
package app.tracking

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {

    fun formatTime(timestamp: Long): String {
        val date = Date(timestamp)
        val formatter = SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.getDefault())
        return formatter.format(date)
    }
}
