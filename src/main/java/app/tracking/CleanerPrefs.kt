/*
 * Persists cleaner state in the cleaner_pref preferences: the last cleaning time, the last push
 * index and a history of push show times. The history is a single string of timestamps joined by a
 * comma and a space. addShownTime rebuilds it by reading, appending and rewriting the whole list,
 * and clearShownTimes resets it to empty.
 */
package app.tracking

import android.content.Context
import android.content.SharedPreferences

object CleanerPrefs {

    fun getPrefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences("cleaner_pref", Context.MODE_PRIVATE)
    }

    fun getLastCleaningTime(context: Context): Long {
        val prefs = getPrefs(context)
        // Returns 0 when no cleaning time has been saved.
        return prefs.getLong("last_cleaning_time", 0)
    }

    fun setLastCleaningTime(context: Context, timestamp: Long) {
        val prefs = getPrefs(context)
        val editor = prefs.edit()
        editor.putLong("last_cleaning_time", timestamp)
        editor.apply()
    }

    fun getShownTimes(context: Context): List<Long> {
        val prefs = getPrefs(context)
        val savedString = prefs.getString("cleaner_push_shown_time_list", "")
        return if (savedString != null && savedString.isNotEmpty()) {
            // Splits on the same ", " separator that joinToString uses by default, so "100, 250"
            // gives [100, 250]; a non-numeric piece makes toLong throw.
            savedString.split(", ").map { it.toLong() }
        } else {
            emptyList()
        }
    }

    fun addShownTime(context: Context, timestamp: Long) {
        val prefs = getPrefs(context)
        val timeList = getShownTimes(context).toMutableList()
        timeList.add(timestamp)
        val timeListString = timeList.joinToString { it.toString() }
        prefs.edit().putString("cleaner_push_shown_time_list", timeListString).apply()
    }

    fun clearShownTimes(context: Context) {
        val prefs = getPrefs(context)
        prefs.edit().putString("cleaner_push_shown_time_list", "").apply()
    }

    fun getLastIndex(context: Context): Int {
        val prefs = getPrefs(context)
        // Returns 0 when no index has been saved.
        return prefs.getInt("last_cleaner_push_index", 0)
    }

    fun setLastIndex(context: Context, index: Int) {
        val prefs = getPrefs(context)
        val editor = prefs.edit()
        editor.putInt("last_cleaner_push_index", index)
        editor.apply()
    }
}
